// Stand-in for Minecraft's LightmapRenderStateExtractor: only what this mod calls.
package net.minecraft.client.renderer;

public class LightmapRenderStateExtractor {
}
