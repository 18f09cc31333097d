// Stand-in for the renderer's CommandEncoder: only what this mod calls. Nothing is drawn.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<?> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public void submit() {}
}
