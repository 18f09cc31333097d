// Stand-in for NeoForge's AnimationHolder: only what this mod calls.
package net.neoforged.neoforge.client.entity.animation.json;

public class AnimationHolder {
}
