// Stand-in for Minecraft's RabbitRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.RabbitRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.rabbit.Rabbit;

public class RabbitRenderer extends AgeableMobRenderer<Rabbit, RabbitRenderState, EntityModel<RabbitRenderState>> {
    public RabbitRenderer(EntityRendererProvider.Context context) {
        super(context, model(), model(), 0.3F);
    }

    private static EntityModel<RabbitRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public RabbitRenderState createRenderState() { return new RabbitRenderState(); }

    /**
     * Always gives the brown texture, while Minecraft chooses the texture by the rabbit's variant.
     */
    @Override
    public Identifier getTextureLocation(RabbitRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/rabbit/brown.png");
    }
}
