// Stand-in for Minecraft's ArmadilloRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.ArmadilloRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.armadillo.Armadillo;

public class ArmadilloRenderer extends AgeableMobRenderer<Armadillo, ArmadilloRenderState, EntityModel<ArmadilloRenderState>> {
    public ArmadilloRenderer(EntityRendererProvider.Context context) {
        super(context, model(), model(), 0.4F);
    }

    private static EntityModel<ArmadilloRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public ArmadilloRenderState createRenderState() { return new ArmadilloRenderState(); }

    @Override
    public Identifier getTextureLocation(ArmadilloRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/armadillo.png");
    }
}
