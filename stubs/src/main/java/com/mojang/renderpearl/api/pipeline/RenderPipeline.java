// Stand-in for the renderer's RenderPipeline: only what this mod calls.
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {
}
