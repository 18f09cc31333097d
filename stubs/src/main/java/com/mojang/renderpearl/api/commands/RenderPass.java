// Stand-in for the renderer's RenderPass: only what this mod calls. Nothing is drawn.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.systems.CompiledRenderPipeline;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderPass implements AutoCloseable {
    public void setPipeline(CompiledRenderPipeline pipeline) {}
    public void setUniform(String name, GpuBufferSlice value) {}
    public void setUniform(String name, GpuBuffer value) {}
    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {}
    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {}
    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {}
    public void setVertexBuffer(int slot, GpuBuffer buffer) {}
    public void draw(int baseVertex, int firstIndex, int indexCount, int instanceCount) {}
    public void draw(int firstVertex, int vertexCount) {}
    @Override public void close() {}
}
