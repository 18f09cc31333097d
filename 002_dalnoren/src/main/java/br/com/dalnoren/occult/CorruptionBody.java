/*
 * Drives a corrupted WildBeyonderEntity on the server. initialize() sets its stats from
 * CorruptionForm. For the first 100 ticks after corruptionStarted, tick() holds the mob still and
 * plays the emergence sounds and particles. After that it runs the mob's powers only while no
 * sweep is in progress. The sweep is a state machine kept in corruptionAttack with its start time:
 * 0 idle, 1 windup, 2 strike recovery, 3 cooldown. Its target UUID and next allowed start time are
 * kept in persistent data.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.domain.SkillPalette;
import br.com.dalnoren.presentation.CorruptionSounds;
import br.com.dalnoren.presentation.MadnessSounds;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Server-side corrupted body beats and close melee sweep. */
public final class CorruptionBody {
    public static final Identifier LOCK = Identifier.fromNamespaceAndPath("lotm", "corruption_emergence");

    /**
     * True for the same 100-tick window in which tick() freezes the mob, equal to
     * CorruptionForm.EMERGENCE_TICKS.
     */
    public static boolean forming(WildBeyonderEntity mob) {
        return mob.corrupted() && mob.level().getGameTime() - mob.corruptionStarted() < 100;
    }

    public static void initialize(WildBeyonderEntity mob) {
        // CorruptionForm throws for unsupported pathways or sequences outside 5..9, so only mobs
        // with such values may be initialized.
        CorruptionForm form = new CorruptionForm(mob.pathway(), mob.sequence());
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(form.health());
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(form.damage());
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        WildBeyonderPowers.resetTransient(mob);
        mob.refreshDimensions();
    }

    public static void tick(WildBeyonderEntity mob) {
        // Client-side copies do nothing here.
        if (!(mob.level() instanceof ServerLevel level))
            return;
        long age = level.getGameTime() - mob.corruptionStarted();
        // Emergence: clears the target and navigation and zeroes horizontal motion while keeping
        // vertical motion, so the mob can still fall.
        if (age < 100) {
            mob.setTarget(null);
            mob.getNavigation().stop();
            mob.setDeltaMovement(new Vec3(0, mob.getDeltaMovement().y, 0));
            // Sound cues fall on ticks 1, 20, 48 and 80, which line up with the phase boundaries
            // in CorruptionForm.phase.
            if (age == 1 || age == 20 || age == 48 || age == 80)
                level.playSound(null, mob.blockPosition(), CorruptionSounds.get(
                        age == 1 ? "heartbeat" : age == 20 ? "fracture" : age == 48 ? "rupture" : "emerge"),
                        SoundSource.HOSTILE, 0.65F, 1);
            if (age == 20)
                level.playSound(null, mob.blockPosition(), MadnessSounds.get(mob.pathway(), 0),
                        SoundSource.HOSTILE, 0.35F, 0.85F);
            if (age % 8 == 0)
                particles(level, mob, 3);
            return;
        }
        if (age % 24 == 0)
            particles(level, mob, 1);
        // Powers are suspended during any sweep stage so the two attacks do not overlap.
        if (mob.corruptionAttack() == 0)
            WildBeyonderPowers.tick(mob);
        tickSweep(mob, level);
    }

    private static void particles(ServerLevel level, WildBeyonderEntity mob, int count) {
        int color = SkillPalette.color(mob.pathway());
        level.sendParticles(new DustParticleOptions(color, 0.65F), mob.getX(), mob.getY() + 1, mob.getZ(),
                count, 0.35, 0.65, 0.35, 0.015);
    }

    private static void tickSweep(WildBeyonderEntity mob, ServerLevel level) {
        // Being controlled cancels any sweep stage and forgets the stored target.
        if (WildBeyonderPowers.controlled(mob)) {
            mob.corruptionAttack(0, level.getGameTime());
            mob.getPersistentData().remove("lotm_corrupt_sweep_target");
            return;
        }
        CompoundTag data = mob.getPersistentData();
        long time = level.getGameTime();
        LivingEntity target = mob.getTarget();
        // Windup lasts 24 ticks. After that the stored UUID is resolved; a missing or malformed
        // string makes UUID.fromString throw, which leaves the target null. The state moves to 2
        // whether or not a hit lands.
        if (mob.corruptionAttack() == 1) {
            if (time - mob.corruptionAttackStarted() < 24)
                return;
            target = null;
            try {
                var entity = level.getEntity(UUID.fromString(
                        data.getStringOr("lotm_corrupt_sweep_target", "")));
                if (entity instanceof LivingEntity living)
                    target = living;
            } catch (IllegalArgumentException ignored) {
            }
            mob.corruptionAttack(2, time);
            // A hit needs a hostile target within 4 blocks (squared distance 16) and in line of
            // sight. Players must also be fightable, and the world must allow use at the mob's
            // position.
            if (target != null && BeyonderActors.hostile(mob, target)
                    && mob.distanceToSqr(target) < 16 && mob.hasLineOfSight(target)
                    && (!(target instanceof ServerPlayer player) || WildBeyonderRelations.canFight(mob, player)
                        && WorldService.mayUse(player, mob.blockPosition()))) {
                float damage = (float) new CorruptionForm(mob.pathway(), mob.sequence()).damage();
                // Knockback applies only when damage was actually dealt: 0.25 horizontally away
                // from the mob, plus 0.08 upward.
                if (target.hurtServer(level, level.damageSources().mobAttack(mob), damage)) {
                    Vec3 direction = target.position().subtract(mob.position()).normalize();
                    target.setDeltaMovement(target.getDeltaMovement()
                            .add(direction.x * 0.25, 0.08, direction.z * 0.25));
                    // Listed pathways add madness of 3 plus the mutation step, so sequence 5 adds
                    // 7 and sequence 9 adds 3.
                    if (Set.of("visionary", "hanged_man", "darkness", "abyss", "chained")
                            .contains(mob.pathway()))
                        OccultService.madness(target, "visionary_7_frenesi",
                                3 + (9 - mob.sequence()));
                }
            }
            return;
        }
        // Stage 2 lasts 12 ticks and stage 3 lasts 30, so a sweep occupies 66 ticks from windup to
        // idle.
        if (mob.corruptionAttack() == 2) {
            if (time - mob.corruptionAttackStarted() >= 12)
                mob.corruptionAttack(3, time);
            return;
        }
        if (mob.corruptionAttack() == 3) {
            if (time - mob.corruptionAttackStarted() >= 30)
                mob.corruptionAttack(0, time);
            return;
        }
        // Starts a sweep against a living target that is within 4 blocks and in sight, when the
        // mob is not casting and the 140-tick restart delay has passed. The target is stored by
        // UUID so the windup can re-resolve it.
        if (target != null && target.isAlive() && mob.castTicks() == 0
                && mob.distanceToSqr(target) < 16 && mob.hasLineOfSight(target)
                && time >= data.getLongOr("lotm_corrupt_sweep_after", 0)) {
            data.putString("lotm_corrupt_sweep_target", target.getUUID().toString());
            mob.corruptionAttack(1, time);
            data.putLong("lotm_corrupt_sweep_after", time + 140);
            mob.castVisual("", 0);
        }
    }

    private CorruptionBody() {
    }
}
