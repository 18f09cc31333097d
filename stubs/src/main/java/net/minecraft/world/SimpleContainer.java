// Stand-in for Minecraft's SimpleContainer: only what this mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A container of a fixed number of slots held in a list. */
public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = NonNullList.of(ItemStack.EMPTY, stacks);
    }

    public void addListener(ContainerListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public void removeListener(ContainerListener listener) { if (listeners != null) listeners.remove(listener); }

    @Override public int getContainerSize() { return size; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    public NonNullList<ItemStack> getItems() { return items; }

    public List<ItemStack> removeAllItems() {
        List<ItemStack> removed = new ArrayList<>();
        for (ItemStack stack : items) if (!stack.isEmpty()) removed.add(stack);
        clearContent();
        return removed;
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    /** Takes up to {@code amount} of the item from the slots, in order; returns what was taken. */
    public ItemStack removeItemType(Item item, int amount) {
        ItemStack taken = new ItemStack(item, 0);
        for (int i = size - 1; i >= 0; i--) {
            ItemStack stack = getItem(i);
            if (stack.getItem().equals(item)) {
                int n = Math.min(amount - taken.getCount(), stack.getCount());
                stack.shrink(n);
                taken.grow(n);
                if (taken.getCount() == amount) break;
            }
        }
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    /** Puts the stack into matching then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack remaining = stack.copy();
        moveItemToOccupiedSlotsWithSameType(remaining);
        if (remaining.isEmpty()) return ItemStack.EMPTY;
        moveItemToEmptySlots(remaining);
        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack slot : items)
            if (slot.isEmpty() || ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) return true;
        return false;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override public void setChanged() {
        if (listeners != null) for (ContainerListener listener : List.copyOf(listeners)) listener.containerChanged(this);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public void clearContent() {
        items.clear();
        setChanged();
    }

    /**
     * Fills empty slots in turn with at most one full stack each until nothing is left;
     * Minecraft's SimpleContainer instead puts the whole remainder into the first empty slot and
     * stops.
     */
    private void moveItemToEmptySlots(ItemStack stack) {
        for (int i = 0; i < size && !stack.isEmpty(); i++)
            if (getItem(i).isEmpty()) setItem(i, stack.split(getMaxStackSize(stack)));
    }

    private void moveItemToOccupiedSlotsWithSameType(ItemStack stack) {
        for (int i = 0; i < size; i++) {
            ItemStack slot = getItem(i);
            if (ItemStack.isSameItemSameComponents(slot, stack)) {
                int n = Math.min(stack.getCount(), getMaxStackSize(slot) - slot.getCount());
                if (n > 0) {
                    slot.grow(n);
                    stack.shrink(n);
                    setChanged();
                }
                if (stack.isEmpty()) return;
            }
        }
    }

    @Override public String toString() { return items.stream().filter(s -> !s.isEmpty()).toList().toString(); }
}
