/*
 * Decides whether a player has met the ritual for their next sequence, and keeps Minecraft
 * advancements and client snapshots in step with that answer. Plan definitions load once, when the
 * class initialises. satisfied, legacyAccepted, reconcile and appendSnapshot each call migrate
 * first, so the one-time record of legacy trial rituals exists before any check reads it. A plan
 * counts as met when any one of its requirement advancements is done, or when a legacy or
 * preserved ritual is accepted. reconcile also mirrors this state onto aggregate advancements,
 * compares it with the player's previous observation, and sends progress and completion messages.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ProgressionPolicy;
import br.com.dalnoren.presentation.RitualCriteria;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.progression.SunProgressionDefinitions;
import br.com.dalnoren.quest.MagicianTrialState;
import br.com.dalnoren.quest.RitualMigrationState;
import br.com.dalnoren.quest.TrialState;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Ritual plans for sequences 8 to 5, loaded from the bundled definitions, and for sequence 4 from
 * the demigod progression; each plan offers three advancement alternatives, any one of which
 * satisfies it.
 */
public final class AdvancementRituals {
    /**
     * One alternative of a plan. criterionId is the criterion mirrored on the plan's aggregate
     * advancement, and advancementId is the advancement whose completion meets it.
     */
    public record Requirement(String criterionId, String advancementId, String title, String description) {}
    /**
     * targetSequence is the sequence id the ritual unlocks. advancementId names the aggregate
     * advancement that reconcile mirrors requirement and legacy criteria onto.
     */
    public record Plan(String targetSequence, String title, String advancementId, List<Requirement> requirements) {}
    private record Definitions(String rootAdvancement, List<Plan> plans) {}
    /**
     * State from the previous reconcile call: the target, the character epoch, whether the ritual
     * was complete, and the done criteria for each requirement advancement id.
     */
    private record Observation(String target, long epoch, boolean complete, Map<String, Set<String>> criteria) {}

    /**
     * Built during class initialisation, so if load throws, the class fails to initialise and
     * every later use of it fails too.
     */
    private static final Definitions DEFINITIONS = load();
    /**
     * Holds the last observation per player for reconcile. Weak keys let an entry go once its
     * player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Observation> OBSERVED = new WeakHashMap<>();

    private AdvancementRituals() {
    }

    public static List<Plan> plans() {
        return DEFINITIONS.plans();
    }

    public static String rootAdvancement() {
        return DEFINITIONS.rootAdvancement();
    }

    /**
     * Searches all plans in order and returns the first whose target matches, or null when none
     * does, as for an empty or unknown id.
     */
    public static Plan plan(String sequence) {
        return plans().stream().filter(plan -> plan.targetSequence().equals(sequence)).findFirst().orElse(null);
    }

    public static boolean supported(String sequence) {
        return plan(sequence) != null;
    }

    public static boolean done(ServerPlayer player, String id) {
        // An id with no registered advancement counts as not done instead of failing.
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(Identifier.parse(id));
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    public static RitualMigrationState migration(ServerPlayer player) {
        return RitualMigrationState.fromJson(player.getData(LotmMod.RITUAL_MIGRATION));
    }

    /**
     * Records once which completed legacy trial ritual, if any, the player
     * already holds, tied to the current character epoch.
     */
    public static void migrate(ServerPlayer player) {
        // RitualChoices.migrate runs on every call, before the early return below.
        RitualChoices.migrate(player);
        RitualMigrationState migration = migration(player);
        // The record is written once, so later calls return here even if the trial state changes
        // afterwards.
        if (migration.observed()) {
            return;
        }
        CharacterState character = PlayerService.state(player);
        String target = "";
        String receipt = "";
        // Two legacy trials are recognised. A completed ritual-mode clown trial at fool_9 grants
        // fool_8, and a completed ritual-mode magician trial at fool_8 grants fool_7; each keeps
        // the trial's completed attempt as its receipt.
        if (character.sequenceId().equals("fool_9")) {
            TrialState trial = ClownTrials.state(player);
            if (trial.mode.equals("ritual") && trial.status.equals("COMPLETE")
                    && ClownTrials.ritualSatisfied(player)) {
                target = "fool_8";
                receipt = trial.completedAttempt;
            }
        } else if (character.sequenceId().equals("fool_8")) {
            MagicianTrialState trial = MagicianTrials.state(player);
            if (trial.mode.equals("ritual") && trial.status.equals("COMPLETE")
                    && MagicianTrials.ritualSatisfied(player)) {
                target = "fool_7";
                receipt = trial.completedAttempt;
            }
        }
        // When nothing qualified, an empty target is stored with epoch 0 instead of the character
        // epoch. The state is then written back to the player's attachment.
        migration.observe(player.getUUID(), target, target.isEmpty() ? 0L : character.epoch(), receipt);
        player.setData(LotmMod.RITUAL_MIGRATION, migration.toJson());
    }

    public static boolean legacyAccepted(ServerPlayer player, String target) {
        migrate(player);
        CharacterState character = PlayerService.state(player);
        RitualMigrationState migration = migration(player);
        // Three sources are accepted in order: a preserved choice, a legacy record for the current
        // epoch, and then a record matched against the target's position in the character history.
        if (RitualChoices.preserved(player, target)) {
            return true;
        }
        if (migration.legacy(player.getUUID(), target, character.epoch())) {
            return true;
        }
        // indexOf gives -1 when the target was never acquired and 0 when it is the first history
        // entry, and both skip this last check.
        int acquired = character.history().indexOf(target);
        return acquired > 0 && migration.legacy(player.getUUID(), target, acquired);
    }

    public static boolean satisfied(ServerPlayer player, String target) {
        migrate(player);
        Plan plan = plan(target);
        // Without a plan nothing is satisfied here, even if a legacy record exists for that
        // target.
        if (plan == null) {
            return false;
        }
        return legacyAccepted(player, target)
                || plan.requirements().stream().anyMatch(requirement -> done(player, requirement.advancementId()));
    }

    private static void mirror(ServerPlayer player, String advancementId, String criterionId, boolean complete) {
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(Identifier.parse(advancementId));
        // Returns without effect when the aggregate advancement is not loaded or lacks this
        // criterion, so neither case raises an error.
        if (holder == null || !holder.value().criteria().containsKey(criterionId)) {
            return;
        }
        CriterionProgress progress = player.getAdvancements().getOrStartProgress(holder).getCriterion(criterionId);
        boolean current = progress != null && progress.isDone();
        // Awards or revokes only when the stored state differs, so repeated reconciles leave
        // unchanged criteria untouched.
        if (complete && !current) {
            player.getAdvancements().award(holder, criterionId);
        } else if (!complete && current) {
            player.getAdvancements().revoke(holder, criterionId);
        }
    }

    /**
     * Mirrors requirement and legacy state onto the aggregate ritual
     * advancements, then reports newly completed criteria (at most three) and
     * ritual completion while the target and epoch stay the same.
     */
    public static void reconcile(ServerPlayer player) {
        migrate(player);
        CharacterState character = PlayerService.state(player);
        // The root's initiated criterion holds while the character has a sequence or knows at
        // least one book, and is revoked when neither is true.
        mirror(player, rootAdvancement(), "initiated",
                character.currentSequence() != null || !character.knownBooks().isEmpty());
        // Every plan is mirrored, not just the current target, so aggregates for other sequences
        // also follow their requirement advancements and legacy acceptance.
        for (Plan plan : plans()) {
            for (Requirement requirement : plan.requirements()) {
                mirror(player, plan.advancementId(), requirement.criterionId(), done(player, requirement.advancementId()));
            }
            mirror(player, plan.advancementId(), "legacy", legacyAccepted(player, plan.targetSequence()));
        }

        Catalog.Sequence sequence = character.currentSequence();
        // Targets the next sequence down, e.g. level 7 on pathway "fool" gives "fool_6". No
        // sequence, or level 4 and below, gives "", which has no plan.
        String target = sequence == null || sequence.level() <= 4
                ? "" : sequence.pathwayId() + "_" + (sequence.level() - 1);
        Plan plan = plan(target);
        boolean complete = plan != null && satisfied(player, target);
        // Keeps plan order and records, for each requirement advancement, the set of criteria done
        // now; the set is empty when the advancement is missing.
        LinkedHashMap<String, Set<String>> observed = new LinkedHashMap<>();
        if (plan != null) {
            for (Requirement requirement : plan.requirements()) {
                AdvancementHolder holder = player.level().getServer().getAdvancements()
                        .get(Identifier.parse(requirement.advancementId()));
                HashSet<String> done = new HashSet<>();
                if (holder != null) {
                    AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
                    for (String name : holder.value().criteria().keySet()) {
                        if (progress.getCriterion(name) != null && progress.getCriterion(name).isDone()) {
                            done.add(name);
                        }
                    }
                }
                observed.put(requirement.advancementId(), Set.copyOf(done));
            }
        }
        // The new observation replaces the old one before the comparison, so the next call
        // compares against this state.
        Observation previous = OBSERVED.put(player, new Observation(
                target, character.epoch(), complete, Map.copyOf(observed)));
        // No messages are sent on a player's first call, or after the target or epoch changed, so
        // progress already held when observing starts is not announced.
        if (plan == null || previous == null || !previous.target().equals(target)
                || previous.epoch() != character.epoch()) {
            return;
        }
        int progressMessages = 0;
        for (Requirement requirement : plan.requirements()) {
            // observed has a set for every requirement of this plan, so get never returns null
            // here.
            for (String criterion : observed.get(requirement.advancementId())) {
                // Because || stops at the first true test, the counter rises only for criteria
                // that are new since the previous call. With five new criteria, the first three
                // send messages and the other two are skipped, though they are still stored as
                // seen.
                if (previous.criteria().getOrDefault(requirement.advancementId(), Set.of()).contains(criterion)
                        || progressMessages++ >= 3) {
                    continue;
                }
                // A criterion can only be in observed when this advancement was found above, so
                // holder is not null here.
                AdvancementHolder holder = player.level().getServer().getAdvancements()
                        .get(Identifier.parse(requirement.advancementId()));
                // The last argument tells RitualCriteria whether the advancement has a single
                // criterion.
                String label = RitualCriteria.label(requirement.advancementId(), criterion,
                        holder.value().criteria().size() == 1);
                // Labels starting with lotm.ritual.choice. go through L10n, and any other label is
                // used directly as a translation key.
                player.sendSystemMessage(Component.translatable(
                        "lotm.ritual.progress", L10n.component(requirement.title()),
                        label.startsWith("lotm.ritual.choice.")
                                ? L10n.component(label)
                                : Component.translatable(label)));
            }
        }
        // Completion is announced once, on the call where complete turns true while the target and
        // epoch are unchanged.
        if (!previous.complete() && complete) {
            SkillFeedback.ritual(player, target, plan.title()
                    + " concluído. Confira digestão e fórmula antes de beber a próxima poção.");
        }
    }

    public static void appendSnapshot(ServerPlayer player, JsonObject root) {
        migrate(player);
        CharacterState character = PlayerService.state(player);
        Catalog.Sequence current = character.currentSequence();
        // The target is fool_9 when the character has no sequence and the next lower level
        // otherwise. It is null at level 1, where nothing follows.
        Catalog.Sequence target = current == null ? Catalog.INSTANCE.sequence("fool_9")
                : current.level() > 1 ? Catalog.INSTANCE.sequence(current.pathwayId() + "_" + (current.level() - 1)) : null;
        // A target with no loaded plan, such as fool_9, leaves plan null and rows empty.
        Plan plan = target == null ? null : plan(target.id());
        JsonArray rows = new JsonArray();
        if (plan != null) {
            for (Requirement requirement : plan.requirements()) {
                rows.add(requirementSnapshot(player, requirement));
            }
        }
        // Describes the requirements of the current plan and of every plan whose
        // formula book the player already knows.
        JsonObject dictionary = new JsonObject();
        for (Plan candidate : plans()) {
            // The current plan is always included, and other plans only when their target recipe's
            // book is among the known books. The first plan listing an advancement wins, so a
            // shared advancement appears once.
            if (candidate != plan && !character.knownBooks().contains(Catalog.INSTANCE
                    .recipe(Catalog.INSTANCE.sequence(candidate.targetSequence()).recipeId()).bookItemId())) {
                continue;
            }
            for (Requirement requirement : candidate.requirements()) {
                if (!dictionary.has(requirement.advancementId())) {
                    dictionary.add(requirement.advancementId(), requirementSnapshot(player, requirement));
                }
            }
        }
        root.add("ritual_progress", dictionary);
        root.add("rituals", rows);
        JsonObject condition = new JsonObject();
        // Holds ProgressionPolicy.requiresRitual for the target and is reported below as required.
        boolean ritualOptional = ProgressionPolicy.requiresRitual(target);
        condition.addProperty("targetSequence", target == null ? 0 : target.level());
        condition.addProperty("targetName", target == null ? "Nenhuma próxima sequência" : target.name());
        condition.addProperty("aggregateId", plan == null ? "" : plan.advancementId());
        // implemented is true when a target exists and it either needs no ritual or has a plan
        // that can meet it.
        condition.addProperty("implemented", target != null && (!ritualOptional || plan != null));
        condition.addProperty("required", ritualOptional);
        // A target that needs no ritual counts as complete. One that needs it is complete only
        // through satisfied, which is false without a plan.
        condition.addProperty("complete", target != null && (!ritualOptional || satisfied(player, target.id())));
        // Checking plan != null first ensures target is not null before target.id() is read.
        condition.addProperty("legacyAccepted", plan != null && legacyAccepted(player, target.id()));
        condition.addProperty("formulaKnown", target != null && character.knownBooks().contains(Catalog.INSTANCE.recipe(target.recipeId()).bookItemId()));
        condition.addProperty("formulaRequired", plan != null);
        condition.addProperty("digestionCurrent", character.actingPercent());
        // Required digestion is a fixed 80 once the character has a sequence, and 0 before the
        // first potion.
        condition.addProperty("digestionRequired", current == null ? 0 : 80);
        int completed = 0;
        Requirement next = null;
        if (plan != null) {
            // Counts the done alternatives, so completedAlternatives can exceed 1 although one
            // done alternative suffices.
            for (Requirement requirement : plan.requirements()) {
                if (done(player, requirement.advancementId())) {
                    completed++;
                } else if (next == null) {
                    next = requirement;
                }
            }
        }
        boolean complete = target != null && (!ritualOptional || satisfied(player, target.id()));
        // The ritual is reported as a single step: 1 once a required ritual is met, and 0 when it
        // is not met or not required.
        condition.addProperty("completedSteps", complete && ritualOptional ? 1 : 0);
        condition.addProperty("totalSteps", plan == null ? 0 : 1);
        condition.addProperty("completedAlternatives", completed);
        condition.addProperty("alternativeCount", plan == null ? 0 : plan.requirements().size());
        condition.addProperty("selection", "any");
        condition.addProperty("nextTitle", !complete && plan != null ? "lotm.ritual.choices.choose" : "");
        condition.addProperty("nextAction", !complete && plan != null ? "lotm.ritual.choices.choose_detail" : "");
        // Summary cases in order: no target or a required ritual without a plan, then no ritual
        // required, then ritual met, and otherwise a translation key asking the player to choose
        // an alternative.
        condition.addProperty("summary", target == null || ritualOptional && plan == null
                ? "Progressão desta sequência ainda indisponível."
                : !ritualOptional ? "A primeira poção não exige ritual."
                : complete ? "Ritual reconhecido. A fórmula e a digestão são verificadas separadamente ao beber."
                : "lotm.ritual.choices.choose_detail");
        root.add("ritualConditions", condition);
    }

    public static JsonObject requirementSnapshot(ServerPlayer player, Requirement requirement) {
        JsonObject object = new JsonObject();
        object.addProperty("id", requirement.advancementId());
        object.addProperty("title", requirement.title());
        object.addProperty("description", requirement.description());
        // Source is vanilla for minecraft: ids and mod for any other id; for bundled plans, load
        // limits those to lotm:ritual_requirements/ ids.
        object.addProperty("source", requirement.advancementId().startsWith("minecraft:") ? "vanilla" : "mod");
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(Identifier.parse(requirement.advancementId()));
        object.addProperty("available", holder != null);
        JsonArray criteria = new JsonArray();
        JsonArray groups = new JsonArray();
        int complete = 0;
        if (holder != null) {
            AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
            // Criteria are sorted by name so the JSON order stays stable between snapshots.
            for (String id : new TreeSet<>(holder.value().criteria().keySet())) {
                JsonObject criterion = new JsonObject();
                criterion.addProperty("name", id);
                criterion.addProperty("label", RitualCriteria.label(
                        requirement.advancementId(), id, holder.value().criteria().size() == 1));
                CriterionProgress state = progress.getCriterion(id);
                boolean done = state != null && state.isDone();
                criterion.addProperty("complete", done);
                if (done) {
                    complete++;
                }
                criteria.add(criterion);
            }
            // complete comes from the advancement's own requirement check, not from
            // completedCriteria, so an advancement can be complete while some criteria are still
            // open.
            object.addProperty("complete", progress.isDone());
            // Copies the requirement groups as they stand: Minecraft treats each inner list as met
            // by any one of its criteria and requires every list to be met.
            for (List<String> group : holder.value().requirements().requirements()) {
                JsonArray row = new JsonArray();
                for (String entry : group) {
                    row.add(entry);
                }
                groups.add(row);
            }
        } else {
            // A missing advancement is reported as unavailable and incomplete, with zero counts
            // and empty criteria and groups.
            object.addProperty("complete", false);
        }
        object.addProperty("completedCriteria", complete);
        object.addProperty("totalCriteria", criteria.size());
        object.add("criteria", criteria);
        object.add("groups", groups);
        return object;
    }

    /**
     * Any I/O failure or runtime error during parsing or validation, such as a missing field or a
     * wrong JSON type, is wrapped in one IllegalStateException at the end.
     */
    private static Definitions load() {
        try (InputStream stream = AdvancementRituals.class.getResourceAsStream(
                "/lotm/advancement-rituals.json")) {
            if (stream == null) {
                throw new IllegalArgumentException("Missing advancement ritual definitions");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Validation rejects the whole file on the first problem: schemaVersion must read as
            // 1, and the file must declare any-of selection with exactly one required completion.
            if (!root.has("schemaVersion") || !root.get("schemaVersion").getAsString().equals("1")) {
                throw new IllegalArgumentException("Unsupported advancement ritual definitions");
            }
            if (!root.has("selection") || !root.get("selection").getAsString().equals("any")
                    || !root.has("requiredCompletions") || root.get("requiredCompletions").getAsInt() != 1) {
                throw new IllegalArgumentException("Exactly one of three ritual alternatives required");
            }
            String rootAdvancement = id(root, "rootAdvancement");
            ArrayList<Plan> plans = new ArrayList<>();
            HashSet<String> targets = new HashSet<>();
            for (JsonElement element : root.getAsJsonArray("plans")) {
                JsonObject object = element.getAsJsonObject();
                String target = text(object, "targetSequence", 64);
                Catalog.Sequence sequence = Catalog.INSTANCE.sequence(target);
                // Each bundled target must be a catalogued sequence of level 5 to 8 and must
                // appear only once; targets.add returns false on a repeat.
                if (sequence == null || sequence.level() < 5 || sequence.level() > 8 || !targets.add(target)) {
                    throw new IllegalArgumentException("Unsupported or repeated ritual plan");
                }
                ArrayList<Requirement> requirements = new ArrayList<>();
                HashSet<String> ids = new HashSet<>();
                HashSet<String> advancements = new HashSet<>();
                for (JsonElement raw : object.getAsJsonArray("requirements")) {
                    JsonObject requirement = raw.getAsJsonObject();
                    String criterion = text(requirement, "criterionId", 64);
                    String advancement = id(requirement, "advancementId");
                    // criterionId must use only lowercase letters, digits or underscores, must be
                    // unique within the plan and must not be legacy, which is the criterion
                    // reconcile mirrors legacy acceptance onto. Each advancement must be vanilla
                    // or under lotm:ritual_requirements/, and unique within the plan.
                    if (!criterion.matches("[a-z_0-9]+") || criterion.equals("legacy") || !ids.add(criterion)
                            || (!advancement.startsWith("minecraft:") && !advancement.startsWith("lotm:ritual_requirements/"))
                            || !advancements.add(advancement)) {
                        throw new IllegalArgumentException("Invalid advancement ritual requirement");
                    }
                    requirements.add(new Requirement(criterion, advancement,
                            text(requirement, "title", 160), text(requirement, "description", 1000)));
                }
                if (requirements.size() != 3) {
                    throw new IllegalArgumentException("Every current ritual offers three advancement alternatives");
                }
                plans.add(new Plan(target, text(object, "title", 160),
                        id(object, "advancementId"), List.copyOf(requirements)));
            }
            // Exactly 88 bundled plans are required, and a file with any other count is rejected
            // as a whole.
            if (plans.size() != 88) {
                throw new IllegalArgumentException("88 concrete ritual plans required");
            }
            // The Sequence 4 plans join after the count: the Sun's native ritual, then every other
            // demigod entry's.
            plans.add(SunProgressionDefinitions.ritual());
            DemigodProgression.additional().forEach(entry -> plans.add(DemigodProgression.ritual(entry)));
            // The returned plan list is an unmodifiable copy.
            return new Definitions(rootAdvancement, List.copyOf(plans));
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Invalid advancement ritual definitions", exception);
        }
    }

    /**
     * Accepts only a JSON string that is not blank and has at most max characters; numbers,
     * objects and missing fields are rejected.
     */
    private static String text(JsonObject object, String name, int max) {
        if (!object.has(name) || !object.get(name).isJsonPrimitive()
                || !object.getAsJsonPrimitive(name).isString()) {
            throw new IllegalArgumentException("Ritual definition string required");
        }
        String value = object.get(name).getAsString();
        if (value.isBlank() || value.length() > max) {
            throw new IllegalArgumentException("Ritual definition text bounds");
        }
        return value;
    }

    private static String id(JsonObject object, String name) {
        String value = text(object, name, 256);
        // Requires a lowercase namespace:path, as in minecraft:story/mine_stone. The namespace may
        // not contain a slash, but the path may.
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Fully qualified advancement ID required");
        }
        return value;
    }

}
