// Stand-in for the renderer's ChunkLoadingRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class ChunkLoadingRenderState {
}
