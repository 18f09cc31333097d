// Stand-in for Minecraft's ParrotRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class ParrotRenderState {
}
