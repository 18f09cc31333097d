// Stand-in for Minecraft's SectionUpdateRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class SectionUpdateRenderState {
}
