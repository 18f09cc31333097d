/*
 * At class load, builds an unmodifiable index from Catalog.INSTANCE that maps each ingredient id
 * to its type and to the pathway sequence levels whose recipes use it. Catalog ingredients take
 * their kind from the catalog, and vanilla ingredients take theirs from VANILLA_TYPES. Each
 * sequence of level 5 or higher also gets a characteristic_ entry. find removes a lotm: prefix
 * before the lookup.
 */
package br.com.dalnoren.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class IngredientDetails {
    public record Use(String pathwayId, List<Integer> sequences) {
        public Use { sequences = List.copyOf(sequences); }
    }
    public record Entry(String type, List<Use> uses, boolean referenceOnly) {
        public Entry { uses = List.copyOf(uses); }
    }

    /**
     * Every vanilla ingredient in the catalog must have a type here. A missing one makes build
     * throw a NullPointerException carrying that id, which fails class initialisation.
     */
    private static final Map<String, String> VANILLA_TYPES = Map.ofEntries(
            Map.entry("minecraft:amethyst_shard", "mineral"),
            Map.entry("minecraft:bone", "mob"), Map.entry("minecraft:clay_ball", "mineral"),
            Map.entry("minecraft:copper_ingot", "mineral"),
            Map.entry("minecraft:fermented_spider_eye", "crafted"),
            Map.entry("minecraft:flint", "mineral"), Map.entry("minecraft:glow_ink_sac", "mob"),
            Map.entry("minecraft:gold_ingot", "mineral"), Map.entry("minecraft:honeycomb", "mob"),
            Map.entry("minecraft:ink_sac", "mob"), Map.entry("minecraft:iron_ingot", "mineral"),
            Map.entry("minecraft:iron_nugget", "mineral"), Map.entry("minecraft:kelp", "plant"),
            Map.entry("minecraft:lapis_lazuli", "mineral"), Map.entry("minecraft:pink_petals", "plant"),
            Map.entry("minecraft:rabbit_foot", "mob"), Map.entry("minecraft:red_mushroom", "plant"),
            Map.entry("minecraft:redstone", "mineral"), Map.entry("minecraft:spider_eye", "mob"),
            Map.entry("minecraft:sunflower", "plant"), Map.entry("minecraft:sweet_berries", "plant"));
    private static final Map<String, Entry> ENTRIES = build();

    private static Map<String, Entry> build() {
        LinkedHashMap<String, String> types = new LinkedHashMap<>();
        // Vanilla ids are put after catalog ids, so for a shared id the vanilla type overwrites
        // the catalog kind.
        for (Catalog.Ingredient i : Catalog.INSTANCE.ingredients()) types.put(i.id(), i.kind());
        for (Catalog.VanillaIngredient i : Catalog.INSTANCE.vanillaIngredients())
            types.put(i.id(), Objects.requireNonNull(VANILLA_TYPES.get(i.id()), i.id()));
        LinkedHashMap<String, Entry> out = new LinkedHashMap<>();
        for (var e : types.entrySet()) {
            List<Catalog.Sequence> sequences = Catalog.INSTANCE.recipes().stream()
                    .filter(r -> r.inputItemIds().contains(e.getKey()))
                    .map(r -> Catalog.INSTANCE.sequence(r.sequenceId())).toList();
            // An ingredient is reference-only when no sequence using it has level 5 or higher. In
            // that case all levels are listed; otherwise only levels of 5 or higher are kept. For
            // example, use by levels 9 and 4 keeps only 9, while use by 3 and 2 alone marks it
            // reference and keeps both.
            boolean reference = sequences.stream().noneMatch(s -> s.level() >= 5);
            ArrayList<Use> uses = new ArrayList<>();
            for (Catalog.Pathway p : Catalog.INSTANCE.pathways()) {
                // Levels are listed once each, highest first. Pathways with no matching level are
                // left out, and the rest follow the catalog's pathway order.
                List<Integer> levels = sequences.stream()
                        .filter(s -> s.pathwayId().equals(p.id()) && (reference || s.level() >= 5))
                        .map(Catalog.Sequence::level).distinct().sorted(Comparator.reverseOrder()).toList();
                if (!levels.isEmpty()) uses.add(new Use(p.id(), levels));
            }
            out.put(e.getKey(), new Entry(e.getValue(), uses, reference));
        }
        for (Catalog.Sequence s : Catalog.INSTANCE.sequences())
            if (s.level() >= 5) out.put("characteristic_" + s.id(), new Entry("characteristic",
                    List.of(new Use(s.pathwayId(), List.of(s.level()))), false));
        return Collections.unmodifiableMap(out);
    }

    public static Entry find(String id) {
        // A null id gives null; "lotm:x" is looked up as "x", and any other id is used as given.
        return id == null ? null : ENTRIES.get(id.startsWith("lotm:") ? id.substring(5) : id);
    }
    public static Map<String, Entry> all() { return ENTRIES; }
    private IngredientDetails() {}
}
