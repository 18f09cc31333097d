// Stand-in for Minecraft's IronGolemRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.IronGolemRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.golem.IronGolem;

public class IronGolemRenderer extends MobRenderer<IronGolem, IronGolemRenderState, EntityModel<IronGolemRenderState>> {
    public IronGolemRenderer(EntityRendererProvider.Context context) {
        super(context, model(), 0.7F);
    }

    private static EntityModel<IronGolemRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public IronGolemRenderState createRenderState() { return new IronGolemRenderState(); }

    @Override
    public Identifier getTextureLocation(IronGolemRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/iron_golem/iron_golem.png");
    }
}
