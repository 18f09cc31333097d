// Stand-in for the renderer's GpuSampler: only what this mod calls.
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
    private final FilterMode filter;

    public GpuSampler(FilterMode filter) { this.filter = filter; }

    public FilterMode filter() { return filter; }
}
