// Stand-in for Minecraft's ThrownItemRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class ThrownItemRenderState {
}
