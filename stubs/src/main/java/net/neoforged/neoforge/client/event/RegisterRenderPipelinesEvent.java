// Stand-in for NeoForge's RegisterRenderPipelinesEvent: collects the render pipelines mods add.
package net.neoforged.neoforge.client.event;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public RegisterRenderPipelinesEvent() {
    }

    /**
     * This stub only lists the pipeline; NeoForge passes it on for precompiling.
     */
    public void registerPipeline(RenderPipeline pipeline) { pipelines.add(pipeline); }

    public List<RenderPipeline> getPipelines() { return pipelines; }
}
