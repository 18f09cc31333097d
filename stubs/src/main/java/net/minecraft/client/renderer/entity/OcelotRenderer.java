// Stand-in for Minecraft's OcelotRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.FelineRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.feline.Ocelot;

public class OcelotRenderer extends AgeableMobRenderer<Ocelot, FelineRenderState, EntityModel<FelineRenderState>> {
    public OcelotRenderer(EntityRendererProvider.Context context) {
        super(context, model(), model(), 0.4F);
    }

    private static EntityModel<FelineRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    /**
     * There is no extractRenderState override, so isCrouching and isSprinting stay false, while
     * Minecraft copies both from the ocelot.
     */
    @Override
    public FelineRenderState createRenderState() { return new FelineRenderState(); }

    @Override
    public Identifier getTextureLocation(FelineRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/cat/ocelot.png");
    }
}
