// Stand-in for the renderer's BufferBuilder: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
