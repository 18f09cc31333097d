// Stand-in for Minecraft's WitchRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class WitchRenderState extends LivingEntityRenderState {
    public int entityId;
    public boolean isHoldingItem;
    public boolean isHoldingPotion;
}
