/*
 * Runs a two-phase travel for the player's current actor: a short armed window and a held
 * preparation at a threshold, then a timed corporeal stay in which the body walks toward a
 * remembered place and leaves there through a second threshold. prepare arms the window and sends
 * the client a travel aim message; start opens the first threshold; hold must keep arriving while
 * tick counts the preparation, and release or any failed check calls clear. Once entry is paid,
 * tick charges upkeep, measures walking progress along the route chosen by route, raises the exit
 * threshold when enough ground is covered and pushes status snapshots; openExit and exit check
 * proximity and cost before teleporting.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class UndyingTravel {
    /**
     * Per-player travel record; entered separates the preparation phase from the paid stay.
     */
    private static final class Travel {
        final LivingEntity body;
        /**
         * epoch is the character epoch at creation, so tick ends the travel if the actor becomes
         * another character.
         */
        final long epoch, start;
        /**
         * held is the time of the latest hold, until the end of the stay, and upkeep the next time
         * a charge is due.
         */
        long held, until, upkeep;
        boolean entered;
        /**
         * origin is fixed at creation and anchors route distance and cost; last is the previous
         * tick's position; routeStart is where the current route was chosen.
         */
        Vec3 origin, last, routeStart;
        UndyingState.Place route;
        double progress;
        Gatekeepers.Threshold passage;
        Travel(LivingEntity body) {
            this.body = body;
            epoch = UndyingArts.character(body).epoch();
            start = held = UndyingArts.now(body);
            last = origin = body.position();
        }
    }

    /**
     * Weak keys keep neither map from holding a player reachable; ARMED stores the deadline by
     * which start must arrive.
     */
    private static final Map<ServerPlayer, Travel> TRAVELS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Long> ARMED = new WeakHashMap<>();

    private UndyingTravel() {
    }

    static boolean active(ServerPlayer player) {
        var travel = TRAVELS.get(player);
        return travel != null && travel.entered;
    }

    static boolean preparing(ServerPlayer player) {
        var travel = TRAVELS.get(player);
        return travel != null && !travel.entered;
    }

    /**
     * A player already in the stay gets the routes menu again instead of being re-armed.
     */
    static void prepare(ServerPlayer player) {
        if (active(player)) {
            UndyingArts.open(player, "routes", null);
            return;
        }
        if (!UndyingArts.permitted(player, UndyingArts.actor(player), "death_4_underworld_authority")) return;
        // start must follow within 200 units of UndyingArts.now.
        ARMED.put(player, UndyingArts.now(player) + 200);
        var snapshot = new JsonObject();
        snapshot.addProperty("aim", "travel");
        UndyingNetwork.send(player, snapshot.toString());
        UndyingArts.say(player, "travel_hold");
    }

    static void start(ServerPlayer player) {
        // The arm is removed before any check, so one arm serves at most one start attempt whether
        // or not it succeeds.
        Long armed = ARMED.remove(player);
        LivingEntity body = UndyingArts.actor(player);
        // access(2) needs memory category 2 at 60 or more; a player with a travel already stored
        // is refused.
        if (TRAVELS.containsKey(player)
                || armed == null || armed < UndyingArts.now(player)
                || !UndyingArts.permitted(player, body, "death_4_underworld_authority")
                || UndyingSerpent.active(body) || body.isPassenger()
                || !UndyingArts.safe(player, body, (ServerLevel) body.level(), body.position())
                || !UndyingArts.state(body).access(2)) {
            UndyingArts.say(player, "travel_invalid");
            return;
        }
        Travel travel = new Travel(body);
        // The threshold faces the horizontal look direction; if it cannot be created nothing is
        // stored and the arm is already spent.
        travel.passage = Gatekeepers.createThreshold(player, body.position(),
                body.getLookAngle().multiply(1, 0, 1).normalize(), 2.0F, 3.0F);
        if (travel.passage == null) return;
        TRAVELS.put(player, travel);
    }

    static void hold(ServerPlayer player) {
        var travel = TRAVELS.get(player);
        // Holds are ignored after entry.
        if (travel != null && !travel.entered) travel.held = UndyingArts.now(player);
    }

    static void release(ServerPlayer player) {
        ARMED.remove(player);
        if (preparing(player)) clear(player);
    }

    static void route(ServerPlayer player, String identity) {
        var travel = TRAVELS.get(player);
        if (travel == null || !travel.entered || !UndyingArts.state(travel.body).access(2)) return;
        UndyingState.Place place = UndyingArts.state(travel.body).places.get(identity);
        // The place must be in the body's current dimension and within 8192 blocks of the travel
        // origin.
        if (place == null || !place.dimension().equals(travel.body.level().dimension().identifier().toString())
                || UndyingCycle.pos(place).distanceTo(travel.origin) > 8192) {
            UndyingArts.say(player, "route_unavailable");
            return;
        }
        // Choosing a route, including choosing again, resets progress and removes the current
        // threshold, so an exit threshold appears only after fresh progress.
        travel.route = place;
        travel.progress = 0;
        travel.routeStart = travel.body.position();
        Gatekeepers.removeThreshold(travel.passage);
        travel.passage = null;
        UndyingArts.say(player, "route_selected", (int) required(travel));
    }

    /**
     * One block of walking per 16 blocks of distance, at least 4: a destination 1600 blocks from
     * origin needs 100.
     */
    private static double required(Travel travel) {
        return travel.route == null ? 0 : Math.max(4, travel.origin.distanceTo(UndyingCycle.pos(travel.route)) / 16);
    }

    /**
     * 20 plus one per 128 blocks, with the distance part capped at 80: 1600 blocks costs 32.5, and
     * any distance gives 20..100.
     */
    private static double cost(Travel travel) {
        return travel.route == null ? 0 : 20 + Math.min(80, travel.origin.distanceTo(UndyingCycle.pos(travel.route)) / 128);
    }

    static void tick(ServerPlayer player) {
        var travel = TRAVELS.get(player);
        if (travel == null) return;
        LivingEntity body = travel.body;
        // Ends the travel when the actor, character epoch, permission or dimension no longer match
        // those at the start.
        if (body != UndyingArts.actor(player)
                || UndyingArts.character(body).epoch() != travel.epoch
                || !UndyingArts.permitted(player, body, "death_4_underworld_authority")
                || !body.level().dimension().equals(player.level().dimension())) {
            clear(player);
            return;
        }
        if (!travel.entered) {
            // Preparation fails if holds stop for more than 25, the body strays over 2 blocks from
            // origin, or the spot becomes unsafe.
            if (UndyingArts.now(body) - travel.held > 25
                    || body.distanceToSqr(travel.origin) > 4.0
                    || !UndyingArts.safe(player, body, (ServerLevel) body.level(), body.position())) {
                clear(player);
                return;
            }
            // Entry is paid only after 40 have passed since start.
            if (UndyingArts.now(body) - travel.start < 40) return;
            if (!UndyingArts.pay(player, body, "death_4_underworld_authority_travel", 40, 200)) {
                clear(player);
                return;
            }
            travel.entered = true;
            travel.until = UndyingArts.now(body) + 6000;
            travel.upkeep = UndyingArts.now(body) + 20;
            // The passage place id combines dimension and packed block position, so entering again
            // from the same block replaces that entry.
            UndyingArts.state(body).remember(UndyingCycle.place(body, "passage:" + body.level().dimension().identifier()
                    + ":" + body.blockPosition().asLong(), "passage"));
            UndyingArts.dirty(body);
            SpiritSession.beginCorporeal(player, body);
            UndyingArts.open(player, "routes", null);
            UndyingArts.say(player, "travel_entered");
        }
        // && binds tighter than ||, so upkeep of 4 is spent only when due; a failed payment, a
        // lost corporeal session or the until deadline ends the stay.
        if (!SpiritSession.corporeal(player) || UndyingArts.now(body) >= travel.until
                || UndyingArts.now(body) >= travel.upkeep && !UndyingArts.spend(body, 4)) {
            clear(player);
            UndyingArts.say(player, "travel_ended");
            return;
        }
        if (UndyingArts.now(body) >= travel.upkeep) travel.upkeep = UndyingArts.now(body) + 20;
        var moved = body.position().subtract(travel.last);
        travel.last = body.position();
        // More than 2 blocks of movement between ticks, or a block the player may not use, ends
        // the travel.
        if (moved.lengthSqr() > 4.0 || !WorldService.mayUse(player, body.blockPosition())) {
            clear(player);
            UndyingArts.say(player, "route_unavailable");
            return;
        }
        if (travel.route != null) {
            // The route direction is horizontal; a destination straight above or below origin
            // normalizes to a near-zero vector, so the look direction is used instead.
            Vec3 direction = UndyingCycle.pos(travel.route).subtract(travel.origin)
                    .multiply(1, 0, 1).normalize();
            if (direction.lengthSqr() < 0.1)
                direction = body.getLookAngle().multiply(1, 0, 1).normalize();
            // Progress is the furthest forward distance from routeStart along the direction, so
            // sideways drift and stepping back never lower it: direction (1,0,0) and offset
            // (10,0,3) give 10.
            travel.progress = Math.max(travel.progress,
                    Math.max(0, body.position().subtract(travel.routeStart).dot(direction)));
            // Because passage must be null, the exit threshold is created at most once per route
            // choice.
            if (travel.progress >= required(travel) && travel.passage == null
                    && UndyingArts.safe(player, body, (ServerLevel) body.level(), body.position())) {
                travel.passage = Gatekeepers.createThreshold(player, body.position(), direction, 2.0F, 3.0F);
            }
        }
        if (travel.passage != null) {
            // A threshold whose focus entity died ends the travel.
            if (!travel.passage.focus().isAlive()) {
                clear(player);
                UndyingArts.say(player, "route_unavailable");
                return;
            }
            Gatekeepers.animateThreshold(travel.passage);
        }
        // Status is pushed only on times divisible by 20.
        if (UndyingArts.now(body) % 20 == 0) {
            var snapshot = new JsonObject();
            snapshot.addProperty("travelStatus", true);
            snapshot(player, snapshot);
            UndyingNetwork.send(player, snapshot.toString());
        }
    }

    static void openExit(ServerPlayer player) {
        var travel = TRAVELS.get(player);
        if (travel == null || !travel.entered) return;
        if (travel.route == null) {
            UndyingArts.open(player, "routes", null);
            return;
        }
        // The body must be within 4 blocks of the threshold and not facing away, meaning the dot
        // of its look with the direction to a point 1.2 above the threshold is at least -0.2.
        if (travel.passage == null || travel.body.distanceToSqr(travel.passage.at()) > 16.0
                || travel.body.getLookAngle().dot(travel.passage.at().add(0, 1.2, 0)
                        .subtract(travel.body.getEyePosition()).normalize()) < -0.2) {
            UndyingArts.say(player, "passage_needed");
            return;
        }
        UndyingArts.open(player, "exit", null);
    }

    static void exit(ServerPlayer player) {
        var travel = TRAVELS.get(player);
        // exit rechecks every openExit condition and also the progress, since an exit request can
        // arrive without the menu.
        if (travel == null || !travel.entered || travel.route == null || travel.passage == null
                || travel.body.distanceToSqr(travel.passage.at()) > 16.0
                || travel.progress < required(travel)) return;
        LivingEntity body = travel.body;
        ServerLevel level = UndyingCycle.level(body, travel.route.dimension());
        Vec3 destination = UndyingCycle.pos(travel.route);
        // Only same-level exits are taken; both the destination and the current position must pass
        // the teleport law, and spirit must cover the cost.
        if (level == null || level != body.level()
                || !UndyingArts.safe(player, body, level, destination)
                || RevampLaw.teleportBlocked(body, destination)
                || RevampLaw.teleportBlocked(body, body.position())
                || UndyingArts.sp(body) < cost(travel)) {
            UndyingArts.say(player, "exit_blocked");
            return;
        }
        // A refused teleport leaves spirit and travel state untouched.
        if (!body.teleportTo(level, destination.x, destination.y, destination.z,
                Set.of(), body.getYRot(), body.getXRot(), false)) {
            UndyingArts.say(player, "exit_blocked");
            return;
        }
        // Cost is charged only after a successful teleport.
        UndyingArts.spend(body, cost(travel));
        clear(player);
        UndyingCycle.visual(body, true);
        UndyingArts.say(player, "travel_returned");
    }

    /**
     * Writes travel false when nothing is stored or still preparing; route fields fall back to an
     * empty string or 0 until a route is chosen.
     */
    static void snapshot(ServerPlayer player, JsonObject object) {
        var travel = TRAVELS.get(player);
        object.addProperty("travel", travel != null && travel.entered);
        if (travel == null) return;
        object.addProperty("route", travel.route == null ? "" : travel.route.id());
        object.addProperty("destination", travel.route == null ? ""
                : travel.route.dimension() + " / " + (int) travel.route.x()
                        + ", " + (int) travel.route.y() + ", " + (int) travel.route.z());
        object.addProperty("distance", travel.route == null ? 0
                : travel.origin.distanceTo(UndyingCycle.pos(travel.route)));
        object.addProperty("routeProgress", travel.progress);
        object.addProperty("routeRequired", required(travel));
        object.addProperty("exitCost", cost(travel));
        object.addProperty("exitSafe", travel.route != null
                && travel.route.dimension().equals(travel.body.level().dimension().identifier().toString())
                && UndyingArts.safe(player, travel.body, (ServerLevel) travel.body.level(),
                        UndyingCycle.pos(travel.route)));
    }

    /**
     * Removes the arm in any case, but ends the threshold, corporeal session and client status
     * only when a travel was stored, so repeated calls are harmless.
     */
    static void clear(ServerPlayer player) {
        ARMED.remove(player);
        var travel = TRAVELS.remove(player);
        if (travel != null) {
            Gatekeepers.removeThreshold(travel.passage);
            SpiritSession.endCorporeal(player);
            var snapshot = new JsonObject();
            snapshot.addProperty("travelStatus", true);
            snapshot.addProperty("travel", false);
            UndyingNetwork.send(player, snapshot.toString());
        }
    }
}
