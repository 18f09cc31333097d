// Stand-in for the renderer's GpuBufferSlice: only what this mod calls.
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
}
