// Stand-in for Minecraft's SectionRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
}
