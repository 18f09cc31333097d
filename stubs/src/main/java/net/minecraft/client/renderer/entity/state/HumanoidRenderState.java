// Stand-in for Minecraft's HumanoidRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState {
}
