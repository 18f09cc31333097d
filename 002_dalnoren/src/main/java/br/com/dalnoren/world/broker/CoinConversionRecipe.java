/*
 * Defines the two coin conversion recipes as fixed instances: compress turns exactly 64 pennies
 * into one soli, and expand turns one soli into 64 pennies. A grid matches only when it holds
 * exactly one non-empty stack, in any cell. assemble reruns that test, and getSerializer picks the
 * serializer for the direction. matchedCompression additionally requires the server's own crafting
 * lookup to resolve to a compressing instance.
 */
package br.com.dalnoren.world.broker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** Exact coin conversions: 64 pennies into one soli, and one soli into 64 pennies. */
public final class CoinConversionRecipe extends CustomRecipe {
    public static final CoinConversionRecipe COMPRESS = new CoinConversionRecipe(true);
    public static final CoinConversionRecipe EXPAND = new CoinConversionRecipe(false);

    private final boolean compress;

    private CoinConversionRecipe(boolean compress) {
        this.compress = compress;
    }

    public boolean compress() {
        return compress;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Any item other than the expected coin rejects at once, and found must end at 1, so an
        // empty grid or two stacks fail. Expand accepts a soli stack of any size.
        int found = 0;
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) continue;
            found++;
            if (compress ? !stack.is(BrokerContent.PENNY.get()) || stack.getCount() != 64
                    : !stack.is(BrokerContent.SOLI.get())) return false;
        }
        return found == 1;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        // The level argument is passed as null; matches never reads it.
        return matches(input, null)
                ? new ItemStack(compress ? BrokerContent.SOLI.get() : BrokerContent.PENNY.get(),
                compress ? 1 : 64)
                : ItemStack.EMPTY;
    }

    public RecipeSerializer<CoinConversionRecipe> getSerializer() {
        return compress ? BrokerContent.COMPRESS.get() : BrokerContent.EXPAND.get();
    }

    /**
     * Outside a server level this is always false. Inside one it holds only when the lookup
     * resolves to a compressing CoinConversionRecipe whose assembled result is soli.
     */
    public static boolean matchedCompression(CraftingInput input, Level level) {
        if (!COMPRESS.matches(input, level)) return false;
        if (level instanceof ServerLevel server) {
            return server.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, server)
                    .map(holder -> holder.value() instanceof CoinConversionRecipe recipe
                            && recipe.compress && recipe.assemble(input).is(BrokerContent.SOLI.get()))
                    .orElse(false);
        }
        return false;
    }
}
