/*
 * Loads a JSON resource into a static singleton. It checks that data against the main ingredient
 * and pathway `Catalog` and against runtime world rules before anything can use it. `load` reads
 * the resource as UTF-8 and Gson maps it onto the private `Data` record. The constructor then
 * checks every source and organization and throws on the first violation. `load` wraps that
 * failure, so the class fails to initialize instead of holding a partial catalog. Once built,
 * sources are found by ingredient id and organizations by pathway id, through unmodifiable maps.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.WorldRules;

import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExpansionWorldCatalog {
    public record Source(
            String id,
            String ingredientId,
            String name,
            String pathwayId,
            int tier,
            String kind,
            String dimension,
            List<String> biomes,
            String speciesId,
            String blockId,
            int renewalTicks,
            int harvestTicks,
            int weight,
            int xp,
            boolean existingSource,
            String tool) {
        /**
         * `List.copyOf` throws on a null list or a null element, so a source whose `biomes` is
         * missing from the JSON fails loading.
         */
        public Source    { biomes = List.copyOf(biomes); }
        /**
         * Every kind except "mob" counts as a node. Mob sources are creatures and are identified
         * by `speciesId` instead of a block.
         */
        public boolean node() { return !kind.equals("mob"); }
        /**
         * Nodes flagged `existingSource` skip the block-name, positive-timing and weight checks in
         * the constructor. They still face the renewal and tool check.
         */
        public boolean expansionNode() { return node() && !existingSource; }
    }
    public record Organization(
            String id,
            String pathwayId,
            String name,
            List<String> biomes,
            String structureId) {
        public Organization { biomes = List.copyOf(biomes); }
    }
    /**
     * Mirrors the top level of the JSON; Gson fills the components by name.
     */
    private record Data(
            int schemaVersion,
            int minimumSequence,
            int maximumSequence,
            List<Source> sources,
            List<Organization> organizations) {}
    /**
     * Built during class initialization, so a validation failure shows up as an
     * `ExceptionInInitializerError` on first use of the class.
     */
    public static final ExpansionWorldCatalog INSTANCE = load();
    private final List<Source>       sources;
    private final List<Organization> organizations;
    private final Map<String, Source> byIngredient;
    private final Map<String, Organization> byPathway;
    private ExpansionWorldCatalog(Data data) {
        // Only schema 1 covering sequences 5 through 9 is accepted. The tier bounds below use the
        // same range.
        if (data.schemaVersion() != 1 || data.minimumSequence() != 5 || data.maximumSequence() != 9) throw new IllegalArgumentException("Unsupported expansion source scope");
        sources       = List.copyOf(data.sources());
        organizations = List.copyOf(data.organizations());
        var index  = new java.util.LinkedHashMap<String, Source>();
        var blocks = new HashSet<String>();
        for (var source : sources) {
            // `put` returns the previous mapping, so a second source with the same `ingredientId`
            // is rejected as a duplicate. The ingredient must also exist in `Catalog`, the tier
            // must be 5 to 9, there must be at least one biome, and the dimension must be one of
            // the three vanilla dimensions.
            if (index.put(source.ingredientId(), source) != null
                    || Catalog.INSTANCE.ingredient(source.ingredientId()) == null
                    || source.tier() < 5 || source.tier() > 9 || source.biomes().isEmpty()
                    || !Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end")
                    .contains(source.dimension()))
                throw new IllegalArgumentException("Invalid expansion source: " + source.id());
            // The `blocks` set catches two nodes sharing a block. The name is fixed, e.g.
            // ingredient "x" must use "expansion_source_x". Harvest time must be 1 to 1200 ticks,
            // and renewal and weight must be positive.
            if (source.expansionNode()) {
                // Expansion nodes own a unique block named after their ingredient.
                if (!blocks.add(source.blockId()) || !source.blockId().equals(
                        "expansion_source_" + source.ingredientId())
                        || source.renewalTicks() <= 0
                        || source.harvestTicks() <= 0 || source.harvestTicks() > 1200
                        || source.weight() <= 0) {
                    throw new IllegalArgumentException("Invalid node: " + source.id());
                }
            }
            // `&&` binds tighter than `||`, so the blank-species check applies only to mob
            // sources.
            if (!Set.of("plant", "mineral", "anomaly", "mob").contains(source.kind())
                    || !source.node() && source.speciesId().isBlank()) {
                throw new IllegalArgumentException("Invalid source kind: " + source.id());
            }
            // Node timing must equal what `WorldRules` computes for the kind and tier. The tool
            // must be shears for plants, a brush for anomalies, and an iron pickaxe for minerals.
            if (source.node()
                    && (source.renewalTicks()
                            != WorldRules.sourceRenewal(source.kind(), source.tier())
                            || !source.tool().equals(source.kind().equals("plant")
                            ? "minecraft:shears"
                            : source.kind().equals("anomaly")
                            ? "minecraft:brush"
                            : "minecraft:iron_pickaxe"))) {
                throw new IllegalArgumentException("Source timing or tool differs from runtime: " + source.id());
            }
        }
        // Fixed counts pin the data set: exactly 198 sources, of which 107 are expansion nodes.
        if (sources.size() != 198 || sources.stream().filter(Source::expansionNode).count() != 107)
            throw new IllegalArgumentException("Expansion source closure changed");
        // Every recipe at sequence level 5 or above must have each non-"minecraft:" input bound to
        // a source in the index.
        for (var recipe : Catalog.INSTANCE.recipes()) {
            if (Catalog.INSTANCE.sequence(recipe.sequenceId()).level() < 5) continue;
            for (var item : recipe.inputItemIds()) if (!item.startsWith("minecraft:") && !index.containsKey(item))
                throw new IllegalArgumentException("Unbound expansion input: " + item);
        }
        // One organization per pathway, checked through the previous value returned by `put`.
        // Exactly 22 organizations are required.
        var orgs = new java.util.LinkedHashMap<String, Organization>();
        for (var org : organizations) {
            if (orgs.put(org.pathwayId(), org) != null || Catalog.INSTANCE.pathway(org.pathwayId()) == null
                    || org.biomes().isEmpty()) {
                throw new IllegalArgumentException("Invalid organization: " + org.id());
            }
        }
        if (orgs.size() != 22) throw new IllegalArgumentException("Expected 22 organizations");
        // The `LinkedHashMap`s keep JSON order and are reachable only through these read-only
        // views.
        byIngredient  = Collections.unmodifiableMap(index);
        byPathway     = Collections.unmodifiableMap(orgs);
    }
    private static ExpansionWorldCatalog load() {
        try (InputStream stream = ExpansionWorldCatalog.class
                .getResourceAsStream("/lotm/expansion-world.json")) {
            if (stream == null) throw new IllegalStateException("Missing expansion source contract");
            return new ExpansionWorldCatalog(new Gson().fromJson(
                    new String(stream.readAllBytes(), StandardCharsets.UTF_8), Data.class));
        } catch (RuntimeException | java.io.IOException exception) {
            throw new IllegalStateException("Invalid expansion source contract", exception);
        }
    }
    public List<Source> sources()             { return sources; }
    public List<Organization> organizations() { return organizations; }
    /**
     * Returns null for an unknown ingredient; `LandmarkEcology.ingredientWeight` treats that as
     * normal weight.
     */
    public Source source(String ingredient)   { return byIngredient.get(ingredient); }
    public Organization organization(String pathway) { return byPathway.get(pathway); }
}
