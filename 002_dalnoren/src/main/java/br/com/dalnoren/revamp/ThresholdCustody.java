/*
 * Holds a living entity in a fixed "pocket" spot for a set number of ticks, then returns it near a
 * recovery point with its earlier state restored. begin checks that custody can start, records the
 * entity's original flags and both spots under KEY in its persistent data, and moves it into the
 * pocket. tick keeps the body pinned there and releases it once any condition fails. release
 * checks the record, restores the saved flags, places the body at the recovery point or a
 * neighbouring block, and deletes the record. The event handlers release custody when an entity is
 * loaded from disk and when a player logs in, logs out or changes dimension.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.world.WorldService;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ThresholdCustody {
    public static final String KEY = "lotm_threshold_custody";

    /**
     * A spot counts as usable only on a server level when all of these hold: its chunk is loaded,
     * it is inside the world border, the body's full height fits in the build range, the block has
     * no fluid, the block below has a sturdy top face, and the body's bounding box moved to that
     * spot collides with nothing.
     */
    private static boolean safe(LivingEntity body, Vec3 at) {
        if (!(body.level() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos block = BlockPos.containing(at);
        BlockPos below = block.below();
        return level.hasChunkAt(block) && level.getWorldBorder().isWithinBounds(block)
                && block.getY() >= level.getMinY() && block.getY() + body.getBbHeight() < level.getMaxY()
                && level.getFluidState(block).isEmpty() && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && level.noCollision(body, body.getBoundingBox().move(at.subtract(body.position())));
    }

    public static boolean begin(ServerPlayer owner, LivingEntity body, Vec3 pocket, Vec3 recovery, int ticks) {
        // Refuses, changing nothing, when the body is already held, carries either of the other
        // two markers, rides or is ridden, either spot is unusable, or ArcaneGeometry rejects the
        // path from the body to the pocket or from the pocket to the recovery point.
        if (body.getPersistentData().contains(KEY) || body.getPersistentData().contains("lotm_dead_lease")
                || body.getPersistentData().contains("lotm_revamp_threads_prior") || body.getVehicle() != null
                || body.isVehicle() || !safe(body, pocket) || !safe(body, recovery)
                || !ArcaneGeometry.allowed(owner, body.position(), pocket)
                || !ArcaneGeometry.allowed(owner, pocket, recovery)) {
            return false;
        }
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", 1);
        tag.putString("dimension", owner.level().dimension().identifier().toString());
        tag.putString("owner", owner.getUUID().toString());
        // The expiry is an absolute time, for example now 1000 plus 200 ticks stores 2000, and
        // tick releases the body once now reaches 2000.
        tag.putLong("until", RevampSupport.now(owner) + ticks);
        tag.putDouble("x", recovery.x);
        tag.putDouble("y", recovery.y);
        tag.putDouble("z", recovery.z);
        tag.putDouble("px", pocket.x);
        tag.putDouble("py", pocket.y);
        tag.putDouble("pz", pocket.z);
        // The original invisibility, gravity, AI and target are saved so that release can put them
        // back after begin changes them.
        tag.putBoolean("invisible", body.isInvisible());
        tag.putBoolean("gravity", body.isNoGravity());
        if (body instanceof Mob mob) {
            tag.putBoolean("ai", mob.isNoAi());
            // An empty string stands for no target, and release skips restoring it.
            tag.putString("target", mob.getTarget() == null ? "" : mob.getTarget().getUUID().toString());
        }
        // The record is written before the move, so a failed player teleport can undo custody just
        // by removing the key.
        body.getPersistentData().put(KEY, tag);
        if (body instanceof ServerPlayer player) {
            // Players are moved with a teleport into the owner's level, while other entities are
            // moved directly, hidden and, for mobs, stripped of AI, pathing and target.
            if (!player.teleportTo(owner.level(), pocket.x, pocket.y, pocket.z, Set.of(), player.getYRot(), player.getXRot(), false)) {
                body.getPersistentData().remove(KEY);
                return false;
            }
        } else {
            body.setPos(pocket);
            body.setInvisible(true);
            if (body instanceof Mob mob) {
                mob.setNoAi(true);
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
        }
        body.setDeltaMovement(Vec3.ZERO);
        return true;
    }

    // Validates the stored custody record; throws when it is malformed or out of world range.
    private static CompoundTag read(LivingEntity body) {
        CompoundTag tag = body.getPersistentData().getCompoundOrEmpty(KEY);
        String dimension = tag.getStringOr("dimension", "");
        // The record is accepted only with schema 1, a non-negative expiry and a namespaced
        // dimension id. A malformed owner string also throws IllegalArgumentException from
        // UUID.fromString, which is the same exception callers catch.
        if (tag.getIntOr("schema", 0) != 1 || tag.getLongOr("until", -1) < 0
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")) {
            throw new IllegalArgumentException("threshold_recovery_invalid");
        }
        UUID.fromString(tag.getStringOr("owner", ""));
        for (String key : List.of("x", "y", "z", "px", "py", "pz")) {
            double value = tag.getDoubleOr(key, Double.NaN);
            // A missing coordinate reads as NaN and fails the finite check. The vertical limit is
            // 4096 and the horizontal limit is 30,000,000, so y = 5000 is rejected.
            if (!Double.isFinite(value) || Math.abs(value) > (key.equals("y") || key.equals("py") ? 4096 : 30_000_000)) {
                throw new IllegalArgumentException("threshold_recovery_coordinates");
            }
        }
        return tag;
    }

    public static void tick(ServerPlayer owner, LivingEntity body) {
        if (!body.getPersistentData().contains(KEY)) {
            return;
        }
        CompoundTag tag;
        try {
            tag = read(body);
        } catch (IllegalArgumentException invalid) {
            release(body);
            return;
        }
        // Custody goes on only while the body is alive, is in the owner's level, is before its
        // expiry and sits where WorldService lets the owner act. A held player must also be the
        // owner's enemy and not in creative mode.
        boolean alive = body.isAlive() && !body.isRemoved() && body.level() == owner.level()
                && RevampSupport.now(owner) < tag.getLongOr("until", 0L)
                && WorldService.mayUse(owner, body.blockPosition())
                && (!(body instanceof ServerPlayer other) || MartialPowers.enemy(owner, other) && !other.isCreative());
        if (!alive) {
            release(body);
            return;
        }
        Vec3 pocket = new Vec3(tag.getDoubleOr("px", 0), tag.getDoubleOr("py", 0), tag.getDoubleOr("pz", 0));
        body.setDeltaMovement(Vec3.ZERO);
        // The body is snapped back only when it has drifted more than 0.6 blocks (0.36 squared)
        // and the pocket is still usable. Its velocity is cleared every call either way.
        if (body.position().distanceToSqr(pocket) > 0.36 && safe(body, pocket)) {
            if (body instanceof ServerPlayer player) {
                player.teleportTo(owner.level(), pocket.x, pocket.y, pocket.z, Set.of(), player.getYRot(), player.getXRot(), false);
            } else {
                body.setPos(pocket);
            }
        }
    }

    /**
     * Does nothing without a record. Because all joins, logins, logouts and dimension changes call
     * it, calling it again must stay harmless.
     */
    public static void release(LivingEntity body) {
        if (!body.getPersistentData().contains(KEY)) {
            return;
        }
        CompoundTag tag;
        try {
            tag = read(body);
        } catch (IllegalArgumentException invalid) {
            // Keep the broken record in place and warn only once.
            if (!body.getPersistentData().getBooleanOr("lotm_threshold_recovery_invalid", false)) {
                System.getLogger("lotm.threshold").log(System.Logger.Level.WARNING, "Invalid threshold recovery retained for entity " + body.getUUID());
                body.getPersistentData().putBoolean("lotm_threshold_recovery_invalid", true);
            }
            return;
        }
        body.setInvisible(tag.getBooleanOr("invisible", false));
        body.setNoGravity(tag.getBooleanOr("gravity", false));
        if (body instanceof Mob mob) {
            mob.setNoAi(tag.getBooleanOr("ai", false));
            // The old target is restored only if it still exists in this level, is alive and may
            // be attacked. Otherwise the mob is left with no target.
            mob.setTarget(null);
            String target = tag.getStringOr("target", "");
            if (!target.isEmpty() && body.level() instanceof ServerLevel level) {
                try {
                    if (level.getEntity(UUID.fromString(target)) instanceof LivingEntity old && old.isAlive() && mob.canAttack(old)) {
                        mob.setTarget(old);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        // The body is moved only when it is alive and still in the dimension named in the record.
        // Otherwise the flags are restored and the record removed without moving it.
        if (body.isAlive() && body.level() instanceof ServerLevel level
                && tag.getStringOr("dimension", "").equals(level.dimension().identifier().toString())) {
            Vec3 recovery = new Vec3(tag.getDoubleOr("x", 0), tag.getDoubleOr("y", 0), tag.getDoubleOr("z", 0));
            // The recovery point is tried first, then one block east, west, south and north. The
            // first usable spot wins, and if none is usable the body stays where it is.
            for (Vec3 offset : List.of(Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1))) {
                Vec3 candidate = recovery.add(offset);
                if (safe(body, candidate)) {
                    if (body instanceof ServerPlayer player) {
                        player.teleportTo(level, candidate.x, candidate.y, candidate.z, Set.of(), player.getYRot(), player.getXRot(), false);
                    } else {
                        body.setPos(candidate);
                    }
                    break;
                }
            }
        }
        body.setDeltaMovement(Vec3.ZERO);
        // The record is removed only after the restore, so a body that hits an invalid record
        // above keeps it.
        body.getPersistentData().remove(KEY);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only entities loaded from saved data on the server are released, so custody does not
        // carry over a save and reload.
        if (event.loadedFromDisk() && event.getEntity() instanceof LivingEntity body && body.level() instanceof ServerLevel) {
            release(body);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    private ThresholdCustody() {
    }
}
