/*
 * Runs four player skills, keyed by the ids that ids() returns, from per-player state kept in a
 * weak map. cast handles each id. revamp_fool_ar starts a windup, and tick later fires a bolt.
 * revamp_fool_malabarismo arms a short guard; during it, tick or the impact event captures an
 * incoming projectile, holds it in front of the eyes, then drops or rethrows it. revamp_fool_tubo
 * marks an air block and charges upkeep every second. revamp_fool_chamas marks, moves,
 * extinguishes or jumps beside fire, according to a mode cycled by secondary. Damage cancels
 * windup and guard; tags on held projectiles let loaded() restore them after a reload.
 */
package br.com.dalnoren.revamp;

import static br.com.dalnoren.revamp.ArcaneGeometry.allowed;
import static br.com.dalnoren.revamp.ArcaneGeometry.canCast;
import static br.com.dalnoren.revamp.ArcaneGeometry.charge;
import static br.com.dalnoren.revamp.ArcaneGeometry.line;
import static br.com.dalnoren.revamp.RevampModules.referenceCost;
import static br.com.dalnoren.revamp.RevampSupport.now;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Quatro artes de O Louco: Ar, Chamas, tubo e Malabarismo. */
public final class MagicianArts {
    /**
     * Pending bolt. until is the game time at which it fires. aim and charged are taken at cast
     * time, so turning or toggling the mode during the windup changes neither direction nor cost.
     */
    private record Prep(long until, Vec3 aim, boolean charged) {}

    /**
     * Original gravity, physics and pickup values of a held projectile, which restore puts back;
     * until is the deadline for forced release, 60 ticks after capture.
     */
    private record Catch(Projectile body, boolean gravity, boolean physics, AbstractArrow.Pickup pickup, long until) {}

    private static final class State {
        /**
         * Captured when the state is created; once valid(p) fails, cast refuses and tick discards
         * the whole state.
         */
        final RevampRuntime.Context context;
        /**
         * Cycles 0, 1, 2 via secondary: 2 extinguishes the fire in view, 1 moves the marked fire,
         * 0 jumps beside a fire; mode 0 costs more and has the longer cooldown.
         */
        int flameMode;
        boolean charged;
        Prep prep;
        /**
         * Game time until which capture is armed; 0 or any past value means no guard.
         */
        long guard;
        Catch caught;
        /**
         * Fire position marked by a sneaking cast; cleared only after a successful move.
         */
        BlockPos flame;
        BlockPos air;
        boolean tube;
        /**
         * Next game time at which the tube's upkeep is charged.
         */
        long fee;
        /**
         * Game time already processed by tick, so repeated calls within one tick do nothing.
         */
        long last;
        State(ServerPlayer p) { this.context = RevampRuntime.Context.capture(p); }
    }

    /**
     * Weak keys let entries go once a player object is no longer referenced elsewhere; the map is
     * not synchronized.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    public static Set<String> ids() {
        return Set.of("revamp_fool_ar", "revamp_fool_chamas", "revamp_fool_tubo", "revamp_fool_malabarismo");
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(MagicianArts.class);
    }

    /**
     * Creates state lazily; only cast and secondary call this, while the query methods use get and
     * never allocate.
     */
    private static State state(ServerPlayer p) {
        return STATES.computeIfAbsent(p, State::new);
    }

    private static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.stage." + key, args));
    }

    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && s.prep != null;
    }

    /**
     * True while the tube runs, a projectile is held, or a guard is still armed.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && (s.tube || s.caught != null || s.guard > now(p));
    }

    /**
     * Returns false only for an unknown id; every refusal still returns true after a message.
     * Turning the tube off and releasing a held projectile are checked before canCast, so they
     * work even when the skill is otherwise unavailable.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) return false;
        State s = state(p);
        if (id.equals("revamp_fool_tubo") && s.tube) {
            s.tube = false;
            say(p, "tube_off");
            return true;
        }
        if (id.equals("revamp_fool_malabarismo") && s.caught != null) {
            // Not sneaking rethrows the projectile; sneaking drops it.
            throwCaught(p, s, !p.isShiftKeyDown());
            return true;
        }
        if (!canCast(p, id) || !s.context.valid(p)) {
            say(p, "unavailable");
            return true;
        }
        if (id.equals("revamp_fool_ar")) {
            if (!SpellBolts.room(p)) {
                say(p, "missile_budget");
                return true;
            }
            // Windup is 14 ticks charged or 3 normal; nothing is paid here, the cost is taken when
            // tick fires the bolt.
            s.prep = new Prep(now(p) + (s.charged ? 14 : 3), p.getLookAngle(), s.charged);
            SkillFeedback.begin(p, id, s.charged ? 14 : 3);
            return true;
        }
        if (id.equals("revamp_fool_malabarismo")) {
            // The guard needs an empty main hand and cannot be re-armed while already active.
            if (!p.getMainHandItem().isEmpty() || s.guard > now(p)) {
                say(p, "free_hand");
                return true;
            }
            if (charge(p, id, RevampModules.get(id).cost())) {
                s.guard = now(p) + 12;
                say(p, "guard_on");
                SkillFeedback.success(p, id, p.getEyePosition());
            }
            return true;
        }
        if (id.equals("revamp_fool_tubo")) {
            // Sneaking only marks an endpoint, at no cost.
            if (p.isShiftKeyDown()) {
                BlockPos endpoint = airEndpoint(p);
                if (endpoint == null) {
                    say(p, "clean_air");
                    return true;
                }
                s.air = endpoint;
                say(p, "air_mark", endpoint.getX(), endpoint.getY(), endpoint.getZ());
                return true;
            }
            if (!airValid(p, s.air)) {
                say(p, "clean_air");
                return true;
            }
            // The cost is paid on activation; the first upkeep falls due 20 ticks later.
            if (charge(p, id, RevampModules.get(id).cost())) {
                s.tube = true;
                s.fee = now(p) + 20;
                say(p, "tube_on");
                SkillFeedback.success(p, id, Vec3.atCenterOf(s.air));
            }
            return true;
        }
        // The fire under the crosshair is found once and shared by marking, extinguishing and
        // jumping.
        BlockPos fire = findFire(p);
        if (p.isShiftKeyDown()) {
            if (fire == null) {
                say(p, "real_fire");
                return true;
            }
            s.flame = fire;
            say(p, "fire_mark", fire.getX(), fire.getY(), fire.getZ());
            return true;
        }
        // Extinguishing acts on the fire in view, not on the marked one.
        if (s.flameMode == 2) {
            if (fire == null || !fireAllowed(p, fire) || !ArcaneGeometry.mayRemove(p, fire)) {
                say(p, "real_fire");
                return true;
            }
            if (chargeFlame(p, s)) {
                p.level().removeBlock(fire, false);
                say(p, "extinguished");
                SkillFeedback.success(p, id, Vec3.atCenterOf(fire));
            }
            return true;
        }
        // The source is the marked fire; the destination is the block on the hit face of whatever
        // is looked at within 24 blocks. A miss is rejected by the type check in the condition.
        if (s.flameMode == 1) {
            BlockPos from = s.flame;
            BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 24.0);
            BlockPos to = hit.getBlockPos().relative(hit.getDirection());
            if (hit.getType() != HitResult.Type.BLOCK || from == null || from.equals(to) || !fireAllowed(p, from)
                    || !ArcaneGeometry.line(p, p.getEyePosition(), Vec3.atCenterOf(from))
                    || !freeFire(p, to, p.level().getBlockState(from))) {
                say(p, "move_fire");
                return true;
            }
            BlockState st = p.level().getBlockState(from);
            // Permission checks run before chargeFlame, so nothing is paid when they refuse.
            if (!ArcaneGeometry.mayRemove(p, from) || !ArcaneGeometry.mayPlace(p, to, st)) return true;
            if (!chargeFlame(p, s)) return true;
            // Places first, then removes the source. If the source changed or cannot be removed,
            // the placed copy is taken back so fire is not duplicated, but the cost is already
            // spent.
            if (p.level().setBlock(to, st, Block.UPDATE_ALL)) {
                if (p.level().getBlockState(from).equals(st) && p.level().removeBlock(from, false)) {
                    s.flame = null;
                    say(p, "fire_moved");
                    SkillFeedback.success(p, id, Vec3.atCenterOf(to));
                } else if (p.level().getBlockState(to).equals(st)) p.level().removeBlock(to, false);
            }
            return true;
        }
        // Jumps to the fire in view, falling back to the marked fire.
        BlockPos destination = fire != null ? fire : s.flame;
        if (destination == null || !fireAllowed(p, destination)
                || !ArcaneGeometry.line(p, p.getEyePosition(), Vec3.atCenterOf(destination))) {
            say(p, "real_fire");
            return true;
        }
        Vec3 landing = landing(p, destination);
        if (landing == null) {
            say(p, "landing");
            return true;
        }
        // Paid only after a landing spot exists; a teleport that still fails has already been paid
        // for.
        if (!chargeFlame(p, s)) return true;
        Vec3 from = p.position();
        if (!p.teleportTo(p.level(), landing.x, landing.y, landing.z, Set.of(), p.getYRot(), p.getXRot(), false)) {
            say(p, "landing");
            return true;
        }
        // Clearing velocity and fall distance means the arrival carries neither momentum nor
        // earlier fall damage.
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        ArcaneGeometry.particles(p, from.add(0, 1, 0), Vec3.atCenterOf(destination), 0xECA15D);
        SkillFeedback.success(p, id, landing);
        say(p, "jumped");
        return true;
    }

    /**
     * Charges referenceCost(7, 5) in mode 0 or referenceCost(7, 2) otherwise. Only on success does
     * it push the cooldown to now + 160 or now + 40 ticks and save the character state.
     */
    private static boolean chargeFlame(ServerPlayer p, State s) {
        if (!charge(p, "revamp_fool_chamas", referenceCost(7, s.flameMode == 0 ? 5 : 2))) return false;
        CharacterState c = PlayerService.state(p);
        c.extendCooldown("revamp_fool_chamas", now(p) + (s.flameMode == 0 ? 160 : 40));
        PlayerService.save(p, c);
        return true;
    }

    /**
     * Secondary action per id: toggles the bolt mode, cycles the flame mode (2 wraps back to 0),
     * drops rather than throws a held projectile, or stops the tube and forgets its mark.
     */
    public static void secondary(ServerPlayer p, String id) {
        State s = state(p);
        if (id.equals("revamp_fool_ar")) {
            s.charged = !s.charged;
            say(p, "mode", Component.translatable("lotm.stage.air." + (s.charged ? 1 : 0)));
        } else if (id.equals("revamp_fool_chamas")) {
            s.flameMode = (s.flameMode + 1) % 3;
            say(p, "mode", Component.translatable("lotm.stage.flame." + s.flameMode));
        } else if (id.equals("revamp_fool_malabarismo") && s.caught != null) throwCaught(p, s, false);
        else if (id.equals("revamp_fool_tubo")) {
            s.tube = false;
            s.air = null;
            say(p, "tube_off");
        }
    }

    /**
     * Walks the look ray in 0.25 steps from 1 to 24 blocks and returns the first block that holds
     * air with no fluid. Any step that fails allowed or line of sight aborts with null, so in open
     * air the result is the block one block ahead.
     */
    private static BlockPos airEndpoint(ServerPlayer p) {
        Vec3 from = p.getEyePosition();
        for (double distance = 1; distance <= 24; distance += 0.25) {
            Vec3 point = from.add(p.getLookAngle().scale(distance));
            BlockPos at = BlockPos.containing(point);
            if (!allowed(p, from, point) || !line(p, from, point)) return null;
            if (p.level().getBlockState(at).isAir() && p.level().getFluidState(at).isEmpty()) return at.immutable();
        }
        return null;
    }

    private static boolean airValid(ServerPlayer p, BlockPos at) {
        // 576 is 24 squared, so the mark must stay within 24 blocks, loaded, still air with no
        // fluid, and in sight; a null mark is invalid.
        return at != null && p.distanceToSqr(Vec3.atCenterOf(at)) <= 576
                && p.level().hasChunkAt(at)
                && p.level().getBlockState(at).isAir()
                && p.level().getFluidState(at).isEmpty()
                && line(p, p.getEyePosition(), Vec3.atCenterOf(at));
    }

    private static boolean fire(BlockState st) {
        return st.is(Blocks.FIRE) || st.is(Blocks.SOUL_FIRE);
    }

    /**
     * Walks the look ray in 0.15 steps up to 24 blocks. Fire has no collision shape, so the walk
     * passes through it, and it stops at the first solid block. A fire out of sight is skipped,
     * not returned.
     */
    private static BlockPos findFire(ServerPlayer p) {
        Vec3 from = p.getEyePosition();
        for (double d = 0.15; d <= 24; d += 0.15) {
            Vec3 point = from.add(p.getLookAngle().scale(d));
            BlockPos at = BlockPos.containing(point);
            if (!allowed(p, from, point)) return null;
            if (fire(p.level().getBlockState(at)) && line(p, from, Vec3.atCenterOf(at))) return at.immutable();
            if (!p.level().getBlockState(at).getCollisionShape(p.level(), at).isEmpty()) break;
        }
        return null;
    }

    private static boolean fireAllowed(ServerPlayer p, BlockPos at) {
        // Re-checks range (24 blocks), loading, permission and that the block is still fire, since
        // marks can go stale.
        return p.level().hasChunkAt(at) && p.distanceToSqr(Vec3.atCenterOf(at)) <= 576
                && WorldService.mayUse(p, at) && fire(p.level().getBlockState(at));
    }

    private static boolean freeFire(ServerPlayer p, BlockPos to, BlockState st) {
        // The destination must be loaded, inside the border, permitted, empty air without fluid,
        // and able to support the moved fire state.
        return p.level().hasChunkAt(to)
                && p.level().getWorldBorder().isWithinBounds(to)
                && WorldService.mayUse(p, to)
                && p.level().getBlockState(to).isAir()
                && p.level().getFluidState(to).isEmpty()
                && st.canSurvive(p.level(), to)
                && allowed(p, p.getEyePosition(), Vec3.atCenterOf(to));
    }

    /**
     * Tries the four horizontal neighbours in Direction.Plane.HORIZONTAL order and returns the
     * bottom centre of the first that is safe, is air, is not above magma, and would not put the
     * player's moved box into any living entity.
     */
    private static Vec3 landing(ServerPlayer p, BlockPos at) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            Vec3 v = Vec3.atBottomCenterOf(at.relative(side));
            if (RevampSupport.safe(p, v)
                    && p.level().getEntities(p, p.getBoundingBox().move(v.subtract(p.position())),
                            e -> e instanceof LivingEntity).isEmpty()
                    && p.level().getBlockState(at.relative(side)).isAir()
                    && !p.level().getBlockState(at.relative(side).below()).is(Blocks.MAGMA_BLOCK)) return v;
        }
        return null;
    }

    /**
     * Accepts only plain snowballs, eggs, and non-piercing arrows with physics whose item and any
     * weapon carry no enchantments. Projectiles that ride something or ignore gravity are
     * rejected. Any that are already held or carry the other lotm tags are rejected too.
     */
    private static boolean eligible(Projectile e) {
        return e.isAlive()
                && !e.isPassenger()
                && !e.isNoGravity()
                && ((e instanceof Snowball snow && snow.getItem().is(Items.SNOWBALL))
                        || (e instanceof ThrownEgg) || (e instanceof Arrow arrow
                        && arrow.getPierceLevel() == 0
                        && !arrow.isNoPhysics()
                        && arrow.getPickupItemStackOrigin().is(Items.ARROW)
                        && arrow.getPickupItemStackOrigin().getOrDefault(DataComponents.ENCHANTMENTS,
                                ItemEnchantments.EMPTY).isEmpty()
                        && (arrow.getWeaponItem() == null || arrow.getWeaponItem().getOrDefault(
                                DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty())))
                && !e.getPersistentData().contains("lotm_juggle")
                && !e.getPersistentData().getBooleanOr("lotm_committed_stone", false)
                && !e.getPersistentData().getBooleanOr("lotm_mundane_tool", false)
                && !e.getPersistentData().getBooleanOr("lotm_paper_card", false);
    }

    /**
     * Within 2.5 blocks of the eyes (6.25) but beyond 0.2 (0.04); in front, with cosine above 0.4;
     * moving fast enough and toward the eyes; in sight; not the player's own. Example: an arrow 2
     * blocks ahead flying straight back at 1.5 per tick gives velocity·d = -3, which passes.
     */
    private static boolean incoming(ServerPlayer p, Projectile body) {
        Vec3 d = body.position().subtract(p.getEyePosition());
        Vec3 velocity = body.getDeltaMovement();
        return d.lengthSqr() <= 6.25
                && d.lengthSqr() > 0.04
                && d.normalize().dot(p.getLookAngle()) > 0.4
                && velocity.lengthSqr() > 0.02
                && velocity.dot(d) < -0.02
                && line(p, p.getEyePosition(), body.position())
                && body.getOwner() != p;
    }

    /**
     * Saves the originals both in the Catch and in persistent data, so a save during the hold can
     * be undone by loaded(). The projectile is then frozen. Guard drops to 0, so one guard yields
     * at most one capture.
     */
    private static void capture(ServerPlayer p, State s, Projectile body) {
        boolean physics = body instanceof AbstractArrow arrow && arrow.isNoPhysics();
        AbstractArrow.Pickup pickup = body instanceof AbstractArrow arrow
                ? arrow.pickup
                : AbstractArrow.Pickup.DISALLOWED;
        Catch lease = new Catch(body, body.isNoGravity(), physics, pickup, now(p) + 60);
        body.getPersistentData().putBoolean("lotm_juggle", true);
        body.getPersistentData().putBoolean("lotm_juggle_gravity", lease.gravity);
        body.getPersistentData().putBoolean("lotm_juggle_physics", lease.physics);
        body.getPersistentData().putInt("lotm_juggle_pickup", lease.pickup.ordinal());
        body.setNoGravity(true);
        if (body instanceof AbstractArrow arrow) {
            arrow.setNoPhysics(true);
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
        body.setDeltaMovement(Vec3.ZERO);
        // Marks the zeroed velocity for sending to clients.
        body.syncVelocity = true;
        s.guard = 0;
        s.caught = lease;
        say(p, "caught");
    }

    /**
     * Reverts the flags and removes every juggle tag, so eligible() accepts the projectile again.
     */
    private static void restore(Catch c) {
        Projectile b = c.body;
        b.setNoGravity(c.gravity);
        if (b instanceof AbstractArrow arrow) {
            arrow.setNoPhysics(c.physics);
            arrow.pickup = c.pickup;
        }
        b.getPersistentData().remove("lotm_juggle");
        b.getPersistentData().remove("lotm_juggle_gravity");
        b.getPersistentData().remove("lotm_juggle_physics");
        b.getPersistentData().remove("lotm_juggle_pickup");
    }

    /**
     * caught is cleared before restoring, so a repeated call finds nothing to release. A dead body
     * is only restored.
     */
    private static void throwCaught(ServerPlayer p, State s, boolean throwIt) {
        Catch c = s.caught;
        if (c == null) return;
        s.caught = null;
        restore(c);
        if (!c.body.isAlive()) return;
        Vec3 at = p.getEyePosition().add(p.getLookAngle().scale(0.7));
        // If the spot 0.7 ahead is blocked, the body goes to the feet plus 0.3 and is dropped
        // instead, so it is never thrown from inside a wall.
        if (!line(p, p.getEyePosition(), at)) {
            at = p.position().add(0, 0.3, 0);
            throwIt = false;
        }
        c.body.setPos(at);
        if (throwIt) {
            // A rethrow makes the player the owner and launches along the look at speed 1.5 with
            // no inaccuracy; a drop gets a slight downward velocity.
            c.body.setOwner(p);
            Vec3 v = p.getLookAngle();
            c.body.shoot(v.x, v.y, v.z, 1.5F, 0);
        } else c.body.setDeltaMovement(0, -0.08, 0);
        c.body.syncVelocity = true;
        say(p, throwIt ? "rethrown" : "dropped");
    }

    /**
     * Must be called every tick for each player; it handles in order the bolt, guard scan, hold
     * and tube. The early returns in the hold and tube branches skip what follows for that tick.
     */
    public static void tick(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null) return;
        if (s.last == now(p)) return;
        s.last = now(p);
        if (!s.context.valid(p)) {
            clear(p);
            return;
        }
        // When the windup ends, permission and bolt budget are checked again and cost and cooldown
        // are taken; any failure drops the bolt silently, after the focus is cleared.
        if (s.prep != null && now(p) >= s.prep.until) {
            Prep prep = s.prep;
            s.prep = null;
            CastingFocus.clear(p);
            if (!canCast(p, "revamp_fool_ar") || !SpellBolts.room(p)) return;
            double cost = referenceCost(7, prep.charged ? 4 : 2);
            if (!charge(p, "revamp_fool_ar", cost)) return;
            CharacterState c = PlayerService.state(p);
            c.extendCooldown("revamp_fool_ar", now(p) + (prep.charged ? 60 : 24));
            PlayerService.save(p, c);
            // Feedback reports the health actually lost, not the nominal 8 or 4.5 damage.
            float damage = prep.charged ? 8 : 4.5F;
            // Aims at a point 24 blocks along the direction stored at cast time.
            CastAim aim = new CastAim(null, p.getEyePosition().add(prep.aim.scale(24)), prep.aim);
            SpellBolts.launch(p, "revamp_fool_ar", aim, 24, prep.charged ? 2.3 : 1.8, target -> {
                float before = target.getHealth();
                target.hurtServer(p.level(), p.level().damageSources().thrown(p, p), damage);
                float actual = before - target.getHealth();
                if (actual > 0) SkillFeedback.impact(p, "revamp_fool_ar", target, actual);
            }, hit -> {
                BlockPos at = hit.getBlockPos();
                BlockState st = p.level().getBlockState(at);
                // A bolt that hits a button presses it when the player may use that position.
                if (st.getBlock() instanceof ButtonBlock button && WorldService.mayUse(p, at))
                    button.press(st, p.level(), at, p);
            });
            SkillFeedback.resolved(p, "revamp_fool_ar");
            if (prep.charged) p.level().playSound(null, p.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST,
                    SoundSource.PLAYERS, 0.7F, 1.5F);
        }
        if (s.guard > now(p)) {
            // Anything in the main hand ends the guard at once.
            if (!p.getMainHandItem().isEmpty()) s.guard = 0;
            else {
                // Scans a box grown by 2.5 and captures only the first projectile that passes
                // incoming.
                for (Projectile body : p.level().getEntitiesOfClass(Projectile.class,
                        p.getBoundingBox().inflate(2.5), MagicianArts::eligible)) {
                    if (incoming(p, body)) {
                        capture(p, s, body);
                        break;
                    }
                }
            }
        }
        if (s.caught != null) {
            Catch c = s.caught;
            // Drops the held projectile at the deadline, on death or dimension change, when the
            // hand fills, in water, or when either rule check blocks the skill.
            if (now(p) >= c.until || !c.body.isAlive() || c.body.level() != p.level()
                    || !p.getMainHandItem().isEmpty() || p.isInWater()
                    || RevampLaw.blocks(p, "revamp_fool_malabarismo")
                    || RevampTransfers.blocked(p, "revamp_fool_malabarismo")) {
                throwCaught(p, s, false);
            } else {
                // Re-pins the body 0.65 ahead each tick with zero velocity; if that spot is
                // blocked, it is dropped and the rest of this tick is skipped.
                Vec3 at = p.getEyePosition().add(p.getLookAngle().scale(0.65));
                if (!line(p, p.getEyePosition(), at)) {
                    throwCaught(p, s, false);
                    return;
                }
                c.body.setPos(at);
                c.body.setDeltaMovement(Vec3.ZERO);
                // A crit particle every 4 ticks shows the hold.
                if (p.tickCount % 4 == 0)
                    p.level().sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            }
        }
        if (s.tube) {
            // The tube stops as soon as its mark fails airValid or either rule check blocks it.
            if (!airValid(p, s.air) || RevampLaw.blocks(p, "revamp_fool_tubo")
                    || RevampTransfers.blocked(p, "revamp_fool_tubo")) {
                s.tube = false;
                say(p, "tube_off");
                return;
            }
            // Upkeep of referenceCost(7, 0.2) is due every 20 ticks; a failed payment ends the
            // tube.
            if (now(p) >= s.fee) {
                if (!OccultService.pay(p, referenceCost(7, 0.2))) {
                    s.tube = false;
                    say(p, "tube_off");
                    return;
                }
                s.fee = now(p) + 20;
            }
            // Adds 4 air per tick while in water, capped at the maximum.
            if (p.isInWater()) p.setAirSupply(Math.min(p.getMaxAirSupply(), p.getAirSupply() + 4));
            if (p.tickCount % 10 == 0) {
                Vec3 from = p.getEyePosition();
                p.level().sendParticles(ParticleTypes.BUBBLE, from.x, from.y, from.z, 2, 0.1, 0.1, 0.1, 0);
            }
        }
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post e) {
        if (e.getHealthDamage() > 0 && e.getEntity() instanceof ServerPlayer p) cancel(p);
    }

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent e) {
        if (!(e.getEntity() instanceof Projectile projectile)) return;
        for (Map.Entry<ServerPlayer, State> row : List.copyOf(STATES.entrySet())) {
            State s = row.getValue();
            if (s.caught != null && s.caught.body == e.getEntity()) {
                e.setCanceled(true);
                return;
            }
            ServerPlayer p = row.getKey();
            if (s.guard > now(p) && e.getRayTraceResult() instanceof EntityHitResult hit
                    && hit.getEntity() == p && eligible(projectile) && incoming(p, projectile)
                    && p.getMainHandItem().isEmpty()) {
                capture(p, s, projectile);
                e.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk() && e.getEntity() instanceof Projectile b
                && b.getPersistentData().getBooleanOr("lotm_juggle", false)) {
            CompoundTag tag = b.getPersistentData();
            int n = Math.clamp(tag.getIntOr("lotm_juggle_pickup", 0), 0,
                    AbstractArrow.Pickup.values().length - 1);
            restore(new Catch(b, tag.getBooleanOr("lotm_juggle_gravity", false),
                    tag.getBooleanOr("lotm_juggle_physics", false), AbstractArrow.Pickup.values()[n], 0));
            b.setDeltaMovement(0, -0.08, 0);
        }
    }

    /**
     * Ends windup and guard and drops, never throws, anything held.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null) return;
        if (s.prep != null) {
            s.prep = null;
            CastingFocus.clear(p);
        }
        s.guard = 0;
        throwCaught(p, s, false);
    }

    /**
     * cancel runs before removal, so the held projectile is still found and released.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        STATES.remove(p);
    }

    /**
     * Mirrors the costs and cooldowns used in tick and chargeFlame; players without state show the
     * uncharged and mode 0 values.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        State s = STATES.get(p);
        if (id.equals("revamp_fool_ar")) {
            boolean charged = s != null && s.charged;
            row.addProperty("cost", referenceCost(7, charged ? 4 : 2));
            row.addProperty("cooldownTicks", charged ? 60 : 24);
        } else if (id.equals("revamp_fool_chamas")) {
            int mode = s == null ? 0 : s.flameMode;
            row.addProperty("cost", referenceCost(7, mode == 0 ? 5 : 2));
            row.addProperty("cooldownTicks", mode == 0 ? 160 : 40);
        }
    }

    /**
     * Writes nothing when the player has no state; remaining ticks are clamped at 0, and holdTicks
     * appears only while holding.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        State s = STATES.get(p);
        if (s == null) return;
        JsonObject d = new JsonObject();
        d.addProperty("charged", s.charged);
        d.addProperty("flameMode", s.flameMode);
        d.addProperty("tube", s.tube);
        d.addProperty("caught", s.caught != null);
        d.addProperty("guardTicks", Math.max(0L, s.guard - now(p)));
        if (s.caught != null) d.addProperty("holdTicks", Math.max(0L, s.caught.until - now(p)));
        out.add("stage", d);
    }

    private MagicianArts() {
    }
}
