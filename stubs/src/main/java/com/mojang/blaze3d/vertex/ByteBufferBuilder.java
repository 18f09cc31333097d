// Stand-in for the renderer's ByteBufferBuilder: only what this mod calls. A growable heap buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) { buffer = ByteBuffer.allocate(Math.max(16, capacity)).order(ByteOrder.nativeOrder()); }

    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes)).order(ByteOrder.nativeOrder());
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        return buffer;
    }

    ByteBuffer take() {
        ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
        out.flip();
        buffer.clear();
        return out;
    }

    /**
     * Unlike the real builder, which frees its native memory here, this stub does nothing on
     * close.
     */
    @Override public void close() {}
}
