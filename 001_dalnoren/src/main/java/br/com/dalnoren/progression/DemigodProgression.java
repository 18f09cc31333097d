/*
 * Builds the read-only table of sequence-4 progression entries once, when the class initialises,
 * and derives acting plans, ritual plans and recipe overrides from it. load parses the demigod
 * JSON, validates each entry and requires eight named pathways. It then adds the death, tyrant and
 * white tower entries from their own loaders. Every lookup reads that map in insertion order, and
 * any load failure surfaces as an IllegalStateException when the class first initialises.
 */
package br.com.dalnoren.progression;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.AdvancementRituals;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DemigodProgression {
    private static final String RESOURCE = "/lotm/demigod-progression.json";
    public record RitualOption(String advancementId, String title, String description) {}
    public record ActingSource(String sourceAdvancement, int milestones) {}
    public record Entry(String sequenceId, List<String> ingredients, List<String> abilityIds,
                        List<RitualOption> rituals, List<ActingSource> acting) {
        /**
         * Copies every list, so an Entry cannot change after construction; a null list makes
         * List.copyOf throw.
         */
        public Entry {
            ingredients = List.copyOf(ingredients);
            abilityIds = List.copyOf(abilityIds);
            rituals = List.copyOf(rituals);
            acting = List.copyOf(acting);
        }
        /**
         * Strips the last two characters, the underscore and rank digit: fool_4 gives fool, and
         * hanged_man_4 gives hanged_man.
         */
        public String pathway() {
            return sequenceId.substring(0, sequenceId.length() - 2);
        }
        public String key() {
            // Prefix for translation keys, for example lotm.s4.fool for fool_4.
            return "lotm.s4." + pathway();
        }
    }
    private record Data(int schemaVersion, List<Entry> entries) {}
    private static final Map<String, Entry> ENTRIES = load();
    private static Map<String, Entry> load() {
        try (var input = DemigodProgression.class.getResourceAsStream(RESOURCE)) {
            if (input == null) throw new IllegalStateException("Missing demigod progression");
            final var data = new Gson().fromJson(new String(input.readAllBytes(), StandardCharsets.UTF_8), Data.class);
            if (data.schemaVersion() != 1) throw new IllegalArgumentException("demigod_schema");
            final var values = new LinkedHashMap<String, Entry>();
            for (final var entry : data.entries()) {
                // Each entry needs an id of lower-case letters and underscores ending in _4, an id
                // not seen before, four distinct ingredients and three distinct abilities, or
                // demigod_entry is thrown. putIfAbsent runs before the size checks, so a duplicate
                // id fails here.
                if (entry.sequenceId().matches("[a-z_]+_4")
                        && values.putIfAbsent(entry.sequenceId(), entry) == null
                        && entry.ingredients().size() == 4
                        && new HashSet<>(entry.ingredients()).size() == 4
                        && entry.abilityIds().size() == 3
                        && new HashSet<>(entry.abilityIds()).size() == 3) {
                    // Every entry except sun_4 must also have three ritual options and four acting
                    // sources, with the third worth 30 milestones and the fourth worth 24.
                    if (!entry.sequenceId().equals("sun_4") && (entry.rituals().size() != 3
                            || entry.acting().size() != 4
                            || entry.acting().get(2).milestones() != 30
                            || entry.acting().get(3).milestones() != 24)) {
                        throw new IllegalArgumentException("demigod_progression_contract");
                    }
                } else throw new IllegalArgumentException("demigod_entry");
            }
            // Extra pathways are allowed, but all eight listed ids must be present.
            if (!values.keySet().containsAll(Set.of(
                    "fool_4", "error_4", "door_4", "visionary_4", "hanged_man_4",
                    "red_priest_4", "sun_4", "darkness_4"))) {
                throw new IllegalArgumentException("Reviewed S4 pathways missing");
            }
            // These puts come after validation and overwrite any JSON entry with the same id, so
            // these three entries skip the checks above.
            values.put("death_4", UndyingProgression.entry());
            values.put("tyrant_4", CataclysmProgression.entry());
            values.put("white_tower_4", ProphetProgression.entry());
            return Collections.unmodifiableMap(values);
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid demigod progression", exception);
        }
    }
    public static Collection<Entry> entries() {
        return ENTRIES.values();
    }
    /** Entradas automáticas; o Sol permanece com o fluxo nativo ascendido. */
    public static List<Entry> additional() {
        // The result is an unmodifiable list in load order.
        return entries().stream().filter(entry -> !entry.sequenceId().equals("sun_4")).toList();
    }
    public static Entry get(String sequenceId) {
        return ENTRIES.get(sequenceId);
    }
    public static boolean supported(String sequenceId) {
        return ENTRIES.containsKey(sequenceId);
    }
    public static boolean rank(String pathway, int rank) {
        // Ranks 5 through 9 always pass, and rank 4 passes only when pathway_4 has an entry, so
        // rank("fool", 4) is true and any rank below 4 is false.
        return rank >= 5 && rank <= 9 || rank == 4 && supported(pathway + "_4");
    }
    public static boolean playable(Catalog.Sequence sequence) {
        // A null sequence is never playable; levels 5 and above always are, and lower levels are
        // playable only when their id has an entry.
        return sequence != null && (sequence.level() >= 5 || supported(sequence.id()));
    }
    public static Catalog.Recipe recipe(Catalog.Recipe original) {
        // Replaces only the ingredient list with the entry's four ingredients, keeping id, book,
        // output and processing ticks; a sequence with no entry gets the original recipe back.
        final var entry = get(original.sequenceId());
        return entry == null ? original : new Catalog.Recipe(original.id(), original.sequenceId(),
                original.bookItemId(), entry.ingredients(), original.outputItemId(), original.processTicks());
    }
    public static byte[] fingerprintMaterial() {
        try (var input = DemigodProgression.class.getResourceAsStream(RESOURCE)) {
            final var base = input.readAllBytes();
            final var extra = UndyingProgression.bytes();
            // Bytes are appended in the order demigod, undying, cataclysm, prophet, and changing
            // that order changes the resulting material.
            final var sum = Arrays.copyOf(base, base.length + extra.length);
            System.arraycopy(extra, 0, sum, base.length, extra.length);
            final var tyrant = CataclysmProgression.bytes();
            final var withTyrant = Arrays.copyOf(sum, sum.length + tyrant.length);
            System.arraycopy(tyrant, 0, withTyrant, sum.length, tyrant.length);
            final var prophet = ProphetProgression.bytes();
            final var result = Arrays.copyOf(withTyrant, withTyrant.length + prophet.length);
            System.arraycopy(prophet, 0, result, withTyrant.length, prophet.length);
            return result;
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }
    public static ExpansionProgression.Plan acting(Entry entry) {
        final var objectives = new ArrayList<ExpansionProgression.Objective>();
        // Produces four objectives numbered 1 to 4, each with target 1 and weight 25; for fool_4
        // the first has id acting_fool_4_1 and advancement lotm:acting/fool_4/objective_1.
        for (int index = 1; index <= 4; index++) {
            objectives.add(new ExpansionProgression.Objective("acting_" + entry.sequenceId() + "_" + index,
                    entry.key() + ".act." + index + ".title", entry.key() + ".act." + index + ".description",
                    "lotm:acting/" + entry.sequenceId() + "/objective_" + index,
                    "demigod_" + entry.sequenceId() + "_" + index, 1, 25));
        }
        return new ExpansionProgression.Plan(entry.sequenceId(), entry.key() + ".acting", List.copyOf(objectives));
    }
    public static AdvancementRituals.Plan ritual(Entry entry) {
        final var requirements = new ArrayList<AdvancementRituals.Requirement>();
        // Numbers the ritual options from option_1 in list order, keeping each option's
        // advancement id, title and description, under the lotm:rituals/ path for the sequence.
        for (int index = 0; index < entry.rituals().size(); index++) {
            final var option = entry.rituals().get(index);
            requirements.add(new AdvancementRituals.Requirement("option_" + (index + 1),
                    option.advancementId(), option.title(), option.description()));
        }
        return new AdvancementRituals.Plan(entry.sequenceId(), entry.key() + ".ritual",
                "lotm:rituals/" + entry.sequenceId(), List.copyOf(requirements));
    }
    private DemigodProgression() {}
}
