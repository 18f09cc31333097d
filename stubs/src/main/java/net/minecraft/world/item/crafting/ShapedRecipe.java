// Stand-in for Minecraft's ShapedRecipe: a data pack's "minecraft:crafting_shaped" recipe as the stand-in's
// RecipeManager reads it (the mod names no member of it; it finds these recipes through the recipe lookup).
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A pattern of ingredients (null for an empty cell), width by height, row by row. It matches a grid that holds
 * the pattern, or its mirror image, at any place and nothing else.
 */
public final class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final List<Predicate<ItemStack>> cells;
    private final ItemStack result;

    ShapedRecipe(int width, int height, List<Predicate<ItemStack>> cells, ItemStack result) {
        this.width = width;
        this.height = height;
        this.cells = cells;
        this.result = result;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        for (int dx = 0; dx + width <= input.width(); dx++)
            for (int dy = 0; dy + height <= input.height(); dy++)
                if (matches(input, dx, dy, false) || matches(input, dx, dy, true)) return true;
        return false;
    }

    private boolean matches(CraftingInput input, int dx, int dy, boolean mirrored) {
        for (int x = 0; x < input.width(); x++) {
            for (int y = 0; y < input.height(); y++) {
                int px = x - dx, py = y - dy;
                Predicate<ItemStack> cell = px < 0 || py < 0 || px >= width || py >= height ? null
                        : cells.get((mirrored ? width - 1 - px : px) + py * width);
                ItemStack stack = input.getItem(x, y);
                if (cell == null ? !stack.isEmpty() : stack.isEmpty() || !cell.test(stack)) return false;
            }
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input) { return result.copy(); }

    /** The stand-in reads this kind itself (RecipeManager) and sends no recipe anywhere: it has no serializer. */
    @Override public RecipeSerializer<? extends CraftingRecipe> getSerializer() {
        throw new UnsupportedOperationException("The stand-in's shaped recipes are read by its RecipeManager, not through a serializer");
    }
}
