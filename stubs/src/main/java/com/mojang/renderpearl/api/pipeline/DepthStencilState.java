// Stand-in for the renderer's DepthStencilState: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

public class DepthStencilState {
}
