// Stand-in for Minecraft's Inventory: only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A player's items: 36 main slots (0-8 the hotbar), then feet, legs, chest, head (36-39), then the offhand (40).
 * Adding fills matching stacks first, then the selected slot if empty, then the first free slot.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final NonNullList<ItemStack> equipment = NonNullList.withSize(5, ItemStack.EMPTY);
    private int selected;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }
    public int getSelectedSlot() { return selected; }
    /**
     * A slot outside 0-8 is silently ignored here, whereas Minecraft's Inventory throws
     * IllegalArgumentException for a slot that is not a hotbar slot.
     */
    public void setSelectedSlot(int slot) { if (isHotbarSlot(slot)) selected = slot; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }
    public static int getSelectionSize() { return SELECTION_SIZE; }
    public ItemStack getSelectedItem() { return items.get(selected); }
    public ItemStack setSelectedItem(ItemStack stack) { return items.set(selected, stack); }
    public int getTimesChanged() { return timesChanged; }

    /** Equipment kept by this inventory: feet..head and the offhand. */
    public ItemStack getEquipment(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getSelectedItem();
            case OFFHAND -> equipment.get(4);
            case FEET -> equipment.get(0);
            case LEGS -> equipment.get(1);
            case CHEST -> equipment.get(2);
            case HEAD -> equipment.get(3);
            default -> ItemStack.EMPTY;
        };
    }
    public void setEquipment(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> setSelectedItem(stack);
            case OFFHAND -> equipment.set(4, stack);
            case FEET -> equipment.set(0, stack);
            case LEGS -> equipment.set(1, stack);
            case CHEST -> equipment.set(2, stack);
            case HEAD -> equipment.set(3, stack);
            default -> { }
        }
    }

    @Override public int getContainerSize() { return INVENTORY_SIZE + equipment.size(); }
    @Override public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        for (ItemStack s : equipment) if (!s.isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        int e = slot - INVENTORY_SIZE;
        return e >= 0 && e < equipment.size() ? equipment.get(e) : ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot - INVENTORY_SIZE >= 0 && slot - INVENTORY_SIZE < equipment.size()) equipment.set(slot - INVENTORY_SIZE, stack);
        setChanged();
    }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }
    public void removeItem(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i) == stack) { setItem(i, ItemStack.EMPTY); return; }
        }
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, ItemStack.EMPTY);
        else equipment.set(slot - INVENTORY_SIZE, ItemStack.EMPTY);
        return stack;
    }
    @Override public void setChanged() { timesChanged++; }
    @Override public boolean stillValid(Player player) { return player.isAlive() && this.player == player; }
    @Override public void clearContent() {
        items.clear();
        equipment.clear();
        setChanged();
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        }
        return NOT_FOUND_INDEX;
    }
    private int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelectedItem(), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }
    private boolean hasRemainingSpaceForItem(ItemStack into, ItemStack stack) {
        return !into.isEmpty() && ItemStack.isSameItemSameComponents(into, stack) && into.isStackable()
                && into.getCount() < getMaxStackSize(into);
    }

    /** Adds the stack where it fits; the stack given shrinks by what went in. True when all of it went in. */
    public boolean add(ItemStack stack) { return add(NOT_FOUND_INDEX, stack); }
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == NOT_FOUND_INDEX && !stack.isDamaged() && stack.isStackable()) {
            int remaining;
            do {
                remaining = stack.getCount();
                int target = getSlotWithRemainingSpace(stack);
                if (target == NOT_FOUND_INDEX) target = getSelectedItem().isEmpty() ? selected : getFreeSlot();
                if (target == NOT_FOUND_INDEX) break;
                ItemStack into = getItem(target);
                if (into.isEmpty()) {
                    into = stack.copyWithCount(0);
                    setItem(target, into);
                }
                int move = Math.min(stack.getCount(), getMaxStackSize(into) - into.getCount());
                if (move <= 0) break;
                into.grow(move);
                stack.shrink(move);
            } while (!stack.isEmpty() && stack.getCount() < remaining);
            if (stack.isEmpty()) setChanged();
            return stack.isEmpty();
        }
        if (slot == NOT_FOUND_INDEX) slot = getSelectedItem().isEmpty() ? selected : getFreeSlot();
        if (slot < 0) return false;
        setItem(slot, stack.copyAndClear());
        return true;
    }
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }
    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty() && ItemStack.isSameItemSameComponents(getItem(i), stack)) return true;
        return false;
    }
    public boolean contains(Predicate<ItemStack> predicate) {
        for (int i = 0; i < getContainerSize(); i++) if (predicate.test(getItem(i))) return true;
        return false;
    }
    @Override public int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i).is(item)) count += getItem(i).getCount();
        return count;
    }
    public void dropAll() {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) { player.drop(stack, true); setItem(i, ItemStack.EMPTY); }
        }
    }
    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }
}
