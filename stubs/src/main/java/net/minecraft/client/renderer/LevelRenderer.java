// Stand-in for the renderer's LevelRenderer: only what this mod calls. Nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import org.joml.Vector4f;

public class LevelRenderer {
    /**
     * Nothing in this stub fills either list, so both stay empty, unlike Minecraft, where section
     * culling fills them each frame.
     */
    private final List<SectionRenderDispatcher.RenderSection> visibleSections = new ArrayList<>();
    private final List<SectionRenderDispatcher.RenderSection> nearbyVisibleSections = new ArrayList<>();
    private ViewArea viewArea;

    public List<SectionRenderDispatcher.RenderSection> visibleSections() { return visibleSections; }
    public List<SectionRenderDispatcher.RenderSection> nearbyVisibleSections() { return nearbyVisibleSections; }
    public ViewArea viewArea() { return viewArea; }
    public void setViewArea(ViewArea viewArea) { this.viewArea = viewArea; }

    public void render(GraphicsResourceAllocator allocator, boolean renderBlockOutline, CameraRenderState camera,
            GpuBufferSlice fog, Vector4f fogColor, boolean renderSky, boolean profiler) {}

    public void repositionCamera(CameraRenderState camera) {}
    public void compileSections(CameraRenderState camera) {}
}
