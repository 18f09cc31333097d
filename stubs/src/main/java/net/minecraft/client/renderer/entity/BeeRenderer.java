// Stand-in for Minecraft's BeeRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.BeeRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.bee.Bee;

public class BeeRenderer extends AgeableMobRenderer<Bee, BeeRenderState, EntityModel<BeeRenderState>> {
    public BeeRenderer(EntityRendererProvider.Context context) {
        super(context, model(), model(), 0.4F);
    }

    private static EntityModel<BeeRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public BeeRenderState createRenderState() { return new BeeRenderState(); }

    /**
     * Always the plain bee texture, unlike Minecraft, which picks it from the state's anger and
     * nectar.
     */
    @Override
    public Identifier getTextureLocation(BeeRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/bee/bee.png");
    }
}
