// Stand-in for Minecraft's FrogRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.FrogRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.frog.Frog;

public class FrogRenderer extends MobRenderer<Frog, FrogRenderState, EntityModel<FrogRenderState>> {
    public FrogRenderer(EntityRendererProvider.Context context) {
        super(context, model(), 0.3F);
    }

    private static EntityModel<FrogRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public FrogRenderState createRenderState() { return new FrogRenderState(); }

    /**
     * Always the temperate texture, unlike Minecraft, which takes it from the frog's variant.
     */
    @Override
    public Identifier getTextureLocation(FrogRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/frog/temperate_frog.png");
    }
}
