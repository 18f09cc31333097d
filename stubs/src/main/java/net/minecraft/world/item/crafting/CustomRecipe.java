// Stand-in for Minecraft's CustomRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe written in code rather than data. */
public abstract class CustomRecipe implements CraftingRecipe {
    protected CustomRecipe() {}

    @Override public abstract boolean matches(CraftingInput input, Level level);

    @Override public abstract ItemStack assemble(CraftingInput input);

    @Override public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();

    @Override public boolean isSpecial() { return true; }
}
