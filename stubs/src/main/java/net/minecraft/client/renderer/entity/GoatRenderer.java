// Stand-in for Minecraft's GoatRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.GoatRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.goat.Goat;

public class GoatRenderer extends AgeableMobRenderer<Goat, GoatRenderState, EntityModel<GoatRenderState>> {
    public GoatRenderer(EntityRendererProvider.Context context) {
        super(context, model(), model(), 0.7F);
    }

    private static EntityModel<GoatRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public GoatRenderState createRenderState() { return new GoatRenderState(); }

    @Override
    public Identifier getTextureLocation(GoatRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/goat/goat.png");
    }
}
