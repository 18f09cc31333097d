// Stand-in for Minecraft's Repairable: only what this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The items that repair a stack in an anvil. */
public record Repairable(List<Item> items) {
    public boolean isValidRepairItem(ItemStack stack) { return items.contains(stack.getItem()); }
}
