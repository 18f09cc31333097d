// Stand-in for Minecraft's ItemContainerContents: only what this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** Stacks stored inside an item (shulker box, parcel); copies go in and out. */
public final class ItemContainerContents {
    /**
     * Minecraft's codec writes each non-empty slot as an index with its stack and caps the list at
     * 256 slots, while this stub's codec writes slots by position with no cap.
     */
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /** The slots in order, empty ones as empty maps. */
    public static final Codec<ItemContainerContents> CODEC = ItemStack.OPTIONAL_CODEC.listOf().xmap(ItemContainerContents::fromItems, c -> c.items);
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        if (last < 0) return EMPTY;
        List<ItemStack> copies = new ArrayList<>();
        for (int i = 0; i <= last; i++) copies.add(stacks.get(i).copy());
        return new ItemContainerContents(List.copyOf(copies));
    }

    public void copyInto(NonNullList<ItemStack> into) {
        for (int i = 0; i < into.size(); i++) into.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }
    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.getFirst().copy(); }
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }
    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }
    public Iterable<ItemStack> nonEmptyItemsCopy() { return nonEmptyStream().toList(); }
    public Stream<ItemStack> allItemsCopyStream() { return stream(); }
    public Stream<ItemStack> itemCopies() { return stream(); }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemContainerContents other) || items.size() != other.items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        return true;
    }
    @Override public int hashCode() {
        int hash = 0;
        for (ItemStack stack : items) hash = 31 * hash + stack.getCount() * 31 + ItemStack.hashItemAndComponents(stack);
        return hash;
    }
}
