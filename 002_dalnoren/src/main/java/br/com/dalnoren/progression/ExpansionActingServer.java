/*
 * Links each player's character state to server advancements that act as acting objectives.
 * ensureInitialized is the gate that every other entry point runs first. For a sequence that has a
 * plan, it checks that every objective advancement is loaded, revokes all of their criteria once,
 * and then records initialization against the player's UUID and the state's epoch. reconcile
 * copies finished advancements into the state, and appendSnapshot renders the domain progress and
 * per-criterion advancement progress as JSON rows. Every method reads the state fresh through
 * PlayerService, and the state is saved only when something was accepted.
 */
package br.com.dalnoren.progression;

import br.com.dalnoren.domain.ActingProgress;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;

public final class ExpansionActingServer {
    private ExpansionActingServer() {
    }

    /**
     * Returns true when the sequence has no plan or when initialization already belongs to this
     * UUID. Returns false when another UUID owns it, when any objective advancement is not loaded,
     * or when the state refuses initialization.
     */
    public static boolean ensureInitialized(ServerPlayer player) {
        CharacterState state = PlayerService.state(player);
        var plan = ExpansionProgression.plan(state.sequenceId());
        if (plan == null) {
            return true;
        }
        // After the first initialization, nothing is revoked again; only ownership is checked, so
        // a state carried to another account yields false.
        if (state.nativeActingInitialized()) {
            return state.nativeActingOwnedBy(player.getUUID());
        }
        ServerAdvancementManager manager = player.level().getServer().getAdvancements();
        // Every advancement is looked up before any revoke, so a missing one leaves existing
        // progress untouched instead of half-reset.
        for (var objective : plan.objectives()) {
            if (manager.get(Identifier.parse(objective.advancementId())) == null) {
                return false;
            }
        }
        for (var objective : plan.objectives()) {
            AdvancementHolder holder = manager.get(Identifier.parse(objective.advancementId()));
            // Revoking every criterion discards progress earned before acquisition, so an
            // advancement that was already done must be earned again to count.
            for (String criterion : new ArrayList<>(holder.value().criteria().keySet())) {
                player.getAdvancements().revoke(holder, criterion);
            }
        }
        // A refused initialization is not saved, and the revoked criteria stay revoked.
        if (!state.initializeNativeActing(player.getUUID(), state.epoch()).allowed()) {
            return false;
        }
        PlayerService.save(player, state);
        return true;
    }

    public static boolean validateReadinessOwner(ServerPlayer player) {
        return ensureInitialized(player);
    }

    /**
     * Only runs initialization; completions are picked up later by reconcile.
     */
    public static void acquisitionChanged(ServerPlayer player) {
        ensureInitialized(player);
    }

    public static void reconcile(ServerPlayer player) {
        // Does nothing for dead or spectating players, or when initialization fails or is owned by
        // another UUID.
        if (!ensureInitialized(player) || !player.isAlive() || player.isSpectator()) {
            return;
        }
        CharacterState state = PlayerService.state(player);
        var plan = ExpansionProgression.plan(state.sequenceId());
        if (plan == null) {
            return;
        }
        boolean changed = false;
        // The loop does not stop at the first record; changed stays true once any record is
        // allowed, so the state is saved at most once per call.
        for (var objective : plan.objectives()) {
            AdvancementHolder holder = player.level().getServer().getAdvancements().get(Identifier.parse(objective.advancementId()));
            // Only fully done advancements are recorded; partly met criteria and unloaded
            // advancements are skipped.
            if (holder != null && player.getAdvancements().getOrStartProgress(holder).isDone()) {
                changed |= state.recordNativeActing(player.getUUID(), state.epoch(), objective.id(), objective.advancementId(), true).allowed();
            }
        }
        if (changed) {
            PlayerService.save(player, state);
        }
    }

    public static void appendSnapshot(ServerPlayer player, JsonObject out) {
        CharacterState state = PlayerService.state(player);
        var plan = ExpansionProgression.plan(state.sequenceId());
        if (plan == null) {
            return;
        }
        JsonArray rows = new JsonArray();
        Map<String, ActingProgress> details = state.actingDetails();
        for (var objective : plan.objectives()) {
            JsonObject row = new JsonObject();
            var detail = details.get(objective.id());
            row.addProperty("id", objective.id());
            row.addProperty("title", objective.description());
            // The target is fixed at 1 because the loader rejects any objective whose target is
            // not 1.
            row.addProperty("current", detail.count());
            row.addProperty("target", 1);
            row.addProperty("complete", detail.complete());
            row.addProperty("implemented", true);
            row.addProperty("advancementId", objective.advancementId());
            AdvancementHolder holder = player.level().getServer().getAdvancements().get(Identifier.parse(objective.advancementId()));
            JsonArray criteria = new JsonArray();
            int completed = 0;
            if (holder != null) {
                AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
                // A TreeSet sorts the criterion names, so rows list them alphabetically whatever
                // the map order.
                for (String name : new TreeSet<>(holder.value().criteria().keySet())) {
                    JsonObject item = new JsonObject();
                    CriterionProgress criterion = progress.getCriterion(name);
                    // A criterion with no progress entry counts as not done.
                    boolean done = criterion != null && criterion.isDone();
                    if (done) {
                        completed++;
                    }
                    item.addProperty("name", name);
                    item.addProperty("complete", done);
                    criteria.add(item);
                }
            }
            JsonObject counters = new JsonObject();
            // Counters follow the domain completion flag, not the live advancement, so they change
            // only after reconcile records the completion.
            counters.addProperty("advancement", detail.complete() ? 1 : 0);
            JsonObject required = new JsonObject();
            required.addProperty("advancement", 1);
            row.add("counters", counters);
            row.add("requirements", required);
            row.add("nativeCriteria", criteria);
            row.addProperty("nativeCompletedCriteria", completed);
            // For an advancement with criteria a and b where only b is done, the row shows 1
            // completed out of 2.
            row.addProperty("nativeTotalCriteria", criteria.size());
            row.addProperty("criteriaUseNativeAndOr", true);
            rows.add(row);
        }
        out.add("acting", rows);
        // False both before initialization and when another UUID owns the state.
        out.addProperty("actingAcquisitionInitialized", state.nativeActingOwnedBy(player.getUUID()));
    }
}
