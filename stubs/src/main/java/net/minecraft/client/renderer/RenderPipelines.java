// Stand-in for the renderer's RenderPipelines: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet END_PORTAL_SNIPPET = RenderPipeline.builder()
            .withVertexShader(Identifier.withDefaultNamespace("core/rendertype_end_portal"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/rendertype_end_portal"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .buildSnippet();
    /**
     * Unlike Minecraft's pipeline of this name, this one sets no blend mode, sampler or uniforms.
     */
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build();

    private RenderPipelines() {}
}
