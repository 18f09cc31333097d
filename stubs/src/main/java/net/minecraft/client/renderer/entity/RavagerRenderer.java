// Stand-in for Minecraft's RavagerRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.RavagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Ravager;

public class RavagerRenderer extends MobRenderer<Ravager, RavagerRenderState, EntityModel<RavagerRenderState>> {
    public RavagerRenderer(EntityRendererProvider.Context context) {
        super(context, model(), 1.1F);
    }

    private static EntityModel<RavagerRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    /**
     * The stun, attack and roar fields are never filled here, while Minecraft copies them from the
     * ravager.
     */
    @Override
    public RavagerRenderState createRenderState() { return new RavagerRenderState(); }

    @Override
    public Identifier getTextureLocation(RavagerRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/illager/ravager.png");
    }
}
