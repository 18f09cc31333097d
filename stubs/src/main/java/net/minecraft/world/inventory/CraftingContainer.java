// Stand-in for Minecraft's CraftingContainer: only what this mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/** A crafting grid. */
public interface CraftingContainer extends Container {
    int getWidth();

    int getHeight();

    List<ItemStack> getItems();

    default CraftingInput asCraftInput() { return CraftingInput.of(getWidth(), getHeight(), getItems()); }
}
