/*
 * Runs the server-side life of MythicEntity monsters through NeoForge event handlers that share
 * per-entity state in the entity's persistent tag under the KEY prefix. Each entity tick, tick
 * moves an actor through its phases: 0 idle or chasing, 1 windup with a drawn warning outline, 2
 * the strike, and 3 recovery, with timing kept in the until and next tag fields. Movement goes
 * through navigate and guardNavigation, which allow a path only where the focused player may use
 * every block the body would cover. Every PERIOD ticks, spawnCycle counts live actors per region,
 * tries up to three player regions whose cooldown in the saved State has passed, and places a
 * weighted random kind near that region's player. On death, drops replaces all loot with currency.
 */
package br.com.dalnoren.world.mythic;

import br.com.dalnoren.powers.CombatResonance;
import br.com.dalnoren.powers.ExpandedMechanics;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.world.CrimsonMoon;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.LandmarkEcology;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Drives {@value #KEY}-tagged monsters: natural spawning per region, telegraphed attacks with a
 * visible warning area, recovery after each attack, and currency loot.
 */
public final class MythicEncounters {

    /**
     * Interval in game ticks between overworld spawn cycles; worldTick runs spawnCycle whenever
     * game time is a multiple of it.
     */
    public static final int PERIOD = 600;
    /**
     * Prefix for every persistent-data key this class writes, so KEY + "next" is a single tag
     * entry.
     */
    static final String KEY = "lotm_mythic_";

    /**
     * Level saved data that maps each region key from WorldRules.region to the game tick before
     * which spawnCycle will not try that region again.
     */
    public static final class State extends SavedData {
        /**
         * Region key to the earliest tick for the next spawn check; spawnCycle writes it and
         * prunes it once it grows past 2048 entries.
         */
        public final Map<Long, Long> next = new HashMap<>();

        /**
         * Saved under the lotm:mythic_ecology id; the map codec is keyed by Codec.STRING, so
         * region longs are written as decimal strings and parsed back on load.
         */
        public static final SavedDataType<State> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("lotm", "mythic_ecology"),
                State::new,
                Codec.unboundedMap(Codec.STRING, Codec.LONG).xmap(source -> {
                    State state = new State();
                    source.forEach((key, value) -> {
                        try {
                            state.next.put(Long.parseLong(key), value);
                        } catch (NumberFormatException invalidKey) {
                            // Keys that are not numbers cannot name a region and are discarded.
                        }
                    });
                    return state;
                }, state -> {
                    // A TreeMap writes the regions in sorted key order, so the saved output does
                    // not depend on hash order.
                    TreeMap<String, Long> out = new TreeMap<>();
                    state.next.forEach((key, value) -> out.put(Long.toString(key), value));
                    return out;
                }));

        /**
         * Loads the saved state, or creates an empty one through State::new when none exists yet.
         */
        public static State get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Only server-side joins of MythicEntity are handled; client-side joins are ignored.
        if (!(event.getEntity() instanceof MythicEntity actor) || !(event.getLevel() instanceof ServerLevel level)) return;
        CompoundTag tag = actor.getPersistentData();
        long now = level.getGameTime();
        // Origin and spawn tick are written only when absent, so an entity reloaded from disk
        // keeps its first home and its age; tick uses origin as the leash anchor and spawn for
        // despawning.
        if (!tag.contains(KEY + "origin")) tag.putLong(KEY + "origin", actor.blockPosition().asLong());
        if (!tag.contains(KEY + "spawn")) tag.putLong(KEY + "spawn", now);
        // Pathway and power ids are rewritten from the kind on every join, whatever the tag held
        // before.
        tag.putString(KEY + "pathway", actor.kind.pathway);
        tag.putString(KEY + "power", actor.kind.powerId);
        // Taking the larger value keeps a longer stored cooldown and otherwise delays the first
        // attack by the kind's recovery; with recovery 40 at tick 1000 and nothing stored, next
        // becomes 1040.
        tag.putLong(KEY + "next", Math.max(tag.getLongOr(KEY + "next", 0L), now + actor.kind.recovery));
        // Reset the once-per-tick guard so a stale stored tick never suppresses a real tick.
        tag.putLong(KEY + "tick", Long.MIN_VALUE);
        // Drop any attack in progress when the entity joins a level.
        tag.remove(KEY + "target");
        tag.remove(KEY + "action");
        // Focus is also cleared, so until tick stores a new one, focus() finds no player, every
        // permission check fails and navigation keeps the actor still.
        tag.remove(KEY + "focus");
        // Phase 0 is the state from which tick looks for a target and plans an action.
        actor.phase(0, now);
        actor.setTarget(null);
        actor.getNavigation().stop();
    }

    /**
     * A player is a target only when alive, not creative or spectator, visible, in the actor's
     * level, not allied in either direction, within 32 blocks (1024 is 32 squared), and allowed by
     * WorldService.mayUse at both the actor's block and the player's own block.
     */
    public static boolean valid(ServerPlayer player, MythicEntity actor) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && !player.isInvisible() && player.level() == actor.level()
                && !actor.isAlliedTo(player) && !player.isAlliedTo(actor)
                && player.distanceToSqr(actor) <= 1024.0D
                && WorldService.mayUse(player, actor.blockPosition())
                && WorldService.mayUse(player, player.blockPosition());
    }

    /**
     * An actor counts as controlled when its AI is off, any of the listed lotm_ tags is present or
     * set, or SignaturePowers suppresses its combat; tick then keeps it idle, and beforeEntityTick
     * skips its path checks.
     */
    private static boolean controlled(MythicEntity actor) {
        CompoundTag tag = actor.getPersistentData();
        return actor.isNoAi() || tag.contains("lotm_clown_restore_ai")
                || tag.getBooleanOr("lotm_skill_controlled", false)
                || tag.contains("lotm_soul_owner") || SignaturePowers.suppressesMobCombat(actor);
    }

    /**
     * Checks the current path against the focus player's permissions before the entity moves.
     * Controlled actors are skipped.
     */
    @SubscribeEvent
    public static void beforeEntityTick(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof MythicEntity actor
                && actor.level() instanceof ServerLevel level && !controlled(actor)) {
            guardNavigation(level, actor);
        }
    }

    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof MythicEntity actor
                && actor.level() instanceof ServerLevel level) {
            // Because tick guards itself with the stored tick, a second call of tick in the same
            // game tick does nothing.
            tick(level, actor);
        }
    }

    /**
     * Advances one actor by one step; the early returns are ordered so each call handles one case:
     * peaceful removal, control, silence, despawn, leash, recovery, windup and strike, and finally
     * target choice with an action planned by MythicTactics.
     */
    public static void tick(ServerLevel level, MythicEntity actor) {
        if (!actor.isAlive()) return;
        long now = level.getGameTime();
        CompoundTag tag = actor.getPersistentData();
        // The stored tick makes a second call within the same game tick a no-op; join resets it to
        // Long.MIN_VALUE so the first real tick passes.
        if (tag.getLongOr(KEY + "tick", Long.MIN_VALUE) == now) return;
        tag.putLong(KEY + "tick", now);
        // On peaceful difficulty the actor is removed outright rather than kept idle.
        if (level.getDifficulty() == Difficulty.PEACEFUL) { actor.discard(); return; }
        // This runs before the control check, so controlled actors still go through
        // CombatResonance.aura each tick.
        CombatResonance.aura(level, actor);
        if (controlled(actor)) {
            // Navigation is stopped unless ExpandedMechanics reports that the actor navigates,
            // leaving that movement in place.
            if (!ExpandedMechanics.navigates(actor)) actor.getNavigation().stop();
            actor.phase(0, now);
            actor.setTarget(null);
            tag.remove(KEY + "target");
            // Pushing next 40 ticks ahead on each controlled tick means that, once control ends,
            // at least 40 ticks pass before an attack may start.
            tag.putLong(KEY + "next", now + 40L);
            return;
        }
        // lotm_spell_silence_until holds a game tick; while it lies in the future, a running
        // windup or strike turns into recovery, and further down no new attack is marked ready.
        boolean suppressed = tag.getLongOr("lotm_spell_silence_until", 0L) > now;
        if (suppressed && (actor.phase() == 1 || actor.phase() == 2)) {
            recover(actor, now);
            return;
        }
        // The leash anchor is the bottom center of the stored origin block, or of the current
        // block when no origin is stored.
        Vec3 anchor = Vec3.atBottomCenterOf(
                BlockPos.of(tag.getLongOr(KEY + "origin", actor.blockPosition().asLong())));
        // An actor not marked persistent despawns once more than 12000 ticks have passed since its
        // spawn tick and no player is within 64 blocks.
        if (!actor.isPersistenceRequired() && now - tag.getLongOr(KEY + "spawn", now) > 12000L
                && level.getNearestPlayer(actor, 64.0D) == null) {
            actor.discard();
            return;
        }
        // Beyond 64 blocks from the origin (4096 is 64 squared), the actor drops its target, may
        // not attack for 60 ticks and walks home, with the stored focus used for permissions.
        if (actor.distanceToSqr(anchor) > 4096.0D) {
            actor.phase(0, now);
            actor.setTarget(null);
            tag.putLong(KEY + "next", now + 60L);
            navigate(level, actor, anchor, null, now);
            return;
        }
        // In phase 3 the actor stays still until the until tick, then returns to phase 0 with at
        // least 30 more ticks before the next attack.
        if (actor.phase() == 3) {
            freeze(actor);
            if (now >= tag.getLongOr(KEY + "until", now)) {
                actor.phase(0, now);
                tag.putLong(KEY + "next", Math.max(now + 30L, tag.getLongOr(KEY + "next", 0L)));
            }
            return;
        }
        if (actor.phase() == 1 || actor.phase() == 2) {
            // The windup continues only while the current target is still valid, in line of sight
            // and the same player whose UUID begin stored.
            ServerPlayer chosen = actor.getTarget() instanceof ServerPlayer player
                    && valid(player, actor) && player.getUUID().toString()
                            .equals(tag.getStringOr(KEY + "target", ""))
                    && actor.hasLineOfSight(player) ? player : null;
            // The actor must also stay within 0.01 blocks of the position begin stored (1.0E-4 is
            // 0.01 squared); if it was pushed or lost its target, the attack turns into recovery.
            if (chosen == null || actor.position().distanceToSqr(anchor(actor)) > 1.0E-4D) {
                recover(actor, now);
                return;
            }
            freeze(actor);
            // Hold the full windup and launch direction fixed so the region warned to players is
            // exactly the region tested at impact.
            face(actor, direction(actor));
            if (now < tag.getLongOr(KEY + "until", now)) {
                // During phase 1 the warning outline is redrawn on every game tick divisible by 8.
                if (actor.phase() == 1 && now % 8L == 0L) warning(level, actor);
                return;
            }
            // When the windup ends, phase 2 starts and strike deals damage at once; phase 2 then
            // holds for ATTACK_TICKS before recovery.
            if (actor.phase() == 1) {
                actor.phase(2, now);
                tag.putLong(KEY + "until", now + MythicTactics.ATTACK_TICKS);
                strike(level, actor);
            } else {
                recover(actor, now);
            }
            return;
        }
        // The current target is kept while it still qualifies; otherwise the nearest valid player
        // in line of sight is chosen, keeping the first seen on equal distance.
        ServerPlayer target = actor.getTarget() instanceof ServerPlayer player && valid(player, actor)
                && actor.hasLineOfSight(player) ? player : null;
        if (target == null) {
            for (ServerPlayer player : level.players()) {
                if (!valid(player, actor) || !actor.hasLineOfSight(player)) continue;
                if (target == null || player.distanceToSqr(actor) < target.distanceToSqr(actor)) {
                    target = player;
                }
            }
        }
        // setTarget also runs with null, so a lost target is cleared.
        actor.setTarget(target);
        if (target == null) {
            actor.getNavigation().stop();
            return;
        }
        // Remember the focused player for the navigation permission checks.
        tag.putString(KEY + "focus", target.getUUID().toString());
        // The readiness flag passed to decide is true only when the actor is not silenced and the
        // next tick has been reached; with no stored next, the default now + 60 counts as not
        // ready.
        MythicTactics.Action planned = MythicTactics.decide(actor.kind, actor.distanceTo(target),
                true, !suppressed && now >= tag.getLongOr(KEY + "next", now + 60L));
        if (planned == MythicTactics.Action.APPROACH) {
            // Approaching passes the target as focus, so path checks use that player's
            // permissions.
            navigate(level, actor, target.position(), target, now);
        } else if (MythicTactics.attack(planned)) {
            begin(level, actor, target, planned, now);
        } else {
            // Any other action stops movement and only turns the head toward the target.
            actor.getNavigation().stop();
            actor.getLookControl().setLookAt(target, 20.0F, 20.0F);
        }
    }

    /**
     * Stops pathing and zeroes horizontal velocity while keeping the vertical part, so the actor
     * can still fall but does not slide.
     */
    private static void freeze(MythicEntity actor) {
        actor.getNavigation().stop();
        actor.setDeltaMovement(actor.getDeltaMovement().multiply(0.0D, 1.0D, 0.0D));
    }

    /**
     * Sets yaw, body and head rotation to face a horizontal direction; for direction (0, 0, 1),
     * atan2 gives 90 degrees and 90 - 90 yields yaw 0.
     */
    private static void face(MythicEntity actor, Vec3 direction) {
        actor.setYRot((float) (Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90.0D));
        actor.yBodyRot = actor.getYRot();
        actor.setYHeadRot(actor.getYRot());
    }

    /**
     * Starts a windup by storing the action, the target UUID, the flattened launch direction and
     * the actor's position, which anchor, direction, action and inAttack read later, then sets the
     * timers and enters phase 1.
     */
    private static void begin(ServerLevel level, MythicEntity actor, ServerPlayer target,
            MythicTactics.Action planned, long now) {
        freeze(actor);
        CompoundTag tag = actor.getPersistentData();
        Vec3 span = target.position().subtract(actor.position());
        // The vertical part is dropped so the attack area lies flat.
        Vec3 direction = new Vec3(span.x, 0.0D, span.z).normalize();
        // When the target is straight above or below, the flattened vector is zero and stays zero
        // after normalizing, so +z is used instead.
        if (direction.lengthSqr() < 0.5D) direction = new Vec3(0.0D, 0.0D, 1.0D);
        tag.putString(KEY + "action", planned.name());
        tag.putString(KEY + "target", target.getUUID().toString());
        tag.putDouble(KEY + "dx", direction.x);
        tag.putDouble(KEY + "dz", direction.z);
        tag.putDouble(KEY + "ax", actor.getX());
        tag.putDouble(KEY + "ay", actor.getY());
        tag.putDouble(KEY + "az", actor.getZ());
        tag.putLong(KEY + "until", now + actor.kind.warning);
        // next covers windup, attack, recovery and 30 extra ticks; with warning 20, ATTACK_TICKS
        // 10 and recovery 40 at tick 1000, next is 1100.
        tag.putLong(KEY + "next", now + actor.kind.warning + MythicTactics.ATTACK_TICKS
                + actor.kind.recovery + 30L);
        actor.phase(1, now);
        face(actor, direction);
        // The true flag sends the warning to the target's action bar instead of chat.
        target.sendSystemMessage(Component.translatable(MythicTactics.warningKey(planned)), true);
        warning(level, actor);
        level.playSound(null, actor.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 0.8F, actor.kind.large() ? 0.5F : 1.1F);
    }

    private static boolean reference(ServerPlayer player, MythicEntity actor) {
        // A looser check than valid(): keeps a focus player for movement permission checks.
        return player != null && player.isAlive() && !player.isCreative()
                && !player.isSpectator() && player.level() == actor.level()
                && player.distanceToSqr(actor) <= 96.0D * 96.0D;
    }

    /**
     * Returns the online player whose UUID string is stored as focus, or null when none matches or
     * that player fails reference.
     */
    private static ServerPlayer focus(ServerLevel level, MythicEntity actor) {
        String id = actor.getPersistentData().getStringOr(KEY + "focus", "");
        for (ServerPlayer player : level.players()) {
            if (player.getUUID().toString().equals(id) && reference(player, actor)) return player;
        }
        return null;
    }

    /**
     * Accepts a position only when the actor's bounding box, moved there and widened horizontally
     * by inflation, covers loaded blocks inside the world border that the player may use; a
     * failing player or a non-finite coordinate is rejected.
     */
    private static boolean permittedBody(ServerLevel level, MythicEntity actor, ServerPlayer player,
            Vec3 position, double inflation) {
        if (!reference(player, actor) || !Double.isFinite(position.x)
                || !Double.isFinite(position.y) || !Double.isFinite(position.z)) return false;
        AABB body = actor.getBoundingBox().move(position.subtract(actor.position()))
                .inflate(inflation, 0.0D, inflation);
        // The 1.0E-5 margins keep a box face that lies exactly on a block boundary from counting
        // the neighbor; minX 3.0 and maxX 4.0 check only x = 3.
        for (int x = (int) Math.floor(body.minX + 1.0E-5D);
                x <= Math.floor(body.maxX - 1.0E-5D); x++) {
            for (int z = (int) Math.floor(body.minZ + 1.0E-5D);
                    z <= Math.floor(body.maxZ - 1.0E-5D); z++) {
                for (int y = (int) Math.floor(body.minY + 1.0E-5D);
                        y <= Math.floor(body.maxY - 1.0E-5D); y++) {
                    // Every block the body would occupy must be loaded, inside the world border
                    // and usable by the player.
                    BlockPos occupied = new BlockPos(x, y, z);
                    if (!level.hasChunkAt(occupied)
                            || !level.getWorldBorder().isWithinBounds(occupied)
                            || !WorldService.mayUse(player, occupied)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the body at points at most 0.5 blocks apart along the move, both ends included; a
     * length of 3 gives 6 intervals and 7 samples, while moves over 128 blocks or of non-finite
     * length fail.
     */
    private static boolean permittedSegment(ServerLevel level, MythicEntity actor, ServerPlayer player,
            Vec3 from, Vec3 to) {
        double length = from.distanceTo(to);
        if (!Double.isFinite(length) || length > 128.0D) return false;
        int samples = Math.max(1, (int) Math.ceil(length / 0.5D));
        for (int index = 0; index <= samples; index++) {
            Vec3 sample = from.lerp(to, index / (double) samples);
            if (!permittedBody(level, actor, player, sample, 0.0D)) return false;
        }
        return true;
    }

    /**
     * Accepts a reachable path of at most 128 nodes only if every segment from the actor's
     * position through the remaining nodes is permitted for the player.
     */
    static boolean pathAllowed(ServerLevel level, MythicEntity actor, ServerPlayer player,
            Path path) {
        // An unreachable path, one over 128 nodes or a focus player failing reference rejects the
        // path before any block is checked.
        if (path == null || !path.canReach() || path.getNodeCount() > 128
                || !reference(player, actor)) return false;
        // The first segment runs from the actor's current position to the next unvisited node,
        // then from node to node.
        Vec3 previous = actor.position();
        for (int index = path.getNextNodeIndex(); index < path.getNodeCount(); index++) {
            Vec3 next = path.getEntityPosAtNode(actor, index);
            if (!permittedSegment(level, actor, player, previous, next)) return false;
            previous = next;
        }
        return true;
    }

    /**
     * Stops the actor when its current body or the segment to the next path node is not
     * permitted for the focus player.
     */
    static void guardNavigation(ServerLevel level, MythicEntity actor) {
        Path path = actor.getNavigation().getPath();
        // With no path, or a finished one, there is nothing to check.
        if (path == null || path.isDone()) return;
        ServerPlayer player = focus(level, actor);
        // The current body gets a 0.4 block horizontal margin, stricter than the zero margin used
        // for the segment ahead.
        if (!permittedBody(level, actor, player, actor.position(), 0.4D)
                || !permittedSegment(level, actor, player, actor.position(),
                        path.getEntityPosAtNode(actor, path.getNextNodeIndex()))) {
            // freeze stops the navigation, so a disallowed path is dropped rather than paused.
            freeze(actor);
        }
    }

    /**
     * Moves toward the destination, recomputing the path every 10 ticks, only where the focus
     * player may use the start, the destination and every traversed block; otherwise stops.
     */
    static void navigate(ServerLevel level, MythicEntity actor, Vec3 destination, ServerPlayer focus,
            long now) {
        // A passed focus replaces the stored one only while it passes reference; otherwise the
        // stored focus stays in use.
        if (focus != null && reference(focus, actor)) {
            actor.getPersistentData().putString(KEY + "focus", focus.getUUID().toString());
        }
        ServerPlayer targetAccess = focus(level, actor);
        // Start and destination are checked on every call, before any path work.
        if (!permittedBody(level, actor, targetAccess, actor.position(), 0.0D)
                || !permittedBody(level, actor, targetAccess, destination, 0.0D)) {
            freeze(actor);
            return;
        }
        guardNavigation(level, actor);
        // Paths are rebuilt only on game ticks divisible by 10; on other ticks the existing path
        // continues under the guardNavigation check above.
        if (now % 10L != 0L) return;

        // An accuracy of 0 asks for a path to the destination block itself.
        Path path = actor.getNavigation().createPath(BlockPos.containing(destination), 0);
        if (!pathAllowed(level, actor, targetAccess, path)) {
            freeze(actor);
            return;
        }
        actor.getNavigation().moveTo(path, 1.0D);
    }

    /**
     * Returns the position stored by begin, or the current position when none is stored.
     */
    static Vec3 anchor(MythicEntity actor) {
        CompoundTag tag = actor.getPersistentData();
        return new Vec3(tag.getDoubleOr(KEY + "ax", actor.getX()),
                tag.getDoubleOr(KEY + "ay", actor.getY()), tag.getDoubleOr(KEY + "az", actor.getZ()));
    }

    /**
     * Returns the stored launch direction, or +z when none is stored.
     */
    static Vec3 direction(MythicEntity actor) {
        CompoundTag tag = actor.getPersistentData();
        return new Vec3(tag.getDoubleOr(KEY + "dx", 0.0D), 0.0D,
                tag.getDoubleOr(KEY + "dz", 1.0D));
    }

    /**
     * Parses the stored action name, falling back to WATCH when it is absent or names no constant.
     */
    static MythicTactics.Action action(MythicEntity actor) {
        try {
            return MythicTactics.Action.valueOf(
                    actor.getPersistentData().getStringOr(KEY + "action", "WATCH"));
        } catch (IllegalArgumentException ignored) {
            return MythicTactics.Action.WATCH;
        }
    }

    /** Whether a position lies inside the area of the attack currently stored on the actor. */
    public static boolean inAttack(MythicEntity actor, Vec3 position) {
        // The offset is split into forward distance along the direction (dot product) and sideways
        // distance along (-dz, dx), the same sideways axis warning draws; for direction (0, 0, 1)
        // and offset (2, 0, 5), forward is 5 and sideways is -2.
        Vec3 offset = position.subtract(anchor(actor));
        Vec3 direction = direction(actor);
        return MythicTactics.hits(actor.kind, action(actor), offset.dot(direction),
                offset.x * -direction.z + offset.z * direction.x, offset.y);
    }

    /**
     * Picks the edge particle per kind, with END_ROD for kinds not listed.
     */
    private static ParticleOptions particle(MythicKind kind) {
        ParticleOptions particle = ParticleTypes.END_ROD;
        if (kind == MythicKind.LUNAR_REVENANT || kind == MythicKind.CRYPT_GHOUL) {
            particle = ParticleTypes.SOUL;
        } else if (kind == MythicKind.ABYSS_DEMON) {
            particle = ParticleTypes.FLAME;
        } else if (kind == MythicKind.DUSK_DRAGON || kind == MythicKind.ANCIENT_DUSK_DRAGON) {
            particle = ParticleTypes.PORTAL;
        }
        return particle;
    }

    private static void warning(ServerLevel level, MythicEntity actor) {
        Vec3 anchor = anchor(actor);
        Vec3 direction = direction(actor);
        MythicTactics.Action action = action(actor);
        double reach = actor.kind.reach;
        // Rail actions are drawn as a strip of fixed half width, others as a cone whose half angle
        // is the arc cosine of the action's cosine.
        boolean rail = MythicTactics.rail(action);
        double angle = Math.acos(MythicTactics.cosine(action));
        double half = MythicTactics.halfWidth(action);
        // Draws both side edges as ten points each, placed at 10% to 100% of reach and lifted 0.15
        // blocks above the anchor.
        for (int step = 1; step <= 10; step++) {
            for (int side : new int[] { -1, 1 }) {
                double length = reach * step / 10.0D;
                double forward = rail ? length : Math.cos(angle) * length;
                double offset = rail ? half * side : Math.sin(angle) * length * side;
                level.sendParticles(particle(actor.kind),
                        anchor.x + direction.x * forward - direction.z * offset,
                        anchor.y + 0.15D,
                        anchor.z + direction.z * forward + direction.x * offset,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
        // Six more points close the far edge: an arc from -angle to +angle for a cone, or a
        // straight line across the strip for a rail.
        for (int step = 0; step <= 5; step++) {
            double theta = -angle + 2.0D * angle * step / 5.0D;
            double forward = rail ? reach : Math.cos(theta) * reach;
            double offset = rail ? -half + 2.0D * half * step / 5.0D : Math.sin(theta) * reach;
            level.sendParticles(ParticleTypes.END_ROD,
                    anchor.x + direction.x * forward - direction.z * offset, anchor.y + 0.15D,
                    anchor.z + direction.z * forward + direction.x * offset,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Checks that the player may use every block on the line from the attack anchor to the player,
     * sampling about once per block, both ends included.
     */
    private static boolean permittedRay(MythicEntity actor, ServerPlayer player) {
        Vec3 from = anchor(actor);
        int samples = Math.max(1, (int) Math.ceil(from.distanceTo(player.position())));
        for (int index = 0; index <= samples; index++) {
            BlockPos at = BlockPos.containing(from.lerp(player.position(), index / (double) samples));
            if (!WorldService.mayUse(player, at)) return false;
        }
        return true;
    }

    private static void strike(ServerLevel level, MythicEntity actor) {
        // Sorting by distance and then UUID means that, once the target cap runs out, the nearest
        // players were hit, in a fixed order.
        ArrayList<ServerPlayer> players = new ArrayList<>(level.players());
        players.sort(Comparator.comparingDouble((ServerPlayer player) ->
                player.distanceToSqr(actor)).thenComparing(Entity::getUUID));
        int capacity = MythicTactics.targetCap(actor.kind);
        for (ServerPlayer player : players) {
            // Each player must be valid, in line of sight, inside the stored attack area and
            // reachable by a permitted ray; skipped players use up none of the cap.
            if (capacity <= 0 || !valid(player, actor) || !actor.hasLineOfSight(player)
                    || !inAttack(actor, player.position()) || !permittedRay(actor, player)) continue;
            // When hurtServer reports no damage, the player neither uses up the cap nor gets the
            // effect below.
            if (!player.hurtServer(level, level.damageSources().mobAttack(actor),
                    (float) actor.kind.damage)) continue;
            capacity--;
            level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY() + 0.8D,
                    player.getZ(), 5, 0.2D, 0.2D, 0.2D, 0.02D);
            // Each action adds its own short effect to the player it hit; actions not listed add
            // nothing.
            switch (action(actor)) {
                case FROST_CLAW, LUNAR_BLADE -> player.addEffect(new MobEffectInstance(
                        MobEffects.SLOWNESS, 40, 0));
                case NIGHTMARE_BREATH -> player.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, 60, 0));
                case ABYSS_FLAME -> player.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, 40, 0));
                case SOLAR_LANCE -> player.addEffect(new MobEffectInstance(
                        MobEffects.GLOWING, 80, 0));
                case TWILIGHT_HAMMER -> player.addEffect(new MobEffectInstance(
                        MobEffects.SLOWNESS, 30, 1));
                default -> { }
            }
        }
        // The outline is drawn once more at impact so players see the area that was hit.
        warning(level, actor);
        level.playSound(null, actor.blockPosition(), SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 0.8F, 0.6F);
    }

    /** Cancels a windup in progress and sends the actor into recovery; returns whether it did. */
    public static boolean interruptWindup(MythicEntity actor, long now) {
        if (actor.phase() != 1) return false;
        recover(actor, now);
        return true;
    }

    /**
     * Enters phase 3 for the kind's recovery time and moves next to at least 30 ticks past the end
     * of recovery, keeping any later value already stored.
     */
    private static void recover(MythicEntity actor, long now) {
        actor.phase(3, now);
        freeze(actor);
        CompoundTag tag = actor.getPersistentData();
        tag.putLong(KEY + "until", now + actor.kind.recovery);
        tag.putLong(KEY + "next", Math.max(tag.getLongOr(KEY + "next", 0L),
                now + actor.kind.recovery + 30L));
    }

    /**
     * Checks a square of columns around origin: each needs a loaded, safe empty surface with no
     * fluid below and free, fluid-free blocks up to the kind's height; width 1.4 gives radius
     * floor(0.7 + 0.5) = 1, a 3 by 3 square.
     */
    public static boolean fits(ServerLevel level, BlockPos origin, MythicKind kind) {
        int radius = (int) Math.floor(kind.width / 2.0F + 0.5D);
        int height = (int) Math.ceil(kind.height);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos ground = origin.offset(dx, 0, dz);
                if (!level.hasChunkAt(ground) || !WorldService.safeEmptySurface(level, ground)
                        || !level.getFluidState(ground.below()).isEmpty()) return false;
                for (int dy = 0; dy < height; dy++) {
                    BlockPos at = ground.above(dy);
                    if (!level.hasChunkAt(at) || !level.getWorldBorder().isWithinBounds(at)
                            || !level.getFluidState(at).isEmpty()
                            || !level.getBlockState(at).getCollisionShape(level, at).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    public static boolean site(ServerLevel level, BlockPos position, MythicKind kind) {
        if (!level.hasChunkAt(position)) return false;
        // The biome id as a string, empty when the biome holder has no key.
        String biome = level.getBiome(position).unwrapKey().map(key -> key.identifier().toString()).orElse("");
        // A site needs a habitat match for dimension, biome and clock time, room to fit, no quiet
        // landmark, no village, no living villager within 64 blocks and a chunk not in
        // WorldState's touched set.
        return kind.habitat(level.dimension().identifier().toString(), biome, level.getOverworldClockTime())
                && fits(level, position, kind)
                && !LandmarkEcology.quiet(level, position)
                && !level.isVillage(position)
                && level.getEntitiesOfClass(Villager.class, new AABB(position).inflate(64.0D),
                        LivingEntity::isAlive).isEmpty()
                && !WorldState.get(level).touchedChunks.contains(ChunkPos.containing(position).pack());
    }

    @SubscribeEvent
    public static void worldTick(LevelTickEvent.Post event) {
        // Spawning runs only in the overworld, once every PERIOD ticks.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD
                && level.getGameTime() % PERIOD == 0L) spawnCycle(level);
    }

    public static void spawnCycle(ServerLevel level) {
        MythicSpawnConfig config = MythicSpawnConfig.get();
        // The cycle does nothing when the config disables it, outside the overworld, on peaceful,
        // or when either mob-spawning game rule is off.
        if (!config.enabled() || level.dimension() != Level.OVERWORLD
                || level.getDifficulty() == Difficulty.PEACEFUL
                || !level.getGameRules().get(GameRules.SPAWN_MOBS)
                || !level.getGameRules().get(GameRules.SPAWN_MONSTERS)) return;

        HashMap<Long, Integer> counts = new HashMap<>();
        HashMap<Long, Integer> largeCounts = new HashMap<>();
        int count = 0;
        int ancients = 0;
        // One pass over all entities counts live actors in total, per region, large ones per
        // region, and ancient dusk dragons across the whole level.
        for (Entity candidate : level.getAllEntities()) {
            if (!(candidate instanceof MythicEntity owned) || !owned.isAlive()) continue;
            count++;
            long region = WorldRules.region(owned.blockPosition().getX(), owned.blockPosition().getZ());
            counts.merge(region, 1, Integer::sum);
            if (owned.kind.large()) largeCounts.merge(region, 1, Integer::sum);
            if (owned.kind == MythicKind.ANCIENT_DUSK_DRAGON) ancients++;
        }
        if (count >= config.globalCap()) return;

        // One player per region is kept, the first in level.players() order; the TreeMap keeps
        // regions in key order.
        TreeMap<Long, ServerPlayer> exposed = new TreeMap<>();
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isCreative() || player.isSpectator()) continue;
            exposed.putIfAbsent(WorldRules.region(player.blockPosition().getX(),
                    player.blockPosition().getZ()), player);
        }
        ArrayList<Map.Entry<Long, ServerPlayer>> opportunities = new ArrayList<>(exposed.entrySet());
        if (opportunities.isEmpty()) return;
        // Rotating by the cycle number lets a different region lead each cycle; with 3 regions at
        // game time 2400, the cycle number is 4 and the offset is 1, so the second region comes
        // first.
        int offset = Math.floorMod((int) (level.getGameTime() / PERIOD), opportunities.size());
        Collections.rotate(opportunities, -offset);

        State state = State.get(level);
        // At most three regions per cycle get past the cooldown and roll for a spawn.
        int checks = 3;
        long now = level.getGameTime();
        for (Map.Entry<Long, ServerPlayer> opportunity : opportunities) {
            if (count >= config.globalCap() || checks <= 0) break;
            long region = opportunity.getKey();
            if (counts.getOrDefault(region, 0) >= config.regionCap()) continue;
            if (state.next.getOrDefault(region, 0L) > now) continue;
            checks--;
            // The cooldown starts even when the chance roll below fails; the hostile multiplier,
            // clamped to 1 through 4, divides it, so a multiplier of 2 halves the wait.
            state.next.put(region, now + config.cooldown()
                    / Math.clamp(CrimsonMoon.hostileMultiplier(level), 1, 4));
            state.setDirty();

            RandomSource random = level.getRandom();
            // Only a roll below the configured chance goes on to try positions.
            if (random.nextDouble() >= config.chance()) continue;
            ServerPlayer focus = opportunity.getValue();
            // Up to 12 positions are tried, each at a random angle and 36 to 80 blocks from the
            // region's player.
            for (int attempt = 0; attempt < 12; attempt++) {
                double theta = random.nextDouble() * Math.PI * 2.0D;
                double range = 36.0D + random.nextDouble() * 44.0D;
                int x = (int) Math.floor(focus.getX() + Math.cos(theta) * range);
                int z = (int) Math.floor(focus.getZ() + Math.sin(theta) * range);
                // The position must be in a loaded chunk and in the same region whose cooldown was
                // just set.
                if (!level.hasChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16))
                        || WorldRules.region(x, z) != region) continue;
                BlockPos base = WorldService.naturalSurface(level, x, z);
                Vec3 baseCenter = Vec3.atCenterOf(base);
                // Positions within 32 blocks of any player, or whose ground the focus player may
                // not use, are skipped.
                if (level.players().stream().anyMatch(player -> player.distanceToSqr(baseCenter) < 1024.0D)
                        || !WorldService.mayUse(focus, base)) continue;

                ArrayList<MythicKind> eligible = new ArrayList<>();
                int total = 0;
                for (MythicKind kind : MythicKind.values()) {
                    int weight = config.weight(kind);
                    // A kind is eligible when its weight is positive and site accepts the base;
                    // large kinds also need no large actor in the region and no player within 48
                    // blocks, and only one ancient dusk dragon may exist.
                    if (weight <= 0 || (kind.large() && largeCounts.getOrDefault(region, 0) > 0)
                            || kind == MythicKind.ANCIENT_DUSK_DRAGON && ancients > 0
                            || kind.large() && level.players().stream().anyMatch(player ->
                                    player.distanceToSqr(baseCenter) < 48.0D * 48.0D)
                            || !site(level, base, kind)) continue;
                    eligible.add(kind);
                    total += weight;
                }
                if (total == 0) continue;
                // Weighted draw: with weights 5 and 3, total 8 and draw 6, subtracting 5 leaves 1
                // and subtracting 3 leaves -2, so the second kind is chosen.
                int draw = random.nextInt(total);
                MythicKind selected = eligible.getFirst();
                for (MythicKind kind : eligible) {
                    draw -= config.weight(kind);
                    if (draw < 0) {
                        selected = kind;
                        break;
                    }
                }
                MythicEntity actor = MythicContent.ENEMIES.get(selected.id).get()
                        .create(level, EntitySpawnReason.NATURAL);
                if (actor == null) continue;
                // The actor is centered on the chosen block at ground height with a random yaw.
                actor.snapTo(x + 0.5D, base.getY(), z + 0.5D,
                        random.nextFloat() * 360.0F, 0.0F);
                // An actor that collides at the spot is discarded and another position is tried.
                if (!level.noCollision(actor, actor.getBoundingBox())) {
                    actor.discard();
                    continue;
                }
                // Counts are updated after a successful add so later regions in this cycle respect
                // the caps and the single ancient dragon.
                if (!level.addFreshEntity(actor)) continue;
                counts.merge(region, 1, Integer::sum);
                if (selected.large()) largeCounts.merge(region, 1, Integer::sum);
                if (selected == MythicKind.ANCIENT_DUSK_DRAGON) ancients++;
                count++;
                break;
            }
        }
        // Once the map passes 2048 regions, entries whose cooldown ended more than 72000 ticks ago
        // are removed.
        if (state.next.size() > 2048) {
            state.next.entrySet().removeIf(entry -> entry.getValue() + 72000L < now);
            state.setDirty();
        }
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof MythicEntity actor)
                || !(actor.level() instanceof ServerLevel level)) return;
        // Normal drops are cleared for every mythic death, whether or not currency follows.
        event.getDrops().clear();
        CompoundTag tag = actor.getPersistentData();
        // The loot flag lets currency drop at most once per entity, even if this event fires
        // again.
        if (tag.getBooleanOr(KEY + "loot", false)) return;
        tag.putBoolean(KEY + "loot", true);
        // Currency goes only to a living, non-creative, non-spectator player killer who may use
        // the death spot, and only while the mob-drops game rule is on.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || !player.isAlive() || player.isCreative() || player.isSpectator()
                || !WorldService.mayUse(player, actor.blockPosition())
                || !level.getGameRules().get(GameRules.MOB_DROPS)) return;
        // Currency is the only drop.
        event.getDrops().add(new ItemEntity(level, actor.getX(), actor.getY(), actor.getZ(),
                new ItemStack(BrokerContent.PENNY.get(), actor.kind.large() ? 18 : 8)));
    }

    /**
     * Holds only static members, so no instances are made.
     */
    private MythicEncounters() {}
}
