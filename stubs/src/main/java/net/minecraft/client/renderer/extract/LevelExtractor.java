// Stand-in for Minecraft's LevelExtractor: only what this mod calls.
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
}
