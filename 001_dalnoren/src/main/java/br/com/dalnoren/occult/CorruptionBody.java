/*
 * Drives a corrupted wild beyonder mob from its transformation into combat. initialize applies the
 * stats of a CorruptionForm built from the mob's pathway and sequence. tick then holds the mob
 * still through the emergence window with timed sounds and particles, and afterwards runs its
 * powers and a four-state sweep attack. The sweep keeps its state in the mob's corruptionAttack
 * fields, and its target and cooldown in persistent data, so a strike resolves against the target
 * chosen at windup.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.domain.SkillPalette;
import br.com.dalnoren.presentation.CorruptionSounds;
import br.com.dalnoren.presentation.MadnessSounds;
import br.com.dalnoren.revamp.BizarroMarionettes;
import br.com.dalnoren.revamp.BizarroPowers;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderRelations;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class CorruptionBody {
    public static final Identifier LOCK = Identifier.fromNamespaceAndPath("lotm", "corruption_emergence");

    /**
     * True only for the first EMERGENCE_TICKS (100) ticks after corruptionStarted; a start at 500
     * reads as forming through game time 599.
     */
    public static boolean forming(WildBeyonderEntity mob) {
        return mob.corrupted() && mob.level().getGameTime() - mob.corruptionStarted() < CorruptionForm.EMERGENCE_TICKS;
    }

    public static void initialize(WildBeyonderEntity mob) {
        // The constructor throws IllegalArgumentException for an unsupported pathway or rank, so
        // this call needs a mob whose pathway and sequence form a valid corruption.
        CorruptionForm form = new CorruptionForm(mob.pathway(), mob.sequence());
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(form.health());
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(form.damage());
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        WildBeyonderPowers.resetTransient(mob);
        mob.refreshDimensions();
    }

    public static void tick(WildBeyonderEntity mob) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        long elapsed = level.getGameTime() - mob.corruptionStarted();
        if (elapsed < CorruptionForm.EMERGENCE_TICKS) {
            mob.setTarget(null);
            mob.getNavigation().stop();
            // Horizontal motion is zeroed but the vertical component is kept, so the frozen mob
            // can still fall.
            mob.setDeltaMovement(new Vec3(0, mob.getDeltaMovement().y, 0));
            // Ticks 20, 48 and 80 are the same boundaries CorruptionForm.phase uses, so each sound
            // marks a phase change.
            if (elapsed == 1 || elapsed == 20 || elapsed == 48 || elapsed == 80) {
                level.playSound(null, mob.blockPosition(), CorruptionSounds.get(elapsed == 1 ? "heartbeat" : elapsed == 20 ? "fracture" : elapsed == 48 ? "rupture" : "emerge"),
                    SoundSource.HOSTILE, 0.65f, 1f);
                if (elapsed == 20) level.playSound(null, mob.blockPosition(), MadnessSounds.get(mob.pathway(), 0), SoundSource.HOSTILE, 0.35f, 0.85f);
            }
            if (elapsed % 8 == 0) particles(level, mob, 3);
            return;
        }

        if (elapsed % 24 == 0) particles(level, mob, 1);
        // Powers run only while the sweep is idle, so no other ability overlaps a windup, strike
        // or recovery.
        if (mob.corruptionAttack() == 0) WildBeyonderPowers.tick(mob);
        tickSweep(mob, level);
    }

    private static void particles(ServerLevel level, WildBeyonderEntity mob, int count) {
        int color = SkillPalette.color(mob.pathway());
        level.sendParticles(new DustParticleOptions(color, 0.65f), mob.getX(), mob.getY() + 1, mob.getZ(), count, 0.35, 0.65, 0.35, 0.015);
    }

    // Estados do golpe: 0 livre, 1 preparação, 2 golpe, 3 recuperação.
    private static void tickSweep(WildBeyonderEntity mob, ServerLevel level) {
        // A controlled mob drops any sweep in progress and its stored target, going back to state
        // 0, when it has no commander or has an infected controller.
        if (WildBeyonderPowers.controlled(mob) && (BizarroMarionettes.commander(mob) == null || InfectedControl.controller(mob) != null)) {
            mob.corruptionAttack(0, level.getGameTime());
            mob.getPersistentData().remove("lotm_corrupt_sweep_target");
            return;
        }
        CompoundTag tag = mob.getPersistentData();
        long now = level.getGameTime();
        LivingEntity target = mob.getTarget();

        if (mob.corruptionAttack() == 1) {
            // The windup lasts 24 ticks, and the hit is decided when it ends.
            if (now - mob.corruptionAttackStarted() < 24) return;
            target = null;
            try {
                // The target is looked up again by the UUID saved at windup. An empty or malformed
                // string makes UUID.fromString throw, which is caught and leaves target null, so
                // the sweep misses but still moves to state 2.
                Entity live = level.getEntity(UUID.fromString(tag.getStringOr("lotm_corrupt_sweep_target", "")));
                if (live instanceof LivingEntity l) target = l;
            } catch (IllegalArgumentException ignored) {}
            mob.corruptionAttack(2, now);
            // Range and sight are checked again at strike time, because the target may have left
            // the 4-block reach (squared distance under 16) during the windup.
            if (target != null && eligible(mob, target) && mob.distanceToSqr(target) < 16 && mob.hasLineOfSight(target)) {
                float damage = (float) new CorruptionForm(mob.pathway(), mob.sequence()).damage();
                if (target.hurtServer(level, level.damageSources().mobAttack(mob), damage)) {
                    Vec3 direction = target.position().subtract(mob.position()).normalize();
                    target.setDeltaMovement(target.getDeltaMovement().add(direction.x * 0.25, 0.08, direction.z * 0.25));
                    if (Set.of("visionary", "hanged_man", "darkness", "abyss", "chained").contains(mob.pathway())) {
                        // Madness lasts 3 plus the mutation level, so sequence 7 gives 3 + 2 = 5.
                        OccultService.madness(target, "visionary_7_frenesi", 3 + (9 - mob.sequence()));
                    }
                }
            }
        } else if (mob.corruptionAttack() == 2) {
            // Strike holds for 12 ticks and recovery for 30, so one sweep spans about 66 ticks
            // from the start of its windup.
            if (now - mob.corruptionAttackStarted() >= 12) mob.corruptionAttack(3, now);
        } else if (mob.corruptionAttack() == 3) {
            if (now - mob.corruptionAttackStarted() >= 30) mob.corruptionAttack(0, now);
        } else if (target != null && target.isAlive() && eligible(mob, target) && mob.castTicks() == 0
            && mob.distanceToSqr(target) < 16 && mob.hasLineOfSight(target)
            && now >= tag.getLongOr("lotm_corrupt_sweep_after", 0L)) {
            tag.putString("lotm_corrupt_sweep_target", target.getUUID().toString());
            mob.corruptionAttack(1, now);
            // The cooldown counts from the windup start, so the next sweep can begin about 74
            // ticks after recovery ends.
            tag.putLong("lotm_corrupt_sweep_after", now + 140);
            mob.castVisual("", 0);
        }
    }

    /**
     * With a commander, the commander's rules decide whether the target may be attacked and
     * whether the path between eye positions is allowed. Otherwise the target must be hostile, and
     * a player target must also be fightable and allowed to use the mob's block position.
     */
    private static boolean eligible(WildBeyonderEntity mob, LivingEntity target) {
        ServerPlayer owner = BizarroMarionettes.commander(mob);
        if (owner != null) return InfectedControl.mayAttack(owner, mob, target) && BizarroPowers.allowedPath(owner, mob.getEyePosition(), target.getEyePosition());
        return BeyonderActors.hostile(mob, target)
            && (!(target instanceof ServerPlayer targetPlayer) || WildBeyonderRelations.canFight(mob, targetPlayer) && WorldService.mayUse(targetPlayer, mob.blockPosition()));
    }

    private CorruptionBody() {}
}
