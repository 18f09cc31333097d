/*
 * Loads a fixed list of creature species from the bundled JSON resource
 * `/lotm/expansion-creatures.json` once, when the class is initialised. It checks every entry
 * against numeric limits and against the world source catalog, then serves lookups by species id
 * and by produced item. Each `Species` works out its combat style, reach, attack timing and active
 * hours from its own fields. Any failure while loading is rethrown as `IllegalStateException`, so
 * a bad resource stops class initialisation.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.world.WorldRules;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ExpansionCreatureCatalog {
    public record Species(String id, String name, String family, String model, String dimension, List<String> biomes, String medium, int waterDepth, String microhabitat,
                          List<List<Integer>> activity, double health, double armor, double damage, double speed, int telegraphTicks, int recoveryTicks,
                          int cooldownTicks, double attackRange, double aggroRange, int leash, int tier, List<String> outputs, int xp,
                          String referenceSignature, String runtimeMechanic) {
        /**
         * Copies every list, including each inner activity window, so later changes to the
         * caller's lists can't reach the record; `List.copyOf` throws on null lists or null
         * elements.
         */
        public Species {
            biomes = List.copyOf(biomes);
            activity = activity.stream().map(List::copyOf).toList();
            outputs = List.copyOf(outputs);
        }

        public boolean water() {
            return medium.equals("water");
        }

        public boolean flying() {
            return Set.of("parrot", "vex", "bee", "phantom").contains(model) || id.equals("flying_unicorn");
        }

        /**
         * Wraps the clock into one 24000-tick day with `floorMod`, so 25000 and -23000 both become
         * 1000. A window `[a, b)` matches only when `a < b`, so windows don't wrap past midnight.
         */
        public boolean active(long clock) {
            long time = Math.floorMod(clock, 24000L);
            return activity.stream().anyMatch(read -> time >= read.get(0) && time < read.get(1));
        }
        /**
         * Specific ids are checked before the family switch, so `fire_bird` gets `ring` even if
         * its family would give `swoop`. Unknown families fall back to `rush`.
         */
        public String combatStyle() {
            if (id.equals("magma_titan")) return "fissure";
            if (id.equals("aurora_rooster")) return "cone";
            if (id.equals("spirit_contract_bird")) return "broken_ring";
            if (id.equals("royal_jellyfish") || id.equals("fire_bird") || Set.of("specter", "colossus", "ink_cephalopod").contains(family)) return "ring";
            return switch (family) {
                case "elusive" -> "evasion";
                case "bird", "dragon" -> "swoop";
                case "gazer" -> "gaze";
                case "stalker", "spider" -> "pounce";
                case "insect", "serpent" -> "sting";
                case "humanoid", "construct", "root_sentinel" -> "ray";
                default -> "rush";
            };
        }

        /**
         * Area styles have fixed reaches; every other style uses the species' own `attackRange`.
         */
        public double combatReach() {
            return switch (combatStyle()) {
                case "ring" -> 3.0;
                case "fissure", "cone" -> 8.0;
                case "broken_ring" -> 5.0;
                default -> attackRange;
            };
        }

        /**
         * Divides reach by a per-tick speed capped at 0.55 and clamps the result to 8..80. For
         * example, reach 8 and speed 4 give 4/20*1.25 = 0.25, and 8/0.25 = 32 ticks. Speed 0
         * divides by zero to infinity, which clamps to 80.
         */
        public int attackTicks() {
            return Math.max(8, Math.min(80, (int)Math.ceil(combatReach() / Math.min(0.55, speed / 20.0 * 1.25))));
        }

        /**
         * Ignores every species field and depends only on `looting` through `WorldRules`.
         */
        public double killChance(int looting) {
            return WorldRules.deathChance(looting);
        }

        /**
         * Reach goes through `seconds` as `round(reach*20)/20`, so a reach of 3.0 prints as "3.0".
         */
        public String combatSummary() {
            return (combatStyle().equals("evasion") ? "Evasivo; não causa dano. " : "Territorial; só detecta jogadores visíveis. ") + runtimeMechanic
                    + " Aviso: " + seconds(telegraphTicks) + " s; recuperação: " + seconds(recoveryTicks)
                    + " s; alcance: " + seconds((int)Math.round(combatReach() * 20.0)) + " blocos. Não atravessa cobertura nem destrói blocos.";
        }

        public String acquisitionSummary() {
            return "lotm.ritual.choices.collect_mob";
        }

        private static String seconds(int ticks) {
            return String.format(Locale.ROOT, "%.1f", ticks / 20.0);
        }
    }

    private record Data(int schemaVersion, List<Species> species) {}
    public static final ExpansionCreatureCatalog INSTANCE = load();
    private final List<Species> species;
    private final Map<String, Species> byId;
    private final Map<String, Species> byOutput;

    /**
     * Requires schema 1 and exactly 72 species. `ids.put` runs first in the condition, so a
     * duplicate id fails before any range check. Each listed output must resolve in
     * `ExpansionWorldCatalog` to a `mob` source naming this species, and no item may belong to two
     * species. Exactly 78 distinct outputs are required in total.
     */
    private ExpansionCreatureCatalog(Data data) {
        if (data.schemaVersion() != 1 || data.species() == null || data.species().size() != 72) throw new IllegalArgumentException("Expected 72 new source species");
        species = List.copyOf(data.species());
        var ids = new LinkedHashMap<String, Species>();
        var outputs = new LinkedHashMap<String, Species>();
        for (Species entry : species) {
            if (ids.put(entry.id(), entry) != null || entry.biomes().isEmpty() || entry.outputs().isEmpty() || entry.health() <= 0 || entry.health() > 128
                    || entry.damage() < 0 || entry.damage() > 12 || entry.telegraphTicks() < 20 || entry.recoveryTicks() < 40
                    || entry.cooldownTicks() < entry.telegraphTicks() || entry.waterDepth() < 0 || entry.waterDepth() > 16 || entry.leash() > 64) {
                throw new IllegalArgumentException("Unsafe creature contract: " + entry.id());
            }
            for (String item : entry.outputs()) {
                ExpansionWorldCatalog.Source source = ExpansionWorldCatalog.INSTANCE.source(item);
                if (source == null || !source.kind().equals("mob") || !source.speciesId().equals(entry.id()) || outputs.put(item, entry) != null) {
                    throw new IllegalArgumentException("Invalid creature output: " + item);
                }
            }
        }
        if (outputs.size() != 78) throw new IllegalArgumentException("Expected 78 additional ingredient outputs");
        byId = Collections.unmodifiableMap(ids);
        byOutput = Collections.unmodifiableMap(outputs);
    }

    /**
     * Any exception, including a null from a missing resource, is wrapped. `INSTANCE` is built
     * from this, so a failure here breaks class initialisation and also depends on
     * `ExpansionWorldCatalog.INSTANCE` loading first.
     */
    private static ExpansionCreatureCatalog load() {
        try (var stream = ExpansionCreatureCatalog.class.getResourceAsStream("/lotm/expansion-creatures.json")) {
            if (stream == null) throw new IllegalStateException("Missing creatures");
            return new ExpansionCreatureCatalog(new Gson().fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), Data.class));
        } catch (Exception failure) {
            throw new IllegalStateException("Invalid creature expansion", failure);
        }
    }

    public List<Species> species() { return species; }
    public Species species(String id) { return byId.get(id); }
    public Species forOutput(String item) { return byOutput.get(item); }
}
