/*
 * Handles a player's request to use a world ability by id and builds the JSON list of abilities
 * the client shows. Cast tries handlers in a fixed order: legacy spirit toggle, revamp workshop,
 * revamp redirect, and finally the WorldAbilities table with its gates and action switch. It
 * returns false only for an unknown id. Refused casts still return true.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.artifact.ArtifactWorkshop;
import br.com.dalnoren.domain.WorldAbilities;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.DoorPowers;
import br.com.dalnoren.powers.MadmanPowers;
import br.com.dalnoren.powers.ScribePowers;
import br.com.dalnoren.powers.SequenceNinePowers;
import br.com.dalnoren.powers.WerewolfPowers;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.RevampSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public final class WorldAbilityService {
    public static boolean cast(ServerPlayer p, String id) {
        WorldAbilities.Entry legacy = WorldAbilities.get(id);
        // Acquired legacy spirit entries toggle the unified spirit session directly and skip every
        // later gate.
        if (WorldAbilities.legacySpirit(legacy) && WorldAbilities.acquired(PlayerService.state(p), id)) {
            SpiritSession.toggleUnified(p); return true;
        }
        if (id.equals("paragon_7_world_artifact_workshop") && RevampModules.acquired(PlayerService.state(p), "revamp_paragon_forja")) {
            ArtifactWorkshop.open(p); return true;
        }
        // When the revamp modules map the id to a different canonical id, the revamp runtime
        // handles it; door trick next uses the secondary action.
        String canonical = RevampModules.canonical(PlayerService.state(p), id);
        if (!canonical.equals(id)) {
            if (id.equals("door_8_world_door_trick_next")) RevampRuntime.secondary(p, canonical);
            else RevampRuntime.cast(p, canonical);
            return true;
        }
        WorldAbilities.Entry entry = WorldAbilities.get(id);
        if (entry == null) return false;
        // Silent refusal returns true so the caller treats the id as handled. It applies when the
        // ability is not acquired, the player is dead or spectating, another container is open, or
        // the occult state is uncontrolled.
        if (!WorldAbilities.acquired(PlayerService.state(p), id) || !p.isAlive() || p.isSpectator() || p.containerMenu != p.inventoryMenu || OccultService.state(p).uncontrolled()) return true;
        String action = entry.action();
        // Exit actions skip the soul gate below so a player can always leave; && binds tighter
        // than ||, so spirit_world counts only while a session is active.
        boolean exit = action.equals("exit") || action.equals("spirit_world") && SpiritSession.active(p);
        // Blocks casting while channeling, while a soul-owner tag is set, or inside the spirit
        // world unless the action is inspect, possess or soul_attack.
        if (!exit && (PlayerService.channeling(p) || !p.getPersistentData().getStringOr("lotm_soul_owner", "").isEmpty()
                || SpiritSession.entered(p) && !Set.of("inspect", "possess", "soul_attack").contains(action))) {
            OccultService.tell(p, "leave_soul"); return true;
        }
        switch (action) {
            case "artifact_workshop" -> ArtifactWorkshop.open(p);
            case "door_trick_next", "door_anchor_next", "door_anchor_mark" -> DoorPowers.order(p, action);
            // On revamp characters, discarding needs sneaking, and every other case goes to the
            // revamp reproduce action; older characters use ScribePowers.
            case "scribe_next", "scribe_discard" -> { if (PlayerService.state(p).revampRevision() > 0) { if (action.equals("scribe_discard") && !p.isShiftKeyDown()) RevampSupport.tell(p, "pages_full"); else RevampRuntime.secondary(p, "revamp_door_reproduzir"); } else ScribePowers.order(p, action); }
            case "spirit_world", "sight", "immerse", "inspect", "possess", "soul_attack", "exit" -> OccultService.action(p, action, 0);
            case "rest", "vigor", "nightvision" -> SequenceNinePowers.option(p, action);
            case "end_frenzy" -> MadmanPowers.option(p, action);
            case "end_werewolf", "wolf_defend", "wolf_attack" -> WerewolfPowers.option(p, action);
            default -> throw new IllegalStateException("Unknown world skill");
        }
        // Syncs the player's state only after an action ran; the early returns above skip it.
        PlayerService.sync(p, ""); return true;
    }

    public static void append(ServerPlayer p, JsonArray abilities) {
        for (WorldAbilities.Entry e : WorldAbilities.available(PlayerService.state(p))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id());
            o.addProperty("name", e.name());
            o.addProperty("description", e.description());
            o.addProperty("familyId", e.id());
            o.addProperty("cost", e.cost());
            o.addProperty("cooldownTicks", e.cooldownTicks());
            // Only soul_attack reports a remaining cooldown, from the occult state's end time
            // minus now, clamped at zero.
            o.addProperty("cooldownRemainingTicks", e.action().equals("soul_attack")
                ? Math.max(0L, OccultService.state(p).soulAttackUntil - OccultService.now(p)) : 0L);
            o.addProperty("implemented", true); o.addProperty("passive", false);
            o.addProperty("mechanicLabel", e.name()); o.addProperty("targetLabel", e.description());
            abilities.add(o);
        }
    }
    private WorldAbilityService() {}
}
