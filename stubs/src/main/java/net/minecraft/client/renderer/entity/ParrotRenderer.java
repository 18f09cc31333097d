// Stand-in for Minecraft's ParrotRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.ParrotRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.parrot.Parrot;

public class ParrotRenderer extends MobRenderer<Parrot, ParrotRenderState, EntityModel<ParrotRenderState>> {
    public ParrotRenderer(EntityRendererProvider.Context context) {
        super(context, model(), 0.3F);
    }

    private static EntityModel<ParrotRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public ParrotRenderState createRenderState() { return new ParrotRenderState(); }

    /**
     * Always gives the red-blue texture, while Minecraft picks the texture from the parrot's
     * variant.
     */
    @Override
    public Identifier getTextureLocation(ParrotRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/parrot/parrot_red_blue.png");
    }
}
