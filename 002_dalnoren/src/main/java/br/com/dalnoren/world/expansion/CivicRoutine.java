/*
 * Moves organization contact NPCs through a three-phase day by stepping them by hand along street
 * routes near their stored home. Each tick decides whether the NPC should stand still: it does
 * when trading, riding or carrying, threatened, facing a nearby player, or when no player is
 * within 32 blocks. Otherwise tick derives the phase from the overworld clock, records the
 * matching role, and re-plans a Trip when the phase or home changes, or when a blocked trip's
 * retry time has passed. Trips live only in an in-memory weak map keyed by NPC. plan builds a
 * street graph around home and picks a destination that is stable for each NPC and phase.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.npc.HumanNpcPresentation;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Daily work/market/watch routine for organization contact NPCs. */
public final class CivicRoutine {
    /**
     * Per-NPC route state. index points at the next waypoint. blocked counts failed ticks. retry
     * is the game time after which a blocked trip may be re-planned.
     */
    private static final class Trip {
        List<BlockPos> path;
        int index;
        int blocked;
        int phase;
        long retry;
        BlockPos home;

        Trip(List<BlockPos> path, int phase, BlockPos home) {
            this.path = path;
            this.phase = phase;
            this.home = home;
            // With two or more nodes, walking begins at the second entry, so a route [a, b, c]
            // heads first to b.
            this.index = path.size() > 1 ? 1 : 0;
        }
    }

    /**
     * Weak keys let an entry disappear once its NPC is no longer referenced anywhere else.
     */
    private static final Map<ExpansionOrganizations.ContactNpc, Trip> TRIPS = new WeakHashMap<>();

    public static int phase(long time) {
        // floorMod keeps negative times in 0 to 23,999. For example, 10,500 gives phase 1
        // (market), and 30,000 wraps to 6,000, giving phase 0.
        long day = Math.floorMod(time, 24_000L);
        return day < 9_000L ? 0 : day < 12_000L ? 1 : 2;
    }

    public static String role(ExpansionOrganizations.ContactNpc npc) {
        // Trading overrides the stored role. With no stored role, the result is "work".
        return npc.isTrading() ? "trade" : npc.getPersistentData().getStringOr("lotm_civic_role", "work");
    }

    public static void pause(ExpansionOrganizations.ContactNpc npc) {
        npc.stopInPlace();
    }

    /**
     * Every node needs a standable feet position, and adjacent nodes may differ in height by at
     * most 0.6 blocks. An empty path passes.
     */
    private static boolean routeFits(ServerLevel level, List<BlockPos> path) {
        for (int i = 0; i < path.size(); i++) {
            Vec3 at = CityQuarter.feet(level, path.get(i));
            if (at == null) {
                return false;
            }
            if (i > 0) {
                Vec3 previous = CityQuarter.feet(level, path.get(i - 1));
                if (previous == null || Math.abs(previous.y - at.y) > 0.6D) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Trip plan(ServerLevel level, ExpansionOrganizations.ContactNpc npc, BlockPos home, int phase) {
        BlockPos start = npc.blockPosition();
        // The 1-block box grows to 13×5×13 around home. An NPC outside it gets an empty trip,
        // which tick treats as blocked.
        AABB bounds = new AABB(home).inflate(6.0D, 2.0D, 6.0D);
        if (!bounds.contains(npc.position())) {
            return new Trip(List.of(), phase, home);
        }
        List<AABB> actors = level.getEntitiesOfClass(LivingEntity.class, bounds,
                e -> e != npc && e.isAlive()).stream().map(Entity::getBoundingBox).toList();
        // A cell is passable only if its two-block-high column does not touch another living body.
        LinkedHashMap<BlockPos, BlockPos> graph = CityQuarter.streets(level, start, bounds, 6, 192,
                at -> actors.stream().noneMatch(body -> body.intersects(new AABB(at).expandTowards(0, 1, 0))));
        // Candidates lie between 2 and 5 blocks from home (squared distance 4 to 25), have air at
        // both feet and head, and have a fitting route. Sorting on the mix of position, the NPC's
        // UUID bits and the phase gives each NPC its own stable choice in each phase.
        List<BlockPos> candidates = graph.keySet().stream()
                .filter(p -> p.distSqr(home) <= 25 && p.distSqr(home) >= 4
                        && level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir())
                .filter(p -> routeFits(level, CityQuarter.route(graph, p)))
                .sorted(Comparator.comparingLong(p -> WorldRules.mix(
                        p.asLong(), npc.getUUID().getLeastSignificantBits(), phase)))
                .toList();
        // In the watch phase the NPC always returns home. Otherwise it goes to the first
        // candidate, falling back to home.
        BlockPos destination = phase == 2 ? home
                : candidates.isEmpty() ? home : candidates.getFirst();
        List<BlockPos> path = CityQuarter.route(graph, destination);
        // The home route was never filtered by routeFits, so it is checked here.
        if (!routeFits(level, path)) {
            path = List.of();
        }
        return new Trip(path, phase, home);
    }

    public static void tick(ExpansionOrganizations.ContactNpc npc, boolean threatened) {
        if (!(npc.level() instanceof ServerLevel level) || !npc.isAlive()
                || !npc.getPersistentData().contains("lotm_city_home")) {
            return;
        }
        CompoundTag tag = npc.getPersistentData();
        BlockPos home = BlockPos.of(tag.getLongOr("lotm_city_home", npc.blockPosition().asLong()));
        if (npc.isTrading() || npc.isPassenger() || npc.isVehicle() || threatened) {
            pause(npc);
            return;
        }
        Player visitor = level.getNearestPlayer(npc, 4.0D);
        if (visitor != null && visitor.isAlive() && !visitor.isSpectator()) {
            pause(npc);
            npc.getLookControl().setLookAt(visitor, 30.0F, 30.0F);
            npc.getLookControl().tick();
            return;
        }
        if (level.getNearestPlayer(npc, 32.0D) == null) {
            pause(npc);
            return;
        }
        // The clock time picks the phase, while the game time drives the retry and presentation
        // timers.
        long now = level.getGameTime();
        int phase = phase(level.getOverworldClockTime());
        tag.putString("lotm_civic_role", phase == 0 ? "work" : phase == 1 ? "market" : "watch");
        Trip trip = TRIPS.get(npc);
        // A blocked trip is re-planned at most once every 100 ticks, because retry is set on every
        // plan.
        if (trip == null || trip.phase != phase || !trip.home.equals(home)
                || (trip.blocked >= 20 && now >= trip.retry)) {
            trip = plan(level, npc, home, phase);
            trip.retry = now + 100L;
            if (trip.path.isEmpty()) {
                // Marking the empty trip as blocked schedules a fresh attempt once the retry time
                // is reached.
                trip.blocked = 20;
            }
            TRIPS.put(npc, trip);
        }
        if (trip.index >= trip.path.size()) {
            pause(npc);
            // When the route is finished, the presentation fires once every 200 ticks, offset by
            // entity id. For example, id 450 fires whenever now % 200 equals 50.
            if (now % 200L == Math.floorMod(npc.getId(), 200)) {
                HumanNpcPresentation.begin(npc, 1, 24, 0);
            }
            return;
        }
        BlockPos at = trip.path.get(trip.index);
        Vec3 target = CityQuarter.feet(level, at);
        // Movement stops if the waypoint is no longer standable or if generation is not allowed at
        // the NPC's position.
        if (target == null || !WorldService.mayGenerate(level, npc.blockPosition())) {
            pause(npc);
            trip.blocked = 20;
            return;
        }
        Vec3 delta = target.subtract(npc.position()).multiply(1, 0, 1);
        // A waypoint counts as reached within about 0.12 blocks horizontally, since 0.12 is
        // roughly the square root of 0.015.
        if (delta.lengthSqr() < 0.015D) {
            trip.index++;
            trip.blocked = 0;
            return;
        }
        // Each tick moves at most 0.055 blocks, or less if the waypoint is closer.
        Vec3 movement = delta.normalize().scale(Math.min(0.055D, delta.length()));
        AABB next = npc.getBoundingBox().move(movement);
        // A step is refused if it would overlap another living body or leave the floor. The
        // refusal adds to blocked, which can trigger a re-plan.
        if (!level.getEntitiesOfClass(LivingEntity.class, next,
                e -> e != npc && e.isAlive()).isEmpty()
                || !CityQuarter.floor(level, BlockPos.containing(npc.position().add(movement)))) {
            pause(npc);
            trip.blocked++;
            return;
        }
        Vec3 before = npc.position();
        npc.move(MoverType.SELF, movement);
        double moved = npc.position().distanceToSqr(before);
        // Little or no actual displacement means a collision. After 20 such ticks the NPC pauses
        // and becomes eligible for a re-plan.
        if (moved < 0.00001D) {
            trip.blocked++;
            if (trip.blocked >= 20) {
                pause(npc);
            }
            return;
        }
        trip.blocked = 0;
        // Yaw 0 faces +Z, so moving toward +X gives atan2(-1, 0), which is -90°.
        npc.setYRot((float) Math.toDegrees(Math.atan2(-movement.x, movement.z)));
        npc.setYBodyRot(npc.getYRot());
        npc.setYHeadRot(npc.getYRot());
    }

    private CivicRoutine() {
    }
}
