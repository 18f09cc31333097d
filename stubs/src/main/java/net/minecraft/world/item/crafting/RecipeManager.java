// Stand-in for Minecraft's RecipeManager: only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.Level;

/**
 * The recipes a server knows: the entries of the recipe registry (none unless something registers them;
 * the stand-in loads no recipe data). A lookup returns the first recipe of the type that matches.
 */
public class RecipeManager {
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        Registry<Recipe<?>> recipes = BuiltInRegistries.registry(Registries.RECIPE);
        return recipes.listElements()
                .filter(holder -> holder.value().getType() == type && ((T) holder.value()).matches(input, level))
                .findFirst()
                .map(holder -> new RecipeHolder<>(holder.key(), (T) holder.value()));
    }
}
