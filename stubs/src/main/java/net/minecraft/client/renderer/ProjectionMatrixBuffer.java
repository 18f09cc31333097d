// Stand-in for the renderer's ProjectionMatrixBuffer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

public class ProjectionMatrixBuffer implements AutoCloseable {
    private final String label;
    private final GpuBuffer buffer = new GpuBuffer(0, 64);
    private final Matrix4f last = new Matrix4f();

    public ProjectionMatrixBuffer(String label) { this.label = label; }

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        // The matrix is only kept here and never written into the buffer, unlike Minecraft, which
        // uploads it.
        last.set(projection);
        return buffer.slice();
    }

    @Override public void close() { buffer.close(); }
}
