/*
 * Builds a table of every recipe ingredient at class initialisation, giving its type, the pathways
 * and levels whose potions use it, and whether it counts only for reference. Catalogue ingredients
 * take their kind from the catalogue, while vanilla items must appear in a fixed type table. An
 * ingredient is reference-only when none of the sequences using it are playable, and its listed
 * uses are then not filtered by playability. A characteristic entry is also added for each
 * playable sequence, and find accepts ids with or without the "lotm:" namespace.
 */
package br.com.dalnoren.domain;

import br.com.dalnoren.progression.DemigodProgression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Ingredient metadata derived from the catalog. */
public final class IngredientDetails {
    /**
     * Holds the sequence levels of one pathway that use an ingredient, in descending order without
     * repeats.
     */
    public record Use(String pathwayId, List<Integer> sequences) { public Use { sequences = List.copyOf(sequences); } }
    public record Entry(String type, List<Use> uses, boolean referenceOnly) { public Entry { uses = List.copyOf(uses); } }

    /**
     * Must hold every vanilla ingredient listed in the catalogue, or build() fails. It is declared
     * before ENTRIES so it exists when build() runs during static initialisation.
     */
    private static final Map<String, String> VANILLA_TYPES = Map.ofEntries(
            Map.entry("minecraft:amethyst_shard", "mineral"), Map.entry("minecraft:bone", "mob"),
            Map.entry("minecraft:clay_ball", "mineral"), Map.entry("minecraft:copper_ingot", "mineral"),
            Map.entry("minecraft:fermented_spider_eye", "crafted"), Map.entry("minecraft:flint", "mineral"),
            Map.entry("minecraft:glow_ink_sac", "mob"), Map.entry("minecraft:gold_ingot", "mineral"),
            Map.entry("minecraft:honeycomb", "mob"), Map.entry("minecraft:ink_sac", "mob"),
            Map.entry("minecraft:iron_ingot", "mineral"), Map.entry("minecraft:iron_nugget", "mineral"),
            Map.entry("minecraft:kelp", "plant"), Map.entry("minecraft:lapis_lazuli", "mineral"),
            Map.entry("minecraft:pink_petals", "plant"), Map.entry("minecraft:rabbit_foot", "mob"),
            Map.entry("minecraft:red_mushroom", "plant"), Map.entry("minecraft:redstone", "mineral"),
            Map.entry("minecraft:spider_eye", "mob"), Map.entry("minecraft:sunflower", "plant"),
            Map.entry("minecraft:sweet_berries", "plant"));

    private static final Map<String, Entry> ENTRIES = build();

    private static Map<String, Entry> build() {
        var types = new LinkedHashMap<String, String>();
        for (var ingredient : Catalog.INSTANCE.ingredients()) types.put(ingredient.id(), ingredient.kind());
        // A vanilla id missing from VANILLA_TYPES throws NullPointerException with that id as the
        // message.
        for (var ingredient : Catalog.INSTANCE.vanillaIngredients()) types.put(ingredient.id(), Objects.requireNonNull(VANILLA_TYPES.get(ingredient.id()), ingredient.id()));
        var result = new LinkedHashMap<String, Entry>();
        for (var entry : types.entrySet()) {
            var sequences = Catalog.INSTANCE.recipes().stream().filter(recipe -> recipe.inputItemIds().contains(entry.getKey()))
                    .map(recipe -> Catalog.INSTANCE.sequence(recipe.sequenceId())).toList();
            // noneMatch on an empty stream is true, so an ingredient no recipe uses is also
            // reference-only.
            var referenceOnly = sequences.stream().noneMatch(sequence -> DemigodProgression.playable(sequence));
            var uses = new ArrayList<Use>();
            for (var path : Catalog.INSTANCE.pathways()) {
                // Example: used at levels 9, 7 and 7 of one pathway, all playable, gives [9, 7].
                // If only the level-9 sequence were playable, it gives [9].
                var levels = sequences.stream().filter(sequence -> sequence.pathwayId().equals(path.id()) && (referenceOnly || DemigodProgression.playable(sequence)))
                        .map(Catalog.Sequence::level).distinct().sorted(Comparator.reverseOrder()).toList();
                if (!levels.isEmpty()) uses.add(new Use(path.id(), levels));
            }
            result.put(entry.getKey(), new Entry(entry.getValue(), uses, referenceOnly));
        }
        // Each playable sequence gets an entry keyed "characteristic_" + its id, with a single use
        // at its own pathway and level.
        for (var sequence : Catalog.INSTANCE.sequences()) if (DemigodProgression.playable(sequence))
            result.put("characteristic_" + sequence.id(), new Entry("characteristic", List.of(new Use(sequence.pathwayId(), List.of(sequence.level()))), false));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Null gives null, and "lotm:x" is looked up as "x"; the 5 is the length of "lotm:".
     */
    public static Entry find(String id) { return id == null ? null : ENTRIES.get(id.startsWith("lotm:") ? id.substring(5) : id); }
    public static Map<String, Entry> all() { return ENTRIES; }
    private IngredientDetails() {}
}
