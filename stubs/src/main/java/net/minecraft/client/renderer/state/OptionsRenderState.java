// Stand-in for Minecraft's OptionsRenderState: only what this mod calls.
package net.minecraft.client.renderer.state;

public class OptionsRenderState {
}
