/*
 * Declares a custom crafting recipe whose matches() is always false and whose assemble() gives an
 * empty stack; its serializer comes from OccultContent.ARTIFACT_RECIPE.
 */
package br.com.dalnoren.occult;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** Recognizes one characteristic with three distinct materials; the recipe itself never matches. */
public final class ArtifactRecipe extends CustomRecipe {
    public static final ArtifactRecipe INSTANCE = new ArtifactRecipe();

    /**
     * Accepts exactly four non-empty stacks in any slots: one characteristic plus one each of
     * amethyst shard, copper ingot and paper. It then returns the characteristic's id. A second
     * characteristic, any other item or a repeated material returns an empty string;
     * characteristic, copper, copper and paper fails at the second copper.
     */
    private static String sequence(CraftingInput input) {
        String sequence = "";
        Set<Item> materials = new HashSet<>();
        int count = 0;
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty())
                continue;
            count++;
            String id = OccultContent.characteristic(stack);
            if (!id.isEmpty()) {
                if (!sequence.isEmpty())
                    return "";
                sequence = id;
            } else if (!Set.of(Items.AMETHYST_SHARD, Items.COPPER_INGOT, Items.PAPER)
                    .contains(stack.getItem()) || !materials.add(stack.getItem()))
                return "";
        }
        return count == 4 && materials.size() == 3 ? sequence : "";
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<ArtifactRecipe> getSerializer() {
        return OccultContent.ARTIFACT_RECIPE.get();
    }
}
