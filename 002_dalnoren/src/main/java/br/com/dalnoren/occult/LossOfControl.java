/*
 * Handles a player losing control of their powers. begin spawns a corrupted wild Beyonder body at
 * the player's position, built from their current sequence. It then clears the player's active
 * powers, wipes the character through ordinary and kills the player. The persistent flag
 * "lotm_control_death_pending" carries the pending death across ticks. tick wipes any state still
 * marked uncontrolled and kills a living player whose flag is set; die removes the flag once the
 * player is dead. hunt hands a body's behaviour to the wild Beyonder power tick.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.progression.ExpansionActingServer;
import br.com.dalnoren.revamp.DreamRealm;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.SoulHosting;
import br.com.dalnoren.server.ClownAbilities;
import br.com.dalnoren.server.ClownTrials;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.FoolMissions;
import br.com.dalnoren.server.MagicianAbilities;
import br.com.dalnoren.server.MagicianTrials;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import java.io.IOException;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;

public final class LossOfControl {
    public static void begin(ServerPlayer p) {
        OccultState s = OccultService.state(p);
        Catalog.Sequence seq = PlayerService.state(p).currentSequence();
        // Does nothing when the rule is off, the state is already uncontrolled, there is no
        // current sequence, or the player is dead, in creative or in spectator.
        if (!GameplayRules.enabled(p) || s.uncontrolled() || seq == null || !p.isAlive()
                || p.isCreative() || p.isSpectator()) return;
        // Ending the dream realm can kill the player, so being alive is checked again before the
        // body is spawned.
        if (DreamRealm.active(p)) {
            DreamRealm.end(p);
            if (!p.isAlive()) return;
        }
        WildBeyonderEntity body = WildBeyonderContent.TYPE.get().create(p.level(), EntitySpawnReason.EVENT);
        if (body == null) return;
        // The body takes the player's pathway and sequence level; the other two arguments are
        // random, 0–7 and a coin flip.
        body.configure(seq.pathwayId(), seq.level(), p.getRandom().nextInt(8), p.getRandom().nextBoolean());
        body.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), 0.0F);
        body.becomeCorrupted();
        body.setPersistenceRequired();
        // The owner UUID is written both to persistent data and through corruptionOwner; the
        // position is then applied again after these changes.
        body.getPersistentData().putString("lotm_corrupted_owner", p.getUUID().toString());
        body.corruptionOwner(p.getUUID());
        body.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), 0.0F);
        // Encerra todas as fontes ativas de poder do jogador.
        FoolAbilities.clear(p.getUUID()); ClownAbilities.clear(p.getUUID());
        MagicianAbilities.clear(p.getUUID()); ExpansionPowers.clear(p.getUUID());
        SunPowers.clear(p.getUUID()); SpiritSession.exit(p); Divination.clear(p);
        // If the level refuses the body, the player keeps living with powers cleared and the
        // character is not wiped.
        if (!p.level().addFreshEntity(body)) return;
        // If the blank character cannot be saved, the body is removed again, so no corrupted body
        // exists for a player who was not wiped.
        if (!ordinary(p)) {
            body.discard();
            return;
        }
        p.getPersistentData().putBoolean("lotm_control_death_pending", true);
        die(p);
    }

    /**
     * Replaces the character with a fresh CharacterState through an administrative save; if that
     * save throws, it only sends a message and returns false. On success it clears the lost-body
     * fields and sets sanity to 40. It then refreshes attributes, acting, missions and trials for
     * the empty character and syncs with an empty argument.
     */
    private static boolean ordinary(ServerPlayer p) {
        CharacterState c = CharacterState.newState();
        try { PlayerService.administrativeSave(p, c); } catch (IOException e) {
            p.sendSystemMessage(Component.translatable("lotm.ritual.choices.save_failed")); return false;
        }
        SoulHosting.lostPath(p);
        OccultState s = OccultService.state(p);
        p.setCamera(p);
        // previousMode is stored as a name; an unknown name falls back to survival.
        if (p.isSpectator()) p.setGameMode(GameType.byName(s.previousMode, GameType.SURVIVAL));
        SpiritSession.exit(p); Divination.clear(p); s.lostBody = ""; s.lostDimension = "";
        s.lostUntil = 0L; s.sanity = 40.0; OccultService.save(p, s);
        SequenceAttributes.reconcile(p, c);
        ExpansionActingServer.acquisitionChanged(p);
        FoolMissions.acquisitionChanged(p);
        ClownTrials.acquisitionChanged(p);
        MagicianTrials.acquisitionChanged(p);
        p.sendSystemMessage(Component.translatable("lotm.ai.control_death"));
        PlayerService.sync(p, ""); return true;
    }

    /**
     * Removes the movement lock, closes any open menu and clears the runtime before dealing
     * Float.MAX_VALUE generic kill damage. If the player survives, the flag stays set and the next
     * tick tries again.
     */
    private static void die(ServerPlayer p) {
        lock(p, false); p.closeContainer(); RevampRuntime.clear(p);
        p.hurtServer(p.level(), p.level().damageSources().genericKill(), Float.MAX_VALUE);
        if (!p.isAlive()) p.getPersistentData().remove("lotm_control_death_pending");
    }

    public static void tick(ServerPlayer p) {
        OccultState s = OccultService.state(p);
        // A state still marked uncontrolled is wiped here; if the wipe succeeds, death is flagged
        // and handled just below.
        if (s.uncontrolled() && ordinary(p))
            p.getPersistentData().putBoolean("lotm_control_death_pending", true);
        if (p.getPersistentData().getBooleanOr("lotm_control_death_pending", false)
                && p.isAlive()) die(p);
        // On every tick the lock modifier and the three old corruption keys are stripped from the
        // player.
        lock(p, false);
        for (String k : List.of("lotm_corruption_release", "lotm_corruption_body",
                "lotm_corruption_dimension")) p.getPersistentData().remove(k);
    }

    /**
     * With active true, the ADD_MULTIPLIED_TOTAL modifier of -1.0 scales speed by (1 - 1) = 0. The
     * hasModifier check prevents adding it twice. A player without the attribute is left
     * untouched.
     */
    private static void lock(ServerPlayer p, boolean active) {
        AttributeInstance a = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return;
        if (active && !a.hasModifier(CorruptionBody.LOCK))
            a.addTransientModifier(new AttributeModifier(CorruptionBody.LOCK, -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        if (!active) a.removeModifier(CorruptionBody.LOCK);
    }

    public static void hunt(WildBeyonderEntity npc) {
        WildBeyonderPowers.tick(npc);
    }

    private LossOfControl() {
    }
}
