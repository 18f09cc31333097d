/*
 * Runs the acrobat dash and low roll and keeps per-player movement state in weak maps keyed by
 * player. A cast or a reaction records a Move whose remaining distance is zero. Each call to tick
 * then waits for the key state, starts the move through begin (which charges cost and one of two
 * cooldown slots), and teleports the player a short step along a precomputed horizontal direction
 * until the distance is used up. The move ends early if path, validity or heartbeat checks fail. A
 * player left in the roll pose is stood up once the standing box fits. Holders of the body module
 * also take six less fall distance.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.ClownAbilities;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

public final class MovementPowers {
    /**
     * Prefix for two persistent-data keys, suffixed 0 and 1, each holding the time its charge is
     * ready again; a missing key reads as 0, so that slot counts as ready.
     */
    private static final String CHARGE = "lotm_acrobat_charge_";
    private record Input(int direction, long at) {}
    /**
     * remaining stays 0.0 until begin succeeds, and tick uses that to tell a pending move from a
     * running one.
     */
    private static final class Move {
        final long epoch; final long started; final Object level; final Vec3 direction;
        long heartbeat; boolean released; boolean rolling; double remaining;
        Move(ServerPlayer p, Vec3 direction) { epoch = PlayerService.state(p).epoch(); level = p.level(); started = heartbeat = RevampSupport.now(p); this.direction = direction; }
        /**
         * The move is dropped once the player changes level, the state epoch changes, the ability
         * is lost, or the player rides, sleeps, swims, glides or carries either blocking tag.
         */
        boolean valid(ServerPlayer p) { return RevampSupport.usable(p) && level == p.level() && epoch == PlayerService.state(p).epoch() && RevampModules.acquired(PlayerService.state(p), "revamp_fool_acrobacia") && !p.isPassenger() && !p.isSleeping() && !p.isInWater() && !p.isFallFlying() && !p.entityTags().contains("lotm_strong_grapple") && !p.entityTags().contains("lotm_weak_root"); }
    }

    /**
     * Players whose pose was forced to SWIMMING by a roll, so restore resets only those and not
     * swimming it did not cause.
     */
    private static final Set<ServerPlayer> POSES = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<ServerPlayer, Move> MOVES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Input> INPUTS = new WeakHashMap<>();
    public static boolean busy(ServerPlayer p) { return MOVES.containsKey(p); }
    /**
     * Codes outside 0..3 are ignored rather than stored.
     */
    public static void direction(ServerPlayer p, int direction) { if (direction >= 0 && direction <= 3) INPUTS.put(p, new Input(direction, RevampSupport.now(p))); }

    /**
     * Counts ready slots: with slot 0 at now+40 and slot 1 at now-5, one charge is available.
     */
    public static int charges(ServerPlayer p) { int n = 0; for (int i = 0; i < 2; i++) if (p.getPersistentData().getLongOr(CHARGE + i, 0L) <= RevampSupport.now(p)) n++; return n; }
    /**
     * Time until the sooner slot is ready, clamped at 0: slots at now+40 and now+100 give 40, and
     * any ready slot gives 0.
     */
    public static long recharge(ServerPlayer p) { long n = Long.MAX_VALUE; for (int i = 0; i < 2; i++) n = Math.min(n, Math.max(0L, p.getPersistentData().getLongOr(CHARGE + i, 0L) - RevampSupport.now(p))); return n; }

    // 0 forward, 1 back, 2 and 3 sideways, relative to the horizontal look direction
    public static Vec3 vector(ServerPlayer p, int direction) { Vec3 f = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize(); if (f.lengthSqr() < 0.1) f = new Vec3(0,0,1); return switch (direction) { case 1 -> f.scale(-1); case 2 -> new Vec3(f.z, 0, -f.x); case 3 -> new Vec3(-f.z, 0, f.x); default -> f; }; }

    public static boolean cast(ServerPlayer p, String id) {
        if (!id.equals("revamp_fool_acrobacia")) return false;
        if (busy(p) || !RevampSupport.usable(p) || !RevampModules.acquired(PlayerService.state(p), id) || PlayerService.channeling(p)) { RevampSupport.tell(p, "unavailable"); return true; }
        Input input = INPUTS.remove(p);
        // A direction pressed no more than 5 time units before the cast is used; an older or
        // absent one falls back to forward.
        Move move = new Move(p, vector(p, input != null && RevampSupport.now(p) - input.at <= 5L ? input.direction : 0));
        if (!move.valid(p) || !path(p, p.position(), move.direction, 3.0, false)) { RevampSupport.tell(p, "blocked"); return true; }
        // Nothing is charged here; the first tick decides between dash and roll and calls begin.
        MOVES.put(p, move); return true;
    }

    public static void heartbeat(ServerPlayer p) { Move m = MOVES.get(p); if (m != null) m.heartbeat = RevampSupport.now(p); }
    /**
     * A cancel drops the move outright; a normal release only marks it, which makes a pending move
     * start as a dash.
     */
    public static void release(ServerPlayer p, boolean cancel) { Move m = MOVES.get(p); if (m == null) return; if (cancel) clear(p); else m.released = true; }
    public static boolean reaction(ServerPlayer p, int direction) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_fool_acrobacia")) return false;
        if (direction < 0 || direction > 3 || busy(p) || PlayerService.channeling(p) || !PerceptionPowers.reaction(p, vector(p, direction))) { RevampSupport.tell(p, "blocked"); return true; }
        // Already released, so the immediate tick skips the hold wait and begins a dash at once.
        Move m = new Move(p, vector(p, direction)); m.released = true; MOVES.put(p, m); tick(p); return true;
    }

    private static boolean begin(ServerPlayer p, Move m, boolean low) {
        // The path is checked again here because the player may have moved during the hold wait; a
        // roll needs 4.0 blocks of crouched clearance, a dash 3.0 standing.
        if (!path(p, p.position(), m.direction, low ? 4.0 : 3.0, low) || charges(p) == 0) { RevampSupport.tell(p, "blocked"); return false; }
        CharacterState C = PlayerService.state(p);
        CharacterState.Result r = OccultService.activation(p, C, "revamp_fool_acrobacia", RevampModules.get("revamp_fool_acrobacia").cost());
        if (!r.allowed()) { RevampSupport.tell(p, "denied", r.code()); return false; }
        // charges(p) was above zero, so if slot 0 is still cooling down, slot 1 must be ready.
        int slot = p.getPersistentData().getLongOr(CHARGE + 0, 0L) <= RevampSupport.now(p) ? 0 : 1;
        p.getPersistentData().putLong(CHARGE + slot, RevampSupport.now(p) + 140L);
        PlayerService.save(p, C); m.rolling = low; m.remaining = low ? 4.0 : 3.0; SkillFeedback.trackAccepted(p, "revamp_fool_acrobacia"); return true;
    }

    public static void tick(ServerPlayer p) {
        // Body balancing runs every tick for holders of the body module, whether or not a move is
        // active.
        if (RevampModules.acquired(PlayerService.state(p), "revamp_fool_corpo") && RevampSupport.usable(p)) ClownAbilities.balanceBody(p);
        Move m = MOVES.get(p); if (m == null) { restore(p); return; }
        // Without a heartbeat for more than 25 time units, the move is treated as abandoned.
        if (!m.valid(p) || RevampSupport.now(p) - m.heartbeat > 25L) { clear(p); return; }
        if (m.remaining == 0.0) {
            // a held key turns into a low roll, a quick release into a dash
            if (!m.released && RevampSupport.now(p) - m.started < 5L) return;
            if (!begin(p, m, !m.released)) { clear(p); return; }
        }
        // A dash covers 3.0 in six steps of 0.5, a roll 4.0 in ten steps of 0.4; the final step is
        // clipped to what remains.
        double step = Math.min(m.remaining, m.rolling ? 0.4 : 0.5);
        // Each step is re-checked so walls, fluids or drops that appear mid-move stop it.
        if (!path(p, p.position(), m.direction, step, m.rolling)) { clear(p); return; }
        if (m.rolling) { POSES.add(p); p.setPose(Pose.SWIMMING); }
        // Fall distance is saved before the teleport and written back after it, so the move
        // neither adds to nor clears an ongoing fall.
        Vec3 next = p.position().add(m.direction.scale(step)); double fall = p.fallDistance;
        if (!p.teleportTo(p.level(), next.x, next.y, next.z, Set.of(), p.getYRot(), p.getXRot(), false)) { clear(p); return; }
        p.fallDistance = fall;
        p.level().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.1, p.getZ(), 2, 0.12, 0.03, 0.12, 0);
        m.remaining -= step;
        // Compared against a small threshold because repeated 0.4 subtractions from 4.0 leave
        // floating-point residue instead of exact zero.
        if (m.remaining < 0.001) { SkillFeedback.resolved(p, "revamp_fool_acrobacia"); clear(p); }
    }

    // samples the box along the way; every cell must be loaded, dry, usable and the box must stay grounded
    public static boolean path(ServerPlayer p, Vec3 start, Vec3 direction, double length, boolean low) {
        // Lengths above 4.01 are refused, covering the 4.0 roll with a little tolerance, as are
        // negative or non-finite ones.
        if (!Double.isFinite(length) || length < 0 || length > 4.01) return false;
        // One sample per 0.125 blocks: a length of 3.0 gives 24 steps and 25 sampled boxes,
        // counting the start; a zero length still checks the start and itself.
        AABB box = p.getDimensions(low ? Pose.SWIMMING : Pose.STANDING).makeBoundingBox(start); int steps = Math.max(1, (int) Math.ceil(length / 0.125));
        for (int i = 0; i <= steps; i++) {
            Vec3 at = start.add(direction.scale(length * i / steps)); AABB moved = box.move(at.subtract(start));
            for (BlockPos cell : BlockPos.betweenClosed(BlockPos.containing(moved.minX, moved.minY, moved.minZ), BlockPos.containing(moved.maxX, moved.maxY, moved.maxZ))) if (!p.level().hasChunkAt(cell) || !p.level().getWorldBorder().isWithinBounds(cell) || !WorldService.mayUse(p, cell) || !p.level().getFluidState(cell).isEmpty()) return false;
            // The box must not collide, and some block must support it within 0.15 below, so the
            // move cannot carry the player off a ledge.
            if (!p.level().noCollision(p, moved) || p.level().findSupportingBlock(p, moved.move(0, -0.15, 0)).isEmpty()) return false;
        }
        return true;
    }

    private static void restore(ServerPlayer p) {
        // The pose is reset only when a standing box fits at the current position, so a player who
        // rolled under a low ceiling stays crouched until clear.
        if (POSES.contains(p) && p.level().noCollision(p, p.getDimensions(Pose.STANDING).makeBoundingBox(p.position()))) { if (p.getPose() == Pose.SWIMMING && !p.isInWater()) p.setPose(Pose.STANDING); POSES.remove(p); }
    }
    public static void clear(ServerPlayer p) { MOVES.remove(p); INPUTS.remove(p); restore(p); }

    @SubscribeEvent public static void fall(LivingFallEvent e) {
        // Subtracts 6 from the fall distance, not below 0, for living, non-spectator body-module
        // holders who are not linked and may use the block they stand on.
        if (e.getEntity() instanceof ServerPlayer p && RevampModules.acquired(PlayerService.state(p), "revamp_fool_corpo") && p.isAlive() && !p.isSpectator() && !OccultService.linked(p) && WorldService.mayUse(p, p.blockPosition())) e.setDistance(Math.max(0, e.getDistance() - 6));
    }

    private MovementPowers() {}
}
