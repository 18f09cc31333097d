// Stand-in for Minecraft's ParrotRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.animal.parrot.ParrotModel;

public class ParrotRenderState extends LivingEntityRenderState {
    public ParrotModel.Pose pose = ParrotModel.Pose.FLYING;
    public float flapAngle;
}
