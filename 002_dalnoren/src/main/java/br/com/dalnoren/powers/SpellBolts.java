/*
 * Keeps per-player lists of in-flight spell projectiles on the server and advances them at most
 * once per value of ExpansionPowers.now. launch checks the ability, range and speed bounds and the
 * per-player cap, then records a Bolt. tick moves each bolt by up to its speed and lets a
 * distortion barrier bend its heading. It stops the bolt at the first wall or living body on the
 * segment and runs the matching impact callback through the bolt's notarial event. Each way a bolt
 * ends, including clear, ends its visual. Hits complete the notarial event, while cancelled or
 * expired bolts discard it.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.DistortionBarrier;
import br.com.dalnoren.revamp.NotarialRuntime;
import br.com.dalnoren.revamp.RevampLaw;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side spell bolts bounded by aim, range and speed. */
public final class SpellBolts {
    /**
     * The epoch and dimension are captured at launch so tick can cancel the bolt when either
     * changes. at and travelled advance each step, and a barrier may replace direction.
     */
    private static final class Bolt {
        final NotarialRuntime.Event notary;
        final String id;
        final String dimension;
        final long epoch, visual;
        final double range, speed;
        Vec3 direction;
        final Consumer<LivingEntity> impact;
        final Consumer<BlockHitResult> blockImpact;
        Vec3 at;
        double travelled;

        Bolt(ServerPlayer p, String id, CastAim aim, double range, double speed, Consumer<LivingEntity> impact,
                Consumer<BlockHitResult> blockImpact) {
            this.id = id;
            this.range = range;
            this.speed = speed;
            this.impact = impact;
            this.blockImpact = blockImpact;
            this.epoch = PlayerService.state(p).epoch();
            this.dimension = p.level().dimension().identifier().toString();
            this.at = p.getEyePosition();
            this.notary = NotarialRuntime.flying(p, id, this.at);
            this.direction = aim.direction(p, range);
            this.visual = SkillActions.start(p, id, ActionVisual.Profile.PROJECTILE, "travel", this.at, this.at.add(direction), 6);
        }
    }

    /**
     * WeakHashMap keys let entries disappear once a player object is no longer otherwise
     * referenced. LAST holds the time stamp of each player's last processed tick.
     */
    private static final Map<ServerPlayer, List<Bolt>> ACTIVE = new WeakHashMap<>();
    private static final Map<ServerPlayer, Long> LAST = new WeakHashMap<>();

    /**
     * A player without an entry counts as having zero bolts, so up to four may be in flight at
     * once.
     */
    public static boolean room(ServerPlayer p) {
        return ACTIVE.getOrDefault(p, List.of()).size() < 4;
    }

    public static boolean launch(ServerPlayer p, String id, CastAim aim, double range, double speed, Consumer<LivingEntity> impact) {
        // Bolts launched through this overload do nothing when they hit a block.
        return launch(p, id, aim, range, speed, impact, b -> {});
    }

    public static boolean launch(ServerPlayer p, String id, CastAim aim, double range, double speed, Consumer<LivingEntity> impact, Consumer<BlockHitResult> blockImpact) {
        // The lower bounds are exclusive and the upper bounds inclusive, so range 32 and speed 4
        // are accepted while 0 is rejected. All checks run before a Bolt (and its visual and
        // notarial event) is created.
        if (RevampLaw.blocks(p, id) || !room(p) || !ExpansionPowers.canAct(p) || !ExpansionPowers.acquired(p, id)
                || range <= 0 || range > 32 || speed <= 0 || speed > 4) {
            return false;
        }
        ACTIVE.computeIfAbsent(p, k -> new ArrayList<>()).add(new Bolt(p, id, aim, range, speed, impact, blockImpact));
        return true;
    }

    public static void clear(UUID id) {
        // Iterates over a copy because matching keys are removed inside the loop. Every player
        // object with the given UUID is cleared.
        for (ServerPlayer p : List.copyOf(ACTIVE.keySet())) {
            if (p.getUUID().equals(id)) {
                for (Bolt shot : ACTIVE.remove(p)) {
                    SkillActions.end(p, shot.visual);
                    NotarialRuntime.discard(shot.notary);
                }
                LAST.remove(p);
            }
        }
    }

    public static void tick(ServerPlayer p) {
        List<Bolt> shots = ACTIVE.get(p);
        // LAST.put returns the previous stamp, so an equal value means this player was already
        // ticked at this time and the call returns. The stamp is only recorded while the player
        // has bolts.
        if (shots == null || Objects.equals(LAST.put(p, ExpansionPowers.now(p)), ExpansionPowers.now(p))) {
            return;
        }
        for (Iterator<Bolt> it = shots.iterator(); it.hasNext();) {
            Bolt shot = it.next();
            // A change in life, spectator mode, state epoch, dimension, ability ownership, or use
            // permission at the caster's position cancels the bolt without any impact.
            if (!p.isAlive() || p.isSpectator() || shot.epoch != PlayerService.state(p).epoch()
                    || !shot.dimension.equals(p.level().dimension().identifier().toString())
                    || !ExpansionPowers.acquired(p, shot.id)
                    || !WorldService.mayUse(p, p.blockPosition())) {
                SkillActions.end(p, shot.visual);
                NotarialRuntime.discard(shot.notary);
                it.remove();
                continue;
            }
            // The final step is shortened so total travel never overshoots the range. For example,
            // range 10 at speed 4 moves 4, then 4, then 2.
            double step = Math.min(shot.speed, shot.range - shot.travelled);
            // The barrier receives the proposed displacement. A non-null reply changes only the
            // heading, and the step length stays the same.
            Vec3 redirected = DistortionBarrier.redirect(p.level(), p, shot.at, shot.direction.scale(step));
            if (redirected != null) {
                shot.direction = redirected.normalize();
            }
            Vec3 end = shot.at.add(shot.direction.scale(step));
            if (!ExpansionPowers.lineAllowed(p, shot.at, end)) {
                SkillActions.end(p, shot.visual);
                NotarialRuntime.discard(shot.notary);
                it.remove();
                continue;
            }
            // Block collision uses collider shapes and ignores fluids. On a block hit, end is
            // pulled back to the impact point, so bodies behind the wall are never searched.
            BlockHitResult wall = p.level().clip(new ClipContext(shot.at, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (wall.getType() == HitResult.Type.BLOCK) {
                end = wall.getLocation();
            }
            Vec3 finish = end;
            // The box around the segment is coarse. The filter excludes the caster and keeps only
            // bodies whose slightly inflated box the segment actually crosses.
            List<LivingEntity> bodies = p.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(shot.at, end).inflate(0.25),
                    e -> e != p && e.isAlive() && !e.isSpectator()
                            && e.getBoundingBox().inflate(0.1).clip(shot.at, finish).isPresent());
            // Sorting by the squared distance from the start to each body's entry point puts the
            // nearest body struck first.
            bodies.sort(Comparator.comparingDouble(e -> e.getBoundingBox().inflate(0.1).clip(shot.at, finish).orElse(finish).distanceToSqr(shot.at)));
            Vec3 visualEnd = bodies.isEmpty() ? end : bodies.getFirst().getBoundingBox().inflate(0.1).clip(shot.at, end).orElse(end);
            SkillActions.update(p, shot.visual, "travel", shot.at, visualEnd, 6);
            // Any body or wall hit ends the bolt. A body that is not an enemy still absorbs it
            // with no impact, and the block callback runs only when no body was struck.
            if (!bodies.isEmpty() || wall.getType() == HitResult.Type.BLOCK) {
                SkillActions.end(p, shot.visual);
                it.remove();
                if (!bodies.isEmpty() && SkillTargets.enemy(p, bodies.getFirst())) {
                    NotarialRuntime.run(shot.notary, () -> shot.impact.accept(bodies.getFirst()));
                } else if (bodies.isEmpty() && wall.getType() == HitResult.Type.BLOCK) {
                    NotarialRuntime.run(shot.notary, () -> shot.blockImpact.accept(wall));
                }
                // complete runs whether an impact callback ran or not, so a bolt absorbed by a
                // non-enemy still completes its event instead of discarding it.
                NotarialRuntime.complete(shot.notary);
            } else {
                shot.travelled += step;
                shot.at = end;
                NotarialRuntime.position(shot.notary, end);
                // The small tolerance absorbs rounding in the summed steps, so a bolt already at
                // full range is not kept for an extra zero-length step.
                if (shot.travelled >= shot.range - 0.0001) {
                    SkillActions.end(p, shot.visual);
                    NotarialRuntime.discard(shot.notary);
                    it.remove();
                }
            }
        }
        // Dropping the empty list makes room and tick treat the player as having no bolts.
        if (shots.isEmpty()) {
            ACTIVE.remove(p);
        }
    }

    private SpellBolts() {
    }
}
