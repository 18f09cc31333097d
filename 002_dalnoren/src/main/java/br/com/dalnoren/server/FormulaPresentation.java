/*
 * Builds the JSON rows that describe each formula book for a player, then reshapes them into a
 * compact snapshot. books walks every catalog recipe and resolves its sequence and pathway. It
 * adds rituals and ingredients only for books whose item id is in the known set. Ingredient names
 * come from the catalog first, then from a fixed vanilla name table, then from the raw id.
 * compactSources must run on an array that books produced, because it expects the "ingredients"
 * and "rituals" keys in the shape books writes them; it moves per-ingredient source data into one
 * shared map and replaces each ritual object with a key into a deduplicated ritual map.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.ProgressionPolicy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FormulaPresentation {
    /**
     * Reagent ids treated as obtainable in survival when the three-argument books overload is
     * used; they feed both survivalSourcesImplemented and each ingredient's implemented flag.
     */
    private static final Set<String> BASELINE_SOURCE_IDS = Set.of(
            "reagent_sangue_de_lula_lavos",
            "reagent_cristal_estelar",
            "reagent_suco_de_baunilha_noturna",
            "reagent_hortela_dourada",
            "reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis",
            "reagent_rosa_de_rosto_humano",
            "reagent_suco_de_maca_rasgada",
            "reagent_po_de_girassol_de_borda_preta",
            "reagent_raiz_verdadeira_de_treant_do_nevoeiro",
            "reagent_suco_de_treant_do_nevoeiro",
            "reagent_fluido_espinhal_de_pantera_negra_de_padrao_escuro",
            "reagent_po_de_gema_em_gotas"
    );
    /**
     * Display names for vanilla item ids that can appear as formula inputs; an id missing from
     * this table is shown as the raw id.
     */
    private static final Map<String, String> VANILLA_NAMES = Map.ofEntries(
            Map.entry("minecraft:amethyst_shard", "Fragmento de ametista"),
            Map.entry("minecraft:bone", "Osso"),
            Map.entry("minecraft:clay_ball", "Bola de argila"),
            Map.entry("minecraft:copper_ingot", "Lingote de cobre"),
            Map.entry("minecraft:fermented_spider_eye", "Olho de aranha fermentado"),
            Map.entry("minecraft:flint", "Sílex"),
            Map.entry("minecraft:glow_ink_sac", "Bolsa de tinta brilhante"),
            Map.entry("minecraft:gold_ingot", "Lingote de ouro"),
            Map.entry("minecraft:honeycomb", "Favo de mel"),
            Map.entry("minecraft:ink_sac", "Bolsa de tinta"),
            Map.entry("minecraft:iron_ingot", "Lingote de ferro"),
            Map.entry("minecraft:iron_nugget", "Pepita de ferro"),
            Map.entry("minecraft:kelp", "Alga"),
            Map.entry("minecraft:lapis_lazuli", "Lápis-lazúli"),
            Map.entry("minecraft:pink_petals", "Pétalas rosas"),
            Map.entry("minecraft:rabbit_foot", "Pé de coelho"),
            Map.entry("minecraft:red_mushroom", "Cogumelo vermelho"),
            Map.entry("minecraft:redstone", "Redstone"),
            Map.entry("minecraft:spider_eye", "Olho de aranha"),
            Map.entry("minecraft:sunflower", "Girassol"),
            Map.entry("minecraft:sweet_berries", "Bagas doces")
    );

    private FormulaPresentation() {
    }

    /**
     * Looks the id up in the shared catalog instance first, then in the vanilla table; for
     * example, an unlisted "minecraft:stick" yields "minecraft:stick" itself.
     */
    public static String ingredientName(String id) {
        Catalog.Ingredient ingredient = Catalog.INSTANCE.ingredient(id);
        return ingredient == null ? VANILLA_NAMES.getOrDefault(id, id) : ingredient.name();
    }

    /**
     * Uses the baseline reagent set as the ready set and the expansion descriptions as the primary
     * source text, so the primary and fallback description maps are the same here.
     */
    public static JsonArray books(Catalog catalog, Set<String> known, Map<String, Integer> counts) {
        Map<String, String> descriptions = ExpansionFormulaSources.descriptions();
        return books(catalog, known, counts, BASELINE_SOURCE_IDS, descriptions);
    }

    public static JsonArray books(Catalog catalog, Set<String> known, Map<String, Integer> counts,
                                  Set<String> ready, Map<String, String> descriptions) {
        // Fallback description table used when the caller's map has no entry for an ingredient id;
        // after that, the vanilla ingredient's method or a fixed placeholder message is used.
        Map<String, String> fallback = ExpansionFormulaSources.descriptions();
        JsonArray books = new JsonArray();
        for (Catalog.Recipe recipe : catalog.recipes()) {
            Catalog.Sequence sequence = catalog.sequence(recipe.sequenceId());
            Catalog.Pathway pathway = catalog.pathway(sequence.pathwayId());
            // Whether the player has discovered this book; undiscovered rows carry only the
            // summary fields and no ritual or ingredient data.
            boolean discovered = known.contains(recipe.bookItemId());
            JsonObject row = new JsonObject();
            row.addProperty("id", recipe.bookItemId());
            row.addProperty("name", "Sequência " + sequence.level() + " · " + sequence.name());
            row.addProperty("known", discovered);
            row.addProperty("sequenceId", sequence.id());
            row.addProperty("sequence", sequence.level());
            row.addProperty("pathway", pathway.name());
            row.addProperty("physicalCount", count(counts, recipe.bookItemId()));
            // True only for a discovered book whose every input is either in the ready set or a
            // "minecraft:" item; an undiscovered book reports false whatever its inputs are.
            row.addProperty("survivalSourcesImplemented", discovered && recipe.inputItemIds().stream().allMatch(id ->
                    ready.contains(id) || id.startsWith("minecraft:")));
            if (discovered) {
                boolean ritualRequired = ProgressionPolicy.requiresRitual(sequence);
                row.addProperty("ritualRequired", ritualRequired);
                JsonArray rituals = new JsonArray();
                AdvancementRituals.Plan plan = AdvancementRituals.plan(sequence.id());
                // A sequence with no advancement plan still gets an empty rituals array, so the
                // key is present on every discovered book.
                if (plan != null) {
                    for (AdvancementRituals.Requirement value : plan.requirements()) {
                        JsonObject ritual = new JsonObject();
                        ritual.addProperty("id", value.advancementId());
                        ritual.addProperty("title", value.title());
                        ritual.addProperty("description", value.description());
                        // Requirements whose advancement id is in the minecraft namespace are
                        // tagged vanilla; all others are tagged mod.
                        ritual.addProperty("source", value.advancementId().startsWith("minecraft:")
                                ? "vanilla" : "mod");
                        rituals.add(ritual);
                    }
                }
                row.add("rituals", rituals);
                row.addProperty("processTicks", recipe.processTicks());
                JsonArray ingredients = new JsonArray();
                for (String id : recipe.inputItemIds()) {
                    Catalog.Ingredient ingredient = catalog.ingredient(id);
                    // Scans the vanilla ingredient list once per input; a match supplies the
                    // fallback acquisition text and marks the input as implemented even when it is
                    // not in the ready set.
                    Catalog.VanillaIngredient vanilla = catalog.vanillaIngredients().stream()
                            .filter(value -> value.id().equals(id)).findFirst().orElse(null);
                    JsonObject input = new JsonObject();
                    input.addProperty("id", id);
                    // Each listed input counts as one unit, so a recipe that lists the same id
                    // twice yields two separate entries.
                    input.addProperty("quantity", 1);
                    input.addProperty("name", ingredient == null ? VANILLA_NAMES.getOrDefault(id, id) : ingredient.name());
                    input.addProperty("source", descriptions.getOrDefault(id, fallback.getOrDefault(id,
                            vanilla == null ? "Obtenção ainda não implementada." : vanilla.method())));
                    input.addProperty("implemented", ready.contains(id) || vanilla != null);
                    input.addProperty("inventoryCount", count(counts, id));
                    ingredients.add(input);
                }
                row.add("ingredients", ingredients);
            }
            books.add(row);
        }
        return books;
    }

    /**
     * Missing ids count as zero and results are clamped into 0..2304, so a stored -3 shows as 0
     * and 5000 shows as 2304.
     */
    private static int count(Map<String, Integer> counts, String id) {
        return Math.clamp(counts.getOrDefault(id, 0), 0, 2304);
    }

    /**
     * Mutates the given books in place: each ingredient loses its source and implemented fields,
     * which move into ingredientSources keyed by ingredient id. A later book's entry replaces an
     * earlier one with the same id.
     */
    public static void compactSources(JsonArray books, JsonObject snapshot) {
        JsonObject sources = new JsonObject();
        JsonObject ritualSources = new JsonObject();
        HashMap<String, String> ritualKeys = new HashMap<>();
        for (JsonElement value : books) {
            JsonObject book = value.getAsJsonObject();
            // Only discovered books carry ingredients, and only those books carry rituals, so
            // skipping a book here never skips any rituals.
            if (!book.has("ingredients")) {
                continue;
            }
            for (JsonElement input : book.getAsJsonArray("ingredients")) {
                JsonObject ingredient = input.getAsJsonObject();
                String id = ingredient.get("id").getAsString();
                JsonObject source = new JsonObject();
                source.add("source", ingredient.remove("source"));
                source.add("implemented", ingredient.remove("implemented"));
                sources.add(id, source);
            }
            if (book.has("rituals")) {
                JsonArray ids = new JsonArray();
                for (JsonElement raw : book.getAsJsonArray("rituals")) {
                    JsonObject ritual = raw.getAsJsonObject();
                    // Rituals are deduplicated by their full serialized JSON, so two requirements
                    // with the same id but a different title or description stay distinct.
                    String signature = ritual.toString();
                    String key = ritualKeys.get(signature);
                    if (key == null) {
                        String id = ritual.get("id").getAsString();
                        // A new ritual whose id is already taken gets a key suffixed with the
                        // current map size; for example, with three stored rituals including
                        // "mod:x", a differing "mod:x" is stored as "mod:x#3".
                        key = ritualSources.has(id) ? id + "#" + ritualSources.size() : id;
                        ritualSources.add(key, ritual);
                        ritualKeys.put(signature, key);
                    }
                    ids.add(key);
                }
                // Replaces the ritual objects with an array of keys into ritualSources.
                book.add("rituals", ids);
            }
        }
        // The snapshot receives both shared maps and the compacted books array itself, not a copy.
        snapshot.add("ingredientSources", sources);
        snapshot.add("ritualSources", ritualSources);
        snapshot.add("books", books);
    }
}
