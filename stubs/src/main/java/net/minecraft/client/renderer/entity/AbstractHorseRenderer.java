// Stand-in for Minecraft's AbstractHorseRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EquineRenderState;
import net.minecraft.world.entity.Mob;

public abstract class AbstractHorseRenderer<T extends Mob, S extends EquineRenderState, M extends EntityModel<? super S>>
        extends AgeableMobRenderer<T, S, M> {
    public AbstractHorseRenderer(EntityRendererProvider.Context context, M adultModel, M babyModel) {
        super(context, adultModel, babyModel, 0.75F);
    }
}
