// Stand-in for Minecraft's PolarBearRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class PolarBearRenderState extends LivingEntityRenderState {
    public float standScale;
}
