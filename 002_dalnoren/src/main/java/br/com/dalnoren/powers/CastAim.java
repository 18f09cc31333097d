package br.com.dalnoren.powers;

import br.com.dalnoren.world.WorldService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Immutable server-side aim capture. */
public record CastAim(UUID target, Vec3 point, Vec3 initial) {
    /**
     * The returned point is the chosen entity's eye, or the clipped end of the ray when no entity
     * is chosen. The initial look direction is kept as a fallback.
     */
    public static CastAim capture(ServerPlayer p, double range) {
        Vec3 from = p.getEyePosition(), direction = p.getLookAngle().normalize();
        Vec3 end = from;
        // Ray march in small steps so the aim stops before unloaded chunks,
        // the world border or positions the player may not use.
        for (double step = 0.25; step <= range + 0.001; step += 0.25) {
            Vec3 next = from.add(direction.scale(Math.min(step, range)));
            var at = BlockPos.containing(next);
            if (!p.level().hasChunkAt(at)
                || !p.level().getWorldBorder().isWithinBounds(at)
                || !WorldService.mayUse(p, at)) break;
            end = next;
        }
        // Shorten the aim to the first solid block, then prefer a looked-at entity within that distance.
        var hit = p.level().clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, p));
        if (hit.getType() == HitResult.Type.BLOCK)
            end = hit.getLocation();
        // The entity search is limited to the clipped distance, so an entity behind the first
        // solid block cannot be picked.
        var e = ExpansionPowers.looked(p, Math.min(range, from.distanceTo(end)), true);
        return new CastAim(e == null ? null : e.getUUID(), e == null ? end : e.getEyePosition(),
            direction);
    }

    /**
     * Each check can change between capture and use, so every one is repeated at call time.
     */
    public static boolean visible(ServerPlayer p, LivingEntity target, double range) {
        // Revalidate the selected entity: it may have died, despawned or changed
        // dimension or chunk since the aim was captured.
        return target != null && target.isAlive() && !target.isSpectator()
            && !target.isRemoved() && target.level() == p.level()
            && p.level().hasChunkAt(target.blockPosition())
            && !target.isInvisibleTo(p) && p.distanceToSqr(target) <= range * range
            && p.hasLineOfSight(target) && WorldService.mayUse(p, target.blockPosition())
            && ExpansionPowers.lineAllowed(p, p.getEyePosition(), target.getEyePosition());
    }

    public static boolean visible(ServerPlayer p, BlockPos at, double range) {
        return at != null && ExpansionPowers.visibleBlock(p, at, range);
    }

    /**
     * Tracks the target only while it is still visible and still an enemy; otherwise it aims at
     * the captured point.
     */
    public Vec3 direction(ServerPlayer p, double range) {
        var e = ExpansionPowers.entity(p, target);
        Vec3 focus = visible(p, e, range) && SkillTargets.enemy(p, e) ? e.getEyePosition() : point;
        Vec3 d = focus.subtract(p.getEyePosition());
        // Below 0.01 blocks of separation, normalising is meaningless, so the captured look
        // direction is used.
        return d.lengthSqr() < 1.0E-4 ? initial : d.normalize();
    }

}
