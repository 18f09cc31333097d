// Stand-in for the renderer's RenderPipeline: only what this mod calls. Plain pipeline settings.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
        Map<Integer, VertexFormat> vertexBindings, boolean cull, DepthStencilState depthStencilState, PrimitiveTopology topology) {

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet s : snippets) s.applyTo(builder);
        return builder;
    }

    public record Snippet(Identifier vertexShader, Identifier fragmentShader, Map<Integer, VertexFormat> vertexBindings,
            Boolean cull, DepthStencilState depthStencilState, PrimitiveTopology topology) {
        void applyTo(Builder b) {
            if (vertexShader != null) b.vertexShader = vertexShader;
            if (fragmentShader != null) b.fragmentShader = fragmentShader;
            if (vertexBindings != null) b.vertexBindings.putAll(vertexBindings);
            if (cull != null) b.cull = cull;
            if (depthStencilState != null) b.depthStencilState = depthStencilState;
            if (topology != null) b.topology = topology;
        }
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private boolean cull = true;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(Identifier shader) { vertexShader = shader; return this; }
        public Builder withFragmentShader(Identifier shader) { fragmentShader = shader; return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { vertexBindings.put(slot, format); return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { depthStencilState = state; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }

        public Snippet buildSnippet() {
            return new Snippet(vertexShader, fragmentShader, Map.copyOf(vertexBindings), cull, depthStencilState, topology);
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, vertexShader, fragmentShader, Map.copyOf(vertexBindings), cull, depthStencilState, topology);
        }
    }
}
