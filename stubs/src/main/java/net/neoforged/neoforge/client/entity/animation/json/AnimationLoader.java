// Stand-in for NeoForge's AnimationLoader: only what this mod calls.
package net.neoforged.neoforge.client.entity.animation.json;

public class AnimationLoader {
}
