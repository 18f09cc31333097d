// Stand-in for the renderer's ItemModelResolver: only what this mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, Object displayContext, LivingEntity entity) {
        state.setStack(stack);
    }
}
