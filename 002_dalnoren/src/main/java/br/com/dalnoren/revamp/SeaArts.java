/*
 * Runs five ability ids for server players: a passive breath reserve with a swim-speed bonus, a
 * toggled flight with a slowed landing, no-gravity snowball bolts, a projectile-reflecting wall,
 * and a timed air bubble or ally push. cast and secondary start actions. The ones with a windup
 * are stored as a Prep, which the per-player tick completes once its time passes, unless damage or
 * a lost permission cancels it first. tick also pays upkeep, ages walls, bubbles and bolts, and
 * drops them on expiry. The event handlers cancel bolt impacts to apply their own hits, use the
 * air reserve in place of vanilla breathing, and clean up flight permission and bolts left over
 * from logouts or chunk reloads. Per-player state lives in a weak map and is rebuilt when the
 * runtime context or level changes; charges, modes, the air reserve and the flight flag are
 * mirrored into persistent data.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class SeaArts {
    /**
     * cast and secondary ignore ids outside this set, except revamp_tirano_agua, which both hand
     * to TidalArts before this check.
     */
    private static final Set<String> IDS = Set.of("revamp_tirano_afinidade", "revamp_tirano_vento",
            "revamp_tirano_lamina", "revamp_tirano_pressao", "revamp_tirano_agua");
    /**
     * Key of the transient swim-speed modifier; tick adds it only when absent and clear removes it
     * by this key.
     */
    private static final net.minecraft.resources.Identifier SWIM = net.minecraft.resources.Identifier
            .fromNamespaceAndPath("lotm", "ocean_affinity");
    /**
     * A pending windup holding the mode chosen at cast time, the tick it resolves, the look
     * direction and nearest water at that moment, the last-hurt-by-mob timestamp used to detect
     * interruption, and an optional ally UUID.
     */
    private record Prep(String id, int mode, long until, net.minecraft.world.phys.Vec3 aim, BlockPos water,
            int hurt,
            UUID target) {}

    /**
     * A reflecting wall at a point with a horizontal facing normal; impulse is a budget spent on
     * each deflected projectile, and plane() drops the wall once it reaches zero.
     */
    private static final class Plane {
        final net.minecraft.world.phys.Vec3 at;
        final net.minecraft.world.phys.Vec3 normal;
        final net.minecraft.world.phys.Vec3 side;
        final long until;
        final boolean water;
        float impulse;

        Plane(net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 normal, long until, boolean water) {
            this.at = at;
            this.normal = normal;
            // side is the normal turned a quarter turn about the vertical axis, so normal (0,0,1)
            // gives side (1,0,0); crosses and fieldAllowed measure the wall's width along it.
            side = new net.minecraft.world.phys.Vec3(normal.z, 0.0, -normal.x);
            this.until = until;
            this.water = water;
            // Starting budget is 12 when a water source was ready at completion, 8 otherwise.
            impulse = water ? 12.0F : 8.0F;
        }
    }

    /**
     * Center, expiry tick and the friend UUIDs fixed when the bubble is made (at most two, copied
     * with Set.copyOf).
     */
    private record Bubble(net.minecraft.world.phys.Vec3 at, long until, Set<UUID> friends) {}

    /**
     * Per-player session state; the captured context and level let state() detect when this entry
     * no longer applies and rebuild it.
     */
    private static final class State {
        final RevampRuntime.Context context;
        final Object world;
        int windMode;
        int waterMode;
        boolean glide;
        boolean ownsMayfly;
        long flight;
        long flightPaid;
        long bubblePaid;
        long landing;
        long lastAir;
        long lastSave;
        double air;
        Prep prep;
        Plane plane;
        Bubble bubble;
        net.minecraft.world.entity.Display.ItemDisplay planeModel;
        net.minecraft.world.entity.Display.ItemDisplay bubbleModel;
        /**
         * Projectiles the current wall has already reflected, so each is reflected at most once;
         * cleared whenever a wall is placed or dropped.
         */
        final Set<UUID> deflected = new java.util.HashSet<>();

        State(ServerPlayer p) {
            context = RevampRuntime.Context.capture(p);
            world = p.level();
            CompoundTag t = p.getPersistentData().getCompoundOrEmpty("lotm_sea_air");
            // The stored reserve is reused only when its epoch matches the current context's
            // epoch; otherwise the player starts full at 3600, and a stored value outside 0..3600
            // is clamped.
            air = t.getLongOr("epoch", -1L) == context.epoch()
                    ? Math.clamp(t.getDoubleOr("reserve", 3600.0), 0.0, 3600.0) : 3600.0;
            lastAir = RevampSupport.now(p);
            // Stored modes are clamped to the ranges secondary cycles through: 0..1 for wind and
            // 0..2 for water.
            windMode = Math.clamp(p.getPersistentData().getIntOr("lotm_sea_wind", 0), 0, 1);
            waterMode = Math.clamp(p.getPersistentData().getIntOr("lotm_sea_water", 0), 0, 2);
        }
    }

    /**
     * Tracks one launched snowball, with the owner and context at launch, a 50-tick lifetime, the
     * last known position, the summed distance travelled and the entities already hit.
     */
    private static final class Bolt {
        final ServerPlayer owner;
        final RevampRuntime.Context context;
        final Snowball body;
        final String id;
        final int mode;
        final long until;
        Vec3 last;
        double distance;
        final Set<UUID> hit = new java.util.HashSet<>();

        Bolt(ServerPlayer p, Snowball body, String id, int mode) {
            owner = p;
            context = RevampRuntime.Context.capture(p);
            this.body = body;
            this.id = id;
            this.mode = mode;
            until = RevampSupport.now(p) + 50L;
            last = body.position();
        }
    }

    /**
     * Weak keys let an entry go away once nothing else holds the player object.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Keyed by projectile UUID and shared by all players; tick and impact remove entries here, so
     * a second impact event for the same projectile finds nothing and does nothing.
     */
    private static final Map<UUID, Bolt> BOLTS = new LinkedHashMap<>();

    public static Set<String> ids() { return IDS; }

    public static void register() {
        NeoForge.EVENT_BUS.register(SeaArts.class);
        NeoForge.EVENT_BUS.register(SeaVisuals.class);
    }

    public static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.sea." + key, args));
    }

    /**
     * A stale entry is torn down through clear first, which saves its air and revokes granted
     * flight; a fresh State then reads persistent data again.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && (!s.context.valid(p) || s.world != p.level())) {
            clear(p);
            s = null;
        }
        if (s == null) {
            s = new State(p);
            STATES.put(p, s);
        }
        return s;
    }

    /**
     * Silence ends when the stored tick is at or before now, so a missing key (default 0) never
     * silences.
     */
    public static boolean permitted(ServerPlayer p, String id) {
        return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id)
                && !RevampLaw.blocks(p, id) && !RevampTransfers.blocked(p, id)
                && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
    }

    public static boolean supports(ServerPlayer p) {
        return RevampModules.acquired(PlayerService.state(p), "revamp_tirano_agua");
    }

    /**
     * Mirrors cast's flight branch: the first call during flight starts the landing phase, and a
     * call during landing ends it. Uses STATES.get, so it never creates state.
     */
    public static boolean exitFlight(ServerPlayer p, String id) {
        State s = STATES.get(p);
        if (id.equals("revamp_tirano_vento") && s != null && (s.flight > 0L || s.landing > 0L)) {
            land(p, s);
            return true;
        }
        return false;
    }

    /**
     * Reads the map directly rather than through state(), so querying never creates or rebuilds an
     * entry.
     */
    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && s.prep != null;
    }

    /**
     * True while anything this class keeps alive for the player is active, including any bolt the
     * player still owns.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return busy(p) || s != null && (s.flight > 0L || s.landing > 0L || s.plane != null || s.bubble != null)
                || BOLTS.values().stream().anyMatch(b -> b.owner == p);
    }

    public static boolean hostile(ServerPlayer p, LivingEntity e, double range) {
        return MartialPowers.enemy(p, e) && RevampSupport.visible(p, e, range);
    }

    /**
     * SeaTempest.scaled runs only after a successful charge; on false, callers return without any
     * other effect.
     */
    public static boolean paid(ServerPlayer p, String id, double amount) {
        if (!ArcaneGeometry.charge(p, id, amount)) return false;
        SeaTempest.scaled(p, id);
        return true;
    }

    /**
     * Looking straight up or down flattens to a zero-length vector; the lengthSqr test then falls
     * back to +Z, so callers always get a unit horizontal direction.
     */
    private static Vec3 horizontal(Vec3 aim) {
        Vec3 v = aim.multiply(1.0, 0.0, 1.0).normalize();
        return v.lengthSqr() < 0.5 ? new Vec3(0.0, 0.0, 1.0) : v;
    }

    /**
     * Scans a box of radius blocks sideways and two blocks up and down, keeping the nearest water
     * block by squared distance that is loaded, usable and in line of sight. Radius 5 gives
     * 11x5x11 = 605 positions. Returns null when none qualifies.
     */
    public static BlockPos water(ServerPlayer p, int radius) {
        BlockPos center = p.blockPosition();
        BlockPos found = null;
        double best = Double.MAX_VALUE;
        for (BlockPos b : BlockPos.betweenClosed(center.offset(-radius, -2, -radius),
                center.offset(radius, 2, radius))) {
            if (p.level().hasChunkAt(b) && p.level().getFluidState(b).is(FluidTags.WATER)
                    && WorldService.mayUse(p, b)) {
                double d = b.distSqr(center);
                // The line-of-sight test runs only for candidates closer than the current best,
                // which skips it for most blocks.
                if (d < best && ArcaneGeometry.line(p, p.getEyePosition(), Vec3.atCenterOf(b))) {
                    best = d;
                    // betweenClosed reuses one mutable position, so the winner must be copied
                    // before the loop moves on.
                    found = b.immutable();
                }
            }
        }
        return found;
    }

    /**
     * Re-validates a source captured at cast time when the windup completes; the player must still
     * be within 8 blocks (64 squared) of the block's center.
     */
    private static boolean readyWater(ServerPlayer p, BlockPos at) {
        return at != null && p.level().hasChunkAt(at) && p.level().getFluidState(at).is(FluidTags.WATER)
                && WorldService.mayUse(p, at) && p.distanceToSqr(Vec3.atCenterOf(at)) <= 64.0
                && ArcaneGeometry.line(p, p.getEyePosition(), Vec3.atCenterOf(at));
    }

    /**
     * Returns true for every id it handles, even when it refuses with a message, and false only
     * for ids outside the set.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (id.equals("revamp_tirano_agua")) return TidalArts.cast(p, id);
        if (!IDS.contains(id)) return false;
        // This id is passive; casting it succeeds without creating state.
        if (id.equals("revamp_tirano_afinidade")) return true;
        State s = state(p);
        // Casting the flight id while flying or landing acts as the off switch.
        if (id.equals("revamp_tirano_vento") && (s.flight > 0L || s.landing > 0L)) {
            land(p, s);
            return true;
        }
        if (id.equals("revamp_tirano_pressao") && s.plane != null) {
            dropPlane(s); say(p, "plane_off"); return true;
        }
        if (id.equals("revamp_tirano_agua") && s.bubble != null) {
            dropBubble(s); say(p, "bubble_off"); return true;
        }
        // Also refuses while another windup is pending, so at most one Prep exists per player.
        if (!(ArcaneGeometry.canCast(p, id) && !busy(p))) {
            RevampSupport.tell(p, "unavailable"); return true;
        }
        if (id.equals("revamp_tirano_vento")) {
            // The probe 0.7 blocks along the look direction must be allowed before flight begins.
            if (p.isPassenger() || p.isInWater() || p.isFallFlying() || RevampLaw.flightBlocked(p)
                    || !ArcaneGeometry.allowed(p, p.position(),
                            p.position().add(p.getLookAngle().scale(0.7)))) {
                say(p, "flight_denied"); return true;
            }
            if (!paid(p, id, RevampModules.get(id).cost())) return true;
            // Long.MAX_VALUE marks flight as open-ended; only land() and the checks in fly() end
            // it.
            s.flight = Long.MAX_VALUE;
            s.flightPaid = RevampSupport.now(p);
            // Records whether this code granted mayfly, so landing later revokes only what it
            // granted.
            s.ownsMayfly = !p.getAbilities().mayfly;
            if (s.ownsMayfly) {
                p.getAbilities().mayfly = true;
                p.onUpdateAbilities();
            }
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            // Persisted so login() can revoke a granted mayfly if the player disconnects
            // mid-flight.
            p.getPersistentData().putBoolean("lotm_sea_flight_permission", s.ownsMayfly);
            say(p, "flight_on");
            return true;
        }
        if (id.equals("revamp_tirano_lamina")) {
            // Each player may have at most three live bolts.
            if (BOLTS.values().stream().filter(b -> b.owner == p).count() >= 3L) {
                say(p, "bolt_budget"); return true;
            }
            int charges = charges(p);
            if (charges <= 0) { say(p, "wind_wait"); return true; }
            if (!paid(p, id, RevampModules.get(id).cost())) return true;
            // Spends the charge only after payment succeeds, so a failed charge keeps the player's
            // bolt charges.
            spendCharge(p, charges);
            launch(p, id, s.windMode, p.getLookAngle());
            SkillFeedback.resolved(p, id);
            return true;
        }
        // The nearest water is captured now; complete re-checks it with readyWater because the
        // player may move during the windup.
        BlockPos source = water(p, 5);
        int mode = id.equals("revamp_tirano_agua") ? s.waterMode : 0;
        if (id.equals("revamp_tirano_pressao")) {
            // The wall position is checked here to refuse before the windup starts; complete
            // repeats the check from wherever the player stands then.
            Vec3 at = p.position().add(horizontal(p.getLookAngle()).scale(2.0)).add(0.0, 1.3, 0.0);
            if (!fieldAllowed(p, at, horizontal(p.getLookAngle()))
                    || !ArcaneGeometry.line(p, p.getEyePosition(), at)) {
                say(p, "plane_denied"); return true;
            }
        }
        if (id.equals("revamp_tirano_agua") && mode == 0 && RevampLaw.blocks(p, "revamp_tirano_lamina")) {
            RevampSupport.tell(p, "law_blocked");
            return true;
        }
        if (id.equals("revamp_tirano_agua") && mode == 1 && source == null) {
            say(p, "water_needed"); return true;
        }
        UUID target = null;
        if (id.equals("revamp_tirano_agua") && mode == 2) {
            LivingEntity ally = RevampSupport.looked(p, 6.0);
            if (!(ally instanceof ServerPlayer q)
                    || q == p || !MentalPowers.consent(p, q) || !q.isInWater()) {
                say(p, "rescue_target"); return true;
            }
            target = q.getUUID();
        }
        // The Prep resolves at now plus the module's windup, and tick completes it on or after
        // that tick.
        s.prep = new Prep(id, mode, RevampSupport.now(p) + RevampModules.get(id).windup(), p.getLookAngle(),
                source, p.getLastHurtByMobTimestamp(), target);
        CastingFocus.begin(p, RevampModules.get(id).windup(), 0.35);
        SkillFeedback.begin(p, id, RevampModules.get(id).windup());
        return true;
    }

    /**
     * Regains one charge per 140 elapsed ticks, up to 2. Example: 0 charges, clock at 100, now
     * 400: elapsed 300 adds min(2, 2) = 2 and moves the clock to 380. A missing clock defaults to
     * now, so nothing accrues, and missing charges default to 2.
     */
    private static int charges(ServerPlayer p) {
        CompoundTag t = p.getPersistentData();
        long start = t.getLongOr("lotm_sea_charge_at", RevampSupport.now(p));
        int n = Math.clamp(t.getIntOr("lotm_sea_charges", 2), 0, 2);
        long elapsed = Math.max(0L, RevampSupport.now(p) - start);
        if (n < 2 && elapsed >= 140L) {
            int add = (int) Math.min(2 - n, elapsed / 140L);
            n += add;
            t.putInt("lotm_sea_charges", n);
            // Advancing the clock by whole periods keeps the partial progress toward the next
            // charge.
            t.putLong("lotm_sea_charge_at", start + add * 140);
        }
        return n;
    }

    private static void spendCharge(ServerPlayer p, int n) {
        // Only spending from full restarts the clock; spending from 1 leaves the running clock so
        // the next charge arrives on schedule.
        if (n == 2) p.getPersistentData().putLong("lotm_sea_charge_at", RevampSupport.now(p));
        p.getPersistentData().putInt("lotm_sea_charges", n - 1);
    }

    /**
     * Does nothing while a windup is pending, so modes cannot change under a Prep.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (id.equals("revamp_tirano_agua")) { TidalArts.cast(p, id); return; }
        if (!IDS.contains(id) || busy(p)) return;
        State s = state(p);
        if (id.equals("revamp_tirano_vento")) { say(p, "flight_on"); return; }
        if (id.equals("revamp_tirano_lamina")) {
            // Flips between 0 and 1 and persists the value so it survives a rebuild of the state.
            s.windMode = 1 - s.windMode;
            p.getPersistentData().putInt("lotm_sea_wind", s.windMode);
            say(p, "wind_mode", Component.translatable("lotm.sea.wind." + s.windMode));
        }
        if (id.equals("revamp_tirano_agua")) {
            s.waterMode = (s.waterMode + 1) % 3;
            p.getPersistentData().putInt("lotm_sea_water", s.waterMode);
            say(p, "water_mode", Component.translatable("lotm.sea.water." + s.waterMode));
        }
        // The flight id returns before this point, so only mode changes trigger the sync.
        OccultService.sync(p, false, "");
    }

    private static int groundDistance(ServerPlayer p) {
        BlockPos at = p.blockPosition();
        for (int n = 0; n <= 18; n++) {
            BlockPos b = at.below(n + 1);
            if (!p.level().hasChunkAt(b) || !WorldService.mayUse(p, b)) return 99;
            if (!p.level().getBlockState(b).getCollisionShape(p.level(), b).isEmpty()
                    || p.level().getFluidState(b).is(FluidTags.WATER))
                return n;
        }
        return 99;
    }

    /**
     * Two-stage exit: from flight it opens a 40-tick slowed landing and ends the cooldown; a
     * second call during landing ends it at once.
     */
    private static void land(ServerPlayer p, State s) {
        if (s.flight > 0L) {
            s.flight = 0L;
            s.landing = RevampSupport.now(p) + 40L;
            // Mayfly is revoked as landing starts, so the landing phase is ordinary falling that
            // fly() slows down.
            permission(p, s);
            RevampSupport.endCooldown(p, "revamp_tirano_vento");
            say(p, "landing");
        } else if (s.landing > 0L) {
            s.landing = 0L;
            permission(p, s);
        }
    }

    private static void permission(ServerPlayer p, State s) {
        // Creative and spectator players keep their own flight abilities even when this code
        // granted mayfly.
        if (s.ownsMayfly && !p.isCreative() && !p.isSpectator()) {
            p.getAbilities().flying = false;
            p.getAbilities().mayfly = false;
            p.onUpdateAbilities();
        }
        s.ownsMayfly = false;
        p.getPersistentData().remove("lotm_sea_flight_permission");
    }

    /**
     * Runs each tick during flight or landing; any failed condition sends the player through
     * land() rather than stopping abruptly.
     */
    private static void fly(ServerPlayer p, State s) {
        if (s.flight > 0L) {
            if (p.isInWater() || p.isPassenger() || RevampLaw.flightBlocked(p)
                    || !WorldService.mayUse(p, p.blockPosition())) {
                land(p, s);
                return;
            }
            // Upkeep is 2 spirituality every 20 ticks, saved back right away; a refused spend
            // starts the landing.
            if (RevampSupport.now(p) - s.flightPaid >= 20L) {
                CharacterState c = PlayerService.state(p);
                if (!c.spendSpirituality(2.0).allowed()) {
                    land(p, s);
                    return;
                }
                PlayerService.save(p, c);
                s.flightPaid = RevampSupport.now(p);
            }
            // Checked on every tick, so flight also ends when spirituality reaches zero between
            // payments.
            if (PlayerService.state(p).spirituality() <= 0.0) {
                land(p, s);
                return;
            }
            p.fallDistance = 0.0;
            // Emits cloud particles only on every fourth tick.
            if (RevampSupport.now(p) % 4L == 0L)
                p.level().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY(), p.getZ(), 3,
                        0.25, 0.04, 0.25, 0.01);
        } else if (s.landing > 0L) {
            // Landing ends on touchdown, water, its 40-tick deadline or a flight block, whichever
            // comes first.
            if (p.onGround() || p.isInWater() || RevampSupport.now(p) >= s.landing || RevampLaw.flightBlocked(p)) {
                s.landing = 0L;
                permission(p, s);
                return;
            }
            Vec3 v = p.getDeltaMovement();
            // Example: a fall of -0.6 per tick becomes -0.15, with horizontal speed scaled by 0.9;
            // slower falls are left alone. Fall distance is capped at 3.
            if (v.y < -0.15) p.setDeltaMovement(v.x * 0.9, -0.15, v.z * 0.9);
            p.syncVelocity = true;
            p.fallDistance = Math.min(p.fallDistance, 3.0);
        }
    }

    /**
     * Tests a 3x3 grid at -2, 0 and 2 along the side and -1.3, 0 and 1.7 vertically, the same
     * extent crosses uses; every point must be allowed and have an empty collision shape.
     */
    public static boolean fieldAllowed(ServerPlayer p, Vec3 at, Vec3 normal) {
        Vec3 side = new Vec3(normal.z, 0.0, -normal.x);
        for (double x : new double[] { -2.0, 0.0, 2.0 }) {
            for (double y : new double[] { -1.3, 0.0, 1.7 }) {
                Vec3 b = at.add(side.scale(x)).add(0.0, y, 0.0);
                if (!ArcaneGeometry.allowed(p, at, b) || !p.level().getBlockState(BlockPos.containing(b))
                        .getCollisionShape(p.level(), BlockPos.containing(b)).isEmpty()) return false;
            }
        }
        return true;
    }

    /**
     * Runs after the Prep is cleared. Re-checks everything, because the world and the player may
     * have changed during the windup, and pays only once the checks pass.
     */
    private static void complete(ServerPlayer p, State s, Prep plan) {
        if (plan.id.equals("revamp_tirano_pressao")) {
            Vec3 face = horizontal(plan.aim);
            Vec3 at = p.position().add(face.scale(2.0)).add(0.0, 1.3, 0.0);
            if (!fieldAllowed(p, at, face) || !ArcaneGeometry.line(p, p.getEyePosition(), at)) {
                say(p, "plane_denied");
                return;
            }
            // wet is read before payment, and it decides both the wall's budget and its model.
            boolean wet = readyWater(p, plan.water);
            if (!paid(p, plan.id, RevampModules.get(plan.id).cost())) return;
            s.plane = new Plane(at, face, RevampSupport.now(p) + 80L, wet);
            s.deflected.clear();
            s.planeModel = SeaVisuals.create(p, wet ? "water_wall" : "wind_wall", at.add(0.0, 0.2, 0.0),
                    4.0F, 3.0F, 1.0F);
            SeaVisuals.update(s.planeModel, wet ? "water_wall" : "wind_wall", at.add(0.0, 0.2, 0.0),
                    (float) (-Math.atan2(face.x, face.z) * 180.0 / Math.PI), 0.0F);
            say(p, "plane_on", wet ? 12 : 8);
            return;
        }
        if (plan.mode == 0 && RevampLaw.blocks(p, "revamp_tirano_lamina")) {
            RevampSupport.tell(p, "law_blocked");
            return;
        }
        boolean wet = readyWater(p, plan.water);
        // Costs less when the captured water source is still ready (5 versus 8 in the
        // reference-cost call).
        double cost = RevampModules.referenceCost(6, wet ? 5.0 : 8.0);
        if (plan.mode == 1 && !wet) {
            say(p, "water_needed");
            return;
        }
        // Mode 2 re-resolves the ally by UUID and repeats the consent, water and visibility checks
        // from cast.
        if (plan.mode == 2) {
            Entity ally = plan.target == null ? null : p.level().getEntity(plan.target);
            if (!(ally instanceof ServerPlayer q) || !RevampSupport.visible(p, q, 6.0)
                    || !q.isInWater() || !MentalPowers.consent(p, q)) {
                say(p, "rescue_target");
                return;
            }
            // The push is half a block horizontally along the cast-time aim plus 0.25 upward;
            // collision and permission are checked before paying, so a blocked push costs nothing.
            Vec3 move = horizontal(plan.aim).scale(0.5).add(0.0, 0.25, 0.0);
            if (!ArcaneGeometry.allowed(p, q.position(), q.position().add(move))
                    || !p.level().noCollision(q, q.getBoundingBox().move(move))
                    || !paid(p, plan.id, cost))
                return;
            // The ally's current velocity is scaled to 40% before the push is added, so the push
            // dominates.
            q.setDeltaMovement(q.getDeltaMovement().scale(0.4).add(move));
            q.syncVelocity = true;
            say(p, "rescued", q.getDisplayName());
            return;
        }
        if (!paid(p, plan.id, cost)) return;
        if (plan.mode == 0) {
            launch(p, "revamp_tirano_agua", 0, plan.aim);
            return;
        }
        // Friends are consenting players within 2.5 blocks (6.25 squared) in line of sight; the
        // size check comes before the add, so at most two are kept.
        Set<UUID> friends = new java.util.HashSet<>();
        for (ServerPlayer q : p.level().players()) {
            if (q == p || !(q.distanceToSqr(p) <= 6.25) || !MentalPowers.consent(p, q)
                    || !ArcaneGeometry.line(p, p.getEyePosition(), q.getEyePosition())) continue;
            if (friends.size() == 2) break;
            friends.add(q.getUUID());
        }
        // The bubble sits one block above the caster's feet and lasts 120 ticks; bubblePaid starts
        // now, so the first upkeep is due in 20 ticks.
        s.bubble = new Bubble(p.position().add(0.0, 1.0, 0.0), RevampSupport.now(p) + 120L,
                Set.copyOf(friends));
        s.bubblePaid = RevampSupport.now(p);
        s.bubbleModel = SeaVisuals.create(p, "bubble", s.bubble.at, 4.5F, 3.0F, 4.5F);
        say(p, "bubble_on", friends.size());
    }

    public static void waterJet(ServerPlayer p, Vec3 aim) {
        launch(p, "revamp_tirano_agua", 0, aim);
    }

    /**
     * The snowball's item picks the model; it flies without gravity at speed 1.15 with zero spread
     * after SeaTempest adjusts the aim.
     */
    private static void launch(ServerPlayer p, String id, int mode, Vec3 aim) {
        Snowball body = new Snowball(p.level(), p, SeaVisuals.item(id.equals("revamp_tirano_agua") ? "jet"
                : mode == 0 ? "blade" : "helix"));
        body.setNoGravity(true);
        aim = SeaTempest.aim(p, aim);
        body.shoot(aim.x, aim.y, aim.z, 1.15F, 0.0F);
        // The tag lets loaded() discard the snowball if it is saved and reloaded, since its Bolt
        // entry exists only in memory.
        body.getPersistentData().putBoolean("lotm_sea_bolt", true);
        // Only a snowball the level accepted is tracked; a rejected one never gets a Bolt.
        if (p.level().addFreshEntity(body)) BOLTS.put(body.getUUID(), new Bolt(p, body, id, mode));
    }

    /**
     * Applies one bolt hit. The hit set's add returns false for an entity this bolt already
     * struck, which skips repeats.
     */
    private static void hit(Bolt b, LivingEntity e, Vec3 at) {
        ServerPlayer p = b.owner;
        if (!hostile(p, e, 24.0) || !b.hit.add(e.getUUID())) return;
        // Base damage is 3 for the water jet, 7 for wind mode 0 and 2 for mode 1; against players
        // it is capped at 4.
        float base = b.id.equals("revamp_tirano_agua") ? 3.0F : b.mode == 0 ? 7.0F : 2.0F;
        float amount = e instanceof ServerPlayer ? Math.min(base, 4.0F) : base;
        float hp = e.getHealth();
        PowerDamage.tagged(b.id, () -> e.hurtServer(p.level(),
                p.level().damageSources().indirectMagic(b.body, p), amount));
        // Comparing health before and after tells whether the hurt call landed; the feedback, wet
        // effects and knockback follow only then.
        if (e.getHealth() < hp) {
            SkillFeedback.impact(p, b.id, e, hp - e.getHealth());
            if (b.id.equals("revamp_tirano_agua")) {
                e.clearFire();
                e.getPersistentData().putLong("lotm_sea_wet_until", RevampSupport.now(p) + 100L);
            }
            // Knockback runs along the bolt's horizontal direction: 0.45 for the jet and 0.25
            // otherwise, applied only if the moved box is free and the move is allowed.
            Vec3 move = b.body.getDeltaMovement().normalize().multiply(1.0, 0.0, 1.0)
                    .scale(b.id.equals("revamp_tirano_agua") ? 0.45 : 0.25);
            if (ArcaneGeometry.ordinaryTarget(p, e)
                    && ArcaneGeometry.allowed(p, e.position(), e.position().add(move))
                    && p.level().noCollision(e, e.getBoundingBox().move(move))) {
                e.setDeltaMovement(e.getDeltaMovement().add(move));
                e.syncVelocity = true;
            }
        }
    }

    /**
     * Highest priority, so the bolt is claimed and the event cancelled before the vanilla snowball
     * impact runs.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void impact(ProjectileImpactEvent event) {
        // Removing first means a later event for the same projectile finds no Bolt and returns
        // early.
        Bolt b = BOLTS.remove(event.getProjectile().getUUID());
        if (b == null) return;
        event.setCanceled(true);
        HitResult hit = event.getRayTraceResult();
        ServerPlayer p = b.owner;
        // The range check adds the final segment up to the hit point. Example: 18 blocks travelled
        // plus 3 to the hit is over the 20-block limit, so the bolt vanishes without effect; the
        // jet's limit is 6.
        if (!b.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), b.id)
                || b.distance + b.last.distanceTo(hit.getLocation()) > (b.id.equals("revamp_tirano_agua") ? 6 : 20)
                || !ArcaneGeometry.allowed(p, b.last, hit.getLocation())) {
            b.body.discard();
            return;
        }
        if (b.id.equals("revamp_tirano_lamina"))
            LaboratoryArts.disperse(p, b.last, hit.getLocation());
        if (hit instanceof EntityHitResult h && h.getEntity() instanceof LivingEntity e)
            hit(b, e, hit.getLocation());
        // The impact particles and the discard also run when the hit was a block rather than a
        // living entity.
        ArcaneGeometry.particles(p, hit.getLocation(), hit.getLocation().add(0.0, 0.7, 0.0), 0x8DD9ED);
        b.body.discard();
    }

    /**
     * Only these projectile kinds can be reflected by a wall.
     */
    private static boolean physical(Projectile b) {
        return b instanceof AbstractArrow || b instanceof Snowball || b instanceof ThrownEgg;
    }

    // True when the segment passes from the wall's front side to its back within the wall's extent.
    private static boolean crosses(Plane wall, Vec3 from, Vec3 to) {
        // a and b are signed distances of the segment's ends in front of the wall along its
        // normal.
        double a = from.subtract(wall.at).dot(wall.normal);
        double b = to.subtract(wall.at).dot(wall.normal);
        // The segment must start more than 0.02 in front and end on or behind the plane; the a - b
        // floor avoids dividing by a near-zero difference.
        if (a <= 0.02 || b > 0.0 || a - b < 1.0E-4) return false;
        // Example: a = 1 and b = -1 give a fraction of 0.5, the midpoint where the segment meets
        // the plane.
        Vec3 hit = from.lerp(to, a / (a - b));
        Vec3 delta = hit.subtract(wall.at);
        return Math.abs(delta.dot(wall.side)) <= 2.0 && delta.y >= -1.3 && delta.y <= 1.7;
    }

    /**
     * Each tick scans for incoming projectiles and reflects those that would cross the wall this
     * tick, spending impulse for each.
     */
    private static void plane(ServerPlayer p, State s) {
        Plane w = s.plane;
        if (w == null) return;
        // The wall also goes when its owner strays more than 32 blocks (1024 squared) or when its
        // grid no longer passes fieldAllowed.
        if (RevampSupport.now(p) >= w.until || w.impulse <= 0.0F
                || p.position().distanceToSqr(w.at) > 1024.0 || !fieldAllowed(p, w.at, w.normal)) {
            dropPlane(s);
            return;
        }
        for (Projectile shot : p.level().getEntitiesOfClass(Projectile.class,
                new AABB(w.at, w.at).inflate(5.0), e -> e.isAlive() && !s.deflected.contains(e.getUUID()))) {
            // Skips the owner's own shots and shots from living owners that are not enemies; shots
            // with no living owner are still reflected.
            if (!physical(shot) || shot.getOwner() == p
                    || shot.getOwner() instanceof LivingEntity e && !MartialPowers.enemy(p, e)) continue;
            Vec3 from = shot.position();
            Vec3 v = shot.getDeltaMovement();
            // Tests the next tick's motion segment, so nearly still shots (squared speed under
            // 0.02) are ignored.
            if (v.lengthSqr() < 0.02 || !crosses(w, from, from.add(v))
                    || !ArcaneGeometry.line(p, from, from.add(v))) continue;
            // Price is the speed, times 1.5 for arrows, with a floor of 0.5. Example: an arrow at
            // speed 3 costs 4.5; a dry wall (8) reflects it, leaving 3.5, and the next such arrow
            // empties the budget and stops the loop.
            double price = Math.max(0.5, v.length() * (shot instanceof AbstractArrow ? 1.5 : 1.0));
            if (price > w.impulse) {
                w.impulse = 0.0F;
                break;
            }
            // Mirrors the velocity across the wall plane, then keeps 35% of it for a water wall
            // and 60% for a dry one.
            Vec3 reflect = v.subtract(w.normal.scale(2.0 * v.dot(w.normal))).scale(w.water ? 0.35 : 0.6);
            // A disallowed reflected path skips the shot without charging the budget.
            if (!ArcaneGeometry.allowed(p, from, from.add(reflect))) continue;
            w.impulse -= price;
            s.deflected.add(shot.getUUID());
            shot.setDeltaMovement(reflect);
            shot.syncVelocity = true;
            ArcaneGeometry.particles(p, from, from.add(reflect), 0xCBF5FA);
        }
        // Checks the budget again after the loop, because the break above zeroes impulse and the
        // wall must go.
        if (w.impulse <= 0.0F) dropPlane(s);
    }

    /**
     * Per-player driver, run each tick. Losing the passive id tears everything down, so the other
     * abilities never run without it.
     */
    public static void tick(ServerPlayer p) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_tirano_afinidade")) {
            if (STATES.containsKey(p)) clear(p);
            return;
        }
        State s = state(p);
        if (!s.context.valid(p)) { clear(p); return; }
        long n = RevampSupport.now(p);
        var swim = p.getAttribute(NeoForgeMod.SWIM_SPEED);
        // Adds 25% of base swim speed (ADD_MULTIPLIED_BASE 0.25) once, while the passive id is
        // held.
        if (swim != null && !swim.hasModifier(SWIM))
            swim.addTransientModifier(new AttributeModifier(SWIM, 0.25,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        if (n > s.lastAir) {
            // The gap is clamped to 1, so regeneration adds at most 2 per call even after missed
            // ticks; nothing is regained while the player is under water.
            long delta = Math.clamp(n - s.lastAir, 0, 1);
            if (!p.isUnderWater()) s.air = Math.min(3600.0, s.air + delta * 2L);
            s.lastAir = n;
        }
        // The reserve is written to persistent data about once a second rather than every tick.
        if (n - s.lastSave >= 20L) {
            saveAir(p, s);
            s.lastSave = n;
        }
        boolean silent = p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > n;
        if (s.prep != null) {
            Prep prep = s.prep;
            // A new mob hit changes the timestamp captured at cast, which cancels the windup along
            // with everything else through cancel.
            if (!permitted(p, prep.id) || prep.hurt != p.getLastHurtByMobTimestamp()) {
                cancel(p);
                return;
            }
            if (n >= prep.until) {
                // The Prep is cleared before complete runs, so busy() is false during completion
                // and an early return there leaves no Prep behind.
                s.prep = null;
                CastingFocus.clear(p);
                complete(p, s, prep);
                SkillFeedback.resolved(p, prep.id);
            }
        }
        if (s.flight > 0L || s.landing > 0L) {
            // Silence or a lost permission during flight starts the landing; fly() then still runs
            // this tick to slow the fall.
            if ((silent || !permitted(p, "revamp_tirano_vento")) && s.flight > 0L) land(p, s);
            fly(p, s);
        }
        plane(p, s);
        if (s.bubble != null) {
            Bubble b = s.bubble;
            // The bubble drops on expiry or silence, when the caster strays more than 8 blocks
            // from its center, or when its block becomes unusable.
            if (n >= b.until || silent || p.position().distanceToSqr(b.at) > 64.0
                    || !WorldService.mayUse(p, BlockPos.containing(b.at))) dropBubble(s);
            else {
                if (n - s.bubblePaid >= 20L) {
                    // Upkeep is paid every 20 ticks; a failed payment ends the bubble.
                    if (!OccultService.pay(p, RevampModules.referenceCost(6, 1.0))) {
                        dropBubble(s);
                        return;
                    }
                    s.bubblePaid = n;
                }
                // The caster and consenting friends inside the bubble regain air.
                for (ServerPlayer q : p.level().players()) {
                    // Friends must still consent each tick. Each player within 2.5 blocks of the
                    // center with line of sight gains 5 air per tick, up to the maximum.
                    if ((q == p || b.friends.contains(q.getUUID()) && MentalPowers.consent(p, q))
                            && q.position().distanceToSqr(b.at) <= 6.25
                            && ArcaneGeometry.line(p, b.at, q.getEyePosition()))
                        q.setAirSupply(Math.min(q.getMaxAirSupply(), q.getAirSupply() + 5));
                }
            }
        }
        // Iterates over a copy because discard removes entries from BOLTS during the loop.
        for (Bolt b : List.copyOf(BOLTS.values())) {
            if (b.owner != p) continue;
            if (!b.body.isAlive() || !b.context.valid(p)
                    || !RevampModules.acquired(PlayerService.state(p), b.id) || n >= b.until) {
                discard(b);
                continue;
            }
            Vec3 pos = b.body.position();
            // The distance accumulates per tick and is checked against the same 6- or 20-block
            // limits that impact applies.
            b.distance += pos.distanceTo(b.last);
            if (b.distance > (b.id.equals("revamp_tirano_agua") ? 6 : 20)
                    || !ArcaneGeometry.allowed(p, b.last, pos)) {
                discard(b);
                continue;
            }
            if (b.id.equals("revamp_tirano_lamina"))
                LaboratoryArts.disperse(p, b.last, pos);
            ArcaneGeometry.particles(p, b.last, pos, b.id.equals("revamp_tirano_agua") ? 0x4FADD8 : 0xC7EFF4);
            b.last = pos;
            // Only wind bolts in mode 1 intercept arrows; the others just fly.
            if (b.mode != 1 || !b.id.equals("revamp_tirano_lamina")) continue;
            for (AbstractArrow shot : p.level().getEntitiesOfClass(AbstractArrow.class,
                    b.body.getBoundingBox().inflate(0.6),
                    e -> e.isAlive() && e.getDeltaMovement().lengthSqr() > 0.1 && e.getOwner() != p)) {
                // Skips arrows whose living owner is not a visible enemy within 32 blocks, and any
                // arrow moving faster than 3 per tick.
                if (shot.getOwner() instanceof LivingEntity q && !hostile(p, q, 32.0)
                        || shot.getDeltaMovement().length() > 3.0) continue;
                // Turns the arrow 0.7 radians about the vertical axis and keeps 75% of its speed;
                // the bolt is used up by the first arrow it turns.
                Vec3 delta = shot.getDeltaMovement().yRot(0.7F).scale(0.75);
                if (!ArcaneGeometry.allowed(p, shot.position(), shot.position().add(delta))) continue;
                shot.setDeltaMovement(delta);
                shot.syncVelocity = true;
                discard(b);
                break;
            }
        }
    }

    /**
     * Stores the epoch with the reserve, so State only restores it under the same context epoch.
     */
    private static void saveAir(ServerPlayer p, State s) {
        CompoundTag t = new CompoundTag();
        t.putLong("epoch", s.context.epoch());
        t.putDouble("reserve", s.air);
        p.getPersistentData().put("lotm_sea_air", t);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breathe(LivingBreatheEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !RevampModules.acquired(PlayerService.state(p), "revamp_tirano_afinidade")
                || !RevampSupport.usable(p) || event.canBreathe() || !p.isUnderWater()) return;
        State s = state(p);
        long n = RevampSupport.now(p);
        long last = p.getPersistentData().getLongOr("lotm_sea_breath_at", Long.MIN_VALUE);
        // An empty reserve leaves vanilla air consumption in place, so the player starts to drown
        // as usual.
        if (s.air <= 0.0) return;
        event.setConsumeAirAmount(0);
        // The stored tick limits the drain to 1 per game tick even if the event fires more than
        // once in a tick; a full reserve lasts 3600 ticks under water.
        if (last != n) {
            s.air = Math.max(0.0, s.air - 1.0);
            p.getPersistentData().putLong("lotm_sea_breath_at", n);
        }
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() > 0.0F && event.getEntity() instanceof ServerPlayer p)
            cancelPreparation(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !p.getPersistentData().getBooleanOr("lotm_sea_flight_permission", false)) return;
        if (!p.isCreative() && !p.isSpectator()) {
            p.getAbilities().flying = false;
            p.getAbilities().mayfly = false;
            p.onUpdateAbilities();
        }
        p.getPersistentData().remove("lotm_sea_flight_permission");
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk()
                && event.getEntity().getPersistentData().getBooleanOr("lotm_sea_bolt", false)) {
            event.setCanceled(true);
            event.getEntity().discard();
        }
    }

    /**
     * Removes the tracking entry and the entity together, so neither outlives the other.
     */
    private static void discard(Bolt b) {
        BOLTS.remove(b.body.getUUID());
        b.body.discard();
    }

    /**
     * Clears the reflected set along with the wall, so a later wall starts fresh.
     */
    private static void dropPlane(State s) {
        s.plane = null;
        s.deflected.clear();
        SeaVisuals.remove(s.planeModel);
        s.planeModel = null;
    }

    private static void dropBubble(State s) {
        s.bubble = null;
        SeaVisuals.remove(s.bubbleModel);
        s.bubbleModel = null;
    }

    /**
     * Reports whether a windup was pending before cancelling it.
     */
    public static boolean interruptPreparation(ServerPlayer p) {
        boolean existed = busy(p);
        cancelPreparation(p);
        return existed;
    }

    /**
     * Clears the Prep and casting focus without touching flight, walls, bubbles or bolts.
     */
    private static void cancelPreparation(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && s.prep != null) {
            SkillFeedback.cancel(p, s.prep.id, "lotm.sea.interrupted");
            s.prep = null;
            CastingFocus.clear(p);
        }
    }

    /**
     * From flight this only moves into the landing phase; clear then ends the landing and revokes
     * mayfly.
     */
    public static void cancel(ServerPlayer p) {
        cancelPreparation(p);
        State s = STATES.get(p);
        if (s != null) {
            if (s.flight > 0L) land(p, s);
            dropPlane(s);
            dropBubble(s);
        }
        for (Bolt b : List.copyOf(BOLTS.values()))
            if (b.owner == p) discard(b);
    }

    /**
     * Saves the reserve and revokes flight before removing the entry, then strips the swim
     * modifier even when no state existed.
     */
    public static void clear(ServerPlayer p) {
        State s = STATES.get(p);
        cancel(p);
        if (s != null) {
            saveAir(p, s);
            s.flight = s.landing = 0L;
            permission(p, s);
            STATES.remove(p);
        }
        var a = p.getAttribute(NeoForgeMod.SWIM_SPEED);
        if (a != null) a.removeModifier(SWIM);
    }

    /**
     * The water cost mirrors complete's 5 or 8 by whether a source lies within 5 blocks; the wind
     * cooldown shows time to the next charge only when none are left, as 140 minus the ticks since
     * the charge clock.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        State s = STATES.get(p);
        if (id.equals("revamp_tirano_agua"))
            row.addProperty("cost", RevampModules.referenceCost(6, water(p, 5) == null ? 8.0 : 5.0));
        if (id.equals("revamp_tirano_lamina")) {
            row.addProperty("cooldownTicks", 140);
            row.addProperty("cooldownRemainingTicks", charges(p) > 0 ? 0L
                    : Math.max(0L, 140L - (RevampSupport.now(p)
                            - p.getPersistentData().getLongOr("lotm_sea_charge_at", RevampSupport.now(p)))));
        }
    }

    /**
     * Reports remaining ticks for flight, landing and bubble; for open-ended flight the flight
     * value stays very large.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_tirano_afinidade")) return;
        State s = state(p);
        JsonObject o = new JsonObject();
        o.addProperty("air", Math.round(s.air));
        o.addProperty("flight", Math.max(0L, s.flight - RevampSupport.now(p)));
        o.addProperty("landing", Math.max(0L, s.landing - RevampSupport.now(p)));
        o.addProperty("glide", s.glide);
        o.addProperty("windMode", s.windMode);
        o.addProperty("waterMode", s.waterMode);
        o.addProperty("charges", charges(p));
        o.addProperty("plane", s.plane == null ? 0.0F : s.plane.impulse);
        o.addProperty("bubble", s.bubble == null ? 0L : Math.max(0L, s.bubble.until - RevampSupport.now(p)));
        out.add("seaArts", o);
    }

    private SeaArts() {}
}
