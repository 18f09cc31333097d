// Stand-in for Minecraft's ShapelessRecipe: a data pack's "minecraft:crafting_shapeless" recipe as the stand-in's
// RecipeManager reads it (the mod names no member of it; it finds these recipes through the recipe lookup).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Ingredients in any place of the grid: it matches when each filled slot takes a different ingredient and none is left. */
public final class ShapelessRecipe implements CraftingRecipe {
    private final List<Predicate<ItemStack>> ingredients;
    private final ItemStack result;

    ShapelessRecipe(List<Predicate<ItemStack>> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> stacks = input.items().stream().filter(s -> !s.isEmpty()).toList();
        return stacks.size() == ingredients.size() && assign(stacks, 0, new ArrayList<>(ingredients));
    }

    /** Whether the stacks from index on can each take one of the ingredients left. */
    private static boolean assign(List<ItemStack> stacks, int index, List<Predicate<ItemStack>> left) {
        if (index == stacks.size()) return true;
        for (int i = 0; i < left.size(); i++) {
            if (!left.get(i).test(stacks.get(index))) continue;
            Predicate<ItemStack> taken = left.remove(i);
            if (assign(stacks, index + 1, left)) return true;
            left.add(i, taken);
        }
        return false;
    }

    @Override public ItemStack assemble(CraftingInput input) { return result.copy(); }

    /** The stand-in reads this kind itself (RecipeManager) and sends no recipe anywhere: it has no serializer. */
    @Override public RecipeSerializer<? extends CraftingRecipe> getSerializer() {
        throw new UnsupportedOperationException("The stand-in's shapeless recipes are read by its RecipeManager, not through a serializer");
    }
}
