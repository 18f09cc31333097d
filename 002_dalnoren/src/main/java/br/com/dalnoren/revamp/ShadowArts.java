/*
 * Provides four shadow abilities, chosen by id string: a tether that slows and leashes an enemy, a
 * short blade strike, a shadow form that speeds the caster and hides them from mobs, and a remote
 * extension point with three modes. cast checks conditions and stores a Prep with a windup
 * deadline, tick calls finish once that deadline passes, and later ticks keep each active effect
 * going, charging upkeep every 20 time units and ending the effect when any check fails.
 * Per-player State sits in STATES, and TETHERS maps each bound target back to its caster so that
 * harmful, purge and clear can reach the owner. Event handlers let players cut knots and extension
 * bodies, keep concealed or distracted mobs from targeting the caster, end effects on damage or
 * attack, and discard leftover visual entities when they load from disk. Most checks depend on
 * surface and connected, which require an unbroken, dry floor between two points.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ShadowArts {
    /**
     * Movement-speed modifier ids passed to modifier: BOUND slows a tethered target and FORM
     * speeds the caster in shadow form.
     */
    private static final Identifier BOUND = key("shadow_tether");
    private static final Identifier FORM = key("shadow_stride");

    private static Identifier key(String name) {
        return Identifier.fromNamespaceAndPath("lotm", name);
    }

    private static long now(ServerPlayer p) {
        return RevampSupport.now(p);
    }

    /**
     * Per-player state and the reverse tether index are keyed weakly, so an entry can go once its
     * key object is unreachable; clear and endTether also remove entries explicitly. target()
     * refuses any entity already in TETHERS, so an entity holds at most one tether from this
     * class.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<LivingEntity, ServerPlayer> TETHERS = new WeakHashMap<>();

    /**
     * A pending cast: until is the time at which tick runs finish, and aim, target, hit and mode
     * are taken at cast time so finish acts on what was aimed during the cast.
     */
    private record Prep(String id, long until, Vec3 aim, UUID target, BlockHitResult hit, int mode) {
    }

    /**
     * An active tether: anchor is the target's position when bound and is the centre of the leash
     * in tick, until is 60 time units after binding, and paid is the time of the last upkeep
     * charge. extended records that the tether was cast through a mode 2 extension, so it ends
     * when that extension goes.
     */
    private static final class Tether {
        final LivingEntity target;
        final Vec3 anchor;
        final long until;
        final boolean extended;
        final Interaction knot;
        final Display.ItemDisplay image;
        long paid;

        Tether(ServerPlayer p, LivingEntity target, boolean extended, Vec3 origin) {
            this.target = target;
            this.anchor = target.position();
            this.until = now(p) + 60L;
            this.paid = now(p);
            this.extended = extended;
            // The knot is an Interaction at the midpoint between origin and target, and cut()
            // breaks the tether through it; handle can return null, which finish checks.
            this.knot = handle(p, origin.lerp(target.position(), .5D));
            this.image = visual(p, "knot", target.position().add(0, .12D, 0), .6F);
        }
    }

    /**
     * An active extension point lasting 160 time units. body is the cuttable Interaction and hand
     * is its visual. used marks that the mode 0 switch has already fired, and distracted maps each
     * mob pulled away to the target it had before, so endExtension can restore it.
     */
    private static final class Extension {
        final Vec3 at;
        final BlockHitResult hit;
        final int mode;
        final long until;
        final Interaction body;
        final Display.ItemDisplay hand;
        long paid;
        boolean used;
        final Map<Mob, LivingEntity> distracted = new HashMap<>();

        Extension(ServerPlayer p, Vec3 at, BlockHitResult hit, int mode) {
            this.at = at;
            this.hit = hit;
            this.mode = mode;
            this.until = now(p) + 160L;
            this.paid = now(p);
            this.body = handle(p, at);
            this.hand = visual(p, "hand", at.add(0, .12D, 0), .7F);
        }
    }

    /**
     * Holds everything one caster has going. context is captured on creation, and a failing
     * context.valid makes state() and tick throw the whole State away. mode (0 to 2) is the
     * extension mode chosen by secondary. formUntil of 0 means no form is active. lastFoot is the
     * previous position used for the floor-continuity check.
     */
    private static final class State {
        final RevampRuntime.Context context;
        Prep prep;
        Tether tether;
        Extension extension;
        int mode;
        long formUntil;
        long formPaid;
        long bladeUntil;
        Vec3 lastFoot;
        Vec3 bladeAim;
        Display.ItemDisplay form;
        Display.ItemDisplay blade;

        State(ServerPlayer p) {
            this.context = RevampRuntime.Context.capture(p);
        }
    }

    public static Set<String> ids() {
        return Set.of("revamp_hanged_man_sombra", "revamp_hanged_man_lamina", "revamp_hanged_man_penumbra", "revamp_hanged_man_contorno");
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(ShadowArts.class);
    }

    /**
     * Returns the caster's State, creating it when absent; a stale State is cleared first, which
     * also ends its effects through cancel.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && !s.context.valid(p)) {
            clear(p);
            s = null;
        }
        if (s == null) {
            s = new State(p);
            STATES.put(p, s);
        }
        return s;
    }

    private static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.shadow." + key, args));
    }

    /**
     * True only during a windup, while sustained below also covers a live tether, extension, form
     * or blade.
     */
    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && s.prep != null;
    }

    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && (busy(p) || s.tether != null || s.extension != null
            || s.formUntil > 0L || s.blade != null);
    }

    /**
     * Every check must pass: the abilities are usable, this id is acquired, not blocked by
     * transfers or law, and any silence timestamp has passed (a missing value reads as 0, meaning
     * not silenced).
     */
    private static boolean permitted(ServerPlayer p, String id) {
        return RevampSupport.usable(p)
            && RevampModules.acquired(PlayerService.state(p), id)
            && !RevampTransfers.blocked(p, id)
            && !RevampLaw.blocks(p, id)
            && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= now(p);
    }

    /**
     * Light of 12 or more at the block containing the point counts as bright, and in bright light
     * several ranges shrink.
     */
    private static boolean bright(ServerPlayer p, Vec3 at) {
        return p.level().getMaxLocalRawBrightness(BlockPos.containing(at)) >= 12;
    }

    /**
     * Finds a standing point on an upward face near at, or null. The cell must be loaded, usable,
     * inside the border and free of fluid. A collider ray from 0.55 above down to 0.65 below must
     * hit the top face of a usable, dry block, and the result is lifted 0.035. Example: at y 64.0
     * over a block top at 64, the ray runs 64.55 to 63.35, hits at 64 and returns y 64.035.
     */
    private static Vec3 surface(ServerPlayer p, Vec3 at) {
        BlockPos cell = BlockPos.containing(at);
        if (!p.level().hasChunkAt(cell) || !WorldService.mayUse(p, cell)
            || !p.level().getWorldBorder().isWithinBounds(cell)
            || !p.level().getFluidState(cell).isEmpty()) {
            return null;
        }
        BlockHitResult hit = p.level().clip(new ClipContext(at.add(0, .55D, 0),
            at.add(0, -.65D, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP
            || !WorldService.mayUse(p, hit.getBlockPos())
            || !p.level().getFluidState(hit.getBlockPos()).isEmpty()) {
            return null;
        }
        return hit.getLocation().add(0, .035D, 0);
    }

    /**
     * Requires the two points within 18 blocks (324 is 18 squared) and allowed by ArcaneGeometry.
     * The line is then sampled about three times per block, so 4 blocks gives n = 12 and 13
     * samples. Each sample needs a surface, and each neighbouring pair may differ by at most 0.6
     * in height and must pass ArcaneGeometry.line. Coincident points still give n = 1 and two
     * samples.
     */
    public static boolean connected(ServerPlayer p, Vec3 from, Vec3 to) {
        if (from.distanceToSqr(to) > 324D || !ArcaneGeometry.allowed(p, from, to)) {
            return false;
        }
        int n = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 3));
        Vec3 last = null;
        for (int i = 0; i <= n; i++) {
            Vec3 at = surface(p, from.lerp(to, i / (double) n));
            if (at == null || last != null && (Math.abs(last.y - at.y) > .6D
                || !ArcaneGeometry.line(p, last, at))) {
                return false;
            }
            last = at;
        }
        return true;
    }

    /**
     * A mode 2 extension relays the caster: targeting and tethers measure from the extension point
     * instead of the caster.
     */
    private static Vec3 origin(ServerPlayer p, State s) {
        return s.extension != null && s.extension.mode == 2 ? s.extension.at : p.position();
    }

    /**
     * A player target is allowed when it has no sequence or its sequence level is at least the
     * caster's. A mob is allowed when unranked or when its sequence is at least the caster's
     * level. Other living entities only need ordinaryTarget. Example: caster level 7 may bind a
     * level 8 player but not a level 5 one.
     */
    private static boolean rankAllows(ServerPlayer p, LivingEntity e) {
        if (!ArcaneGeometry.ordinaryTarget(p, e)) {
            return false;
        }
        int rank = PlayerService.state(p).currentSequence().level();
        if (e instanceof ServerPlayer q) {
            Catalog.Sequence sequence = PlayerService.state(q).currentSequence();
            return sequence == null || sequence.level() >= rank;
        }
        return !(e instanceof Mob m) || !BeyonderActors.ranked(m)
            || BeyonderActors.sequence(m) >= rank;
    }

    /**
     * Range is 6 when either the origin or the target stands in bright light, otherwise 10.
     * Visibility reaches 16 through a mode 2 extension, otherwise 10. The target must also be an
     * enemy, rank-allowed, joined to the origin by floor, not already tethered, and past its
     * lotm_shadow_resist time. A null e returns false.
     */
    private static boolean target(ServerPlayer p, State s, LivingEntity e) {
        Vec3 from = origin(p, s);
        double range = bright(p, from) || e != null && bright(p, e.position()) ? 6D : 10D;
        return e != null
            && RevampSupport.visible(p, e, s.extension != null && s.extension.mode == 2 ? 16D : 10D)
            && MartialPowers.enemy(p, e) && rankAllows(p, e)
            && e.position().distanceToSqr(from) <= range * range
            && connected(p, from, e.position()) && !TETHERS.containsKey(e)
            && e.getPersistentData().getLongOr("lotm_shadow_resist", 0L) <= now(p);
    }

    /**
     * Returns false only for an id outside ids(); every refusal still returns true after telling
     * the player. Recasting an active form, tether or extension ends it before any availability,
     * floor or cooldown check, so ending never needs those. Otherwise the order is availability,
     * form exposure, the caster's own floor, per-id aiming, cooldown, leaving the form, then
     * storing the Prep.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) {
            return false;
        }
        State s = state(p);
        if (id.equals("revamp_hanged_man_penumbra") && s.formUntil > 0L) {
            leaveForm(p, s);
            return true;
        }
        if (id.equals("revamp_hanged_man_sombra") && s.tether != null) {
            endTether(p, s);
            return true;
        }
        if (id.equals("revamp_hanged_man_contorno") && s.extension != null) {
            endExtension(p, s);
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        if (id.equals("revamp_hanged_man_penumbra")
            && (p.isOnFire() || p.hasEffect(MobEffects.GLOWING))) {
            say(p, "exposed");
            return true;
        }
        if (surface(p, p.position()) == null || p.isPassenger() || p.isFallFlying()
            || p.isInWater() || p.isInLava()) {
            say(p, "surface");
            return true;
        }
        // body is filled only for sombra and hit only for contorno; the other ids carry nulls in
        // the Prep.
        UUID body = null;
        BlockHitResult hit = null;
        if (id.equals("revamp_hanged_man_sombra")) {
            LivingEntity e = RevampSupport.looked(
                p, s.extension != null && s.extension.mode == 2 ? 16D : 10D);
            if (!target(p, s, e)) {
                say(p, "target");
                return true;
            }
            body = e.getUUID();
        }
        if (id.equals("revamp_hanged_man_contorno")) {
            hit = ArcaneGeometry.block(p, p.getLookAngle(), 10D);
            if (hit.getType() != HitResult.Type.BLOCK) {
                say(p, "point");
                return true;
            }
            // The extension point must resolve through destination, lie within 10 blocks (100 is
            // 10 squared) and be joined to the caster by floor.
            Vec3 at = destination(p, hit, s.mode);
            if (at == null || !connected(p, p.position(), at)
                || p.position().distanceToSqr(at) > 100D) {
                say(p, "point");
                return true;
            }
        }
        if (PlayerService.state(p).cooldownRemaining(id, now(p)) > 0) {
            RevampSupport.tell(p, "denied", "COOLDOWN");
            return true;
        }
        // Starting any of these abilities other than penumbra drops an active form first.
        if (!id.equals("revamp_hanged_man_penumbra")) {
            leaveForm(p, s);
        }
        // The windup length comes from the module; tick completes the cast once now reaches until.
        s.prep = new Prep(id, now(p) + RevampModules.get(id).windup(),
            p.getLookAngle(), body, hit, s.mode);
        SkillFeedback.begin(p, id, RevampModules.get(id).windup());
        return true;
    }

    // Mode 0 only reaches levers and buttons; other modes land on the hit point.
    private static Vec3 destination(ServerPlayer p, BlockHitResult hit, int mode) {
        // For mode 0 the bottom centre of the lever or button cell goes through surface, so the
        // switch only counts when a usable solid top face lies within reach under that cell. Modes
        // 1 and 2 use the hit point raised by 0.04.
        BlockState b = p.level().getBlockState(hit.getBlockPos());
        if (mode == 0 && !(b.getBlock() instanceof LeverBlock)
            && !(b.getBlock() instanceof ButtonBlock)) {
            return null;
        }
        return surface(p, mode == 0 ? Vec3.atBottomCenterOf(hit.getBlockPos())
            : hit.getLocation().add(0, .04D, 0));
    }

    /**
     * The contorno secondary cycles the mode 0 to 1 to 2 to 0, but only when no extension and no
     * cast is pending; otherwise each id's secondary ends its own effect, and ending is a no-op
     * when nothing is active.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (!ids().contains(id)) {
            return;
        }
        State s = state(p);
        if (id.equals("revamp_hanged_man_contorno") && s.extension == null && s.prep == null) {
            s.mode = (s.mode + 1) % 3;
            say(p, "mode", Component.translatable("lotm.shadow.mode." + s.mode));
        } else if (id.equals("revamp_hanged_man_sombra")) {
            endTether(p, s);
        } else if (id.equals("revamp_hanged_man_penumbra")) {
            leaveForm(p, s);
        } else if (id.equals("revamp_hanged_man_contorno")) {
            endExtension(p, s);
        }
    }

    /**
     * Permission and the caster's floor are checked again because either can change during the
     * windup. Each branch checks its target before charging, and any failure returns before the
     * success feedback and sync at the end.
     */
    private static void finish(ServerPlayer p, State s, Prep a) {
        if (!permitted(p, a.id) || surface(p, p.position()) == null) {
            say(p, "lost");
            return;
        }
        if (a.id.equals("revamp_hanged_man_sombra")) {
            Entity entity = p.level().getEntity(a.target);
            if (!(entity instanceof LivingEntity body) || !target(p, s, body)) {
                say(p, "lost");
                return;
            }
            if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) {
                return;
            }
            // extended is set when the tether is cast through a mode 2 extension, matching the
            // origin passed in.
            Tether t = new Tether(p, body, s.extension != null && s.extension.mode == 2, origin(p, s));
            // When the knot could not spawn no tether is stored, and the image is discarded so no
            // visual stays without one.
            if (t.knot == null) {
                remove(t.image);
                return;
            }
            s.tether = t;
            TETHERS.put(body, p);
            // -0.45 with ADD_MULTIPLIED_TOTAL multiplies the target's speed by 0.55.
            modifier(body, BOUND, -.45D);
            body.stopUsingItem();
            if (body instanceof ServerPlayer q) {
                RevampRuntime.cancel(q);
            } else if (body instanceof Mob m) {
                WildBeyonderPowers.interrupted(m);
            }
            // For 200 time units target() refuses this entity, so it cannot be bound again
            // straight away.
            body.getPersistentData().putLong("lotm_shadow_resist", now(p) + 200L);
            say(p, "bound");
        } else if (a.id.equals("revamp_hanged_man_lamina")) {
            // Reach is 3.5 in bright light and 5 in darkness. Hitting the tethered target severs
            // the tether: it adds referenceCost(7, 1) to the charge, ends the tether and raises
            // damage from 4 to 6 against players and from 6 to 9 against others.
            double range = bright(p, p.position()) ? 3.5D : 5D;
            LivingEntity victim = ArcaneGeometry.target(p, a.aim, range);
            boolean sever = s.tether != null && victim == s.tether.target;
            if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost()
                + (sever ? RevampModules.referenceCost(7, 1D) : 0D))) {
                return;
            }
            if (sever) {
                endTether(p, s);
            }
            // Any previous blade visual is replaced, and tick sweeps the new one for 8 time units
            // along the captured aim.
            remove(s.blade);
            s.blade = visual(p, "blade", p.getEyePosition().add(a.aim.scale(.7D)), 1F);
            s.bladeAim = a.aim;
            s.bladeUntil = now(p) + 8L;
            if (victim != null && MartialPowers.enemy(p, victim)
                && ArcaneGeometry.line(p, p.getEyePosition(), victim.getEyePosition())) {
                float before = victim.getHealth();
                float amount = victim instanceof ServerPlayer ? (sever ? 6F : 4F) : (sever ? 9F : 6F);
                PowerDamage.tagged(a.id, () -> victim.hurtServer(p.level(),
                    p.level().damageSources().playerAttack(p), amount));
                // Impact is reported only when health actually fell, with the amount lost; health
                // 20 falling to 14 reports 6.
                if (victim.getHealth() < before) {
                    SkillFeedback.impact(p, a.id, victim, before - victim.getHealth());
                }
            }
            p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        } else if (a.id.equals("revamp_hanged_man_penumbra")) {
            if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) {
                return;
            }
            // The form lasts 160 time units. Speed rises by 10 percent in bright light or 35
            // percent in darkness, and the shadow_surface form is given a 40-unit expiry that tick
            // keeps pushing forward.
            s.formUntil = now(p) + 160L;
            s.formPaid = now(p);
            s.lastFoot = p.position();
            s.form = visual(p, "body", p.position().add(0, .04D, 0), 1.2F);
            modifier(p, FORM, bright(p, p.position()) ? .10D : .35D);
            PowerForms.set(p, "shadow_surface", now(p) + 40L);
            PowerForms.refresh(p.level());
            say(p, "form");
        } else {
            // destination is resolved again because the block or its floor may have changed during
            // the windup.
            if (a.hit == null || destination(p, a.hit, a.mode) == null) {
                say(p, "lost");
                return;
            }
            Vec3 at = destination(p, a.hit, a.mode);
            if (p.position().distanceToSqr(at) > 100D
                || !connected(p, p.position(), at)
                || !ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) {
                return;
            }
            s.extension = new Extension(p, at, a.hit, a.mode);
            // When the body could not spawn, endExtension clears the half-built extension and
            // discards its hand visual.
            if (s.extension.body == null) {
                endExtension(p, s);
                return;
            }
            say(p, "extension");
        }
        // Reached only when a branch completes, so failed casts send neither success feedback nor
        // a sync.
        SkillFeedback.success(p, a.id, p.position());
        OccultService.sync(p, false, "");
    }

    /**
     * Per-caster upkeep, run in a fixed order: pending cast, extension, tether, form, blade. The
     * extension runs before the tether so the tether sees whether its relay just ended. A failed
     * upkeep charge returns at once and skips the later effects for this call.
     */
    public static void tick(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null) {
            return;
        }
        if (!s.context.valid(p)) {
            clear(p);
            return;
        }
        if (s.prep != null) {
            Prep a = s.prep;
            if (!permitted(p, a.id)) {
                cancel(p);
                return;
            }
            // The Prep is cleared before finish runs, so busy() already reports false inside
            // finish.
            if (now(p) >= a.until) {
                s.prep = null;
                CastingFocus.clear(p);
                finish(p, s, a);
            }
        }
        if (s.extension != null) {
            Extension x = s.extension;
            if (now(p) >= x.until || !permitted(p, "revamp_hanged_man_contorno")
                || !x.body.isAlive() || p.position().distanceToSqr(x.at) > 100D
                || !connected(p, p.position(), x.at)) {
                endExtension(p, s);
            } else {
                // Upkeep of referenceCost(7, 0.30) is charged once every 20 time units, and
                // failing to pay ends the extension.
                if (now(p) - x.paid >= 20L) {
                    x.paid = now(p);
                    if (!RevampSupport.spend(p, RevampModules.referenceCost(7, .30D))) {
                        endExtension(p, s);
                        return;
                    }
                }
                // The floor trail between caster and point is redrawn every 4 time units.
                if (now(p) % 4L == 0L) {
                    trace(p, p.position(), x.at);
                }
                if (x.hand != null) {
                    // The hand turns 4 degrees per time unit and bobs 0.04 above and below a
                    // height of 0.12.
                    x.hand.setYRot(now(p) * 4F);
                    x.hand.setPos(x.at.add(0D, .12D + Math.sin(now(p) * .2D) * .04D, 0D));
                }
                // Mode 0 fires once. The lever or button must still be there and usable, and a
                // RightClickBlock event is posted first so other handlers can deny it before the
                // block is used without an item.
                if (x.mode == 0 && !x.used) {
                    x.used = true;
                    BlockState b = p.level().getBlockState(x.hit.getBlockPos());
                    if (!(b.getBlock() instanceof LeverBlock)
                        && !(b.getBlock() instanceof ButtonBlock)
                        || !WorldService.mayUse(p, x.hit.getBlockPos())) {
                        endExtension(p, s);
                        return;
                    }
                    PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                        p, InteractionHand.MAIN_HAND, x.hit.getBlockPos(), x.hit);
                    NeoForge.EVENT_BUS.post(event);
                    if (event.isCanceled() || event.getUseBlock() == TriState.FALSE
                        || !WorldService.mayUse(p, x.hit.getBlockPos())) {
                        say(p, "denied");
                    } else {
                        b.useWithoutItem(p.level(), p, x.hit);
                        say(p, "switched");
                    }
                } else if (x.mode == 1 && now(p) % 10L == 0L) {
                    distract(p, x);
                }
            }
        }
        if (s.tether != null) {
            Tether t = s.tether;
            // The tether measures from the extension point only while it is extended and that
            // extension exists, and the light-based range is recomputed every tick.
            Vec3 from = t.extended && s.extension != null ? s.extension.at : p.position();
            double range = bright(p, from) || bright(p, t.target.position()) ? 6D : 10D;
            if (now(p) >= t.until || !permitted(p, "revamp_hanged_man_sombra")
                || !t.target.isAlive() || t.target.level() != p.level()
                || !t.knot.isAlive() || !rankAllows(p, t.target)
                || !MartialPowers.enemy(p, t.target)
                || !RevampSupport.visible(p, t.target, 16D)
                || t.extended && (s.extension == null || s.extension.mode != 2)
                || t.target.position().distanceToSqr(from) > range * range
                || !connected(p, from, t.target.position())) {
                endTether(p, s);
            } else {
                if (now(p) - t.paid >= 20L) {
                    t.paid = now(p);
                    if (!RevampSupport.spend(p, RevampModules.referenceCost(7, .30D))) {
                        endTether(p, s);
                        return;
                    }
                }
                // Past 2.25 blocks from the anchor, cancel outward motion and pull back.
                Vec3 radial = t.target.position().subtract(t.anchor).multiply(1D, 0D, 1D);
                // 5.0625 is 2.25 squared. Only horizontal motion is affected. Example: a target 3
                // blocks east moving 0.2 east loses that 0.2 and gains 0.12 west. A target already
                // moving inward has a negative dot product, so speed is 0 and only the 0.12 pull
                // applies.
                if (radial.lengthSqr() > 5.0625D) {
                    Vec3 v = t.target.getDeltaMovement();
                    Vec3 outward = radial.normalize();
                    double speed = Math.max(0D, v.dot(outward));
                    t.target.setDeltaMovement(v.subtract(outward.scale(speed)).subtract(outward.scale(.12D)));
                    // Marks the changed motion to be sent to clients, which matters most for
                    // player targets.
                    t.target.syncVelocity = true;
                }
                // The knot follows the midpoint so cut() can still reach it as the target moves.
                t.knot.setPos(from.lerp(t.target.position(), .5D));
                if (t.image != null) {
                    t.image.setPos(t.target.position().add(0, .12D, 0));
                }
                if (now(p) % 4L == 0L) {
                    trace(p, from, t.target.position());
                }
            }
        }
        // The form ends when the caster burns, glows, rides, glides, swims, runs out of time or
        // permission, or leaves the floor. Each tick the step from lastFoot to the current
        // position must pass connected, so a drop of more than 0.6 between samples ends it. Upkeep
        // is twice as high in bright light: 1 against 0.5 times referenceCost(7, 1).
        if (s.formUntil > 0L) {
            if (now(p) >= s.formUntil || !permitted(p, "revamp_hanged_man_penumbra")
                || p.isOnFire() || p.hasEffect(MobEffects.GLOWING) || p.isPassenger()
                || p.isFallFlying() || p.isInWater() || p.isInLava()
                || !connected(p, s.lastFoot, p.position())) {
                leaveForm(p, s);
            } else {
                if (now(p) - s.formPaid >= 20L) {
                    s.formPaid = now(p);
                    if (!RevampSupport.spend(
                        p, RevampModules.referenceCost(7, bright(p, p.position()) ? 1D : .5D))) {
                        leaveForm(p, s);
                        return;
                    }
                }
                s.lastFoot = p.position();
                modifier(p, FORM, bright(p, p.position()) ? .10D : .35D);
                PowerForms.set(p, "shadow_surface", now(p) + 40L);
                if (s.form != null) {
                    s.form.setPos(p.position().add(0, .04D, 0));
                    s.form.setYRot(p.getYRot());
                }
                // Every 10 time units in darkness, mobs within 16 blocks that pass concealed and
                // are targeting the caster lose their target.
                if (now(p) % 10L == 0L && !bright(p, p.position())) {
                    for (Mob m : p.level().getEntitiesOfClass(Mob.class,
                        p.getBoundingBox().inflate(16D), m -> concealed(p, m)
                            && m.getTarget() == p)) {
                        m.setTarget(null);
                    }
                }
            }
        }
        // The blade yaw is the aim direction plus a sweep of 20 degrees per elapsed time unit
        // starting at -80. Since bladeUntil is now plus 8, 8 units remaining gives -80, 4 gives 0
        // and 1 gives +60.
        if (s.blade != null) {
            if (now(p) >= s.bladeUntil) {
                remove(s.blade);
                s.blade = null;
            } else {
                s.blade.setPos(p.getEyePosition().add(s.bladeAim.scale(.8D)));
                s.blade.setYRot((float) Math.toDegrees(Math.atan2(-s.bladeAim.x, s.bladeAim.z))
                    + (8L - (s.bladeUntil - now(p))) * 20F - 80F);
            }
        }
    }

    /**
     * Pulls mobs within 8 blocks of the point that target the caster, are unranked enemies, stand
     * more than 3 blocks from the caster (9 is 3 squared) and can see the point. At most 8
     * distinct mobs are recorded, though mobs already recorded keep being redirected. putIfAbsent
     * keeps the first target seen, so repeated passes never record the caster as the one to
     * restore.
     */
    private static void distract(ServerPlayer p, Extension x) {
        for (Mob m : p.level().getEntitiesOfClass(Mob.class, new AABB(x.at, x.at).inflate(8D),
            m -> m.getTarget() == p && !BeyonderActors.ranked(m)
                && ArcaneGeometry.ordinaryTarget(p, m) && MartialPowers.enemy(p, m)
                && m.distanceToSqr(p) > 9D
                && ArcaneGeometry.line(p, m.getEyePosition(), x.at.add(0, .3D, 0)))) {
            if (x.distracted.size() >= 8 && !x.distracted.containsKey(m)) {
                continue;
            }
            x.distracted.putIfAbsent(m, m.getTarget());
            m.setTarget(null);
            m.getNavigation().moveTo(x.at.x, x.at.y, x.at.z, 1D);
        }
    }

    /**
     * A mob cannot see the caster when the form is active, the caster stands in darkness, and the
     * mob is an unranked enemy farther than 6 blocks away (36 is 6 squared).
     */
    private static boolean concealed(ServerPlayer p, Mob m) {
        State s = STATES.get(p);
        return s != null && s.formUntil > now(p) && !bright(p, p.position())
            && !BeyonderActors.ranked(m) && ArcaneGeometry.ordinaryTarget(p, m)
            && MartialPowers.enemy(p, m) && m.distanceToSqr(p) > 36D;
    }

    /**
     * Blocks new targeting of the caster by concealed mobs, and by mobs the current mode 1
     * extension has distracted while they stay more than 3 blocks away.
     */
    @SubscribeEvent
    public static void changed(LivingChangeTargetEvent e) {
        if (!(e.getEntity() instanceof Mob m) || !(e.getNewAboutToBeSetTarget() instanceof ServerPlayer p)) {
            return;
        }
        if (concealed(p, m)) {
            e.setNewAboutToBeSetTarget(null);
            return;
        }
        State s = STATES.get(p);
        if (s != null && s.extension != null && s.extension.mode == 1
            && s.extension.distracted.containsKey(m) && m.distanceToSqr(p) > 9D) {
            e.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Changes the attribute only when the amount differs from the present modifier, so calling it
     * every tick costs nothing; 0 removes it. Transient modifiers are not saved with the entity.
     */
    private static void modifier(LivingEntity e, Identifier id, double amount) {
        AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) {
            return;
        }
        AttributeModifier old = a.getModifier(id);
        if (old == null && amount == 0D || old != null && old.amount() == amount) {
            return;
        }
        a.removeModifier(id);
        if (amount != 0D) {
            a.addTransientModifier(new AttributeModifier(id, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Safe to call when no tether exists. It drops the target from TETHERS and removes the slow
     * along with both visuals.
     */
    private static void endTether(ServerPlayer p, State s) {
        Tether t = s.tether;
        if (t == null) {
            return;
        }
        s.tether = null;
        TETHERS.remove(t.target);
        modifier(t.target, BOUND, 0D);
        remove(t.knot);
        remove(t.image);
        say(p, "unbound");
    }

    /**
     * Also ends a tether relayed through this extension. Distracted mobs that still have no target
     * stop pathing and return to their former target when that entity is alive; mobs that found a
     * new target are left alone.
     */
    private static void endExtension(ServerPlayer p, State s) {
        Extension x = s.extension;
        if (x == null) {
            return;
        }
        s.extension = null;
        if (s.tether != null && s.tether.extended) {
            endTether(p, s);
        }
        remove(x.body);
        remove(x.hand);
        for (Map.Entry<Mob, LivingEntity> e : x.distracted.entrySet()) {
            if (e.getKey().isAlive() && e.getKey().getTarget() == null) {
                e.getKey().getNavigation().stop();
                if (e.getValue() != null && e.getValue().isAlive()) {
                    e.getKey().setTarget(e.getValue());
                }
            }
        }
    }

    /**
     * Does nothing unless the form is active. It removes the speed bonus, visual and
     * shadow_surface form, then passes the penumbra id to RevampSupport.endCooldown.
     */
    private static void leaveForm(ServerPlayer p, State s) {
        if (s.formUntil <= 0L) {
            return;
        }
        s.formUntil = 0L;
        modifier(p, FORM, 0D);
        remove(s.form);
        s.form = null;
        PowerForms.clear(p.getUUID());
        PowerForms.refresh(p.level());
        RevampSupport.endCooldown(p, "revamp_hanged_man_penumbra");
        say(p, "reformed");
    }

    /**
     * Casting any ability id other than penumbra ends an active form.
     */
    public static void otherCast(ServerPlayer p, String id) {
        State s = STATES.get(p);
        if (s != null && !id.equals("revamp_hanged_man_penumbra")) {
            leaveForm(p, s);
        }
    }

    /**
     * True when e is tethered and rank is at most the owner's sequence level; with an owner at
     * level 7, rank 5 gives true and rank 8 gives false.
     */
    public static boolean harmful(LivingEntity e, int rank) {
        ServerPlayer owner = TETHERS.get(e);
        return owner != null && PlayerService.state(owner).currentSequence() != null
            && rank <= PlayerService.state(owner).currentSequence().level();
    }

    /**
     * Ends the owner's tether on e when harmful allows it for this rank.
     */
    public static void purge(LivingEntity e, int rank) {
        ServerPlayer owner = TETHERS.get(e);
        if (owner != null && harmful(e, rank)) {
            State s = STATES.get(owner);
            if (s != null) {
                endTether(owner, s);
            }
        }
    }

    /**
     * Runs only when health was actually lost. A damaged caster loses every effect, and a caster
     * dealing damage leaves the form. A distracted mob that is hurt is released from every
     * caster's extension and turns on whoever hurt it.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post e) {
        if (e.getHealthDamage() <= 0F) {
            return;
        }
        if (e.getEntity() instanceof ServerPlayer p) {
            cancel(p);
        }
        if (e.getSource().getEntity() instanceof ServerPlayer p) {
            State s = STATES.get(p);
            if (s != null) {
                leaveForm(p, s);
            }
        }
        for (State s : STATES.values()) {
            if (s.extension != null && e.getEntity() instanceof Mob m
                && s.extension.distracted.remove(m) != null && m.isAlive()
                && e.getSource().getEntity() instanceof LivingEntity attacker) {
                m.setTarget(attacker);
            }
        }
    }

    /**
     * HIGH priority runs this before normal-priority handlers. Any attack by a caster ends their
     * form, and striking a knot or extension body cuts it instead of attacking.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void attack(AttackEntityEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        State s = STATES.get(p);
        if (s != null) {
            leaveForm(p, s);
        }
        if (cut(p, e.getTarget())) {
            e.setCanceled(true);
        }
    }

    /**
     * Sneaking and interacting with a knot or extension body also cuts it, and the interaction is
     * consumed as a success.
     */
    @SubscribeEvent
    public static void touch(PlayerInteractEvent.EntityInteract e) {
        if (e.getEntity() instanceof ServerPlayer p && p.isShiftKeyDown()
            && cut(p, e.getTarget())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Any player can cut any caster's knot or extension body, provided it is in the same level,
     * within 4 blocks (16 is 4 squared), in a usable position and in clear line to 0.2 above its
     * feet. The loop walks a copy of the entries and stops at the first match.
     */
    private static boolean cut(ServerPlayer p, Entity e) {
        if (p.level() != e.level() || p.distanceToSqr(e) > 16D
            || !WorldService.mayUse(p, e.blockPosition())
            || !ArcaneGeometry.line(p, p.getEyePosition(), e.position().add(0, .2D, 0))) {
            return false;
        }
        for (Map.Entry<ServerPlayer, State> entry : List.copyOf(STATES.entrySet())) {
            State s = entry.getValue();
            if (s.tether != null && s.tether.knot == e) {
                endTether(entry.getKey(), s);
                return true;
            }
            if (s.extension != null && s.extension.body == e) {
                endExtension(entry.getKey(), s);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds on a WitchVisuals display but swaps its marker for lotm_shadow_visual so loaded()
     * discards it after a reload, then shows the shadow_<model> item model on a stick. Returns
     * null if creation fails; the image, hand and form visuals are all null-checked where they are
     * used.
     */
    private static Display.ItemDisplay visual(ServerPlayer p, String model, Vec3 at, float scale) {
        Display.ItemDisplay d = WitchVisuals.create(p, "mirror", at, scale, scale, scale);
        if (d == null) {
            return null;
        }
        d.getPersistentData().remove("lotm_witch_visual");
        d.getPersistentData().putBoolean("lotm_shadow_visual", true);
        ItemStack item = new ItemStack(Items.STICK);
        item.set(DataComponents.ITEM_MODEL, key("shadow_" + model));
        d.getSlot(0).set(item);
        return d;
    }

    /**
     * The same marker swap as visual, applied to a NightmareVisuals interaction handle; null
     * passes through for callers to check.
     */
    private static Interaction handle(ServerPlayer p, Vec3 at) {
        Interaction h = NightmareVisuals.handle(p, at, .7F, .5F);
        if (h != null) {
            h.getPersistentData().remove("lotm_night_visual");
            h.getPersistentData().putBoolean("lotm_shadow_visual", true);
        }
        return h;
    }

    /**
     * Draws about one particle per block along the line, only where surface finds a floor, so gaps
     * show where the floor breaks.
     */
    private static void trace(ServerPlayer p, Vec3 from, Vec3 to) {
        int n = Math.max(1, (int) Math.ceil(from.distanceTo(to)));
        for (int i = 0; i <= n; i++) {
            Vec3 at = surface(p, from.lerp(to, i / (double) n));
            if (at != null) {
                p.level().sendParticles(new DustParticleOptions(0x46304F, .7F),
                    at.x, at.y + .01D, at.z, 1, 0, 0, 0, 0);
            }
        }
    }

    private static void remove(Entity e) {
        if (e != null) {
            e.discard();
        }
    }

    /**
     * Shadow visuals and handles belong to runtime state that is not saved, so any copy that loads
     * back from disk is cancelled and discarded.
     */
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk()
            && e.getEntity().getPersistentData().getBooleanOr("lotm_shadow_visual", false)) {
            e.setCanceled(true);
            e.getEntity().discard();
        }
    }

    /**
     * Ends the pending cast, tether, extension, form and blade but keeps the State, so the chosen
     * extension mode stays.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null) {
            return;
        }
        if (s.prep != null) {
            SkillFeedback.cancel(p, s.prep.id, "lotm.shadow.lost");
            s.prep = null;
        }
        CastingFocus.clear(p);
        endTether(p, s);
        endExtension(p, s);
        leaveForm(p, s);
        remove(s.blade);
        s.blade = null;
    }

    /**
     * cancel runs before the State is removed so every effect is torn down first. If p is itself
     * tethered by another caster, that tether ends too, and both speed modifiers are removed from
     * p directly.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        STATES.remove(p);
        ServerPlayer owner = TETHERS.get(p);
        if (owner != null) {
            State s = STATES.get(owner);
            if (s != null) {
                endTether(owner, s);
            }
        }
        modifier(p, BOUND, 0D);
        modifier(p, FORM, 0D);
    }

    /**
     * An active form, tether or extension shows a cost of 0, since recasting it only ends it.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        State s = STATES.get(p);
        if (id.equals("revamp_hanged_man_penumbra") && s != null && s.formUntil > 0L) {
            row.addProperty("cost", 0);
        }
        if (id.equals("revamp_hanged_man_sombra") && s != null && s.tether != null) {
            row.addProperty("cost", 0);
        }
        if (id.equals("revamp_hanged_man_contorno") && s != null && s.extension != null) {
            row.addProperty("cost", 0);
        }
    }

    /**
     * Absent entities are reported as id -1, a missing target as an empty string, and the
     * remaining form time is clamped at 0.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        State s = STATES.get(p);
        if (s == null) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("mode", s.mode);
        o.addProperty("bound", s.tether != null);
        o.addProperty("target", s.tether == null ? "" : s.tether.target.getUUID().toString());
        o.addProperty("knot", s.tether == null ? -1 : s.tether.knot.getId());
        o.addProperty("extension", s.extension == null ? -1 : s.extension.body.getId());
        o.addProperty("distracted", s.extension == null ? 0 : s.extension.distracted.size());
        o.addProperty("formTicks", Math.max(0L, s.formUntil - now(p)));
        out.add("shadowArts", o);
    }

    /**
     * Static-only holder; never instantiated.
     */
    private ShadowArts() {
    }
}
