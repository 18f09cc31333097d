// Stand-in for Minecraft's FelineRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class FelineRenderState extends LivingEntityRenderState {
    public boolean isCrouching;
    public boolean isSprinting;
    public boolean isSitting;
    public float lieDownAmount;
    public float lieDownAmountTail;
    public float relaxStateOneAmount;
}
