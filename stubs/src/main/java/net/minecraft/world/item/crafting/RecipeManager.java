// Stand-in for Minecraft's RecipeManager: only what this mod calls, and the loading of the data packs' recipes.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.ClasspathData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The recipes of the data packs: every data/<ns>/recipe/<path>.json on the class path, by id <ns>:<path>, read on
 * the first lookup (once every item is registered). "minecraft:crafting_shaped" and "minecraft:crafting_shapeless"
 * are read here (an ingredient is an item id, a "#" item tag or a list of them; the result an item stack); any
 * other type names a registered recipe serializer, whose codec reads the file. A lookup returns the first recipe
 * of the type that matches.
 */
public class RecipeManager {
    private Map<ResourceKey<Recipe<?>>, Recipe<?>> recipes;

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        // Tests recipes even against an empty grid; Minecraft's lookup finds nothing when the
        // input is empty.
        return all().entrySet().stream()
                .filter(e -> e.getValue().getType() == type && ((T) e.getValue()).matches(input, level))
                .findFirst()
                .map(e -> new RecipeHolder<>(e.getKey(), (T) e.getValue()));
    }

    private synchronized Map<ResourceKey<Recipe<?>>, Recipe<?>> all() {
        if (recipes != null) return recipes;
        Map<ResourceKey<Recipe<?>>, Recipe<?>> loaded = new LinkedHashMap<>();
        for (Map.Entry<Identifier, URL> e : ClasspathData.entries("recipe").entrySet()) {
            ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, e.getKey());
            try (Reader reader = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                loaded.put(key, read(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException ex) {
                // One unreadable file fails the whole load here, while Minecraft logs the error
                // and skips that recipe.
                throw new IllegalStateException("Cannot read recipe " + key.identifier(), ex);
            }
        }
        recipes = loaded;
        return recipes;
    }

    private static Recipe<?> read(JsonObject json) {
        Identifier type = Identifier.parse(json.get("type").getAsString());
        if (type.equals(Identifier.withDefaultNamespace("crafting_shaped"))) {
            JsonArray pattern = json.getAsJsonArray("pattern");
            JsonObject key = json.getAsJsonObject("key");
            // Width comes from the first row only, with no check that rows are equal in length or
            // that each key is used, and blank edge rows and columns stay; Minecraft rejects such
            // patterns and trims blank edges.
            int height = pattern.size(), width = pattern.get(0).getAsString().length();
            List<Predicate<ItemStack>> cells = new ArrayList<>();
            for (JsonElement row : pattern) {
                for (char symbol : row.getAsString().toCharArray())
                    cells.add(symbol == ' ' ? null : ingredient(key.get(String.valueOf(symbol))));
            }
            return new ShapedRecipe(width, height, cells, result(json));
        }
        if (type.equals(Identifier.withDefaultNamespace("crafting_shapeless"))) {
            List<Predicate<ItemStack>> ingredients = new ArrayList<>();
            for (JsonElement ingredient : json.getAsJsonArray("ingredients")) ingredients.add(ingredient(ingredient));
            return new ShapelessRecipe(ingredients, result(json));
        }
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getOptional(type)
                .orElseThrow(() -> new IllegalStateException("No recipe serializer " + type));
        return serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    private static ItemStack result(JsonObject json) {
        return ItemStack.CODEC.parse(JsonOps.INSTANCE, json.get("result")).getOrThrow();
    }

    private static Predicate<ItemStack> ingredient(JsonElement json) {
        if (json == null) throw new IllegalStateException("A pattern symbol has no key");
        if (json.isJsonArray()) {
            List<Predicate<ItemStack>> options = new ArrayList<>();
            for (JsonElement option : json.getAsJsonArray()) options.add(ingredient(option));
            return stack -> options.stream().anyMatch(option -> option.test(stack));
        }
        String name = json.getAsString();
        if (name.startsWith("#")) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.parse(name.substring(1)));
            return stack -> stack.is(tag);
        }
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(name))
                .orElseThrow(() -> new IllegalStateException("Unknown item " + name));
        return stack -> stack.is(item);
    }
}
