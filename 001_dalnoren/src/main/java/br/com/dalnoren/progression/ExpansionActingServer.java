/*
 * Ties a player's acting progress to the server's native advancements for any sequence that has an
 * acting plan. ensureInitialized does the one-time setup per acquisition. It checks that every
 * plan advancement exists, revokes all their criteria, records the owner at the state's epoch,
 * resets related progress and saves. reconcile runs it first and then copies completed
 * advancements into the player state. appendSnapshot only reads, reporting per-objective and
 * per-criterion status as JSON.
 */
package br.com.dalnoren.progression;

import br.com.dalnoren.server.DemigodProgressionServer;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SunProgression;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ExpansionActingServer {
    private ExpansionActingServer() {}
    /**
     * Returns true when no plan applies, and once setup is done, whether the stored owner is this
     * player. Otherwise every advancement must resolve before any criterion is revoked, so a
     * missing one returns false and leaves progress untouched.
     */
    public static boolean ensureInitialized(ServerPlayer player) {
        final var state = PlayerService.state(player);
        final var plan = ExpansionProgression.plan(state.sequenceId());
        if (plan == null) return true;
        if (state.nativeActingInitialized()) return state.nativeActingOwnedBy(player.getUUID());
        final var advancements = player.level().getServer().getAdvancements();
        for (final var objective : plan.objectives()) {
            if (advancements.get(Identifier.parse(objective.advancementId())) == null) return false;
        }
        for (final var objective : plan.objectives()) {
            final var holder = advancements.get(Identifier.parse(objective.advancementId()));
            // Criterion names are copied into a list first, so the loop does not walk the
            // advancement's own key set while revoking.
            for (final var criterion : new ArrayList<>(holder.value().criteria().keySet())) player.getAdvancements().revoke(holder, criterion);
        }
        final var grantedAt = state.epoch();
        // If the state refuses setup, nothing is reset or saved; for sun_4,
        // SunProgression.resetActing runs before the shared demigod reset.
        if (!state.initializeNativeActing(player.getUUID(), grantedAt).allowed()) return false;
        if (state.sequenceId().equals("sun_4")) SunProgression.resetActing(player);
        DemigodProgressionServer.reset(player);
        PlayerService.save(player, state);
        return true;
    }
    public static boolean validateReadinessOwner(ServerPlayer player) {
        return ensureInitialized(player);
    }
    public static void acquisitionChanged(ServerPlayer player) { ensureInitialized(player); }
    public static void reconcile(ServerPlayer player) {
        // Does nothing when setup fails or belongs to another player, or when the player is dead
        // or spectating.
        if (!ensureInitialized(player) || !player.isAlive() || player.isSpectator()) return;
        final var state = PlayerService.state(player);
        final var plan = ExpansionProgression.plan(state.sequenceId());
        if (plan == null) return;
        boolean changed = false;
        for (final var objective : plan.objectives()) {
            final var advancement = player.level().getServer().getAdvancements().get(Identifier.parse(objective.advancementId()));
            if (advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone()) {
                // Advancements the server lacks are skipped. changed becomes true when any record
                // is allowed, and the state is saved once after the loop.
                changed |= state.recordNativeActing(player.getUUID(), state.epoch(), objective.id(), objective.advancementId(), true).allowed();
            }
        }
        if (changed) PlayerService.save(player, state);
    }
    public static void appendSnapshot(ServerPlayer player, JsonObject root) {
        final var state = PlayerService.state(player);
        final var plan = ExpansionProgression.plan(state.sequenceId());
        if (plan == null) return;
        final var acting = new JsonArray();
        final var details = state.actingDetails();
        for (final var objective : plan.objectives()) {
            final var row = new JsonObject();
            final var detail = details.get(objective.id());
            row.addProperty("id", objective.id());
            // The title field carries the objective description, and target is fixed at 1 because
            // each objective counts one whole advancement.
            row.addProperty("title", objective.description());
            row.addProperty("current", detail.count());
            row.addProperty("target", 1);
            row.addProperty("complete", detail.complete());
            row.addProperty("implemented", true);
            row.addProperty("advancementId", objective.advancementId());
            final var holder = player.level().getServer().getAdvancements().get(Identifier.parse(objective.advancementId()));
            final var criteria = new JsonArray();
            int completed = 0;
            if (holder != null) {
                final var progress = player.getAdvancements().getOrStartProgress(holder);
                // A TreeSet lists criteria in name order so the snapshot is stable; an advancement
                // the server lacks yields an empty list and zero counts.
                for (final var name : new TreeSet<>(holder.value().criteria().keySet())) {
                    final var criterion = new JsonObject();
                    final var criterionProgress = progress.getCriterion(name);
                    final boolean done = criterionProgress != null && criterionProgress.isDone();
                    if (done) completed++;
                    criterion.addProperty("name", name);
                    criterion.addProperty("complete", done);
                    criteria.add(criterion);
                }
            }
            final var counters = new JsonObject();
            counters.addProperty("advancement", detail.complete() ? 1 : 0);
            final var requirements = new JsonObject();
            requirements.addProperty("advancement", 1);
            row.add("counters", counters);
            row.add("requirements", requirements);
            row.add("nativeCriteria", criteria);
            row.addProperty("nativeCompletedCriteria", completed);
            row.addProperty("nativeTotalCriteria", criteria.size());
            row.addProperty("criteriaUseNativeAndOr", true);
            acting.add(row);
        }
        root.add("acting", acting);
        root.addProperty("actingAcquisitionInitialized", state.nativeActingOwnedBy(player.getUUID()));
    }
}
