// Stand-in for the renderer's DynamicUniforms: only what this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4fc;

public class DynamicUniforms {
    public GpuBufferSlice writeTransform(Matrix4fc modelView) { return new GpuBuffer(0, 64).slice(); }
}
