// Stand-in for the renderer's RenderSectionRegion: only what this mod calls.
package net.minecraft.client.renderer.chunk;

public record RenderSectionRegion(long sectionNode) {
}
