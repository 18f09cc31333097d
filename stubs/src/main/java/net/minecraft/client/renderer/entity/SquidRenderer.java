// Stand-in for Minecraft's SquidRenderer: only what this mod calls. Nothing is drawn.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.animal.squid.SquidModel;
import net.minecraft.client.renderer.entity.state.SquidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.squid.Squid;

public class SquidRenderer<T extends Squid> extends AgeableMobRenderer<T, SquidRenderState, SquidModel> {
    public SquidRenderer(EntityRendererProvider.Context context, SquidModel adultModel, SquidModel babyModel) {
        super(context, adultModel, babyModel, 0.7F);
    }

    /**
     * tentacleAngle, xBodyRot and zBodyRot stay 0 here, while Minecraft fills them from the squid.
     */
    @Override
    public SquidRenderState createRenderState() { return new SquidRenderState(); }

    @Override
    public Identifier getTextureLocation(SquidRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/squid/squid.png");
    }
}
