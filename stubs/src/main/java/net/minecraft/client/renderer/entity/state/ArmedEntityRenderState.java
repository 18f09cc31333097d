// Stand-in for Minecraft's ArmedEntityRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();

    public ItemStackRenderState getMainHandItemState() { return mainArm == HumanoidArm.RIGHT ? rightHandItemState : leftHandItemState; }
    public ItemStackRenderState getOffhandItemState() { return mainArm == HumanoidArm.RIGHT ? leftHandItemState : rightHandItemState; }
}
