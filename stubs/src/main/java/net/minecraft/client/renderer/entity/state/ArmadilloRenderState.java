// Stand-in for Minecraft's ArmadilloRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class ArmadilloRenderState {
}
