// Stand-in for Minecraft's VexRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class VexRenderState extends ArmedEntityRenderState {
    public boolean isCharging;
}
