// Stand-in for the renderer's GpuFormat: only what this mod calls.
package com.mojang.renderpearl.api;

public enum GpuFormat { RGBA8_UNORM, D32_FLOAT }
