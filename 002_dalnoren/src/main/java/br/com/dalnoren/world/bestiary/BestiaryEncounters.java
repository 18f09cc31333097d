/*
 * Runs a per-creature combat state machine for bestiary creatures and a periodic overworld spawner
 * for them, keeping every per-creature value under "lotm_bestiary_" keys in the entity's
 * persistent data. join resets timers when a creature enters a level, and tick then moves it
 * through idle (0), windup (1), strike (2) and recovery (3) phases, or chases, maneuvers or starts
 * an attack chosen by BestiaryTactics.decide. begin freezes the attack geometry: anchor,
 * horizontal direction, action name and target UUID. warning, inAttack and strike all read that
 * stored geometry back, so the shown telegraph and the hit test share one shape. worldTick runs
 * spawnCycle every PERIOD ticks, which checks live counts against the caps and keeps per-region
 * cooldowns in the State saved data, while drops replaces normal loot once per creature.
 */
package br.com.dalnoren.world.bestiary;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.powers.CombatResonance;
import br.com.dalnoren.powers.ExpandedMechanics;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.revamp.DreamRealm;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.world.CrimsonMoon;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.LandmarkEcology;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Drives bestiary creature combat states, rare natural encounters and their spawn bounds. */
public final class BestiaryEncounters {
    /**
     * Ticks between spawn cycles. worldTick fires when game time is a multiple of it, and a
     * region's cooldown after an opportunity is three periods divided by
     * CrimsonMoon.hostileMultiplier.
     */
    public static final int PERIOD = 600;
    /**
     * REGION_CAP limits live creatures counted in one WorldRules.region. GLOBAL_CAP limits live
     * creatures among all loaded entities of the level, and spawnCycle stops as soon as the global
     * count reaches it.
     */
    public static final int REGION_CAP = 2, GLOBAL_CAP = 12;
    /**
     * Prefix of every persistent-data key used here. Renaming it leaves values already stored on
     * existing entities unread.
     */
    static final String KEY = "lotm_bestiary_";

    private BestiaryEncounters() {}

    /**
     * origin and spawn are written only when absent, so a reloaded creature keeps its leash centre
     * and age. Every other timer is reset: first decision 60 ticks later, first maneuver 80 ticks
     * later, and no pending target or action. Phase is forced to 0, so a creature saved mid-windup
     * never resumes a stale attack.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof BestiaryEntity entity) || !(event.getLevel() instanceof ServerLevel level)) return;
        CompoundTag data = entity.getPersistentData();
        long now = level.getGameTime();
        if (!data.contains(KEY + "origin")) data.putLong(KEY + "origin", entity.blockPosition().asLong());
        if (!data.contains(KEY + "spawn")) data.putLong(KEY + "spawn", now);
        data.putString(KEY + "pathway", entity.kind.pathway);
        data.putLong(KEY + "next", now + 60);
        data.putLong(KEY + "maneuver", now + 80);
        // Half of Long.MIN_VALUE rather than MIN_VALUE itself, so now - seen in tick stays a large
        // positive number instead of overflowing into a negative one that would read as "seen just
        // now".
        data.putLong(KEY + "seen", Long.MIN_VALUE / 2);
        data.putLong(KEY + "move_until", 0);
        // No real game time equals MIN_VALUE, so the duplicate-tick guard in tick lets the next
        // call through.
        data.putLong(KEY + "tick", Long.MIN_VALUE);
        data.remove(KEY + "target");
        data.remove(KEY + "action");
        entity.phase(0, now);
        entity.getNavigation().stop();
        entity.setTarget(null);
    }

    /**
     * Shared eligibility test for target choice, the windup lock and strike victims. The player
     * must be alive, not creative or spectator, in the same level and within 24 blocks (squared
     * distance 576). WorldService.mayUse must also pass for both the creature's block and the
     * player's block.
     */
    public static boolean valid(ServerPlayer player, BestiaryEntity entity) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && player.level() == entity.level() && player.distanceToSqr(entity) <= 24.0 * 24.0
                && WorldService.mayUse(player, entity.blockPosition()) && WorldService.mayUse(player, player.blockPosition());
    }

    /**
     * When any of these markers is present, another system owns the creature. tick then holds it
     * in phase 0 and delays its next decision.
     */
    private static boolean controlled(BestiaryEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return entity.isNoAi() || data.contains("lotm_clown_restore_ai")
                || data.getBooleanOr("lotm_skill_controlled", false)
                || data.contains("lotm_soul_owner")
                || SignaturePowers.suppressesMobCombat(entity);
    }

    /**
     * tick carries its own once-per-game-tick guard, so this event and any other caller of tick
     * can't advance a creature twice in one tick.
     */
    @SubscribeEvent public static void entityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof BestiaryEntity entity && entity.level() instanceof ServerLevel level) tick(level, entity);
    }

    public static void tick(ServerLevel level, BestiaryEntity entity) {
        // Returns before the tick stamp is written, so a sleeping creature does nothing this tick,
        // not even its aura.
        if (!entity.isAlive() || DreamRealm.sleeping(entity)) return;
        long now = level.getGameTime();
        CompoundTag data = entity.getPersistentData();
        // Same game time already handled, so the call is ignored.
        if (data.getLongOr(KEY + "tick", Long.MIN_VALUE) == now) return;
        data.putLong(KEY + "tick", now);
        // The aura runs before the peaceful and control checks, so controlled creatures still emit
        // it.
        CombatResonance.aura(level, entity);
        // On peaceful difficulty every creature removes itself on its next tick.
        if (level.getDifficulty() == Difficulty.PEACEFUL) { entity.discard(); return; }
        if (controlled(entity)) {
            // Navigation is kept only when ExpandedMechanics.navigates allows it. Clearing
            // move_until stops an interrupted maneuver from resuming once control ends, and next
            // is pushed 40 ticks ahead each controlled tick.
            if (!ExpandedMechanics.navigates(entity)) entity.getNavigation().stop();
            entity.phase(0, now);
            data.putLong(KEY + "next", now + 40);
            data.putLong(KEY + "move_until", 0);
            return;
        }
        // Silence cancels a windup or strike in progress into recovery. Further down it also
        // blocks new attacks by making the ready flag passed to decide false.
        boolean silenced = data.getLongOr("lotm_spell_silence_until", 0) > now;
        if (silenced && (entity.phase() == 1 || entity.phase() == 2)) {
            recover(entity, now);
            return;
        }

        // Without a stored origin, the current block serves as the origin, so the leash check
        // below can't trigger.
        Vec3 origin = Vec3.atBottomCenterOf(BlockPos.of(data.getLongOr(KEY + "origin", entity.blockPosition().asLong())));
        // Natural despawn happens only when all four conditions hold. Example: spawned at game
        // time 1000, the creature may be discarded from 13001 on, as long as no player is within
        // 48 blocks.
        if (!entity.isPersistenceRequired() && !InfectedControl.bound(entity)
                && now - data.getLongOr(KEY + "spawn", now) > 12_000
                && level.getNearestPlayer(entity, 48) == null) {
            entity.discard();
            return;
        }
        // Leash of 48 blocks from origin. The creature drops its target, forgets its last sighting
        // and walks home at 0.85 speed. No participant is passed, so the homeward route is not
        // checked with mayUse.
        if (entity.distanceToSqr(origin) > 48.0 * 48.0) {
            entity.phase(0, now);
            entity.setTarget(null);
            data.putLong(KEY + "seen", Long.MIN_VALUE / 2);
            data.putLong(KEY + "next", now + 60);
            navigate(level, entity, origin, 0.85, null, now);
            return;
        }

        // Recovery holds the creature still until the stored until time, then returns to idle with
        // its next attack allowed 30 ticks later.
        if (entity.phase() == 3) {
            freeze(entity);
            // A missing until key defaults to now, so recovery ends at once.
            if (now >= data.getLongOr(KEY + "until", now)) {
                entity.phase(0, now);
                data.putLong(KEY + "next", now + 30);
            }
            return;
        }
        // During windup or strike the creature keeps attacking only its stored target. That target
        // must still be valid and visible, and the creature must stay within 1 block of the anchor
        // (squared distance 1). Any break sends it to recovery, because the telegraphed area no
        // longer matches where it stands.
        if (entity.phase() == 1 || entity.phase() == 2) {
            ServerPlayer locked = entity.getTarget() instanceof ServerPlayer selected
                    && valid(selected, entity)
                    && selected.getUUID().toString().equals(data.getStringOr(KEY + "target", ""))
                    && entity.hasLineOfSight(selected)
                    ? selected : null;
            if (locked == null || entity.position().distanceToSqr(anchor(entity)) > 1.0) { recover(entity, now); return; }
            freeze(entity);
            face(entity, direction(entity));
            if (now < data.getLongOr(KEY + "until", now)) {
                // The telegraph is redrawn every 8 ticks, and only during windup.
                if (entity.phase() == 1 && now % 8 == 0) warning(level, entity);
                return;
            }
            // The strike resolves exactly once, at the windup-to-strike switch. Phase 2 then only
            // holds the pose for ATTACK_TICKS before recovery.
            if (entity.phase() == 1) {
                entity.phase(2, now);
                data.putLong(KEY + "until", now + BestiaryTactics.ATTACK_TICKS);
                strike(level, entity);
            } else recover(entity, now);
            return;
        }

        // The current target is kept while valid. If it can't be seen, the nearest valid player in
        // sight replaces it, and on equal distances the earlier player in level.players() wins
        // because the comparison is strict.
        ServerPlayer target = entity.getTarget() instanceof ServerPlayer current
                && valid(current, entity) ? current : null;
        boolean visible = target != null && entity.hasLineOfSight(target);
        if (!visible) {
            ServerPlayer nearest = null;
            for (ServerPlayer player : level.players()) {
                if (valid(player, entity) && entity.hasLineOfSight(player)
                        && (nearest == null || player.distanceToSqr(entity) < nearest.distanceToSqr(entity))) nearest = player;
            }
            if (nearest != null) {
                target = nearest;
                visible = true;
            }
        }
        // No valid player at all: drop the target and stand.
        if (target == null) {
            entity.setTarget(null);
            entity.getNavigation().stop();
            return;
        }
        entity.setTarget(target);
        // A valid but hidden target is followed to its last recorded position, until MEMORY_TICKS
        // have passed since the last sighting.
        if (!visible) {
            // Chase the last seen position for a short while before giving up.
            if (now - data.getLongOr(KEY + "seen", Long.MIN_VALUE / 2) > BestiaryTactics.MEMORY_TICKS) {
                entity.setTarget(null);
                entity.getNavigation().stop();
                return;
            }
            navigate(level, entity, new Vec3(data.getDoubleOr(KEY + "last_x", entity.getX()),
                    data.getDoubleOr(KEY + "last_y", entity.getY()), data.getDoubleOr(KEY + "last_z", entity.getZ())),
                    0.85, target, now);
            return;
        }
        // The sighting time and position recorded here feed the chase branch above on later ticks.
        data.putLong(KEY + "seen", now);
        data.putDouble(KEY + "last_x", target.getX());
        data.putDouble(KEY + "last_y", target.getY());
        data.putDouble(KEY + "last_z", target.getZ());
        // A maneuver set up by maneuver keeps steering to its stored point at 1.05 speed until
        // move_until passes, and no new decision is made meanwhile.
        if (now < data.getLongOr(KEY + "move_until", 0)) {
            navigate(level, entity, new Vec3(data.getDoubleOr(KEY + "move_x", entity.getX()),
                    data.getDoubleOr(KEY + "move_y", entity.getY()), data.getDoubleOr(KEY + "move_z", entity.getZ())),
                    1.05, target, now);
            return;
        }
        // Attack readiness needs no silence and now at or past next; a missing next defaults to
        // now + 60, which reads as not ready. A missing maneuver key defaults to 0, which reads as
        // ready.
        BestiaryTactics.Action action = BestiaryTactics.decide(entity.kind, entity.distanceTo(target),
                entity.getHealth() / entity.getMaxHealth(), true,
                !silenced && now >= data.getLongOr(KEY + "next", now + 60),
                now >= data.getLongOr(KEY + "maneuver", 0));
        // Any other action, such as WATCH, stands still and keeps looking at the target.
        switch (action) {
            case APPROACH -> navigate(level, entity, target.position(), 1.0, target, now);
            case STRAFE, RETREAT -> maneuver(level, entity, target, action, now);
            case THREAD_CUT, SHADOW_CONE, GRAZING, CHAIN_BIND -> begin(level, entity, target, action, now);
            default -> {
                entity.getNavigation().stop();
                entity.getLookControl().setLookAt(target, 20, 20);
            }
        }
    }

    /**
     * Zeroes only horizontal velocity, so gravity and falling still apply.
     */
    private static void freeze(BestiaryEntity entity) {
        entity.getNavigation().stop();
        entity.setDeltaMovement(entity.getDeltaMovement().multiply(0, 1, 0));
    }

    /**
     * Starts a windup: it stores the attack geometry and the target UUID, and sets until to now
     * plus the kind's warning ticks. The target gets a translated warning (true sends it to the
     * action bar), plus the first telegraph and a sound whose choice and pitch depend on the kind.
     */
    private static void begin(ServerLevel level, BestiaryEntity entity, ServerPlayer target,
                              BestiaryTactics.Action action, long now) {
        freeze(entity);
        CompoundTag data = entity.getPersistentData();
        Vec3 direction = target.position().subtract(entity.position()).multiply(1, 0, 1).normalize();
        // A target straight above or below gives a zero horizontal vector, and normalize leaves it
        // zero. The attack then points toward +Z, the same default that direction() uses.
        if (direction.lengthSqr() < 0.5) direction = new Vec3(0, 0, 1);
        data.putString(KEY + "action", action.name());
        data.putDouble(KEY + "dx", direction.x);
        data.putDouble(KEY + "dz", direction.z);
        data.putDouble(KEY + "ax", entity.getX());
        data.putDouble(KEY + "ay", entity.getY());
        data.putDouble(KEY + "az", entity.getZ());
        data.putString(KEY + "target", target.getUUID().toString());
        data.putLong(KEY + "until", now + entity.kind.warning);
        entity.phase(1, now);
        face(entity, direction);
        target.sendSystemMessage(Component.translatable(BestiaryTactics.warningKey(action)), true);
        warning(level, entity);
        level.playSound(null, entity.blockPosition(),
                entity.kind == BestiaryKind.GRAZED_ABOMINATION ? SoundEvents.BELL_BLOCK : SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 0.7F, entity.kind == BestiaryKind.HOLLOW_MARIONETTE ? 1.3F : 0.55F);
    }

    /**
     * The cooldown is set before the route checks, so a failed maneuver still uses it up. side
     * comes from the UUID hash, so each creature always circles the same way. Example: toward
     * (1,0,0) and side 1. STRAFE gives offset (-0.7,0,2.7), while RETREAT gives (-3.5,0,1). If
     * that route fails, the mirrored side with a 0.5 backstep is tried.
     */
    private static void maneuver(ServerLevel level, BestiaryEntity entity, ServerPlayer target,
                                 BestiaryTactics.Action action, long now) {
        CompoundTag data = entity.getPersistentData();
        data.putLong(KEY + "maneuver", now + BestiaryTactics.TACTICAL_COOLDOWN);
        Vec3 toward = target.position().subtract(entity.position()).multiply(1, 0, 1).normalize();
        int side = (entity.getUUID().hashCode() & 1) == 0 ? 1 : -1;
        Vec3 lateral = new Vec3(-toward.z, 0, toward.x).scale(side * (action == BestiaryTactics.Action.STRAFE ? 2.7 : 1.0));
        Vec3 offset = lateral.add(toward.scale(action == BestiaryTactics.Action.RETREAT ? -3.5 : -0.7));
        Vec3 destination = entity.position().add(offset);
        if (!safeRoute(level, entity, destination, target)) {
            destination = entity.position().add(lateral.scale(-1)).add(toward.scale(-0.5));
            if (!safeRoute(level, entity, destination, target)) return;
        }
        data.putDouble(KEY + "move_x", destination.x);
        data.putDouble(KEY + "move_y", destination.y);
        data.putDouble(KEY + "move_z", destination.z);
        // The maneuver lasts 24 ticks. tick keeps steering toward the stored point until then.
        data.putLong(KEY + "move_until", now + 24);
        navigate(level, entity, destination, 1.05, target, now);
        if (action == BestiaryTactics.Action.RETREAT)
            level.sendParticles(ParticleTypes.SOUL, entity.getX(), entity.getY() + 0.8,
                    entity.getZ(), 5, 0.25, 0.3, 0.25, 0.01);
    }

    /**
     * Acts only on game times divisible by 10; other ticks leave the current path alone. A
     * destination that is unloaded, outside the border or refused by mayUse for the participant
     * stops navigation. When the pathfinder finds no path, the creature takes one short straight
     * step that safeRoute has checked.
     */
    private static void navigate(ServerLevel level, BestiaryEntity entity, Vec3 destination,
                                 double speed, ServerPlayer participant, long now) {
        if (now % 10 != 0) return;
        BlockPos destinationBlock = BlockPos.containing(destination);
        if (!level.hasChunkAt(destinationBlock) || !level.getWorldBorder().isWithinBounds(destinationBlock)
                || (participant != null && !WorldService.mayUse(participant, destinationBlock))) {
            entity.getNavigation().stop();
            return;
        }
        if (entity.getNavigation().moveTo(destination.x, destination.y, destination.z, speed)) return;
        // Without a path, take one small checked step toward the destination.
        Vec3 planar = destination.subtract(entity.position()).multiply(1, 0, 1);
        // Ignore destinations within 0.3 blocks horizontally (squared distance 0.09).
        if (planar.lengthSqr() < 0.09) return;
        // Half the movement-speed attribute, capped at 0.15 blocks. Example: a speed of 0.25 gives
        // a 0.125-block step.
        double maxStep = Math.clamp(entity.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.5, 0.0, 0.15);
        Vec3 delta = planar.normalize().scale(maxStep);
        Vec3 next = entity.position().add(delta);
        if (safeRoute(level, entity, next, participant)) {
            entity.move(MoverType.SELF, delta);
            entity.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Tests the straight line from the creature to the destination at intervals of about 0.4
     * blocks, skipping the start. Example: a 2.7-block move gives ceil(6.75) = 7 samples. Each
     * sample needs a loaded chunk inside the border, no fluid at or below it, a collidable block
     * below, and room for the bounding box. If a participant is given, mayUse must also pass.
     */
    static boolean safeRoute(ServerLevel level, BestiaryEntity entity, Vec3 destination, ServerPlayer participant) {
        Vec3 difference = destination.subtract(entity.position());
        int samples = Math.max(1, (int) Math.ceil(difference.length() / 0.4));
        for (int sample = 1; sample <= samples; sample++) {
            Vec3 offset = difference.scale(sample / (double) samples);
            BlockPos floor = BlockPos.containing(entity.position().add(offset));
            if (!level.hasChunkAt(floor) || !level.getWorldBorder().isWithinBounds(floor)
                    || !level.getFluidState(floor).isEmpty() || !level.getFluidState(floor.below()).isEmpty()
                    || level.getBlockState(floor.below()).getCollisionShape(level, floor.below()).isEmpty()
                    || !level.noCollision(entity, entity.getBoundingBox().move(offset))
                    || (participant != null && !WorldService.mayUse(participant, floor))) return false;
        }
        return true;
    }

    /**
     * Falls back to the creature's current position when no windup has stored an anchor.
     */
    static Vec3 anchor(BestiaryEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return new Vec3(data.getDoubleOr(KEY + "ax", entity.getX()), data.getDoubleOr(KEY + "ay", entity.getY()),
                data.getDoubleOr(KEY + "az", entity.getZ()));
    }

    /**
     * The fallback direction (0,0,1) matches begin's fallback for a zero heading.
     */
    static Vec3 direction(BestiaryEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return new Vec3(data.getDoubleOr(KEY + "dx", 0), 0, data.getDoubleOr(KEY + "dz", 1));
    }

    /**
     * A missing or unknown stored name gives WATCH rather than an exception.
     */
    static BestiaryTactics.Action action(BestiaryEntity entity) {
        try {
            return BestiaryTactics.Action.valueOf(entity.getPersistentData()
                    .getStringOr(KEY + "action", BestiaryTactics.Action.WATCH.name()));
        } catch (IllegalArgumentException e) {
            return BestiaryTactics.Action.WATCH;
        }
    }

    /**
     * Converts a horizontal direction to yaw in degrees. Example: (0,0,1) gives atan2(1,0) = 90°,
     * minus 90, so yaw 0, facing +Z. Body and head are set to match, so the creature faces its
     * attack at once.
     */
    private static void face(BestiaryEntity entity, Vec3 direction) {
        entity.setYRot((float) (Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90.0));
        entity.yBodyRot = entity.getYRot();
        entity.setYHeadRot(entity.getYRot());
    }

    /**
     * Expresses the position in attack-local coordinates: forward is along the stored direction,
     * lateral along (-dz,0,dx), plus vertical offset. Example: with direction (0,0,1) and a point
     * 1 in x and 3 in z from the anchor, forward is 3 and lateral is -1. warning uses the same
     * axes.
     */
    public static boolean inAttack(BestiaryEntity entity, Vec3 position) {
        Vec3 relative = position.subtract(anchor(entity));
        Vec3 dir = direction(entity);
        return BestiaryTactics.hits(action(entity), relative.dot(dir),
                relative.x * -dir.z + relative.z * dir.x, relative.y);
    }

    /**
     * Draws the telegraph using the same anchor, direction and lateral axis as inAttack. First
     * come two side edges of 10 particles each out to the action's reach, then a far edge of 6
     * particles. The particle type depends on the creature kind.
     */
    private static void warning(ServerLevel level, BestiaryEntity entity) {
        Vec3 anchor = anchor(entity);
        Vec3 dir = direction(entity);
        BestiaryTactics.Action action = action(entity);
        double range = BestiaryTactics.reach(action);
        boolean cone = action == BestiaryTactics.Action.SHADOW_CONE || action == BestiaryTactics.Action.GRAZING;
        // Cone half-angles: acos(0.64) is about 50.2° for GRAZING and acos(0.84) is about 32.9°
        // for SHADOW_CONE. Other actions draw a strip 1.4 blocks wide, 0.7 to each side.
        double angle = action == BestiaryTactics.Action.GRAZING ? Math.acos(0.64) : Math.acos(0.84);
        for (int step = 1; step <= 10; step++) for (int side : new int[]{-1, 1}) {
            double distance = range * step / 10.0;
            double forward = cone ? Math.cos(angle) * distance : distance;
            double lateral = cone ? Math.sin(angle) * distance * side : 0.7 * side;
            level.sendParticles(entity.kind == BestiaryKind.IRONBOUND_WRAITH ? ParticleTypes.SOUL
                            : entity.kind == BestiaryKind.GRAZED_ABOMINATION ? ParticleTypes.ASH : ParticleTypes.END_ROD,
                    anchor.x + dir.x * forward - dir.z * lateral, anchor.y + 0.13,
                    anchor.z + dir.z * forward + dir.x * lateral, 1, 0, 0, 0, 0);
        }
        for (int step = 0; step <= 5; step++) {
            // For cones the far edge sweeps from -angle to +angle at full reach. For strips it
            // runs straight across from lateral -0.7 to 0.7.
            double lateral = cone ? Math.sin(-angle + 2 * angle * step / 5.0) * range : -0.7 + 1.4 * step / 5.0;
            double forward = cone ? Math.cos(-angle + 2 * angle * step / 5.0) * range : range;
            level.sendParticles(ParticleTypes.END_ROD, anchor.x + dir.x * forward - dir.z * lateral,
                    anchor.y + 0.13, anchor.z + dir.z * forward + dir.x * lateral, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Samples about one point per block from the anchor to the player, both ends included.
     * Example: 5.5 blocks gives 6 intervals and 7 points, and each must pass mayUse for that
     * player.
     */
    private static boolean permittedRay(BestiaryEntity entity, ServerPlayer player) {
        Vec3 origin = anchor(entity);
        int samples = Math.max(1, (int) Math.ceil(origin.distanceTo(player.position())));
        for (int sample = 0; sample <= samples; sample++) {
            Vec3 point = origin.lerp(player.position(), sample / (double) samples);
            if (!WorldService.mayUse(player, BlockPos.containing(point))) return false;
        }
        return true;
    }

    /**
     * Resolves a strike. Candidates are sorted by distance, then UUID, so the order is
     * deterministic. GRAZING hurts at most one player, and other actions up to three. Damage is
     * the attack-damage attribute, floored at 0 and scaled by 0.75 for SHADOW_CONE; an attack
     * damage of 6 gives 4.5.
     */
    private static void strike(ServerLevel level, BestiaryEntity entity) {
        BestiaryTactics.Action action = action(entity);
        int remaining = action == BestiaryTactics.Action.GRAZING ? 1 : 3;
        ArrayList<ServerPlayer> players = new ArrayList<>(level.players());
        players.sort(Comparator.comparingDouble((ServerPlayer player) -> player.distanceToSqr(entity))
                .thenComparing(Entity::getUUID));
        for (ServerPlayer player : players) {
            if (remaining <= 0 || !valid(player, entity) || !entity.hasLineOfSight(player)
                    || !inAttack(entity, player.position()) || !permittedRay(entity, player)) continue;
            double damage = Math.max(0.0, entity.getAttributeValue(Attributes.ATTACK_DAMAGE))
                    * (action == BestiaryTactics.Action.SHADOW_CONE ? 0.75 : 1.0);
            float before = player.getHealth();
            float absorptionBefore = player.getAbsorptionAmount();
            // A hit counts only if hurtServer succeeds and health or absorption actually drops.
            // Immune or fully blocked players use no slot and get no effects.
            boolean effect = damage > 0 && player.hurtServer(level, level.damageSources().mobAttack(entity), (float) damage)
                    && (player.getHealth() < before || player.getAbsorptionAmount() < absorptionBefore);
            if (!effect) continue;
            remaining--;
            level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getY() + 0.8, player.getZ(), 4, 0.2, 0.2, 0.2, 0.02);
            if (action == BestiaryTactics.Action.GRAZING) {
                CompoundTag data = entity.getPersistentData();
                // The running total of healing is kept in the creature's data, so
                // BestiaryTactics.biteHeal sees both the missing health and what earlier bites
                // already healed.
                double healed = data.getDoubleOr(KEY + "healed", 0.0);
                double heal = BestiaryTactics.biteHeal(entity.getMaxHealth() - entity.getHealth(), healed);
                if (heal > 0) {
                    entity.heal((float) heal);
                    data.putDouble(KEY + "healed", healed + heal);
                }
            } else if (action == BestiaryTactics.Action.SHADOW_CONE) {
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0));
            } else {
                // Slowness II lasts 35 ticks for CHAIN_BIND and 30 for THREAD_CUT, and THREAD_CUT
                // also pulls.
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                        action == BestiaryTactics.Action.CHAIN_BIND ? 35 : 30, 1));
                if (action == BestiaryTactics.Action.THREAD_CUT) pull(level, entity, player);
            }
        }
        // Draws the telegraph once more at the moment of impact.
        warning(level, entity);
        level.playSound(null, entity.blockPosition(),
                action == BestiaryTactics.Action.GRAZING ? SoundEvents.GENERIC_EAT.value() : SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 0.65F, 0.6F);
    }

    /**
     * Pulls the player 0.22 blocks horizontally toward the creature, only if that point passes the
     * same ground, fluid, border, collision and mayUse checks as one safeRoute sample. Setting
     * syncVelocity sends the new velocity to the client.
     */
    private static void pull(ServerLevel level, BestiaryEntity entity, ServerPlayer player) {
        Vec3 delta = entity.position().subtract(player.position()).multiply(1, 0, 1).normalize().scale(0.22);
        BlockPos destination = BlockPos.containing(player.position().add(delta));
        if (level.hasChunkAt(destination) && level.getWorldBorder().isWithinBounds(destination)
                && WorldService.mayUse(player, destination) && level.getFluidState(destination).isEmpty()
                && level.getFluidState(destination.below()).isEmpty()
                && !level.getBlockState(destination.below()).getCollisionShape(level, destination.below()).isEmpty()
                && level.noCollision(player, player.getBoundingBox().move(delta))) {
            player.setDeltaMovement(player.getDeltaMovement().multiply(0, 1, 0).add(delta));
            player.syncVelocity = true;
        }
    }

    /**
     * Only a windup can be interrupted. A strike already in phase 2 returns false and runs to its
     * end.
     */
    public static boolean interruptWindup(BestiaryEntity entity, long now) {
        if (entity.phase() != 1) return false;
        recover(entity, now);
        return true;
    }

    /**
     * Starts recovery: phase 3 for the kind's recovery ticks, during which tick holds the creature
     * still.
     */
    private static void recover(BestiaryEntity entity, long now) {
        entity.phase(3, now);
        freeze(entity);
        entity.getPersistentData().putLong(KEY + "until", now + entity.kind.recovery);
    }

    /**
     * A kind may spawn at a position only when all of these hold. The chunk must be loaded, and
     * the habitat must accept the biome id ("" when unkeyed) and the overworld clock time. The
     * surface must pass safeEmptySurface, and the area must not be quiet or a village. No living
     * villager may be within 48 blocks, and the chunk must not be in WorldState.touchedChunks.
     */
    public static boolean site(ServerLevel level, BlockPos pos, BestiaryKind kind) {
        if (!level.hasChunkAt(pos)) return false;
        String biome = level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
        return kind.habitat(biome, level.getOverworldClockTime()) && WorldService.safeEmptySurface(level, pos)
                && !LandmarkEcology.quiet(level, pos) && !level.isVillage(pos)
                && level.getEntitiesOfClass(Villager.class, new AABB(pos).inflate(48),
                LivingEntity::isAlive).isEmpty() && !WorldState.get(level).touchedChunks.contains(ChunkPos.containing(pos).pack());
    }

    /**
     * Overworld only, not on peaceful, and only every PERIOD ticks.
     */
    @SubscribeEvent public static void worldTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD
                && level.getDifficulty() != Difficulty.PEACEFUL && level.getGameTime() % PERIOD == 0) spawnCycle(level);
    }

    /**
     * Repeats the dimension and difficulty checks, so direct calls obey them too, and also
     * requires both mob-spawning game rules.
     */
    public static void spawnCycle(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD || level.getDifficulty() == Difficulty.PEACEFUL
                || !level.getGameRules().get(GameRules.SPAWN_MOBS) || !level.getGameRules().get(GameRules.SPAWN_MONSTERS)) return;
        State state = State.get(level);
        HashMap<Long, Integer> regionCounts = new HashMap<>();
        int global = 0;
        // Counts live creatures across all loaded entities, globally and per region. The region
        // counts are kept current as spawns succeed below.
        for (Entity loaded : level.getAllEntities()) {
            if (!(loaded instanceof BestiaryEntity existing) || !existing.isAlive()) continue;
            global++;
            regionCounts.merge(WorldRules.region(existing.blockPosition().getX(),
                    existing.blockPosition().getZ()), 1, Integer::sum);
        }
        if (global >= GLOBAL_CAP) return;
        // One representative player per region, the first in level.players() order. The
        // LinkedHashMap keeps that order, which decides which regions get the three opportunities.
        LinkedHashMap<Long, ServerPlayer> regions = new LinkedHashMap<>();
        for (ServerPlayer player : level.players()) if (player.isAlive() && !player.isCreative()
                && !player.isSpectator()) regions.putIfAbsent(WorldRules.region(
                player.blockPosition().getX(), player.blockPosition().getZ()), player);
        int opportunities = 3;
        for (var candidate : regions.entrySet()) {
            // Each region examined uses up an opportunity, even one then skipped for its cap or
            // cooldown. With four occupied regions, the fourth is never looked at.
            if (opportunities-- <= 0 || global >= GLOBAL_CAP) break;
            long region = candidate.getKey();
            long gameTime = level.getGameTime();
            if (regionCounts.getOrDefault(region, 0) >= REGION_CAP
                    || state.next.getOrDefault(region, 0L) > gameTime) continue;
            // The cooldown starts before the chance roll, so a failed roll or failed placement
            // still waits. Example: with a multiplier of 2 the region waits 1800 / 2 = 900 ticks.
            state.next.put(region, gameTime + (long) (PERIOD * 3 / CrimsonMoon.hostileMultiplier(level)));
            state.setDirty();
            ServerPlayer player = candidate.getValue();
            RandomSource random = level.getRandom();
            // Only about 35% of opportunities continue to placement.
            if (random.nextFloat() > 0.35F) continue;
            // Up to ten tries at a point 32 to 56 blocks from the player, which must lie in a
            // loaded chunk and in the same region.
            for (int attempt = 0; attempt < 10; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double distance = 32.0 + random.nextDouble() * 24.0;
                int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
                int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
                if (!level.hasChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16))
                        || WorldRules.region(x, z) != region) continue;
                BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(x, 0, z));
                // Reject points within 24 blocks of any player, or where mayUse fails for the
                // region's player.
                if (level.players().stream().anyMatch(spectator ->
                        spectator.distanceToSqr(Vec3.atCenterOf(surface)) < 24.0 * 24.0)
                        || !WorldService.mayUse(player, surface)) continue;
                // Weighted pick among kinds whose site test passes. Example: weights 3 and 1 give
                // total 4; chosen 0 to 2 picks the first, and 3 picks the second (3-3=0, then
                // 0-1<0).
                List<BestiaryKind> candidates = Arrays.stream(BestiaryKind.values())
                        .filter(option -> site(level, surface, option)).toList();
                int total = candidates.stream().mapToInt(option -> option.weight).sum();
                if (total == 0) continue;
                int chosen = random.nextInt(total);
                BestiaryKind selected = candidates.getFirst();
                for (BestiaryKind option : candidates) if ((chosen -= option.weight) < 0) {
                    selected = option;
                    break;
                }
                // A null entity from the factory just moves on to the next try.
                BestiaryEntity entity = BestiaryContent.ENEMIES.get(selected.id).get()
                        .create(level, EntitySpawnReason.EVENT);
                if (entity == null) continue;
                // Centred on the block column at surface height with a random yaw, checked for
                // collision before it is added.
                entity.snapTo(x + 0.5, surface.getY(), z + 0.5, random.nextFloat() * 360.0F, 0.0F);
                if (!level.noCollision(entity, entity.getBoundingBox())) {
                    entity.discard();
                    continue;
                }
                // A successful add updates both counts and ends the tries for this region.
                if (level.addFreshEntity(entity)) {
                    regionCounts.merge(region, 1, Integer::sum);
                    global++;
                    break;
                }
            }
        }
        // Once the map holds more than 2048 regions, entries whose cooldown ended more than 24000
        // ticks ago are dropped.
        if (state.next.size() > 2048) {
            state.next.entrySet().removeIf(entry -> entry.getValue() + 24_000 < level.getGameTime());
            state.setDirty();
        }
    }

    /**
     * Every default drop is always cleared. The loot flag is set before the killer checks, so the
     * first drops event for a creature decides its loot even when no player killed it. Pennies
     * number 6 to 10 from the UUID hash. The material roll is also derived from the UUID, so a
     * given creature always rolls the same value.
     */
    @SubscribeEvent public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof BestiaryEntity entity) || !(entity.level() instanceof ServerLevel level)) return;
        event.getDrops().clear();
        CompoundTag data = entity.getPersistentData();
        if (data.getBooleanOr(KEY + "loot", false)) return;
        data.putBoolean(KEY + "loot", true);
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)
                || !killer.isAlive() || killer.isCreative() || killer.isSpectator()
                || !WorldService.mayUse(killer, entity.blockPosition())
                || !level.getGameRules().get(GameRules.MOB_DROPS)) return;
        // The killer's Looting level feeds WorldRules.deathChance.
        int looting = EnchantmentHelper.getEnchantmentLevel(level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING), killer);
        event.getDrops().add(new ItemEntity(level, entity.getX(), entity.getY(), entity.getZ(),
                new ItemStack(BrokerContent.PENNY.get(), 6 + Math.floorMod(entity.getUUID().hashCode(), 5))));
        // The low 16 bits of the mixed UUID, divided by 65536, give a roll in [0,1). Example:
        // 32768 gives 0.5.
        double roll = (WorldRules.mix(entity.getUUID().getMostSignificantBits(),
                entity.getUUID().getLeastSignificantBits(), 141) & 65535L) / 65536.0;
        if (roll < WorldRules.deathChance(looting)) event.getDrops()
                .add(new ItemEntity(level, entity.getX(), entity.getY(), entity.getZ(),
                        new ItemStack(LotmMod.item(entity.kind.material))));
    }

    /**
     * Saved per-level map from region id to the game time when that region may next get a spawn
     * opportunity.
     */
    public static final class State extends SavedData {
        public final Map<Long, Long> next = new HashMap<>();
        public static final SavedDataType<State> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("lotm", "bestiary_ecology"),
                State::new, Codec.unboundedMap(Codec.STRING, Codec.LONG).xmap(map -> {
            State state = new State();
            // Keys are stored as decimal strings. A key that is not a decimal long makes
            // Long.parseLong throw NumberFormatException.
            map.forEach((key, value) -> state.next.put(Long.parseLong(key), value));
            return state;
        }, state -> {
            // A TreeMap writes keys in string order, so encoding gives the same output each time
            // regardless of HashMap order.
            TreeMap<String, Long> map = new TreeMap<>();
            state.next.forEach((key, value) -> map.put(Long.toString(key), value));
            return map;
        }));
        /**
         * Loads the map from the level's data storage or creates an empty one on first use.
         */
        public static State get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
    }
}
