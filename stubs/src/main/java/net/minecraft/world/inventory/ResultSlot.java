// Stand-in for Minecraft's ResultSlot: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A crafting result: taking it uses up one item from every occupied grid slot. */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override public boolean mayPlace(ItemStack stack) { return false; }

    @Override public void onTake(Player taker, ItemStack stack) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack item = craftSlots.getItem(i);
            if (item.isEmpty()) continue;
            // Minecraft takes remainders from the recipe and merges one into a matching grid
            // stack; here any non-empty slot sends the remainder to the inventory.
            var remainder = item.getItem().getCraftingRemainder();
            craftSlots.removeItem(i, 1);
            if (remainder != null) {
                ItemStack rest = new ItemStack(remainder);
                if (craftSlots.getItem(i).isEmpty()) craftSlots.setItem(i, rest);
                else player.getInventory().placeItemBackInInventory(rest);
            }
        }
    }

    @Override public boolean isFake() { return true; }
}
