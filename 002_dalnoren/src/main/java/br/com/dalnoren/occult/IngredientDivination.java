/*
 * Works out where each catalogued ingredient comes from and which ingredients a player has
 * discovered, then turns the discovered set into JSON rows. discover marks an ingredient as known
 * if the player carries it or if its ore or mob source is already in the state's sets. rows and
 * customNode both resolve ids through source, so the "lotm:"-prefixed ids built there must match
 * those stored in OccultState.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class IngredientDivination {
    /**
     * kind is "ore" for node sources and "mob" otherwise; id is a namespaced block or species id.
     */
    public record Source(String kind, String id) {
    }

    // Prefere o bloco de uma fonte já existente no mundo ao bloco do catálogo.
    public static Source source(String ingredient) {
        ExpansionWorldCatalog.Source s = ExpansionWorldCatalog.INSTANCE.source(ingredient);
        // Ingredients the catalog has no source for give null, which rows skips.
        if (s == null) return null;
        WorldContent.Source existing = WorldContent.Source.forIngredient(ingredient);
        String block = existing == null ? s.blockId() : existing.blockId;
        // A node maps to a block id and anything else to its species id; for example, a node whose
        // block is "x" gives Source("ore", "lotm:x").
        return new Source(s.node() ? "ore" : "mob", "lotm:" + (s.node() ? block : s.speciesId()));
    }

    public static void discover(ServerPlayer p, OccultState s) {
        // A set of registry keys from every non-empty slot, so an item held in several slots
        // counts once.
        Set<String> items = new HashSet<>();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (!stack.isEmpty()) items.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }
        for (ExpansionWorldCatalog.Source ingredient : ExpansionWorldCatalog.INSTANCE.sources()) {
            Source source = source(ingredient.ingredientId());
            // && binds tighter than ||, so each kind test is paired with its own set; any one of
            // the three tests adds the ingredient.
            if (items.contains("lotm:" + ingredient.ingredientId())
                    || source.kind.equals("ore") && s.ores.contains(source.id)
                    || source.kind.equals("mob") && s.mobs.contains(source.id))
                s.ingredients.add(ingredient.ingredientId());
        }
    }

    public static JsonArray rows(OccultState s) {
        JsonArray array = new JsonArray();
        for (String id : s.ingredients) {
            Source source = source(id);
            if (source == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", "ingredient|" + id);
            row.addProperty("name", LotmMod.item(id).getDescriptionId());
            row.addProperty("sourceKind", source.kind());
            // Turns the id into a translation key, e.g. ore "lotm:x" becomes "block.lotm.x" and
            // mob "lotm:y" becomes "entity.lotm.y".
            row.addProperty("sourceName", (source.kind.equals("ore") ? "block." : "entity.") + source.id.replace(':', '.'));
            array.add(row);
        }
        return array;
    }

    /**
     * True when id equals the resolved, "lotm:"-prefixed block id of any node source.
     */
    public static boolean customNode(String id) {
        return ExpansionWorldCatalog.INSTANCE.sources().stream().anyMatch(source -> source.node()
                && source(source.ingredientId()).id().equals(id));
    }

    private IngredientDivination() {
    }
}
