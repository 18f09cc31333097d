/*
 * Loads and validates the acting plans for every sequence once, when the class initialises. load
 * reads the expansion JSON for levels 5 to 9. It checks that each plan has exactly four objectives
 * with fixed id and advancement patterns, then adds the sun_4 plan and one plan per additional
 * demigod entry. Every lookup reads the resulting unmodifiable map. Because load calls
 * DemigodProgression.additional, initialising this class also initialises DemigodProgression.
 */
package br.com.dalnoren.progression;

import br.com.dalnoren.domain.Catalog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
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
    public record Objective(String id, String title, String description, String advancementId,
                            String actionKey, int target, int weight) {
        public Catalog.Objective domain() {
            // Passes the description, not the title, to the catalog objective, together with a
            // fixed Portuguese hint as its only note.
            return new Catalog.Objective(id, description, advancementId, target, weight,
                    List.of("Realize após adquirir esta sequência; progresso nativo do servidor."));
        }
    }
    public record Plan(String sequenceId, String name, List<Objective> objectives) {}

    private static final Map<String, Plan> PLANS = load();

    private ExpansionProgression() {}
    public static boolean supported(String sequenceId) {
        return PLANS.containsKey(sequenceId);
    }
    public static Plan plan(String sequenceId) {
        return PLANS.get(sequenceId);
    }
    public static Collection<Plan> plans() {
        return PLANS.values();
    }
    public static List<Catalog.Objective> objectives(String sequenceId) {
        // An unknown sequence gives an empty list rather than null.
        final var plan = plan(sequenceId);
        return plan == null ? List.of() : plan.objectives().stream().map(Objective::domain).toList();
    }
    public static Objective objective(String sequenceId, String objectiveId) {
        // Returns null when either the plan or the objective id is unknown.
        final var plan = plan(sequenceId);
        return plan == null ? null : plan.objectives().stream()
                .filter(entry -> entry.id().equals(objectiveId)).findFirst().orElse(null);
    }
    private static Map<String, Plan> load() {
        try (var input = ExpansionProgression.class.getResourceAsStream("/lotm/expansion-progression.json")) {
            if (input == null) throw new IllegalArgumentException("Missing expansion progression");
            final var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (root.get("schemaVersion").getAsInt() != 1) throw new IllegalArgumentException("Unsupported progression schema");
            final var plans = new LinkedHashMap<String, Plan>();
            final var allAdvancements = new HashSet<String>();
            for (final var element : root.getAsJsonArray("plans")) {
                final var object = element.getAsJsonObject();
                final var sequenceId = string(object, "sequenceId", 64);
                final var sequence = Catalog.INSTANCE.sequence(sequenceId);
                // Only sequences the catalog knows at levels 5 to 9 qualify. fool_9, fool_8 and
                // fool_7 are excluded, and each sequence may appear once.
                if (sequence == null || sequence.level() < 5 || sequence.level() > 9
                        || Set.of("fool_9","fool_8","fool_7").contains(sequenceId) || plans.containsKey(sequenceId))
                    throw new IllegalArgumentException("Invalid expanded sequence " + sequenceId);
                final var objectives = new ArrayList<Objective>();
                final var ids = new HashSet<String>();
                final var keys = new HashSet<String>();
                for (final var value : object.getAsJsonArray("objectives")) {
                    final var item = value.getAsJsonObject();
                    final var objectiveId = string(item, "id", 96);
                    final String advancement = string(item, "advancementId", 160);
                    final var actionKey = string(item, "actionKey", 160);
                    // For fool_6, valid ids are acting_fool_6_1 to acting_fool_6_4 and valid
                    // advancements are lotm:acting/fool_6/objective_1 to objective_4. Ids and
                    // action keys must be unique within a plan, and advancements must be unique
                    // across all plans.
                    if (!objectiveId.matches("acting_" + sequenceId + "_[1-4]") || !ids.add(objectiveId)
                            || !advancement.matches("lotm:acting/" + sequenceId + "/objective_[1-4]")
                            || !allAdvancements.add(advancement) || !keys.add(actionKey)) {
                        throw new IllegalArgumentException("Invalid native acting objective");
                    }
                    // The values are only checked here; the record is built with the literals 1
                    // and 25.
                    if (item.get("target").getAsInt() != 1 || item.get("weight").getAsInt() != 25) throw new IllegalArgumentException("Four equal whole-advancement objectives required");
                    objectives.add(new Objective(objectiveId, string(item, "title", 160),
                            string(item, "description", 1000), advancement, actionKey, 1, 25));
                }
                // With the 1-to-4 patterns and unique ids, requiring exactly four objectives means
                // each number appears once.
                if (objectives.size() != 4) throw new IllegalArgumentException("Four acting objectives required");
                plans.put(sequenceId, new Plan(sequenceId, string(object, "name", 160), List.copyOf(objectives)));
            }
            // Exactly 107 plans must come from the JSON before the sun_4 and demigod plans are
            // added.
            if (plans.size() != 107) throw new IllegalArgumentException("Expected 107 new acting plans");
            plans.put("sun_4", SunProgressionDefinitions.acting());
            for (final var entry : DemigodProgression.additional()) {
                plans.put(entry.sequenceId(), DemigodProgression.acting(entry));
            }
            return Collections.unmodifiableMap(plans);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Invalid expanded progression definitions", e);
        }
    }
    private static String string(JsonObject object, String member, int max) {
        // Requires a non-blank JSON string of at most max characters; a missing member, a number
        // or an object throws.
        if (!object.has(member) || !object.get(member).isJsonPrimitive()
                || !object.getAsJsonPrimitive(member).isString())
            throw new IllegalArgumentException("String required");
        final var value = object.get(member).getAsString();
        if (value.isBlank() || value.length() > max) throw new IllegalArgumentException("String bounds");
        return value;
    }
}
