// Stand-in for the renderer's CompiledRenderPipeline: only what this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {
}
