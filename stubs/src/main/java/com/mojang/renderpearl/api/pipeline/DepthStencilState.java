// Stand-in for the renderer's DepthStencilState: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(boolean depthTest, boolean depthWrite) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(true, true);
}
