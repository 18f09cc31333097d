// Stand-in for Minecraft's LightmapRenderState: only what this mod calls.
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
}
