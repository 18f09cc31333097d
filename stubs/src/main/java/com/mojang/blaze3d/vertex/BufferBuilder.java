// Stand-in for the renderer's BufferBuilder: only what this mod calls. Writes position and UV
// floats into the byte buffer.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

public class BufferBuilder {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
    }

    /**
     * Writes three floats whatever the VertexFormat holds, while the game's builder writes only
     * the elements its format lists.
     */
    public BufferBuilder addVertex(float x, float y, float z) {
        bytes.reserve(12).putFloat(x).putFloat(y).putFloat(z);
        vertices++;
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        bytes.reserve(8).putFloat(u).putFloat(v);
        return this;
    }

    public BufferBuilder setColor(int argb) {
        bytes.reserve(4).putInt(argb);
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(bytes.take(), vertices);
    }

    public MeshData build() { return vertices == 0 ? null : new MeshData(bytes.take(), vertices); }

    public PrimitiveTopology topology() { return topology; }
    public VertexFormat format() { return format; }
}
