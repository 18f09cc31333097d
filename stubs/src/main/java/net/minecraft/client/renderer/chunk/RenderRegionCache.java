// Stand-in for Minecraft's RenderRegionCache: only what this mod calls.
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
