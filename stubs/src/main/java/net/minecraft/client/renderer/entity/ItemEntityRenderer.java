// Stand-in for Minecraft's ItemEntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;

public class ItemEntityRenderer extends EntityRenderer<ItemEntity, ItemEntityRenderState> {
    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Leaves bobOffset at 0, while Minecraft copies the item entity's bob offset here.
        shadowRadius = 0.15F;
    }

    @Override
    public ItemEntityRenderState createRenderState() { return new ItemEntityRenderState(); }

    @Override
    public void extractRenderState(ItemEntity entity, ItemEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.item.setStack(entity.getItem());
        state.count = entity.getItem().getCount();
    }
}
