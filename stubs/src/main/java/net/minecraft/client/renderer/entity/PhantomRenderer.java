// Stand-in for Minecraft's PhantomRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.PhantomRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Phantom;

public class PhantomRenderer extends MobRenderer<Phantom, PhantomRenderState, EntityModel<PhantomRenderState>> {
    public PhantomRenderer(EntityRendererProvider.Context context) {
        // Adds no eyes layer and never fills size or flapTime, unlike Minecraft's PhantomRenderer.
        super(context, model(), 0.75F);
    }

    private static EntityModel<PhantomRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public PhantomRenderState createRenderState() { return new PhantomRenderState(); }

    @Override
    public Identifier getTextureLocation(PhantomRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/phantom.png");
    }
}
