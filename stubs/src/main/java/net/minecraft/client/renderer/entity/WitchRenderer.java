// Stand-in for Minecraft's WitchRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Witch;

public class WitchRenderer extends MobRenderer<Witch, WitchRenderState, EntityModel<WitchRenderState>> {
    public WitchRenderer(EntityRendererProvider.Context context) {
        // Adds no held-item layer, while Minecraft's WitchRenderer adds one.
        super(context, model(), 0.5F);
    }

    private static EntityModel<WitchRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public WitchRenderState createRenderState() { return new WitchRenderState(); }

    @Override
    public Identifier getTextureLocation(WitchRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/witch.png");
    }
}
