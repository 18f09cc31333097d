/*
 * Adds two combat extras. The first puts particle cues every ten game ticks on mobs whose
 * persistent data marks them as silenced or frosted. The second chains conduction-power damage
 * from a wet hostile target to nearby wet hostile mobs. The chain picks mobs close to the primary
 * target and the caster, visible to the caster and reachable along a clear, usable path, nearest
 * first. It damages the first two through PowerDamage.hurt. A thread-local flag is set during the
 * chain so that nested hits do not start another chain.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.world.SkillParticles;
import br.com.dalnoren.world.WorldService;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Small combat cues and the conduction chain. Conduction has a per-call budget
 * and cannot recursively create a chain.
 */
public final class CombatResonance {
    public static final String CONDUCTION = "tyrant_5_r2_raio_dirigido";
    /**
     * True only while hit is dealing chain damage, so re-entrant calls to hit from that damage
     * return at once.
     */
    private static final ThreadLocal<Boolean> BRANCH = ThreadLocal.withInitial(() -> false);

    /** Cadence-gated particle cues for silenced and frosted mobs. */
    public static void aura(ServerLevel level, Mob actor) {
        long now = level.getGameTime();
        // Runs on every tenth game tick only.
        if (now % 10 != 0 || actor.isInvisible() || !actor.isAlive()) return;
        var t = actor.getPersistentData();
        if (t.getLongOr("lotm_spell_silence_until", 0) > now) {
            double r = actor.getBbWidth() * 0.6;
            for (int i = 0; i < 3; i++) {
                // Three points 120 degrees apart, rotating as game time advances, on a circle of
                // 0.6 times the mob's width.
                double a = now * 0.08 + i * Math.PI * 2 / 3;
                level.sendParticles(SkillParticles.WARD.get(), actor.getX() + Math.cos(a) * r,
                    actor.getEyeY() + 0.15, actor.getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
        }
        if (t.getLongOr("lotm_frost_cue_until", 0) > now) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, actor.getX(), actor.getY() + 0.25, actor.getZ(), 3,
                actor.getBbWidth() * 0.4, 0.15, actor.getBbWidth() * 0.4, 0.015);
        }
    }

    /**
     * Returns the conduction key first, then a key for frost or soul affinity, otherwise an empty
     * string.
     */
    public static String help(String id) {
        if (CONDUCTION.equals(id)) return "lotm.enemies.combat.conduction";
        var a = PathwayCombat.affinities().get(id);
        return a == PathwayCombat.Affinity.FROST ? "lotm.enemies.combat.frost"
            : a == PathwayCombat.Affinity.SOUL ? "lotm.enemies.combat.soul" : "";
    }

    /** Chains conduction damage to up to two nearby wet hostile mobs. */
    public static void hit(ServerPlayer caster, String id, LivingEntity primary) {
        if (!CONDUCTION.equals(id) || BRANCH.get() || !primary.isInWaterOrRain() || !primary.isAlive()
            || !ExpansionPowers.hostile(caster, primary)) return;
        // The inflated box only narrows the search. The squared checks keep mobs within 5 blocks
        // of the primary target and 24 blocks of the caster.
        var candidates = caster.level().getEntitiesOfClass(Mob.class,
            primary.getBoundingBox().inflate(5), e -> e != primary && e.isInWaterOrRain()
                && e.distanceToSqr(primary) <= 25 && e.distanceToSqr(caster) <= 576
                && ExpansionPowers.hostile(caster, e) && caster.hasLineOfSight(e)
                && clear(caster, primary, e));
        // The UUID tiebreak keeps the order stable when distances are equal.
        candidates.sort(Comparator.comparingDouble((Mob e) -> e.distanceToSqr(primary))
            .thenComparing(Entity::getUUID));
        BRANCH.set(true);
        try {
            int budget = 2;
            for (var e : candidates) {
                // The budget counts attempts, not successes: a hurt that fails still uses one of
                // the two slots.
                if (budget-- <= 0) break;
                float before = e.getHealth();
                // An arc is drawn only when health actually dropped, so a blocked or absorbed hit
                // shows nothing.
                if (!PowerDamage.hurt(caster, id, e, 3F) || e.getHealth() >= before) continue;
                arc(caster, primary.getEyePosition(), e.getEyePosition());
            }
        } finally {
            // remove brings the flag back to its initial false, even if damage throws.
            BRANCH.remove();
        }
    }

    /**
     * The eye-to-eye ray must hit no collidable block. The caster must also be allowed to use
     * every sampled position along it, at roughly one-block spacing. For example, a distance of
     * 3.4 gives n = 4 and five samples.
     */
    private static boolean clear(ServerPlayer caster, LivingEntity a, LivingEntity b) {
        var from = a.getEyePosition();
        var to = b.getEyePosition();
        if (caster.level().clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, caster)).getType()
            != HitResult.Type.MISS) return false;
        int n = Math.max(1, (int) Math.ceil(from.distanceTo(to)));
        for (int i = 0; i <= n; i++) {
            if (!WorldService.mayUse(caster,
                BlockPos.containing(from.lerp(to, i / (double) n)))) return false;
        }
        return true;
    }

    private static void arc(ServerPlayer p, Vec3 a, Vec3 b) {
        // Thirteen evenly spaced sparks, with a bolt particle at steps 0, 4, 8 and 12.
        for (int i = 0; i <= 12; i++) {
            var v = a.lerp(b, i / 12.0);
            p.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, v.x, v.y, v.z, 1, 0.025, 0.025, 0.025, 0.015);
            if (i % 4 == 0) {
                p.level().sendParticles(SkillParticles.BOLT.get(), v.x, v.y, v.z, 1, 0, 0, 0, 0);
            }
        }
    }

    private CombatResonance() {
    }
}
