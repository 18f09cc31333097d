// Stand-in for the renderer's RenderSystem: only what this mod calls. It keeps the values set on
// it; nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static Thread renderThread = Thread.currentThread();
    private static GpuBufferSlice projectionMatrixBuffer;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static GpuBuffer globalSettingsUniform;

    private RenderSystem() {}

    public static void initRenderThread() { renderThread = Thread.currentThread(); }
    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }
    public static GpuDevice getDevice() { return DEVICE; }
    public static DynamicUniforms getDynamicUniforms() { return DYNAMIC_UNIFORMS; }
    public static SamplerCache getSamplerCache() { return SAMPLER_CACHE; }
    public static GpuBufferSlice getProjectionMatrixBuffer() { return projectionMatrixBuffer; }
    public static ProjectionType getProjectionType() { return projectionType; }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projectionMatrixBuffer = buffer;
        projectionType = type;
    }

    public static GpuBuffer getGlobalSettingsUniform() { return globalSettingsUniform; }
    public static void setGlobalSettingsUniform(GpuBuffer buffer) { globalSettingsUniform = buffer; }
    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) { return new CompiledRenderPipeline(pipeline); }
    /**
     * Does nothing here, while the game's version binds the shared uniform buffers to the pass.
     */
    public static void bindDefaultUniforms(RenderPass pass) {}
}
