// Stand-in for Minecraft's SpiderRenderer: only what this mod calls. Its model has no parts; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.spider.Spider;

public class SpiderRenderer<T extends Spider> extends MobRenderer<T, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    public SpiderRenderer(EntityRendererProvider.Context context) {
        // Adds no eyes layer, while Minecraft's SpiderRenderer adds one for the spider's glowing
        // eyes.
        super(context, model(), 0.8F);
    }

    private static EntityModel<LivingEntityRenderState> model() {
        return new EntityModel<>(new ModelPart(List.of(), Map.of())) {};
    }

    @Override
    public LivingEntityRenderState createRenderState() { return new LivingEntityRenderState(); }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/spider/spider.png");
    }
}
