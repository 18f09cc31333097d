// Stand-in for Minecraft's RabbitRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class RabbitRenderState {
}
