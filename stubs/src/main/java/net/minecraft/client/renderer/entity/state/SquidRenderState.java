// Stand-in for Minecraft's SquidRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class SquidRenderState extends LivingEntityRenderState {
    public float tentacleAngle;
    public float xBodyRot;
    public float zBodyRot;
}
