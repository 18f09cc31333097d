// Stand-in for Minecraft's RavagerRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class RavagerRenderState {
}
