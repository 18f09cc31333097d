// Stand-in for the renderer's GraphicsResourceAllocator: only what this mod calls.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
