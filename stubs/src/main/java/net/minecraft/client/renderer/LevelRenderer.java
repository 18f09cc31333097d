// Stand-in for Minecraft's LevelRenderer: only what this mod calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
