// Stand-in for Minecraft's PhantomRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class PhantomRenderState {
}
