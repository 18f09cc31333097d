// Stand-in for Minecraft's EquineRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class EquineRenderState {
}
