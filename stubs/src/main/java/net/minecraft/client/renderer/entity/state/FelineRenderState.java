// Stand-in for Minecraft's FelineRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class FelineRenderState {
}
