/*
 * Runs signature abilities through a prepare/execute handshake, a timed channel, and a per-art
 * resolution, all on the server. prepare validates the aim and stores a Plan. execute must follow
 * in the same game tick, and it turns the Plan into a Cast. tick runs once per game time for each
 * player: it finishes or cancels the cast, then advances mob leases, the lingering Follow,
 * travelling shots, and the pending attack intent. The shared state sits in static maps keyed by
 * player UUID, mob UUID or player object, and every timed entry stores the epoch and dimension
 * that valid checks before it acts. The event handlers block retargeting by leased mobs, add the
 * intent bonus to a melee hit, cancel channels when the player takes damage, and record kills for
 * the corpse archive.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.HuntNocturne;
import br.com.dalnoren.revamp.NightmareArts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Signature micro-mechanics with locked targets and bounded server timers. */
public final class SignaturePowers {
    /**
     * Snapshot built by prepare: the locked target UUID (null when there is none), the resolved
     * point, the overworld tick of preparation, the epoch and dimension, whether the cast is
     * delegated to ExpandedMechanics, and the aim captured at that moment. execute accepts it only
     * when the tick matches the current tick.
     */
    private record Plan(SignatureDefinitions.Spec spec, UUID target, Vec3 point, long tick, long epoch, String dimension,
                        boolean fallback, CastAim aim) {}

    /**
     * A running channel; until is the absolute game time at which tick resolves the plan, for
     * example a plan cast at 1000 with 30 channel ticks resolves at 1030.
     */
    private record Cast(Plan plan, long until) {}

    /**
     * A hold on one mob, keyed in LEASES by the mob's UUID so each mob has at most one lease. flee
     * makes the mob run from the owner; wake ends the lease once the mob loses health.
     */
    private static final class Lease {
        final ServerPlayer owner;
        final SignatureDefinitions.Spec spec;
        final long epoch;
        final long until;
        final String dimension;
        final Mob mob;
        final LivingEntity prior;
        final float health;
        final boolean flee;
        final boolean wake;

        /**
         * Captures the epoch, dimension and expiry from the owner at creation; suppress builds the
         * lease before it clears the mob's target, so prior holds the target the mob had when it
         * was leased.
         */
        Lease(ServerPlayer player, SignatureDefinitions.Spec spec, Mob mob, boolean flee, boolean wake) {
            this.owner = player;
            this.spec = spec;
            this.epoch = PlayerService.state(player).epoch();
            // Absolute overworld time: at time 500 with durationTicks 200 the lease expires at
            // 700.
            this.until = now(player) + spec.durationTicks();
            this.dimension = dimension(player);
            this.mob = mob;
            this.prior = mob.getTarget();
            // Recorded health is the baseline for wake leases; tickLeases ends them once current
            // health drops below it.
            this.health = mob.getHealth();
            this.flee = flee;
            this.wake = wake;
        }
    }

    /**
     * The single lingering effect per player, keyed by owner UUID in FOLLOWS. at is its anchor
     * point, targets keeps insertion order so TETHER can read its one target first, next is the
     * game time of the next pulse, pulses counts pulses, charges limits REBOUND reflections, and
     * healing is TETHER's remaining heal budget.
     */
    private static final class Follow {
        final ServerPlayer owner;
        final SignatureDefinitions.Spec spec;
        final long epoch;
        final long until;
        final String dimension;
        final Vec3 at;
        final LinkedHashSet<UUID> targets = new LinkedHashSet<>();
        long next;
        long visual;
        int pulses;
        int charges;
        float healing;

        Follow(ServerPlayer player, SignatureDefinitions.Spec spec, Vec3 at) {
            this.owner = player;
            this.spec = spec;
            this.epoch = PlayerService.state(player).epoch();
            this.dimension = dimension(player);
            this.until = now(player) + spec.durationTicks();
            // Default first pulse 20 ticks out; resolve overrides this for TETHER, EYE and REBOUND
            // (immediate), SEED (+10) and CONTAGION (+40), while GRAVITY keeps it.
            this.next = now(player) + 20L;
            this.at = at;
            // REBOUND spends charges, so spec.cap() is the maximum number of projectiles one cast
            // can reflect.
            this.charges = spec.cap();
            this.healing = spec.heal();
        }
    }

    /**
     * One step of a simulated projectile. It is never mutated; tickShots replaces it each tick
     * with a copy moved forward and with age + 1. sample is the registry key of the offhand item
     * at launch, and visual is the handle returned by SkillActions.start.
     */
    private record Shot(ServerPlayer owner, SignatureDefinitions.Spec spec, long epoch, String dimension, Vec3 at,
                        Vec3 direction, UUID target, float damage, int age, String sample, long visual) {}

    /**
     * Pending flat damage bonus from INTENTION, consumed by the damage handler on the player's
     * next qualifying hit before until.
     */
    private record Intent(UUID source, long epoch, String dimension, long until, float bonus) {}

    /**
     * A kill recorded by died; actor keeps the mob reference so ARCHIVE can drop entries whose mob
     * is alive again.
     */
    private record Corpse(UUID source, long epoch, long until, Mob actor) {}

    /**
     * Last game time at which tick ran for each player, so that repeated calls within one game
     * time do nothing.
     */
    private static final Map<UUID, Long> LAST_TICK = new HashMap<>();
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    private static final Map<UUID, Lease> LEASES = new HashMap<>();
    private static final Map<UUID, Follow> FOLLOWS = new HashMap<>();
    /**
     * These three are keyed by the ServerPlayer object in weak maps, so an entry can disappear
     * once nothing else references the player; clear removes them by matching UUIDs.
     */
    private static final Map<ServerPlayer, List<Shot>> SHOTS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Intent> INTENTS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Deque<Corpse>> CORPSES = new WeakHashMap<>();

    private SignaturePowers() {
    }

    /**
     * All timers read overworld game time, so a player in any dimension is compared against one
     * shared clock.
     */
    static long now(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    private static String dimension(ServerPlayer player) {
        return player.level().dimension().identifier().toString();
    }

    /**
     * Gate for every stored entry: it fails if the player is dead, spectating or sleeping, if
     * their block is not usable per WorldService, if the epoch has moved on since the entry was
     * made, or if they changed dimension.
     */
    private static boolean valid(ServerPlayer player, long epoch, String dimension) {
        return player.isAlive() && !player.isSpectator() && !player.isSleeping() && WorldService.mayUse(player, player.blockPosition())
                && PlayerService.state(player).epoch() == epoch && dimension(player).equals(dimension);
    }

    private static LivingEntity entity(ServerPlayer player, UUID id) {
        // Looks the UUID up in the player's current level; a null id, an entity elsewhere or a
        // non-living entity all give null.
        return id == null ? null : player.level().getEntity(id) instanceof LivingEntity living ? living : null;
    }

    private static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        // A line counts as clear only when ExpansionPowers reports it both visible and allowed.
        return ExpansionPowers.visibleBetween(player, from, to) && ExpansionPowers.lineAllowed(player, from, to);
    }

    /**
     * Null-safe enemy check compared in squared distance: a range of 8 accepts a squared distance
     * up to 64, and it also needs line of sight and a clear eye-to-eye line.
     */
    private static boolean enemy(ServerPlayer player, LivingEntity living, double range) {
        return living != null && SkillTargets.enemy(player, living)
                && player.distanceToSqr(living) <= range * range && player.hasLineOfSight(living)
                && clear(player, player.getEyePosition(), living.getEyePosition());
    }

    /**
     * Collects aura enemies in a sphere around at; the line test starts one block above at so that
     * a ground-level point is not blocked by the floor it sits on.
     */
    private static List<LivingEntity> enemies(ServerPlayer player, Vec3 at, double radius, int cap) {
        List<LivingEntity> result = player.level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius),
                target -> SkillTargets.auraEnemy(player, target) && target.position().distanceToSqr(at) <= radius * radius
                        && clear(player, at.add(0.0, 1.0, 0.0), target.getEyePosition()));
        // Sorted nearest first, with UUID as a tiebreaker so equal distances give a stable order;
        // the cap is applied after sorting, so the nearest enemies win.
        result.sort(Comparator.comparingDouble((LivingEntity target) -> target.position().distanceToSqr(at))
                .thenComparing((Function<LivingEntity, UUID>) Entity::getUUID));
        return result.stream().limit(cap).toList();
    }

    private static List<LivingEntity> allies(ServerPlayer player, double radius, int cap) {
        List<LivingEntity> result = player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius),
                target -> SkillTargets.ally(player, target) && player.distanceToSqr(target) <= radius * radius
                        && clear(player, player.getEyePosition(), target.getEyePosition()));
        // Lowest health fraction first, so the most wounded allies survive the cap and are the
        // first ones CATALYSIS heals.
        result.sort(Comparator.comparingDouble(target -> target.getHealth() / target.getMaxHealth()));
        return result.stream().limit(cap).toList();
    }

    private static void effect(LivingEntity living, Holder<MobEffect> effect, int ticks, int amplifier) {
        // Non-ambient, with particles and an icon visible.
        living.addEffect(new MobEffectInstance(effect, ticks, amplifier, false, true, true));
    }

    /**
     * Short one-off "impact" visual lasting 12 ticks from one point to another; it is
     * fire-and-forget, and its handle is not kept.
     */
    private static void cue(ServerPlayer player, SignatureDefinitions.Spec spec, Vec3 from, Vec3 to,
                            ActionVisual.Profile profile) {
        SkillActions.start(player, spec.id(), profile, "impact", from, to, 12);
    }

    /**
     * Only a running channel counts as busy; a plan that is prepared but not yet executed does
     * not.
     */
    public static boolean busy(UUID player) {
        return CASTS.containsKey(player);
    }

    /**
     * True while the player's Follow belongs to this ability and has not passed its expiry;
     * tickFollow is what actually removes it.
     */
    public static boolean active(ServerPlayer player, String abilityId) {
        Follow follow = FOLLOWS.get(player.getUUID());
        return follow != null && follow.spec.id().equals(abilityId) && follow.until > now(player);
    }

    /** Detonates the player's active seed ward early. */
    public static boolean secondary(ServerPlayer player, String abilityId) {
        Follow follow = FOLLOWS.get(player.getUUID());
        // Accepts only a SEED follow of the same ability whose owner is still valid; any other
        // follow is left untouched.
        if (follow == null || follow.spec.art() != SignatureDefinitions.Art.SEED
                || !follow.spec.id().equals(abilityId) || !valid(player, follow.epoch, follow.dimension)) {
            return false;
        }
        // Removed before detonating so tickFollow cannot pulse or detonate the same seed again.
        FOLLOWS.remove(player.getUUID());
        detonate(follow);
        PlayerService.sync(player, "");
        return true;
    }

    /**
     * Returns null on success, or otherwise a translation key naming the reason. Any earlier plan
     * is discarded first, even when this call fails. Each art checks its own aim requirement and
     * stores a Plan for execute.
     */
    public static String prepare(ServerPlayer player, String abilityId) {
        PREPARED.remove(player.getUUID());
        SignatureDefinitions.Spec spec = SignatureDefinitions.get(abilityId);
        if (spec == null || !ExpansionPowers.canAct(player) || !PlayerService.state(player).availableAbilityIds().contains(abilityId)
                || busy(player.getUUID())) {
            return "lotm.signature.unavailable";
        }
        LivingEntity target = null;
        Vec3 point = player.position();
        boolean fallback = false;
        switch (spec.art()) {
            // These arts need an entity under the crosshair; INTENTION also refuses bosses.
            case INTENTION, TETHER, SOUL -> {
                target = ExpansionPowers.looked(player, spec.range(), true);
                if (target == null) return "lotm.signature.aim";
                if (spec.art() == SignatureDefinitions.Art.INTENTION && SkillTargets.boss(target)) return "lotm.skills.boss_control";
            }
            // With nothing under the crosshair, FLANK hands over to ExpandedMechanics: its refusal
            // reason is returned, and otherwise the plan is marked as fallback.
            case FLANK -> {
                target = ExpansionPowers.looked(player, spec.range(), true);
                if (target == null) {
                    String reason = ExpandedMechanics.prepare(player, PowerDefinitions.get(abilityId));
                    if (reason != null) return reason;
                    fallback = true;
                    // Exits the switch, so the flank point is skipped and the fallback plan is
                    // stored with the player's position.
                    break;
                }
                point = flank(player, target);
                if (point == null) return "lotm.signature.blocked";
            }
            // Without a valid ally other than the player, the plan has no target and resolve only
            // shields the player.
            case INTERPOSE -> {
                LivingEntity ally = ExpansionPowers.looked(player, spec.range(), false);
                if (SkillTargets.ally(player, ally) && ally != player) {
                    target = ally;
                    point = beside(player, ally);
                    if (point == null) return "lotm.signature.blocked";
                }
            }
            case LANCE, BATS -> {
                // Horizontal look direction; when looking straight up or down it collapses to near
                // zero, which the length check rejects.
                Vec3 direction = new Vec3(player.getLookAngle().x, 0.0, player.getLookAngle().z).normalize();
                if (direction.lengthSqr() < 0.5) return "lotm.signature.blocked";
                point = player.position().add(direction.scale(spec.range()));
                // The whole charge line is checked now and again in resolve, because the terrain
                // can change during the channel.
                if (!chargePath(player, player.position(), point)) return "lotm.signature.blocked";
            }
            case EYE, SEED -> {
                BlockHitResult hit = player.level().clip(new ClipContext(player.getEyePosition(),
                        player.getEyePosition().add(player.getLookAngle().scale(spec.range())),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                // A block hit is raised 0.15 so the point sits just above the surface; when
                // nothing is hit, the point falls back to the player's own position.
                point = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().add(0.0, 0.15, 0.0) : player.position();
                if (!player.level().hasChunkAt(BlockPos.containing(point))
                        || !WorldService.mayUse(player, BlockPos.containing(point))
                        || !ExpansionPowers.lineAllowed(player, player.getEyePosition(), point)) {
                    return "lotm.signature.blocked";
                }
            }
            default -> {
            }
        }
        // Stores the tick, epoch and dimension that execute and tick later compare against; the
        // captured aim lets directional arts fire along the aim from preparation time.
        PREPARED.put(player.getUUID(), new Plan(spec, target == null ? null : target.getUUID(), point,
                now(player), PlayerService.state(player).epoch(), dimension(player), fallback,
                CastAim.capture(player, spec.range())));
        return null;
    }

    /**
     * Walks the player's bounding box along the line in samples 0.2 blocks apart: a 6-block charge
     * gives 30 steps and 31 samples including both ends. At every sample the box must be free of
     * collisions and supported within 0.15 below, and each block it touches must be loaded, usable
     * and free of fluid.
     */
    private static boolean chargePath(ServerPlayer player, Vec3 from, Vec3 to) {
        if (!ExpansionPowers.safePoint(player, to)) return false;
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.2));
        for (int step = 0; step <= steps; step++) {
            Vec3 at = from.lerp(to, step / (double) steps);
            AABB box = player.getBoundingBox().move(at.subtract(player.position()));
            if (player.level().getBlockCollisions(player, box).iterator().hasNext()
                    || player.level().findSupportingBlock(player, box.move(0.0, -0.15, 0.0)).isEmpty()) {
                return false;
            }
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (!player.level().hasChunkAt(pos) || !WorldService.mayUse(player, pos)
                        || !player.level().getFluidState(pos).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Vec3 beside(ServerPlayer player, LivingEntity ally) {
        // Tries east, west, south and north of the ally at 1.5 blocks, in that order, and returns
        // the first point that is safe and reachable.
        for (Vec3 offset : List.of(new Vec3(1.5, 0.0, 0.0), new Vec3(-1.5, 0.0, 0.0),
                new Vec3(0.0, 0.0, 1.5), new Vec3(0.0, 0.0, -1.5))) {
            Vec3 point = ally.position().add(offset);
            if (ExpansionPowers.safePoint(player, point) && ExpansionPowers.lineAllowed(player, player.position(), point)) return point;
        }
        return null;
    }

    /**
     * Aims for 2 blocks behind the target's horizontal facing; when the target looks straight up
     * or down, facing defaults to +Z, so the point lands 2 blocks toward -Z.
     */
    private static Vec3 flank(ServerPlayer player, LivingEntity target) {
        Vec3 facing = new Vec3(target.getLookAngle().x, 0.0, target.getLookAngle().z).normalize();
        if (facing.lengthSqr() < 0.5) facing = new Vec3(0.0, 0.0, 1.0);
        Vec3 point = target.position().subtract(facing.scale(2.0));
        return ExpansionPowers.safePoint(player, point) && ExpansionPowers.lineAllowed(player, player.position(), point) ? point : null;
    }

    public static void execute(ServerPlayer player, String abilityId) {
        // The plan is consumed whatever happens next, so a failed execute needs a fresh prepare.
        Plan plan = PREPARED.remove(player.getUUID());
        // The same-tick rule ties execute to the prepare call it follows; a stale plan from an
        // earlier tick is ignored.
        if (plan == null || !plan.spec.id().equals(abilityId) || plan.tick != now(player)
                || !valid(player, plan.epoch, plan.dimension)) {
            return;
        }
        if (plan.fallback) {
            ExpandedMechanics.execute(player, abilityId);
            return;
        }
        // Starts the channel; only tick completes it, and cancel, hurt or clear can abort it.
        CASTS.put(player.getUUID(), new Cast(plan, now(player) + plan.spec.channelTicks()));
        SkillFeedback.begin(player, abilityId, plan.spec.channelTicks());
    }

    public static void cancel(ServerPlayer player) {
        Cast cast = CASTS.remove(player.getUUID());
        // Also drops any prepared plan; the interrupted feedback is sent only when a channel was
        // actually running.
        PREPARED.remove(player.getUUID());
        if (cast != null) SkillFeedback.cancel(player, cast.plan.spec.id(), "lotm.signature.interrupted");
    }

    /**
     * Full teardown for a player UUID. The leases are released so mobs can return to their earlier
     * targets, and the weak maps are swept by UUID because their keys are player objects.
     */
    public static void clear(UUID player) {
        LAST_TICK.remove(player);
        PREPARED.remove(player);
        CASTS.remove(player);
        Follow follow = FOLLOWS.remove(player);
        // Ends the ward visual only; a SEED cleared here does not detonate.
        if (follow != null) SkillActions.end(follow.owner, follow.visual);
        Iterator<Lease> iterator = LEASES.values().iterator();
        while (iterator.hasNext()) {
            Lease lease = iterator.next();
            if (lease.owner.getUUID().equals(player)) {
                iterator.remove();
                release(lease);
            }
        }
        SHOTS.keySet().removeIf(owner -> owner.getUUID().equals(player));
        INTENTS.keySet().removeIf(owner -> owner.getUUID().equals(player));
        CORPSES.keySet().removeIf(owner -> owner.getUUID().equals(player));
    }

    public static void tick(ServerPlayer player) {
        // put returns the previous time for this player; if it equals now, tick already ran this
        // game time and returns.
        if (Objects.equals(LAST_TICK.put(player.getUUID(), now(player)), now(player))) return;
        Cast cast = CASTS.get(player.getUUID());
        if (cast != null) {
            // The channel also breaks if the player opens any menu other than their own inventory.
            if (!valid(player, cast.plan.epoch, cast.plan.dimension) || player.containerMenu != player.inventoryMenu) {
                cancel(player);
            } else if (now(player) >= cast.until) {
                CASTS.remove(player.getUUID());
                SkillFeedback.resolved(player, cast.plan.spec.id());
                // Resolved before the follows are ticked, so a Follow created here with next equal
                // to now pulses in this same tick.
                resolve(player, cast.plan);
            }
        }
        tickLeases(player);
        tickFollow(player);
        tickShots(player);
        // A stale intent is dropped here even if the player never attacks.
        Intent intent = INTENTS.get(player);
        if (intent != null && (!valid(player, intent.epoch, intent.dimension) || intent.until <= now(player))) {
            INTENTS.remove(player);
        }
    }

    /**
     * Revalidates the plan after the channel, since targets, positions and permissions may have
     * changed, and then applies the art. An early return cancels with a reason and skips the
     * success report at the end.
     */
    private static void resolve(ServerPlayer player, Plan plan) {
        SignatureDefinitions.Spec spec = plan.spec;
        LivingEntity target = entity(player, plan.target);
        Vec3 start = player.position();
        // For TETHER and SOUL, passing this check also guarantees a non-null target for the cases
        // below.
        if (Set.of(SignatureDefinitions.Art.INTENTION, SignatureDefinitions.Art.TETHER, SignatureDefinitions.Art.SOUL)
                .contains(spec.art()) && !enemy(player, target, spec.range())) {
            SkillFeedback.cancel(player, spec.id(), "lotm.signature.lost");
            return;
        }
        // The EYE or SEED point is measured from where the player stands now, so moving out of
        // range during the channel loses the cast.
        if (Set.of(SignatureDefinitions.Art.EYE, SignatureDefinitions.Art.SEED).contains(spec.art())
                && (player.position().distanceToSqr(plan.point) > spec.range() * spec.range()
                || !player.level().hasChunkAt(BlockPos.containing(plan.point))
                || !player.level().getWorldBorder().isWithinBounds(BlockPos.containing(plan.point))
                || !WorldService.mayUse(player, BlockPos.containing(plan.point))
                || !ExpansionPowers.lineAllowed(player, player.getEyePosition(), plan.point))) {
            SkillFeedback.cancel(player, spec.id(), "lotm.signature.lost");
            return;
        }
        switch (spec.art()) {
            case INTENTION -> {
                // Only Mob targets are suppressed; a non-Mob target gets no lease, no intent and
                // no speed.
                if (target instanceof Mob mob) {
                    suppress(player, spec, mob, false, false);
                    // The intent adds 4 damage to the player's next qualifying attack while the
                    // suppression runs.
                    INTENTS.put(player, new Intent(mob.getUUID(), plan.epoch, plan.dimension,
                            now(player) + spec.durationTicks(), 4.0F));
                    effect(player, MobEffects.SPEED, spec.durationTicks(), 0);
                }
            }
            case TETHER -> {
                Follow follow = new Follow(player, spec, start);
                follow.targets.add(target.getUUID());
                follow.next = now(player);
                put(follow);
            }
            // Silence is stored on the target as an absolute game time; non-boss targets are also
            // pulled 0.6 horizontally toward the player.
            case SOUL -> {
                PowerDamage.hurt(player, spec.id(), target, spec.damage());
                target.getPersistentData().putLong("lotm_spell_silence_until", now(player) + spec.durationTicks());
                if (!SkillTargets.boss(target)) {
                    Vec3 pull = player.position().subtract(target.position()).multiply(1.0, 0.0, 1.0).normalize();
                    target.setDeltaMovement(target.getDeltaMovement().add(pull.scale(0.6)));
                    target.syncVelocity = true;
                }
                cue(player, spec, player.getEyePosition(), target.getEyePosition(), ActionVisual.Profile.PROJECTILE);
            }
            case FLANK -> {
                // The flank point is recomputed from the target's current position and facing, not
                // taken from the plan.
                Vec3 point = enemy(player, target, spec.range()) ? flank(player, target) : null;
                if (point == null || !PowerMovement.move(player, point)) {
                    SkillFeedback.cancel(player, spec.id(), "lotm.signature.blocked");
                    return;
                }
                effect(player, MobEffects.RESISTANCE, 40, 0);
                cue(player, spec, start, player.position(), ActionVisual.Profile.THREAD);
            }
            case INTERPOSE -> {
                // With an ally locked at prepare, the ally is rechecked, the player moves beside
                // it, and both get resistance and absorption; with no ally, only the player is
                // buffed.
                if (target != null) {
                    if (!SkillTargets.ally(player, target) || player.distanceToSqr(target) > spec.range() * spec.range()
                            || !clear(player, player.getEyePosition(), target.getEyePosition())) {
                        SkillFeedback.cancel(player, spec.id(), "lotm.signature.lost");
                        return;
                    }
                    Vec3 point = beside(player, target);
                    if (point == null || !PowerMovement.move(player, point)) {
                        SkillFeedback.cancel(player, spec.id(), "lotm.signature.blocked");
                        return;
                    }
                    effect(target, MobEffects.RESISTANCE, spec.durationTicks(), 0);
                    effect(target, MobEffects.ABSORPTION, spec.durationTicks(), 0);
                }
                effect(player, MobEffects.RESISTANCE, spec.durationTicks(), 0);
                effect(player, MobEffects.ABSORPTION, spec.durationTicks(), 0);
                cue(player, spec, start, player.position(), ActionVisual.Profile.THREAD);
            }
            case LANCE, BATS -> {
                // The direction comes from the current look rather than the stored point, so the
                // charge follows where the player faces at resolve.
                Vec3 direction = new Vec3(player.getLookAngle().x, 0.0, player.getLookAngle().z).normalize();
                Vec3 end = start.add(direction.scale(spec.range()));
                if (direction.lengthSqr() <= 0.5 || !chargePath(player, start, end) || !PowerMovement.move(player, end)) {
                    SkillFeedback.cancel(player, spec.id(), "lotm.signature.blocked");
                    return;
                }
                List<LivingEntity> hits = lineTargets(player, start, end, spec.radius(), spec.cap());
                float dealt = 0;
                for (LivingEntity living : hits) {
                    float before = living.getHealth();
                    PowerDamage.hurt(player, spec.id(), living, spec.damage());
                    // Damage is measured as the actual health drop, so resisted or absorbed damage
                    // does not count toward the BATS heal.
                    dealt += Math.max(0.0F, before - living.getHealth());
                }
                if (spec.art() == SignatureDefinitions.Art.BATS && dealt > 0) {
                    float before = player.getHealth();
                    // BATS heals 30% of the damage dealt, capped by spec.heal(): 20 dealt gives 6,
                    // and a heal value of 4 caps that at 4.
                    player.heal(Math.min(spec.heal(), dealt * 0.30F));
                    SkillFeedback.healing(player, spec.id(), player, player.getHealth() - before);
                }
                cue(player, spec, start, player.position(), ActionVisual.Profile.THREAD);
            }
            case EYE -> {
                Follow follow = new Follow(player, spec, plan.point);
                follow.next = now(player);
                put(follow);
            }
            case SEED -> {
                Follow follow = new Follow(player, spec, plan.point);
                // A seed waits 10 ticks before its first proximity check; an eye pulses straight
                // away.
                follow.next = now(player) + 10L;
                put(follow);
            }
            case DELEGATE -> {
                Mob proxy = ExpandedMechanics.proxyFor(player, spec.range());
                // Centred on the proxy mob ExpandedMechanics returns, or on the player when there
                // is none.
                Vec3 origin = proxy == null ? start : proxy.position();
                for (LivingEntity living : enemies(player, origin, spec.radius(), spec.cap())) {
                    effect(living, MobEffects.GLOWING, spec.durationTicks(), 0);
                }
                cue(player, spec, origin.add(0.0, 1.0, 0.0), origin.add(0.0, 2.0, 0.0), ActionVisual.Profile.READING);
            }
            case DREAM, TERROR -> {
                for (LivingEntity living : enemies(player, start, spec.radius(), spec.cap())) {
                    if (living instanceof Mob mob && !SkillTargets.boss(living)) {
                        // Both arts use wake leases, so damaging a mob frees it; TERROR also makes
                        // the mob flee.
                        suppress(player, spec, mob, spec.art() == SignatureDefinitions.Art.TERROR, true);
                    }
                }
                cue(player, spec, player.getEyePosition(),
                        player.getEyePosition().add(player.getLookAngle().scale(spec.radius())), ActionVisual.Profile.READING);
            }
            case SUNBEAM -> {
                Vec3 direction = plan.aim.direction(player, spec.range());
                for (LivingEntity living : rayTargets(player, spec, direction)) {
                    SunPowers.damage(player, living, spec.damage(), spec.id());
                    // The beam strips invisibility and sets undead targets on fire for 2 seconds.
                    living.removeEffect(MobEffects.INVISIBILITY);
                    if (ExpansionPowers.undead(living)) living.igniteForSeconds(2.0F);
                }
                cue(player, spec, player.getEyePosition(), rayEnd(player, spec.range(), direction), ActionVisual.Profile.PROJECTILE);
            }
            case THUNDER -> launch(player, spec, null, plan.aim.direction(player, spec.range()), spec.damage());
            case SYNTHESIS -> {
                ItemStack sample = player.getOffhandItem();
                // Any offhand item other than an iron nugget fires a shot whose on-hit effect is
                // chosen from that item's key; an iron nugget gives an absorption ward instead.
                if (!sample.is(Items.IRON_NUGGET)) {
                    launch(player, spec, null, plan.aim.direction(player, spec.range()), spec.damage());
                } else {
                    effect(player, MobEffects.ABSORPTION, spec.durationTicks(), 0);
                    cue(player, spec, player.getEyePosition(), player.getEyePosition(), ActionVisual.Profile.WARD);
                }
            }
            case ARCHIVE -> {
                Deque<Corpse> corpses = CORPSES.computeIfAbsent(player, ignored -> new ArrayDeque<>());
                // Keeps only corpses from the current epoch that have not expired and whose mob is
                // still dead.
                corpses.removeIf(corpse -> corpse.epoch != plan.epoch || corpse.until <= now(player) || corpse.actor.isAlive());
                int count = Math.min(spec.cap(), corpses.size());
                corpses.clear();
                // The amplifier counts the corpses beyond the first: 3 corpses give amplifier 2,
                // while 0 or 1 give amplifier 0. The archive is emptied either way.
                effect(player, MobEffects.ABSORPTION, spec.durationTicks(), Math.max(0, count - 1));
                cue(player, spec, player.getEyePosition(), player.getEyePosition(), ActionVisual.Profile.WARD);
            }
            case CONTAGION -> {
                Follow follow = new Follow(player, spec, start);
                // Tracks and damages the first wave; the spread pulses start 40 ticks later.
                for (LivingEntity living : enemies(player, start, spec.radius(), spec.cap())) {
                    follow.targets.add(living.getUUID());
                    PowerDamage.hurt(player, spec.id(), living, spec.damage());
                }
                follow.next = now(player) + 40L;
                put(follow);
            }
            case VOLLEY -> {
                Vec3 direction = plan.aim.direction(player, spec.range());
                // Keeps enemies less than about 75.5 degrees off the aim (dot above 0.25), still
                // nearest first and capped.
                List<LivingEntity> groupTargets = enemies(player, start, spec.range(), spec.cap()).stream()
                        .filter(living -> direction.dot(living.getEyePosition()
                                .subtract(player.getEyePosition()).normalize()) > 0.25)
                        .toList();
                if (groupTargets.isEmpty()) {
                    launch(player, spec, null, direction, spec.damage());
                } else {
                    // A lone target takes full damage, and a group takes 9 per shot; launch allows
                    // at most 6 shots in flight, so any extra shots are dropped.
                    for (LivingEntity living : groupTargets) {
                        launch(player, spec, living, living.getEyePosition()
                                .subtract(player.getEyePosition()).normalize(),
                                groupTargets.size() == 1 ? spec.damage() : 9.0F);
                    }
                }
            }
            case REBOUND -> {
                Follow follow = new Follow(player, spec, start);
                // Reflection happens every tick in tickFollow; next only paces the default
                // reschedule.
                follow.next = now(player);
                put(follow);
            }
            case GRAVITY -> {
                Follow follow = new Follow(player, spec, start);
                for (LivingEntity living : enemies(player, start, spec.radius(), spec.cap())) {
                    // Bosses are neither tracked nor damaged, so the downward pull never reaches
                    // them.
                    if (SkillTargets.boss(living)) continue;
                    follow.targets.add(living.getUUID());
                    PowerDamage.hurt(player, spec.id(), living, spec.damage());
                    effect(living, MobEffects.SLOWNESS, spec.durationTicks(), 0);
                }
                put(follow);
            }
            case DISORDER -> {
                for (LivingEntity living : enemies(player, start, spec.radius(), spec.cap())) {
                    if (!(living instanceof Mob mob) || SkillTargets.boss(living)) continue;
                    Vec3 old = living.position();
                    for (int i = 0; i < 4; i++) {
                        // The four tries are quarter turns, and the starting angle rotates with
                        // time: when now % 4 is 1, the first try is pi/2, which is 3 blocks toward
                        // +Z.
                        double angle = Math.PI * (i + (now(player) % 4L)) / 2.0;
                        Vec3 point = old.add(Math.cos(angle) * 3.0, 0.0, Math.sin(angle) * 3.0);
                        if (safeMob(player, mob, point) && ExpansionPowers.lineAllowed(player, old, point)) {
                            mob.snapTo(point.x, point.y, point.z);
                            mob.getNavigation().stop();
                            effect(mob, MobEffects.WEAKNESS, spec.durationTicks(), 0);
                            cue(player, spec, old, mob.position(), ActionVisual.Profile.THREAD);
                            // Each mob is moved to the first safe spot only.
                            break;
                        }
                    }
                }
            }
            case CATALYSIS -> {
                float remaining = spec.heal();
                List<LivingEntity> living = allies(player, spec.radius(), spec.cap());
                for (int i = 0; i < living.size(); i++) {
                    LivingEntity ally = living.get(i);
                    float before = ally.getHealth();
                    // Shares the remaining budget equally among the allies not yet healed, capped
                    // by missing health, so whatever one ally cannot use carries over: a budget of
                    // 12 over three allies offers the first 4, and if it takes only 1, the next
                    // two are offered 5.5 each.
                    ally.heal(Math.min(remaining / (living.size() - i), ally.getMaxHealth() - before));
                    // Uses the observed health change, since heal() may apply less than it was
                    // asked to.
                    float healed = Math.max(0.0F, ally.getHealth() - before);
                    remaining -= healed;
                    SkillFeedback.healing(player, spec.id(), ally, healed);
                    effect(ally, MobEffects.RESISTANCE, spec.durationTicks(), 0);
                }
                cultivate(player, spec);
                cue(player, spec, player.getEyePosition(), player.getEyePosition(), ActionVisual.Profile.HEAL);
            }
            default -> {
            }
        }
        // Arts that leave a Follow skip the immediate success report; of these, only SEED reports
        // success later, from detonate.
        if (!Set.of(SignatureDefinitions.Art.TETHER, SignatureDefinitions.Art.CONTAGION, SignatureDefinitions.Art.EYE,
                SignatureDefinitions.Art.REBOUND, SignatureDefinitions.Art.GRAVITY, SignatureDefinitions.Art.SEED)
                .contains(spec.art())) {
            SkillFeedback.success(player, spec.id(), player.position());
        }
    }

    /**
     * Mob-sized version of the chargePath test for a single spot: every block is loaded, usable
     * and free of fluid, the box has no collision, and there is support within 0.15 below.
     */
    private static boolean safeMob(ServerPlayer player, Mob mob, Vec3 point) {
        AABB box = mob.getBoundingBox().move(point.subtract(mob.position()));
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!player.level().hasChunkAt(pos) || !WorldService.mayUse(player, pos)
                    || !player.level().getFluidState(pos).isEmpty()) {
                return false;
            }
        }
        return player.level().noCollision(mob, box)
                && player.level().findSupportingBlock(mob, box.move(0.0, -0.15, 0.0)).isPresent();
    }

    /**
     * Enemies whose box, grown by 0.3, crosses the charge line at waist height (0.9), with a clear
     * line from start; the nearest to start come first, up to the cap.
     */
    private static List<LivingEntity> lineTargets(ServerPlayer player, Vec3 start, Vec3 end, double radius, int cap) {
        return player.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(radius),
                        target -> SkillTargets.enemy(player, target) && target.getBoundingBox().inflate(0.3)
                                .clip(start.add(0.0, 0.9, 0.0), end.add(0.0, 0.9, 0.0)).isPresent()
                                && clear(player, start.add(0.0, 1.0, 0.0), target.getEyePosition()))
                .stream().sorted(Comparator.comparingDouble(target -> target.position().distanceToSqr(start)))
                .limit(cap).toList();
    }

    private static Vec3 rayEnd(ServerPlayer player, double range, Vec3 direction) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(direction.scale(range));
        // A disallowed line collapses the ray to its start; a block hit shortens it to the hit
        // point.
        if (!ExpansionPowers.lineAllowed(player, start, end)) return start;
        BlockHitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
    }

    private static List<LivingEntity> rayTargets(ServerPlayer player, SignatureDefinitions.Spec spec, Vec3 direction) {
        Vec3 start = player.getEyePosition();
        Vec3 end = rayEnd(player, spec.range(), direction);
        List<LivingEntity> candidates = player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(0.2), target -> target != player && target.isAlive() && !target.isSpectator()
                        && target.getBoundingBox().inflate(0.1).clip(start, end).isPresent());
        // Checked nearest first; the loop stops at the first candidate that fails the enemy test,
        // so a closer non-enemy shields everything behind it, and it also stops at the cap.
        candidates.sort(Comparator.comparingDouble(player::distanceToSqr));
        List<LivingEntity> targets = new ArrayList<>();
        for (LivingEntity living : candidates) {
            if (!enemy(player, living, spec.range()) || targets.size() >= spec.cap()) break;
            targets.add(living);
        }
        return targets;
    }

    private static void suppress(ServerPlayer owner, SignatureDefinitions.Spec spec, Mob mob, boolean flee, boolean wake) {
        // An existing lease on this mob, from any owner, is released first; release may restore
        // the old prior target, which the new lease then records as its own prior.
        Lease old = LEASES.remove(mob.getUUID());
        if (old != null) release(old);
        Lease lease = new Lease(owner, spec, mob, flee, wake);
        LEASES.put(mob.getUUID(), lease);
        // Clearing the target and stopping navigation take effect at once; tickLeases and the
        // target handler keep it that way while the lease lasts.
        mob.setTarget(null);
        mob.getNavigation().stop();
        effect(mob, MobEffects.GLOWING, spec.durationTicks(), 0);
    }

    /**
     * Does nothing if the mob is dead or removed, has already picked a new target, or is tagged
     * lotm_owned. Otherwise it stops navigation and restores the prior target if that target is
     * alive, in the same level and attackable.
     */
    private static void release(Lease lease) {
        Mob mob = lease.mob;
        if (!mob.isAlive() || mob.isRemoved() || mob.getTarget() != null || mob.entityTags().contains("lotm_owned")) {
            return;
        }
        mob.getNavigation().stop();
        if (lease.prior != null && lease.prior.isAlive() && lease.prior.level() == mob.level()
                && mob.canAttack(lease.prior)) {
            mob.setTarget(lease.prior);
        }
    }

    /**
     * A mob may stay leased only while it is vulnerable, not allied to the owner, free of the four
     * service or ownership tags, not spent or contained, and, when it carries a drop contract,
     * only if its expedition owner string equals the owner's UUID.
     */
    private static boolean leaseTargetValid(Lease lease) {
        Mob mob = lease.mob;
        CompoundTag data = mob.getPersistentData();
        return !mob.isInvulnerable() && !mob.isAlliedTo(lease.owner) && Collections.disjoint(mob.entityTags(),
                Set.of("lotm_service_npc", "lotm_owned", "lotm_summoned", "lotm_training"))
                && !data.getBooleanOr("lotm_spent", false)
                && !data.getBooleanOr("lotm_contained", false)
                && (!data.getBooleanOr("lotm_drop_contract", false)
                || data.getStringOr("lotm_expedition_owner", "").equals(lease.owner.getUUID().toString()));
    }

    /**
     * Handles only this player's leases. A lease ends on invalid owner state, expiry, death, a
     * failed leaseTargetValid, a different level, more than 32 blocks of distance, a forbidden
     * block, or, for wake leases, health below the recorded value.
     */
    private static void tickLeases(ServerPlayer player) {
        Iterator<Lease> iterator = LEASES.values().iterator();
        while (iterator.hasNext()) {
            Lease lease = iterator.next();
            if (lease.owner != player) continue;
            Mob mob = lease.mob;
            if (!valid(player, lease.epoch, lease.dimension) || now(player) >= lease.until || !mob.isAlive()
                    || !leaseTargetValid(lease) || mob.level() != player.level()
                    || mob.distanceToSqr(player) > 32.0 * 32.0 || !WorldService.mayUse(player, mob.blockPosition())
                    || lease.wake && mob.getHealth() < lease.health) {
                iterator.remove();
                release(lease);
                continue;
            }
            // The target is cleared every tick, so AI goals that pick targets directly are undone.
            mob.setTarget(null);
            if (lease.flee) {
                Vec3 away = mob.position().subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize();
                Vec3 point = mob.position().add(away.scale(4.0));
                // Fleeing mobs get a new path 4 blocks away every fifth game tick, plus a 0.12
                // push only when the spot 0.3 ahead is also safe.
                if (now(player) % 5L == 0 && safeMob(player, mob, point)
                        && ExpansionPowers.lineAllowed(player, mob.position(), point)) {
                    mob.getNavigation().moveTo(point.x, point.y, point.z, 1.2);
                    Vec3 nudge = mob.position().add(away.scale(0.3));
                    if (safeMob(player, mob, nudge)) {
                        mob.setDeltaMovement(mob.getDeltaMovement().add(away.scale(0.12)));
                        mob.syncVelocity = true;
                    }
                }
            } else {
                mob.getNavigation().stop();
                // Non-fleeing mobs keep only their vertical motion, so they fall but cannot walk.
                mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.0, 1.0, 0.0));
            }
        }
    }

    /**
     * REBOUND's ward follows the player one block up, EYE floats 1.3 above its point, and the
     * other arts sit 0.3 above it.
     */
    private static Vec3 anchor(Follow follow) {
        return follow.spec.art() == SignatureDefinitions.Art.REBOUND
                ? follow.owner.position().add(0.0, 1.0, 0.0)
                : follow.at.add(0.0, follow.spec.art() == SignatureDefinitions.Art.EYE ? 1.3 : 0.3, 0.0);
    }

    private static void put(Follow follow) {
        // Only one Follow per player: a replaced follow just loses its visual and gets none of its
        // ending effects, so a replaced SEED never detonates.
        Follow old = FOLLOWS.put(follow.owner.getUUID(), follow);
        if (old != null) SkillActions.end(old.owner, old.visual);
        follow.visual = SkillActions.start(follow.owner, follow.spec.id(), ActionVisual.Profile.WARD, "ward",
                anchor(follow), anchor(follow), 8);
    }

    private static void detonate(Follow follow) {
        if (!valid(follow.owner, follow.epoch, follow.dimension) || !follow.owner.level().hasChunkAt(BlockPos.containing(follow.at))
                || !WorldService.mayUse(follow.owner, BlockPos.containing(follow.at))) return;
        // Hits up to cap enemies within radius of the seed and adds 3 seconds of weakness.
        for (LivingEntity living : enemies(follow.owner, follow.at, follow.spec.radius(), follow.spec.cap())) {
            PowerDamage.hurt(follow.owner, follow.spec.id(), living, follow.spec.damage());
            effect(living, MobEffects.WEAKNESS, 60, 0);
        }
        SkillActions.end(follow.owner, follow.visual);
        cue(follow.owner, follow.spec, follow.at.add(0.0, 0.3, 0.0), follow.at.add(0.0, 2.0, 0.0), ActionVisual.Profile.IMPACT);
        SkillFeedback.success(follow.owner, follow.spec.id(), follow.at);
    }

    /**
     * Per-tick driver for the player's Follow. It drops the follow when the owner is invalid, has
     * lost the ability, or is more than 32 blocks from at; that includes REBOUND, whose at is the
     * cast position. It then handles expiry, applies per-tick GRAVITY and REBOUND work, refreshes
     * the visual every 4 ticks, and runs the art's pulse once next is reached.
     */
    private static void tickFollow(ServerPlayer player) {
        Follow follow = FOLLOWS.get(player.getUUID());
        if (follow == null) return;
        long tick = now(player);
        if (!valid(player, follow.epoch, follow.dimension)
                || !PlayerService.state(player).availableAbilityIds().contains(follow.spec.id())
                || player.position().distanceToSqr(follow.at) > 32.0 * 32.0) {
            FOLLOWS.remove(player.getUUID());
            SkillActions.end(player, follow.visual);
            return;
        }
        if (tick >= follow.until) {
            FOLLOWS.remove(player.getUUID());
            // On expiry a SEED still detonates; every other art just ends its visual.
            if (follow.spec.art() == SignatureDefinitions.Art.SEED) detonate(follow);
            else SkillActions.end(player, follow.visual);
            return;
        }
        if (follow.spec.art() == SignatureDefinitions.Art.GRAVITY) {
            for (UUID id : follow.targets) {
                LivingEntity living = entity(player, id);
                // Airborne, non-boss tracked enemies still in range and in sight gain -0.25
                // vertical velocity every tick.
                if (enemy(player, living, follow.spec.range()) && !living.onGround() && !SkillTargets.boss(living)) {
                    living.setDeltaMovement(living.getDeltaMovement().add(0.0, -0.25, 0.0));
                    living.syncVelocity = true;
                }
            }
        }
        if (follow.spec.art() == SignatureDefinitions.Art.REBOUND) {
            // Candidates are live projectiles owned by mobs within radius of the player and in
            // clear view.
            for (Projectile projectile : player.level().getEntitiesOfClass(Projectile.class,
                    player.getBoundingBox().inflate(follow.spec.radius()),
                    candidate -> candidate.isAlive() && candidate.getOwner() instanceof Mob
                            && player.distanceToSqr(candidate) <= follow.spec.radius() * follow.spec.radius()
                            && clear(player, player.getEyePosition(), candidate.position()))) {
                if (follow.charges <= 0) break;
                // The shooter must be a living enemy in the same level, within range and in clear
                // line from the projectile, and the projectile must not already carry the
                // reflected marker, so no projectile bounces twice.
                if (!(projectile.getOwner() instanceof LivingEntity owner) || owner.level() != player.level()
                        || player.distanceToSqr(owner) > follow.spec.range() * follow.spec.range()
                        || !clear(player, projectile.position(), owner.getEyePosition())
                        || !SkillTargets.enemy(player, owner)
                        || projectile.getPersistentData().getBooleanOr("lotm_signature_reflected", false)) continue;
                // Keeps the projectile's own speed, clamped to between 0.4 and 3.0, and aims it at
                // the shooter's eyes with the player as its new owner.
                double speed = Math.max(0.4, Math.min(3.0, projectile.getDeltaMovement().length()));
                projectile.setOwner(player);
                projectile.setDeltaMovement(owner.getEyePosition().subtract(projectile.position()).normalize().scale(speed));
                projectile.syncVelocity = true;
                projectile.getPersistentData().putBoolean("lotm_signature_reflected", true);
                follow.charges--;
                cue(player, follow.spec, projectile.position(), owner.getEyePosition(), ActionVisual.Profile.PROJECTILE);
            }
            // The ward ends as soon as its last charge is spent.
            if (follow.charges == 0) {
                FOLLOWS.remove(player.getUUID());
                SkillActions.end(player, follow.visual);
                return;
            }
        }
        // Visual refresh every 4 game ticks, independent of the pulse schedule.
        if (tick % 4 == 0) SkillActions.update(player, follow.visual, "ward", anchor(follow), anchor(follow), 8);
        if (tick < follow.next) return;
        switch (follow.spec.art()) {
            case TETHER -> {
                // TETHER always holds exactly one target, added in resolve.
                LivingEntity target = entity(player, follow.targets.iterator().next());
                if (!enemy(player, target, follow.spec.range())) {
                    FOLLOWS.remove(player.getUUID());
                    SkillActions.end(player, follow.visual);
                    return;
                }
                float before = target.getHealth();
                // Each pulse deals a third of spec damage and heals half of the health actually
                // removed, capped by the remaining budget: 9 damage gives 3 per pulse, and 3 dealt
                // heals up to 1.5.
                PowerDamage.hurt(player, follow.spec.id(), target, follow.spec.damage() / 3.0F);
                float dealt = Math.max(0.0F, before - target.getHealth());
                float playerBefore = player.getHealth();
                player.heal(Math.min(follow.healing, dealt * 0.50F));
                float healed = Math.max(0.0F, player.getHealth() - playerBefore);
                follow.healing -= healed;
                SkillFeedback.healing(player, follow.spec.id(), player, healed);
                cue(player, follow.spec, target.getEyePosition(), player.getEyePosition(), ActionVisual.Profile.PROJECTILE);
                follow.next = tick + 20L;
                // Three pulses 20 ticks apart, after which the tether ends.
                if (++follow.pulses >= 3) {
                    FOLLOWS.remove(player.getUUID());
                    SkillActions.end(player, follow.visual);
                }
            }
            case EYE -> {
                for (LivingEntity living : enemies(player, follow.at, follow.spec.radius(), follow.spec.cap())) {
                    // The 30-tick glow renewed every 20 ticks overlaps, so marked enemies keep
                    // glowing while the eye lasts.
                    effect(living, MobEffects.GLOWING, 30, 0);
                }
                follow.next = tick + 20L;
            }
            case SEED -> {
                // A cap of 1 is enough to ask whether any enemy is in radius; finding one
                // detonates early, otherwise the check repeats in 10 ticks.
                if (!enemies(player, follow.at, follow.spec.radius(), 1).isEmpty()) {
                    FOLLOWS.remove(player.getUUID());
                    detonate(follow);
                } else {
                    follow.next = tick + 10L;
                }
            }
            case CONTAGION -> {
                // Iterates over a copy because the loop adds new UUIDs to targets.
                List<UUID> current = new ArrayList<>(follow.targets);
                for (UUID id : current) {
                    LivingEntity living = entity(player, id);
                    // Each tracked enemy within 24 blocks takes 3 damage, and its neighbours
                    // within 3 blocks join the set until it reaches cap.
                    if (!enemy(player, living, 24.0)) continue;
                    PowerDamage.hurt(player, follow.spec.id(), living, 3.0F);
                    cue(player, follow.spec, living.position(), living.getEyePosition(), ActionVisual.Profile.IMPACT);
                    if (follow.targets.size() < follow.spec.cap()) {
                        for (LivingEntity next : enemies(player, living.position(), 3.0, follow.spec.cap())) {
                            if (follow.targets.size() < follow.spec.cap()) follow.targets.add(next.getUUID());
                        }
                    }
                }
                follow.next = tick + 40L;
                follow.pulses++;
            }
            // Arts with no pulse here, such as GRAVITY and REBOUND, only reschedule.
            default -> follow.next = tick + 20L;
        }
    }

    private static void launch(ServerPlayer player, SignatureDefinitions.Spec spec, LivingEntity target,
                               Vec3 direction, float damage) {
        List<Shot> shots = SHOTS.computeIfAbsent(player, ignored -> new ArrayList<>());
        // At most 6 shots per player are in flight; further launches do nothing.
        if (shots.size() >= 6) return;
        shots.add(new Shot(player, spec, PlayerService.state(player).epoch(), dimension(player), player.getEyePosition(),
                direction.normalize(), target == null ? null : target.getUUID(), damage, 0,
                BuiltInRegistries.ITEM.getKey(player.getOffhandItem().getItem()).toString(),
                SkillActions.start(player, spec.id(), ActionVisual.Profile.PROJECTILE, "travel",
                        player.getEyePosition(), player.getEyePosition().add(direction.normalize()), 6)));
    }

    private static void tickShots(ServerPlayer player) {
        List<Shot> shots = SHOTS.get(player);
        if (shots == null) return;
        List<Shot> next = new ArrayList<>();
        for (Shot shot : shots) {
            // A shot covers 2 blocks per tick, for at most 16 steps and at most its range: at
            // range 20 the remaining distance runs 20, 18, ..., and the step at 2 is the last.
            double remaining = shot.spec.range() - shot.age * 2.0;
            if (!valid(player, shot.epoch, shot.dimension) || shot.age >= 16 || remaining <= 0) {
                SkillActions.end(player, shot.visual);
                continue;
            }
            Vec3 direction = shot.direction;
            LivingEntity homing = entity(player, shot.target);
            if (shot.spec.art() == SignatureDefinitions.Art.VOLLEY && enemy(player, homing, shot.spec.range())) {
                // VOLLEY homing mixes 80% of the current heading with 20% toward the target's eyes
                // each tick, as long as the target is still a valid enemy.
                direction = direction.scale(0.8).add(homing.getEyePosition().subtract(shot.at).normalize().scale(0.2)).normalize();
            }
            Vec3 end = shot.at.add(direction.scale(Math.min(2.0, remaining)));
            if (!ExpansionPowers.lineAllowed(player, shot.at, end)) {
                SkillActions.end(player, shot.visual);
                continue;
            }
            BlockHitResult hit = player.level().clip(new ClipContext(shot.at, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.BLOCK) end = hit.getLocation();
            // A non-reassigned copy of end that the lambdas below can capture.
            Vec3 max = end;
            List<LivingEntity> candidates = player.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(shot.at, end).inflate(0.3), living -> living != player && living.isAlive()
                            && !living.isSpectator() && living.getBoundingBox().inflate(0.15).clip(shot.at, max).isPresent());
            // Sorted by where the segment first enters each box, so the shot strikes whatever it
            // meets first.
            candidates.sort(Comparator.comparingDouble(living -> living.getBoundingBox().inflate(0.15)
                    .clip(shot.at, max).orElse(max).distanceToSqr(shot.at)));
            SkillActions.update(player, shot.visual, "travel", shot.at, end, 6);
            if (!candidates.isEmpty()) {
                SkillActions.end(player, shot.visual);
                LivingEntity living = candidates.getFirst();
                // The first entity hit consumes the shot, even when it is not an enemy and takes
                // no damage.
                if (!SkillTargets.enemy(player, living)) continue;
                float damage = shot.damage + (shot.spec.art() == SignatureDefinitions.Art.THUNDER
                        && living.isInWaterOrRain() ? 3 : 0);
                PowerDamage.hurt(player, shot.spec.id(), living, damage);
                if (shot.spec.art() == SignatureDefinitions.Art.THUNDER) {
                    // THUNDER chains to up to cap - 1 other enemies around the struck one that are
                    // also within range of the player, dealing 9 to wet targets and 6 otherwise;
                    // the primary hit gains +3 when wet.
                    for (LivingEntity other : enemies(player, living.position(), shot.spec.radius(), shot.spec.cap()).stream()
                            .filter(other -> other != living && player.distanceToSqr(other) <= shot.spec.range() * shot.spec.range())
                            .limit(Math.max(0, shot.spec.cap() - 1)).toList()) {
                        PowerDamage.hurt(player, shot.spec.id(), other, other.isInWaterOrRain() ? 9.0F : 6.0F);
                        cue(player, shot.spec, living.getEyePosition(), other.getEyePosition(), ActionVisual.Profile.PROJECTILE);
                    }
                }
                if (shot.spec.art() == SignatureDefinitions.Art.SYNTHESIS) {
                    String id = shot.sample;
                    if (id.equals("minecraft:blaze_powder")) living.igniteForSeconds(3.0F);
                    else if (id.equals("minecraft:snowball")) effect(living, MobEffects.SLOWNESS, 60, 1);
                    else if (id.equals("minecraft:amethyst_shard")) {
                        living.getPersistentData().putLong("lotm_spell_silence_until", now(player) + 40L);
                    }
                }
            } else if (hit.getType() == HitResult.Type.MISS && remaining > 2.0) {
                next.add(new Shot(player, shot.spec, shot.epoch, shot.dimension, end, direction, shot.target, shot.damage,
                        shot.age + 1, shot.sample, shot.visual));
            } else {
                SkillActions.end(player, shot.visual);
            }
        }
        // The list is rebuilt every tick; once it is empty the player's entry is removed.
        if (next.isEmpty()) SHOTS.remove(player);
        else SHOTS.put(player, next);
    }

    /**
     * Grows crops by one age stage in a 9x3x9 box around the player, up to cap crops. It needs at
     * least one bone meal and spends exactly one on the first success, however many crops grow.
     * Each growth is announced as a placement event so that protection listeners can veto it.
     */
    private static void cultivate(ServerPlayer player, SignatureDefinitions.Spec spec) {
        if (player.getInventory().countItem(Items.BONE_MEAL) == 0) return;
        int consumed = 0;
        for (BlockPos scan : BlockPos.betweenClosed(player.blockPosition().offset(-4, -1, -4),
                player.blockPosition().offset(4, 1, 4))) {
            // betweenClosed reuses a mutable position, so a fixed copy is taken before it is
            // stored in the snapshot and the event.
            BlockPos pos = scan.immutable();
            BlockState state = player.level().getBlockState(pos);
            if (!(state.getBlock() instanceof CropBlock crop) || crop.isMaxAge(state)
                    || !player.level().getWorldBorder().isWithinBounds(pos)
                    || !WorldService.mayUse(player, pos)
                    || !clear(player, player.getEyePosition(), Vec3.atCenterOf(pos))) continue;
            BlockState target = crop.getStateForAge(crop.getAge(state) + 1);
            // Listeners see the grown crop from both getPlacedBlock and getState, rather than the
            // block currently in place.
            BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(player.level().dimension(),
                    player.level(), pos), player.level().getBlockState(pos.below()), player) {
                @Override
                public BlockState getPlacedBlock() {
                    return target;
                }

                public BlockState getState() {
                    return target;
                }
            };
            NeoForge.EVENT_BUS.post(event);
            // Skips the crop if the event was cancelled, if a listener changed the block, if
            // permission was lost, if there is no bone meal left for the first growth, or if
            // setBlock fails.
            if (event.isCanceled() || !player.level().getBlockState(pos).equals(state)
                    || !WorldService.mayUse(player, pos)
                    || (consumed == 0 && player.getInventory().countItem(Items.BONE_MEAL) == 0)
                    || !player.level().setBlock(pos, target, 3)) continue;
            if (consumed == 0) consumeBoneMeal(player);
            player.level().levelEvent(1505, pos, 0);
            if (++consumed >= spec.cap()) break;
        }
    }

    private static void consumeBoneMeal(ServerPlayer player) {
        // Takes one bone meal from the first matching slot in slot order.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (candidate.is(Items.BONE_MEAL)) {
                candidate.shrink(1);
                return;
            }
        }
    }

    /**
     * Asked by other systems whether a mob should hold off attacking. The two revamp systems are
     * checked first, then a lease on this exact mob instance whose owner is valid, in the same
     * level and not expired.
     */
    public static boolean suppressesMobCombat(Mob mob) {
        if (NightmareArts.suppresses(mob)) return true;
        if (HuntNocturne.suppresses(mob)) return true;
        Lease lease = LEASES.get(mob.getUUID());
        return lease != null && lease.mob == mob && mob.level() == lease.owner.level() && valid(lease.owner, lease.epoch, lease.dimension)
                && now(lease.owner) < lease.until;
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        Lease lease = LEASES.get(event.getEntity().getUUID());
        if (lease != null && valid(lease.owner, lease.epoch, lease.dimension) && now(lease.owner) < lease.until) {
            // While the lease runs, any new target is replaced with none, whoever it would have
            // been.
            event.setNewAboutToBeSetTarget(null);
        }
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Pre event) {
        // Only a plain player attack counts: the damage type is PLAYER_ATTACK, the direct entity
        // is the player, it is not scripted PowerDamage, the target is an enemy, and the damage is
        // positive.
        if (!event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || PowerDamage.scripted() || event.getSource().getDirectEntity() != player
                || !SkillTargets.enemy(player, event.getEntity()) || event.getNewDamage() <= 0.0F) return;
        // The intent is removed on the first qualifying hit even when it has already expired, so
        // it can apply at most once.
        Intent intent = INTENTS.remove(player);
        if (intent != null && valid(player, intent.epoch, intent.dimension) && now(player) < intent.until) {
            event.setNewDamage(event.getNewDamage() + intent.bonus);
        }
    }

    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post event) {
        // Any health damage to a player breaks their channel.
        if (event.getHealthDamage() > 0.0F && event.getEntity() instanceof ServerPlayer player) cancel(player);
        if (event.getHealthDamage() > 0.0F) {
            Lease lease = LEASES.get(event.getEntity().getUUID());
            // Health damage to a mob under a wake lease frees it at once, without waiting for
            // tickLeases.
            if (lease != null && lease.wake) {
                LEASES.remove(lease.mob.getUUID());
                release(lease);
            }
        }
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        // Records only kills by a player of hostile mobs, ecology threats or mobs targeting that
        // player. Owned and summoned mobs are excluded, the player must have the archive ability,
        // and the kill must be within 16 blocks (squared distance 256) on a usable block.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || !(event.getEntity() instanceof Mob mob)
                || !(mob instanceof Enemy || WorldService.isEcologyThreat(player, mob) || mob.getTarget() == player)
                || mob.entityTags().contains("lotm_owned") || mob.entityTags().contains("lotm_summoned")
                || !PlayerService.state(player).availableAbilityIds().contains("death_5_arquivo_dos_mortos")
                || player.distanceToSqr(mob) > 256.0 || !WorldService.mayUse(player, mob.blockPosition())) return;
        Deque<Corpse> archive = CORPSES.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        // Stale entries are pruned before each insert, and each mob is recorded once.
        archive.removeIf(corpse -> corpse.until <= now(player) || corpse.epoch != PlayerService.state(player).epoch());
        if (archive.stream().noneMatch(corpse -> corpse.source.equals(mob.getUUID()))) {
            // Keeps the three most recent kills, dropping the oldest; each lasts 1200 ticks.
            if (archive.size() >= 3) archive.removeFirst();
            archive.addLast(new Corpse(mob.getUUID(), PlayerService.state(player).epoch(), now(player) + 1200L, mob));
        }
    }

    /**
     * Returns the lease count only when the lotm.smoke system property is true; otherwise it
     * throws.
     */
    public static int leasesForSmoke() {
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("fixture_only");
        }
        return LEASES.size();
    }
}
