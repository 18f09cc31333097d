// Stand-in for the renderer's BlockOutlineRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class BlockOutlineRenderState {
}
