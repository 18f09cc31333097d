// Stand-in for Minecraft's VexRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VexRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Vex;

public class VexRenderer extends MobRenderer<Vex, VexRenderState, EntityModel<VexRenderState>> {
    public VexRenderer(EntityRendererProvider.Context context) {
        super(context, model(), 0.3F);
    }

    private static EntityModel<VexRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public VexRenderState createRenderState() { return new VexRenderState(); }

    /**
     * Always gives the plain texture, while Minecraft switches to a charging texture while the vex
     * charges.
     */
    @Override
    public Identifier getTextureLocation(VexRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/illager/vex.png");
    }
}
