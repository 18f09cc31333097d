// Stand-in for the renderer's GpuBuffer: only what this mod calls. No GPU memory.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    private final int usage;
    private final long size;
    private boolean closed;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.size = size;
    }

    public int usage() { return usage; }
    public long size() { return size; }
    public boolean isClosed() { return closed; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size); }
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }
    @Override public void close() { closed = true; }
}
