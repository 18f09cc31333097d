// Stand-in for Minecraft's BaseContainerBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity holding a fixed number of item slots. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }
    @Override public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }
    /**
     * An out-of-range slot gives EMPTY here, while Minecraft's list lookup throws.
     */
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= items.length || items[slot].isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = items[slot].split(amount);
        if (items[slot].isEmpty()) items[slot] = ItemStack.EMPTY;
        setChanged();
        return taken;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= items.length) return ItemStack.EMPTY;
        ItemStack taken = items[slot];
        items[slot] = ItemStack.EMPTY;
        return taken;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.length) return;
        // Applies no stack-size limit, unlike Minecraft.
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }
    /**
     * Ignores distance, while Minecraft also requires the player to be within reach of the block.
     */
    @Override public boolean stillValid(Player player) { return !isRemoved(); }
    @Override public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }
    @Override public void setChanged() { super.setChanged(); }
}
