// Stand-in for the renderer's GpuBuffer: only what this mod calls.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer {
}
