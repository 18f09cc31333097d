// Stand-in for Minecraft's SlotAccess: only what this mod calls.
package net.minecraft.world.entity;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.world.item.ItemStack;

/** Read and write access to one item slot of an entity. */
public interface SlotAccess {
    SlotAccess NULL = new SlotAccess() {
        @Override public ItemStack get() { return ItemStack.EMPTY; }
        @Override public boolean set(ItemStack stack) { return false; }
    };

    ItemStack get();
    boolean set(ItemStack stack);

    static SlotAccess of(Supplier<ItemStack> getter, Consumer<ItemStack> setter) {
        return new SlotAccess() {
            @Override public ItemStack get() { return getter.get(); }
            @Override public boolean set(ItemStack stack) { setter.accept(stack); return true; }
        };
    }
}
