// Stand-in for the renderer's RenderRegionCache: only what this mod calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;

public class RenderRegionCache {
    public RenderSectionRegion createRegion(ClientLevel level, long sectionNode) { return new RenderSectionRegion(sectionNode); }
}
