// Stand-in for the renderer's SectionUpdateRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

import java.util.List;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

public record SectionUpdateRenderState(long sectionNode, boolean important, RenderSectionRegion region, List<?> additionalRenderers) {
}
