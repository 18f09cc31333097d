// Stand-in for Minecraft's BeeRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class BeeRenderState {
}
