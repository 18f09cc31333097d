/*
 * Reads a bundled JSON file of acting plans once, when the class is initialized, and validates it
 * strictly. The result is exposed as read-only lookups keyed by sequence id. Every plan must hold
 * exactly four objectives, each with its own advancement, a target of 1 and a weight of 25, so
 * four completions total 100. Any rule broken while loading becomes an IllegalStateException
 * thrown from the static initializer, so the class cannot be used at all.
 */
package br.com.dalnoren.progression;

import br.com.dalnoren.domain.Catalog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExpansionProgression {
    public record Objective(
            String id,
            String title,
            String description,
            String advancementId,
            String actionKey,
            int target,
            int weight
    ) {
        /**
         * The title and actionKey are dropped; the domain objective takes the description plus a
         * fixed explanatory note.
         */
        public Catalog.Objective domain() {
            return new Catalog.Objective(id, description, advancementId, target, weight,
                    List.of("Realize após adquirir esta sequência; progresso nativo do servidor."));
        }
    }

    public record Plan(String sequenceId, String name, List<Objective> objectives) {
    }

    /**
     * An unmodifiable map that keeps the insertion order of the file, so plans() iterates in file
     * order.
     */
    private static final Map<String, Plan> PLANS = load();

    private ExpansionProgression() {
    }

    public static boolean supported(String sequence) {
        return PLANS.containsKey(sequence);
    }

    /**
     * Returns null for an unknown sequence, and callers treat null as the sequence having no
     * expanded plan.
     */
    public static Plan plan(String sequence) {
        return PLANS.get(sequence);
    }

    public static Collection<Plan> plans() {
        return PLANS.values();
    }

    public static List<Catalog.Objective> objectives(String sequence) {
        Plan plan = plan(sequence);
        // Returns an empty list rather than null when the sequence has no plan.
        return plan == null ? List.of() : plan.objectives().stream().map(Objective::domain).toList();
    }

    public static Objective objective(String sequence, String id) {
        Plan plan = plan(sequence);
        if (plan == null) {
            return null;
        }
        // Returns null when either the sequence or the objective id is unknown.
        return plan.objectives().stream().filter(objective -> objective.id().equals(id)).findFirst().orElse(null);
    }

    private static Map<String, Plan> load() {
        try (InputStream in = ExpansionProgression.class.getResourceAsStream("/lotm/expansion-progression.json")) {
            if (in == null) {
                throw new IllegalArgumentException("Missing expansion progression");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing schemaVersion key raises a NullPointerException, which the catch below
            // wraps like any other definition error.
            if (root.get("schemaVersion").getAsInt() != 1) {
                throw new IllegalArgumentException("Unsupported progression schema");
            }
            Map<String, Plan> result = new LinkedHashMap<>();
            // Shared by all plans, so one advancement id can never back two objectives anywhere in
            // the file.
            Set<String> advancements = new HashSet<>();
            for (JsonElement value : root.getAsJsonArray("plans")) {
                JsonObject row = value.getAsJsonObject();
                String id = string(row, "sequenceId", 64);
                var sequence = Catalog.INSTANCE.sequence(id);
                // A sequence is accepted only if the catalog knows it, its level is between 5 and
                // 9 inclusive, it is not one of the three listed ids, and it appears only once.
                if (sequence == null || sequence.level() < 5 || sequence.level() > 9
                        || Set.of("fool_9", "fool_8", "fool_7").contains(id) || result.containsKey(id)) {
                    throw new IllegalArgumentException("Invalid expanded sequence " + id);
                }
                List<Objective> objectives = new ArrayList<>();
                Set<String> ids = new HashSet<>();
                Set<String> actions = new HashSet<>();
                for (JsonElement raw : row.getAsJsonArray("objectives")) {
                    JsonObject j = raw.getAsJsonObject();
                    String objective = string(j, "id", 96);
                    String advancement = string(j, "advancementId", 160);
                    String action = string(j, "actionKey", 160);
                    // For sequenceId door_9, the only accepted forms are acting_door_9_1 through
                    // _4 and lotm:acting/door_9/objective_1 through _4. Action keys need only be
                    // unique within one plan.
                    if (!objective.matches("acting_" + id + "_[1-4]") || !ids.add(objective)
                            || !advancement.matches("lotm:acting/" + id + "/objective_[1-4]")
                            || !advancements.add(advancement)
                            || !actions.add(action)) {
                        throw new IllegalArgumentException("Invalid native acting objective");
                    }
                    // With four objectives at weight 25, a finished plan sums to exactly 100.
                    if (j.get("target").getAsInt() != 1 || j.get("weight").getAsInt() != 25) {
                        throw new IllegalArgumentException("Four equal whole-advancement objectives required");
                    }
                    objectives.add(new Objective(objective, string(j, "title", 160), string(j, "description", 1000),
                            advancement, action, 1, 25));
                }
                // Combined with the 1-to-4 suffix pattern and the duplicate checks, this forces
                // exactly one objective per suffix.
                if (objectives.size() != 4) {
                    throw new IllegalArgumentException("Four acting objectives required");
                }
                result.put(id, new Plan(id, string(row, "name", 160), List.copyOf(objectives)));
            }
            // The total number of plans must be exactly 107, or loading fails.
            if (result.size() != 107) {
                throw new IllegalArgumentException("Expected 107 new acting plans");
            }
            return Collections.unmodifiableMap(result);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Invalid expanded progression definitions", e);
        }
    }

    /**
     * Requires a JSON string primitive that is not blank and is at most limit characters;
     * otherwise it throws, and load wraps the exception.
     */
    private static String string(JsonObject j, String key, int limit) {
        if (!j.has(key) || !j.get(key).isJsonPrimitive() || !j.getAsJsonPrimitive(key).isString()) {
            throw new IllegalArgumentException("String required");
        }
        String s = j.get(key).getAsString();
        if (s.isBlank() || s.length() > limit) {
            throw new IllegalArgumentException("String bounds");
        }
        return s;
    }
}
