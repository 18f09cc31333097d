// Stand-in for the renderer's SectionRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    public static class RenderSection {
        private final long sectionNode;
        private final BlockPos renderOrigin;

        public RenderSection(long sectionNode, BlockPos renderOrigin) {
            this.sectionNode = sectionNode;
            this.renderOrigin = renderOrigin;
        }

        public long getSectionNode() { return sectionNode; }
        public BlockPos getRenderOrigin() { return renderOrigin; }
    }
}
