// Stand-in for the renderer's MeshData: only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final int vertexCount;

    public MeshData(ByteBuffer vertexBuffer, int vertexCount) {
        this.vertexBuffer = vertexBuffer;
        this.vertexCount = vertexCount;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }
    public int vertexCount() { return vertexCount; }
    /**
     * Closing frees nothing here, unlike the real MeshData.
     */
    @Override public void close() {}
}
