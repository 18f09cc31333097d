// Stand-in for Minecraft's PhantomRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class PhantomRenderState extends LivingEntityRenderState {
    public float flapTime;
    public int size;
}
