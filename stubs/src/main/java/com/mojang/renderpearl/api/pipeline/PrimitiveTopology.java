// Stand-in for the renderer's PrimitiveTopology: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { LINES, TRIANGLES, TRIANGLE_STRIP, QUADS }
