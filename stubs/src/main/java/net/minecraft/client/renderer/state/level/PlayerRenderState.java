// Stand-in for the renderer's PlayerRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {
}
