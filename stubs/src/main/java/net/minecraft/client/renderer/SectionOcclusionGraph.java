// Stand-in for the renderer's SectionOcclusionGraph: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.ChunkLoadingRenderState;

public class SectionOcclusionGraph {
    public void update(CameraRenderState camera, int viewDistance, ChunkLoadingRenderState chunks) {}
}
