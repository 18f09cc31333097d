/*
 * Runs four sea abilities for a player: a charged lightning bolt, a cone-shaped song, passive
 * scales, and a ground zone that pulses twice. Each player gets a State in a weak map. state()
 * builds it lazily and rebuilds it when the captured context no longer validates or the player
 * changes level. cast() stores a Prep with a finish tick. tick() draws charge particles, aborts
 * when a mob has hit the player or permission is lost, and on the finish tick dispatches to
 * lightning, song or zone; a zone then lives 80 ticks. Event handlers shrink incoming damage and
 * knockback while scales last, interrupt charging on health loss, and bend arrows fired by
 * noise-marked owners.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public final class SeaTempest {
    /**
     * Ability ids handled here; cast and secondary ignore any other id. The scales id is passive:
     * cast accepts it and does nothing, and the pool is armed through scaled.
     */
    private static final Set<String> IDS = Set.of(
            "revamp_tirano_relampago",
            "revamp_tirano_canto",
            "revamp_tirano_escamas",
            "revamp_tirano_trovao_submerso");

    /**
     * Pending cast. until is the tick it resolves; aim is the look vector frozen at cast start, so
     * the effect fires where the player looked then, not where they look at resolve. at is set
     * only for the zone ability. hurt snapshots the last-hurt-by-mob timestamp so tick can detect
     * a mob hit during the charge.
     */
    private record Prep(String id, int mode, long until, Vec3 aim, BlockPos at, int hurt) {
    }

    /**
     * Rectangular ground area centred on at. Its long axis is face and its short axis is side; wet
     * widens the short axis and the validation grid.
     */
    private static final class Zone {
        final Vec3 at;
        final Vec3 face;
        final Vec3 side;
        final long start;
        final boolean wet;
        /**
         * Pulse count per entity. pulse caps each UUID at 2 hits and the map at 4 distinct
         * entities.
         */
        final Map<UUID, Integer> hits = new LinkedHashMap<>();
        /**
         * Pulses fired so far (0, 1 or 2), advanced by tick at start+20 and start+60.
         */
        int pulse;

        Zone(Vec3 at, Vec3 face, long start, boolean wet) {
            this.at = at;
            this.face = face;
            this.start = start;
            this.wet = wet;
            // side is face turned 90 degrees in the horizontal plane: face (0,0,1) gives side
            // (1,0,0). Their dot product is face.x*face.z - face.z*face.x = 0, and the length is
            // unchanged.
            this.side = new Vec3(face.z, 0.0, -face.x);
        }
    }

    /**
     * Per-player runtime data. context and world are snapshots that state() compares against the
     * live player to decide whether this object is stale.
     */
    private static final class State {
        final RevampRuntime.Context context;
        final Object world;
        Prep prep;
        Zone zone;
        int lightning;
        int song;
        /**
         * Absorb pool in health points, set to 4 by scaled and drained by incoming; it only counts
         * while scalesUntil is in the future.
         */
        float scales;
        long scalesUntil;
        long scaleVisualUntil;
        Display.ItemDisplay scaleVisual;

        State(ServerPlayer player) {
            this.context = RevampRuntime.Context.capture(player);
            this.world = player.level();
            // Modes persist in player data and are clamped so a stored value out of range still
            // selects a valid mode; the song keeps its third mode for a Tyrant 4.
            this.lightning = Math.clamp(player.getPersistentData().getIntOr("lotm_sea_lightning", 0), 0, 1);
            this.song = Math.clamp(player.getPersistentData().getIntOr("lotm_sea_song", 0), 0,
                    CataclysmArts.acquired(player) ? 2 : 1);
        }
    }

    /**
     * Keyed weakly so an unreferenced player object drops its entry; clear also removes entries
     * explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    public static Set<String> ids() {
        return IDS;
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(SeaTempest.class);
    }

    /**
     * A stale state is first cleared, which cancels the preparation, drops the zone and removes
     * the scale visual. The fresh State then re-reads both modes from persistent data.
     */
    private static State state(ServerPlayer player) {
        State state = STATES.get(player);
        if (state != null && (!state.context.valid(player) || state.world != player.level())) {
            clear(player);
            state = null;
        }
        if (state == null) {
            state = new State(player);
            STATES.put(player, state);
        }
        return state;
    }

    /**
     * Only a pending preparation counts as busy. An active zone or scales count only toward
     * sustained.
     */
    public static boolean busy(ServerPlayer player) {
        State state = STATES.get(player);
        return state != null && state.prep != null;
    }

    /**
     * && binds tighter than ||, so this reads busy || (state != null && (zone != null || (scales >
     * 0 && scalesUntil > now))).
     */
    public static boolean sustained(ServerPlayer player) {
        State state = STATES.get(player);
        return busy(player) || state != null
                && (state.zone != null || state.scales > 0.0F && state.scalesUntil > RevampSupport.now(player));
    }

    /**
     * Arms the scales after one of the four listed abilities is used, but only if scales are
     * acquired and the cooldown has passed. The cooldown lives in persistent data, so it survives
     * a State rebuild. Example: armed at tick 1000, the pool lasts until 1060; at tick 1200 the
     * check 1200 > 1200 is false, so it can arm again.
     */
    public static void scaled(ServerPlayer player, String source) {
        if (!RevampModules.acquired(PlayerService.state(player), "revamp_tirano_escamas")
                || !Set.of("revamp_tirano_vento", "revamp_tirano_lamina",
                        "revamp_tirano_pressao", "revamp_tirano_agua").contains(source)
                || player.getPersistentData().getLongOr("lotm_sea_scales_ready", 0L) > RevampSupport.now(player)) {
            return;
        }
        State state = state(player);
        state.scales = 4.0F;
        state.scalesUntil = RevampSupport.now(player) + 60L;
        player.getPersistentData().putLong("lotm_sea_scales_ready", RevampSupport.now(player) + 200L);
    }

    /**
     * Wet means in water or rain, or carrying a timed wet marker. The marker is compared with
     * overworld game time, not with the entity's own level.
     */
    public static boolean wet(LivingEntity entity) {
        return entity.isInWaterOrRain()
                || entity.getPersistentData().getLongOr("lotm_sea_wet_until", 0L)
                > entity.level().getServer().overworld().getGameTime();
    }

    /**
     * While the noise marker set by the song's non-zero modes is in the future, the direction
     * turns 0.12 radians about the Y axis. The sign comes from the parity of the UUID's low bits,
     * so each entity always drifts the same way. A negative odd value gives % 2 == -1, which also
     * takes the negative turn.
     */
    public static Vec3 aim(LivingEntity person, Vec3 direction) {
        return person.getPersistentData().getLongOr("lotm_ocean_noise", 0L)
                > person.level().getServer().overworld().getGameTime()
                ? direction.yRot((float) (person.getUUID().getLeastSignificantBits() % 2L == 0L ? 0.12 : -0.12))
                : direction;
    }

    /**
     * Returns false only for foreign ids. Every refusal still returns true after informing the
     * player. state() runs before the checks, so a State exists even when the cast is refused.
     */
    public static boolean cast(ServerPlayer player, String id) {
        if (!IDS.contains(id)) {
            return false;
        }
        if (id.equals("revamp_tirano_escamas")) {
            return true;
        }
        State state = state(player);
        if (!ArcaneGeometry.canCast(player, id) || busy(player)) {
            RevampSupport.tell(player, "unavailable");
            return true;
        }
        int mode = id.equals("revamp_tirano_relampago") ? state.lightning : state.song;
        BlockPos at = null;
        // The zone needs a valid floor at cast time. The position is stored in the Prep and
        // validated again when the zone is built.
        if (id.equals("revamp_tirano_trovao_submerso")) {
            at = surface(player);
            if (at == null) {
                SeaArts.say(player, "zone_floor");
                return true;
            }
        }
        // Lightning charges 16 ticks in mode 0 and 30 in mode 1; the song and the zone charge 20.
        int ticks = id.equals("revamp_tirano_relampago") ? mode == 0 ? 16 : 30 : 20;
        // aim() is applied once here, so a noise-marked caster keeps the skewed direction for the
        // whole charge.
        state.prep = new Prep(id, mode, RevampSupport.now(player) + ticks, aim(player, player.getLookAngle()),
                at, player.getLastHurtByMobTimestamp());
        CastingFocus.begin(player, ticks, 0.35);
        SkillFeedback.begin(player, id, ticks);
        return true;
    }

    /**
     * Refused while a preparation is pending. Modes are written to persistent data so a rebuilt
     * State restores them, and the client is re-synced afterwards.
     */
    public static void secondary(ServerPlayer player, String id) {
        if (!IDS.contains(id) || busy(player)) {
            return;
        }
        State state = state(player);
        if (id.equals("revamp_tirano_relampago")) {
            // Flips between 0 and 1.
            state.lightning = 1 - state.lightning;
            player.getPersistentData().putInt("lotm_sea_lightning", state.lightning);
            SeaArts.say(player, "lightning_mode", Component.translatable("lotm.sea.lightning." + state.lightning));
        }
        if (id.equals("revamp_tirano_canto")) {
            // A Tyrant 4 has a third mode, the song against artifacts that CataclysmSong plays.
            state.song = (state.song + 1) % (CataclysmArts.acquired(player) ? 3 : 2);
            player.getPersistentData().putInt("lotm_sea_song", state.song);
            SeaArts.say(player, "song_mode", Component.translatable("lotm.sea.song." + state.song));
        }
        OccultService.sync(player, false, "");
    }

    /**
     * Chains only from a wet primary to other wet hostiles within 4 blocks. The inflated box
     * pre-filters and distanceSqr <= 16 enforces the radius. Line of sight is measured from the
     * primary's eyes. Results are sorted nearest first and cut to two. This serves both the real
     * branches and the charge preview.
     */
    private static List<LivingEntity> branches(ServerPlayer player, LivingEntity primary) {
        if (!wet(primary)) {
            return List.of();
        }
        List<LivingEntity> found = player.level().getEntitiesOfClass(LivingEntity.class, primary.getBoundingBox().inflate(4.0),
                entity -> entity != primary && wet(entity) && SeaArts.hostile(player, entity, 28.0)
                        && entity.position().distanceToSqr(primary.position()) <= 16.0
                        && ArcaneGeometry.line(player, primary.getEyePosition(), entity.getEyePosition()));
        found.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(primary)));
        return found.stream().limit(2).toList();
    }

    /**
     * Hits only hostiles in line of sight from the given origin; branch damage therefore checks
     * sight from the primary, not from the caster.
     */
    private static void damage(ServerPlayer player, String id, LivingEntity target, float amount, Vec3 from) {
        if (!SeaArts.hostile(player, target, 32.0)
                || !ArcaneGeometry.line(player, from, target.getEyePosition())) {
            return;
        }
        if (target instanceof ServerPlayer) {
            // Players take at most 6 per hit: a 14-point bolt on a player becomes 6.
            amount = Math.min(amount, 6.0F);
        }
        float before = target.getHealth();
        // The lambda needs an effectively final variable, and amount may have been reassigned
        // above.
        float presented = amount;
        PowerDamage.tagged(id, () -> target.hurtServer(player.level(),
                player.level().damageSources().indirectMagic(player, player), presented));
        // Feedback uses the actual health drop, so reductions applied during the hurt call are
        // reflected. No impact is reported when health did not fall.
        float dealt = Math.max(0.0F, before - target.getHealth());
        if (dealt > 0.0F) {
            SkillFeedback.impact(player, id, target, dealt);
        }
    }

    /**
     * Resolves the bolt along the frozen aim out to 24 blocks. The cost is paid before the target
     * is checked, so a miss still spends it and only draws a line to the block hit or to the
     * 24-block point.
     */
    private static void lightning(ServerPlayer player, State state, Prep prep) {
        LivingEntity primary = ArcaneGeometry.target(player, prep.aim, 24.0);
        double cost = RevampModules.referenceCost(5, prep.mode == 0 ? 10.0 : 12.0);
        if (!SeaArts.paid(player, prep.id, cost)) {
            return;
        }
        if (primary == null) {
            BlockHitResult block = ArcaneGeometry.block(player, prep.aim, 24.0);
            Vec3 end = block.getType() == HitResult.Type.MISS
                    ? player.getEyePosition().add(prep.aim.scale(24.0)) : block.getLocation();
            ArcaneGeometry.particles(player, player.getEyePosition(), end, 0x8EE9FF);
            SeaArts.say(player, "miss");
            return;
        }
        // Mode 0 forks, mode 1 hits a single target harder. A wet primary takes 14 in mode 0, with
        // branches taking 5.6 each; a dry one takes 10 and 4. Mode 1 deals 17 wet or 13 dry with
        // no branches.
        List<LivingEntity> others = prep.mode == 0 ? branches(player, primary) : List.of();
        float amount = wet(primary) ? 14.0F : 10.0F;
        if (prep.mode == 1) {
            amount += 3.0F;
        }
        damage(player, prep.id, primary, amount, player.getEyePosition());
        ArcaneGeometry.particles(player, player.getEyePosition(), primary.getEyePosition(), 0xB8F7FF);
        for (LivingEntity other : others) {
            damage(player, prep.id, other, amount * 0.4F, primary.getEyePosition());
            ArcaneGeometry.particles(player, primary.getEyePosition(), other.getEyePosition(), 0x71CBEA);
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 0.45f, 1.4f);
    }

    /**
     * Returns whether a preparation was actually cancelled, so callers can tell whether anything
     * changed.
     */
    public static boolean interruptPreparation(ServerPlayer player) {
        State state = STATES.get(player);
        if (state == null || state.prep == null) {
            return false;
        }
        SkillFeedback.cancel(player, state.prep.id, "lotm.sea.interrupted");
        state.prep = null;
        CastingFocus.clear(player);
        return true;
    }

    /**
     * Affects hostiles within 12 blocks inside a cone around the frozen aim. A dot product above
     * 0.65 with the unit vector to the target means within about 49 degrees.
     */
    private static void song(ServerPlayer player, Prep prep) {
        if (!SeaArts.paid(player, prep.id, RevampModules.get(prep.id).cost())) {
            return;
        }
        int affected = 0;
        for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(12.0),
                candidate -> SeaArts.hostile(player, candidate, 12.0)
                        && prep.aim.dot(candidate.getEyePosition().subtract(player.getEyePosition()).normalize()) > 0.65)) {
            // The post-increment lets six entities through (counts 0 to 5) and stops at the
            // seventh.
            if (affected++ >= 6) {
                break;
            }
            long immune = entity.getPersistentData().getLongOr("lotm_ocean_song_immune", 0L);
            // Damage lands before the immunity test, so immune entities are still hurt. Only the
            // control effect is gated by the 200-tick immunity.
            damage(player, prep.id, entity, prep.mode == 0 ? 3.0F : 2.0F, player.getEyePosition());
            if (immune > RevampSupport.now(player)) {
                continue;
            }
            entity.getPersistentData().putLong("lotm_ocean_song_immune", RevampSupport.now(player) + 200L);
            if (prep.mode == 0) {
                if (ArcaneGeometry.ordinaryTarget(player, entity)) {
                    if (entity instanceof ServerPlayer other) {
                        // The non-short-circuit | makes both preparation trackers get interrupted
                        // even when the first one reports a cancel.
                        boolean changed = interruptPreparation(other)
                                | SeaArts.interruptPreparation(other);
                        if (ExpansionPowers.isChanneling(other.getUUID())) {
                            ExpansionPowers.cancel(other);
                            changed = true;
                        }
                        if (other.isUsingItem()) {
                            other.stopUsingItem();
                            changed = true;
                        }
                        if (changed) {
                            SeaArts.say(other, "interrupted");
                        }
                    } else if (entity instanceof Mob mob) {
                        mob.getNavigation().stop();
                        mob.stopUsingItem();
                    }
                    // A horizontal nudge of 0.3 along the aim. It is applied only when the move is
                    // allowed and the shifted box collides with nothing.
                    Vec3 push = prep.aim.multiply(1, 0, 1).normalize().scale(0.3);
                    if (ArcaneGeometry.allowed(player, entity.position(), entity.position().add(push))
                            && player.level().noCollision(entity, entity.getBoundingBox().move(push))) {
                        entity.setDeltaMovement(entity.getDeltaMovement().add(push));
                        entity.syncVelocity = true;
                    }
                }
            } else {
                // Modes other than 0 mark the target with noise for 40 ticks, which aim() uses to
                // skew its shots and arrows.
                entity.getPersistentData().putLong("lotm_ocean_noise", RevampSupport.now(player) + 40L);
                if (entity instanceof ServerPlayer other) {
                    SeaArts.say(other, "noise");
                }
            }
            ArcaneGeometry.particles(player, player.getEyePosition(), entity.getEyePosition(), 0x6FD5E1);
        }
        // Five fan rays 10 blocks long, spaced 0.2 radians apart from -0.4 to 0.4.
        for (int i = -2; i <= 2; i++) {
            ArcaneGeometry.particles(player, player.getEyePosition(),
                    player.getEyePosition().add(prep.aim.yRot(i * 0.2f).scale(10.0)), 0x9CE0EE);
        }
        player.level().playSound(null, player.blockPosition(),
                prep.mode == 0 ? SoundEvents.CONDUIT_ATTACK_TARGET : SoundEvents.TRIDENT_RETURN,
                SoundSource.PLAYERS, 0.7f, 0.65f);
    }

    /**
     * Casts a 16-block ray that stops at block colliders and any fluid, so a water surface counts.
     * Only a hit on an upward face that passes the area and support checks is accepted; otherwise
     * it returns null.
     */
    private static BlockPos surface(ServerPlayer player) {
        BlockHitResult hit = player.level().clip(new ClipContext(player.getEyePosition(),
                player.getEyePosition().add(player.getLookAngle().scale(16.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP
                || !ArcaneGeometry.allowed(player, player.getEyePosition(), hit.getLocation())) {
            return null;
        }
        BlockPos at = hit.getBlockPos();
        return supported(player, at) ? at.immutable() : null;
    }

    /**
     * A floor is usable when its chunk is loaded, both it and the block above may be used, it is
     * water or has a sturdy top face, and the space above has no collision shape.
     */
    private static boolean supported(ServerPlayer player, BlockPos at) {
        return player.level().hasChunkAt(at)
                && WorldService.mayUse(player, at) && WorldService.mayUse(player, at.above())
                && (player.level().getFluidState(at).is(FluidTags.WATER)
                || player.level().getBlockState(at).isFaceSturdy(player.level(), at, Direction.UP))
                && player.level().getBlockState(at.above()).getCollisionShape(player.level(), at.above()).isEmpty();
    }

    /**
     * Invalid once the caster is more than 32 blocks away (1024 = 32 squared). It also samples a
     * 3x3 grid: ±3.8 along face and ±1.4 (wet) or ±0.65 (dry) along side. Each sample needs a
     * supported floor and a clear line from the centre, both raised half a block. tick re-runs
     * this every tick, so breaking the floor ends the zone.
     */
    private static boolean validZone(ServerPlayer player, Zone zone) {
        if (player.position().distanceToSqr(zone.at) > 1024.0) {
            return false;
        }
        for (double x : new double[]{-3.8, 0.0, 3.8}) {
            for (double y : new double[]{-(zone.wet ? 1.4 : 0.65), 0.0, (zone.wet ? 1.4 : 0.65)}) {
                Vec3 target = zone.at.add(zone.face.scale(x)).add(zone.side.scale(y));
                // zone.at sits at the bottom of the block above the floor, so one block down from
                // each sample is the floor beneath it.
                BlockPos below = BlockPos.containing(target).below();
                if (!supported(player, below) || !ArcaneGeometry.line(player, zone.at.add(0.0, 0.5, 0.0),
                        target.add(0.0, 0.5, 0.0))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void zone(ServerPlayer player, State state, Prep prep) {
        // Wet if the floor block holds water or rain falls just above it.
        boolean wet = player.level().getFluidState(prep.at).is(FluidTags.WATER)
                || player.level().isRainingAt(prep.at.above());
        Vec3 face = prep.aim.multiply(1, 0, 1).normalize();
        // Looking almost straight up or down can leave the horizontal aim without unit length.
        // Such a vector falls back to +Z.
        if (face.lengthSqr() < 0.5) {
            face = new Vec3(0, 0, 1);
        }
        Zone zone = new Zone(Vec3.atBottomCenterOf(prep.at.above()), face, RevampSupport.now(player), wet);
        // Validity is checked before payment, and || short-circuits, so a bad floor costs nothing.
        // A failed payment ends silently here.
        if (!validZone(player, zone) || !SeaArts.paid(player, prep.id, RevampModules.get(prep.id).cost())) {
            if (!validZone(player, zone)) SeaArts.say(player, "zone_floor");
            return;
        }
        state.zone = zone;
        SeaArts.say(player, wet ? "zone_wet" : "zone_dry");
    }

    /**
     * Projects the offset onto both axes. The zone reaches 4 blocks along face, 1.5 (wet) or 0.75
     * (dry) along side, and -0.3 to 2 vertically. Example: a zone facing +Z with an entity at
     * offset (1.2, 0.5, 3) gives side 1.2 and face 3, so it is inside when wet and outside when
     * dry.
     */
    private static boolean inside(Zone zone, LivingEntity entity) {
        Vec3 relative = entity.position().subtract(zone.at);
        return Math.abs(relative.dot(zone.face)) <= 4.0
                && Math.abs(relative.dot(zone.side)) <= (zone.wet ? 1.5 : 0.75)
                && relative.y >= -0.3 && relative.y <= 2.0;
    }

    private static void pulse(ServerPlayer player, Zone zone) {
        // A 6-block search box covers the zone corners, which lie about 4.3 blocks from the
        // centre.
        List<LivingEntity> found = player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(zone.at, zone.at).inflate(6.0),
                entity -> SeaArts.hostile(player, entity, 32.0) && inside(zone, entity)
                        && ArcaneGeometry.line(player, zone.at.add(0, 0.5, 0), entity.getEyePosition()));
        // Sorted nearest first, so the four-entity cap favours closer targets.
        found.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(zone.at)));
        for (LivingEntity entity : found) {
            int count = zone.hits.getOrDefault(entity.getUUID(), 0);
            // Skips an entity already hit twice, or a new entity once four distinct ones have been
            // recorded.
            if (count >= 2 || !zone.hits.containsKey(entity.getUUID()) && zone.hits.size() >= 4) {
                continue;
            }
            zone.hits.put(entity.getUUID(), count + 1);
            damage(player, "revamp_tirano_trovao_submerso", entity, 3.0F, zone.at.add(0, 0.5, 0));
            if (ArcaneGeometry.ordinaryTarget(player, entity)) {
                // Cuts horizontal velocity to half in a wet zone or three quarters in a dry one,
                // keeping vertical velocity.
                Vec3 v = entity.getDeltaMovement().multiply(zone.wet ? 0.5 : 0.75, 1.0, zone.wet ? 0.5 : 0.75);
                entity.setDeltaMovement(v);
                entity.syncVelocity = true;
            }
            ArcaneGeometry.particles(player, zone.at.add(0, 0.15, 0), entity.position().add(0, 0.2, 0), 0x80D4FA);
        }
    }

    /**
     * Runs only while the lightning ability is acquired; otherwise any existing State is cleared.
     * Order matters: scales expire first, then the visual, then the preparation, then the zone.
     */
    public static void tick(ServerPlayer player) {
        if (!RevampModules.acquired(PlayerService.state(player), "revamp_tirano_relampago")) {
            if (STATES.containsKey(player)) {
                clear(player);
            }
            return;
        }
        State state = state(player);
        if (!state.context.valid(player)) {
            clear(player);
            return;
        }
        long now = RevampSupport.now(player);
        if (state.scalesUntil <= now) {
            state.scales = 0.0F;
        }
        if (state.scaleVisual != null && now >= state.scaleVisualUntil) {
            SeaVisuals.remove(state.scaleVisual);
            state.scaleVisual = null;
        }
        if (state.prep != null) {
            Prep prep = state.prep;
            boolean aug = SeaArts.permitted(player, prep.id);
            // A changed timestamp means a mob hurt the player during the charge. The early return
            // also skips zone processing for this tick.
            if (!aug || prep.hurt != player.getLastHurtByMobTimestamp()) {
                interruptPreparation(player);
                return;
            } else if (now < prep.until) {
                // Shows the charge line every 5 ticks. Mode 0 lightning also previews the branches
                // that would fork from the current target.
                if (now % 5 == 0L) {
                    ArcaneGeometry.particles(player, player.getEyePosition().add(0, -0.4, 0),
                            player.getEyePosition().add(prep.aim.scale(0.8)), 0x95E9FA);
                    if (prep.id.equals("revamp_tirano_relampago") && prep.mode == 0) {
                        LivingEntity primary = ArcaneGeometry.target(player, prep.aim, 24.0);
                        if (primary != null) {
                            for (LivingEntity other : branches(player, primary)) {
                                ArcaneGeometry.particles(player, primary.getEyePosition(), other.getEyePosition(), 0x467881);
                            }
                        }
                    }
                }
            } else {
                // The preparation is cleared before the effect runs, so the effect sees the player
                // as not busy. resolved is reported even if the effect failed to pay.
                state.prep = null;
                CastingFocus.clear(player);
                if (prep.id.equals("revamp_tirano_relampago")) {
                    lightning(player, state, prep);
                } else if (prep.id.equals("revamp_tirano_canto")) {
                    song(player, prep);
                } else {
                    zone(player, state, prep);
                }
                SkillFeedback.resolved(player, prep.id);
            }
        }
        if (state.zone != null) {
            Zone zone = state.zone;
            // A zone ends after 80 ticks, on lost permission, or when validZone fails.
            if (now >= zone.start + 80L || !SeaArts.permitted(player, "revamp_tirano_trovao_submerso")
                    || !validZone(player, zone)) {
                state.zone = null;
                return;
            }
            if (now % 8L == 0L) {
                // Draws the two short edges at ±4 along face every 8 ticks.
                for (double x : new double[]{-4, 4}) {
                    ArcaneGeometry.particles(player, zone.at.add(zone.face.scale(x)).add(zone.side.scale(-(zone.wet ? 1.5 : 0.75))),
                            zone.at.add(zone.face.scale(x)).add(zone.side.scale(zone.wet ? 1.5 : 0.75)), 0x79D8F2);
                }
            }
            // The >= tests plus the counter fire each pulse exactly once, at or after start+20 and
            // start+60, even if the exact tick is skipped.
            if (zone.pulse == 0 && now >= zone.start + 20L) {
                zone.pulse++;
                pulse(player, zone);
            } else if (zone.pulse == 1 && now >= zone.start + 60L) {
                zone.pulse++;
                pulse(player, zone);
            }
        }
    }

    /**
     * Lowest priority, so it sees the amount after other listeners have changed it. It absorbs 40
     * percent of a hit from a hostile living attacker, capped by the pool. Example: with a pool of
     * 4, a 10-point hit absorbs 4 and lands 6, emptying the pool; a 5-point hit absorbs 2 and
     * leaves 2. Magic, invulnerability-bypassing hits and hits while PowerDamage.ability() is
     * non-empty pass through.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State state = STATES.get(player);
        DamageSource source = event.getSource();
        if (state == null || state.scales <= 0.0F || state.scalesUntil <= RevampSupport.now(player)
                || !state.context.valid(player)
                || !RevampModules.acquired(PlayerService.state(player), "revamp_tirano_escamas")
                || !(source.getEntity() instanceof LivingEntity attacker)
                || !SeaArts.hostile(player, attacker, 40.0)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || !PowerDamage.ability().isEmpty()) {
            return;
        }
        float absorbed = Math.min(state.scales, event.getAmount() * 0.4f);
        event.setAmount(event.getAmount() - absorbed);
        state.scales -= absorbed;
        SeaVisuals.remove(state.scaleVisual);
        // The scale appears 0.45 blocks toward the attacker at chest height, yawed to face along
        // that horizontal direction. It is removed by tick 6 ticks later.
        Vec3 side = attacker.position().subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 pos = player.position().add(side.scale(0.45)).add(0.0, 1.0, 0.0);
        state.scaleVisual = SeaVisuals.create(player, "scale", pos, 1.0f, 1.0f, 1.0f);
        SeaVisuals.update(state.scaleVisual, "scale", pos,
                (float) (-Math.atan2(side.x, side.z) * 180.0 / Math.PI), 0.0f);
        state.scaleVisualUntil = RevampSupport.now(player) + 6L;
        player.level().sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0, player.getZ(),
                5, 0.3, 0.4, 0.3, 0.02);
    }

    /**
     * Knockback drops to 60 percent while the pool is positive and unexpired.
     */
    @SubscribeEvent
    public static void recoil(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = STATES.get(player);
            if (state != null && state.scales > 0.0F && state.scalesUntil > RevampSupport.now(player)) {
                event.setStrength(event.getStrength() * 0.6f);
            }
        }
    }

    /**
     * Any health loss interrupts, covering damage that the mob timestamp check in tick misses.
     */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() > 0.0F && event.getEntity() instanceof ServerPlayer player) {
            interruptPreparation(player);
        }
    }

    /**
     * On the server, a newly joined arrow's velocity is run through its owner's aim(). Velocity is
     * resynced only when the vector actually changed.
     */
    @SubscribeEvent
    public static void arrow(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()
                && event.getEntity() instanceof AbstractArrow arrow
                && arrow.getOwner() instanceof LivingEntity owner) {
            Vec3 direction = arrow.getDeltaMovement();
            Vec3 shifted = aim(owner, direction);
            if (!shifted.equals(direction)) {
                arrow.setDeltaMovement(shifted);
                arrow.syncVelocity = true;
            }
        }
    }

    /**
     * Stops the preparation and drops the zone but keeps the State, modes and scales.
     */
    public static void cancel(ServerPlayer player) {
        interruptPreparation(player);
        State state = STATES.get(player);
        if (state != null) {
            state.zone = null;
        }
    }

    /**
     * Also removes the map entry and the scale visual.
     */
    public static void clear(ServerPlayer player) {
        cancel(player);
        State state = STATES.remove(player);
        if (state != null) {
            SeaVisuals.remove(state.scaleVisual);
        }
    }

    /**
     * Only the lightning row changes, and only when a State exists, reporting the current mode's
     * cost and charge ticks as cast() and lightning() use them.
     */
    public static void describe(ServerPlayer player, String id, JsonObject row) {
        State state = STATES.get(player);
        if (id.equals("revamp_tirano_relampago") && state != null) {
            row.addProperty("cost", RevampModules.referenceCost(5, state.lightning == 0 ? 10.0 : 12.0));
            row.addProperty("castTicks", state.lightning == 0 ? 16 : 30);
        }
    }

    /**
     * Calling state() here creates a State as a side effect. Scales report 0 once expired even
     * before tick zeroes them. Remaining cast and zone ticks are clamped at 0.
     */
    public static void snapshot(ServerPlayer player, JsonObject out) {
        if (!RevampModules.acquired(PlayerService.state(player), "revamp_tirano_relampago")) {
            return;
        }
        State state = state(player);
        JsonObject json = new JsonObject();
        json.addProperty("scales", state.scalesUntil > RevampSupport.now(player) ? state.scales : 0.0F);
        json.addProperty("lightning", state.lightning);
        json.addProperty("song", state.song);
        json.addProperty("cast", state.prep == null ? 0 :
                Math.max(0L, state.prep.until - RevampSupport.now(player)));
        json.addProperty("zone", state.zone == null ? 0 :
                Math.max(0L, state.zone.start + 80L - RevampSupport.now(player)));
        out.add("seaTempest", json);
    }

    private SeaTempest() {
    }
}
