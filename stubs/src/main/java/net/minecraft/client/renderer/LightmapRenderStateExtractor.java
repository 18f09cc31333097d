// Stand-in for the renderer's LightmapRenderStateExtractor: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.LightmapRenderState;

public class LightmapRenderStateExtractor {
    public void extract(LightmapRenderState state, float partialTick) {}
}
