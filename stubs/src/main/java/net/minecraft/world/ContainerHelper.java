// Stand-in for Minecraft's ContainerHelper: only what this mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Slot-list helpers; items are saved as an "Items" list of non-empty stacks with their slot numbers. */
public final class ContainerHelper {
    public static final String TAG_ITEMS = "Items";

    private ContainerHelper() {}

    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) { saveAllItems(output, items, true); }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean saveEmpty) {
        List<ItemStackWithSlot> saved = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) saved.add(new ItemStackWithSlot(i, items.get(i)));
        if (!saved.isEmpty() || saveEmpty) output.store(TAG_ITEMS, ItemStackWithSlot.CODEC.listOf(), saved);
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ItemStackWithSlot entry : input.read(TAG_ITEMS, ItemStackWithSlot.CODEC.listOf()).orElse(List.of()))
            if (entry.isValidInContainer(items.size())) items.set(entry.slot(), entry.stack());
    }

    /** Removes up to {@code max} items matching the predicate (all when negative); returns how many. */
    public static int clearOrCountMatchingItems(Container container, java.util.function.Predicate<ItemStack> predicate, int max, boolean dryRun) {
        int count = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty() || !predicate.test(stack)) continue;
            int n = max < 0 ? stack.getCount() : Math.min(max - count, stack.getCount());
            count += n;
            if (!dryRun) {
                stack.shrink(n);
                if (stack.isEmpty()) container.setItem(i, ItemStack.EMPTY);
            }
            if (max >= 0 && count >= max) break;
        }
        if (!dryRun && count > 0) container.setChanged();
        return count;
    }
}
