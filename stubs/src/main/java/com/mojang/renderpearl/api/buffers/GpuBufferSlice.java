// Stand-in for the renderer's GpuBufferSlice: only what this mod calls.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
