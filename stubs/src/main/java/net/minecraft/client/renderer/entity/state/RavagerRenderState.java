// Stand-in for Minecraft's RavagerRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class RavagerRenderState extends LivingEntityRenderState {
    public float stunnedTicksRemaining;
    public float attackTicksRemaining;
    public float roarAnimation;
}
