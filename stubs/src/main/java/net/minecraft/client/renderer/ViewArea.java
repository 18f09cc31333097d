// Stand-in for the renderer's ViewArea: only what this mod calls. No sections are compiled.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

public class ViewArea {
    public SectionRenderDispatcher.RenderSection getRenderSectionAt(BlockPos pos) { return null; }
}
