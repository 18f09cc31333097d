// Stand-in for Minecraft's ResultContainer: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The one-slot output of a crafting menu. */
public class ResultContainer implements Container {
    /**
     * Minecraft's result container also remembers the recipe used; this stub keeps only the item.
     */
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(1, ItemStack.EMPTY);

    @Override public int getContainerSize() { return 1; }
    @Override public boolean isEmpty() { return itemStacks.getFirst().isEmpty(); }
    @Override public ItemStack getItem(int slot) { return itemStacks.getFirst(); }
    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.takeItem(itemStacks, 0); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(itemStacks, 0); }
    @Override public void setItem(int slot, ItemStack stack) { itemStacks.set(0, stack); }
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { itemStacks.clear(); }
}
