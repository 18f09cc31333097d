// Stand-in for Minecraft's ItemStackRenderState: only what this mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;

    public void clear() { stack = ItemStack.EMPTY; }
    public void setStack(ItemStack stack) { this.stack = stack == null ? ItemStack.EMPTY : stack; }
    public ItemStack stack() { return stack; }
    public boolean isEmpty() { return stack.isEmpty(); }
    /**
     * A fixed unit box in this stub, whereas Minecraft computes it from the model's layers.
     */
    public AABB getModelBoundingBox() { return new AABB(0, 0, 0, 1, 1, 1); }
}
