// Stand-in for the renderer's ByteBufferBuilder: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
}
