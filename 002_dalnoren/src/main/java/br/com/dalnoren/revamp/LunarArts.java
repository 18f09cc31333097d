/*
 * Runs three lunar powers for server players: a placed domain that lights or darkens the area
 * around a chosen floor, a sustained light form that speeds the player, and a flash that teleports
 * to a lit floor and then allows one thrown blade. cast and secondary validate a request and store
 * a Prep, and tick completes it once the windup ends. tick also charges upkeep every 20 ticks,
 * animates the display entities and tracks blades by distance and time. Per-player State sits in a
 * weak map and blades sit in a map keyed by projectile UUID. Event handlers cancel a windup on
 * damage, raise damage taken during the form, resolve blade hits and clean up on logout, server
 * stop or chunk load.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class LunarArts {
    /**
     * A pending cast. It holds the tick it completes, the health at cast time (falling below it
     * cancels the cast), and the checked destination, which is null for the form.
     */
    private record Prep(String id, long until, float hp, Vec3 destination, Vec3 direction) {}

    /**
     * An open domain. paid starts at the creation tick and moves forward with each upkeep charge,
     * while until stays fixed at creation plus DOMAIN_TICKS. moon and seal can be null when visual
     * creation fails, and finish checks this before storing the domain.
     */
    private static final class Domain {
        final ServerPlayer owner;
        final RevampRuntime.Context context;
        final Vec3 at;
        final boolean dark;
        final long until;
        long paid;
        final Display.ItemDisplay moon;
        final Display.ItemDisplay seal;

        Domain(ServerPlayer p, Vec3 at, boolean dark) {
            owner = p; context = RevampRuntime.Context.capture(p);
            this.at = at; this.dark = dark; paid = RevampSupport.now(p);
            until = paid + MoonlightPolicy.DOMAIN_TICKS;
            // The moon hovers 3.5 blocks above the centre at scale 2, and its asset depends on
            // dark mode. tick later spins and bobs it.
            moon = visual(p, dark ? "lunar_eclipse" : "lunar_moon", at.add(0, 3.5, 0), 2F);
            seal = visual(p, "lunar_boundary", at.add(0, .05, 0), 1F);
        }
    }

    /**
     * An active light form. origin stays fixed for the range check, while safe follows the last
     * safe position so endForm can return the player there. Four shards orbit the player.
     */
    private static final class Form {
        final Vec3 origin; Vec3 safe; final long until; long paid;
        final Display.ItemDisplay core;
        final List<Display.ItemDisplay> shards = new ArrayList<>();

        Form(ServerPlayer p) {
            origin = p.position(); safe = origin; paid = RevampSupport.now(p);
            until = paid + MoonlightPolicy.FORM_TICKS;
            core = visual(p, "lunar_heart", origin.add(0, 1, 0), .65F);
            for (int i = 0; i < 4; i++) shards.add(visual(p, "lunar_fragment", origin, .5F));
        }
    }

    /**
     * Holds one slot each for a windup, a domain and a form. arrival is the tick until which a
     * blade may be thrown after a flash, and warning marks a pending destination.
     */
    private static final class State {
        final RevampRuntime.Context context;
        Prep prep; Domain domain; Form form;
        long arrival; Display.ItemDisplay warning;
        State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); }
    }

    /**
     * Tracks one thrown blade projectile. last and travelled sum its path for the 12-block cap,
     * and it expires 30 ticks after the throw.
     */
    private static final class Blade {
        final ServerPlayer owner; final RevampRuntime.Context context;
        final net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball body;
        Vec3 last; double travelled; final long until;
        Blade(ServerPlayer p, net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball b) {
            owner = p; body = b; context = RevampRuntime.Context.capture(p); last = b.position();
            until = RevampSupport.now(p) + 30L;
        }
    }

    private static final String VISUAL = "lotm_lunar_visual";
    private static final String MODE = "lotm_lunar_suppression";
    private static final Identifier SPEED = key("lunar_form_stride");
    /**
     * The weak keys let an unreferenced player object drop out of the map, although clear also
     * removes entries explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Keyed by projectile UUID so the impact handler can find and remove a blade in one lookup.
     */
    private static final Map<UUID, Blade> BLADES = new HashMap<>();

    private static Identifier key(String s) { return Identifier.fromNamespaceAndPath("lotm", s); }
    public static Set<String> ids() { return Set.of("revamp_moon_lua_cheia", "revamp_moon_luar", "revamp_moon_flash"); }
    public static void register() { NeoForge.EVENT_BUS.register(LunarArts.class); }

    private static void say(ServerPlayer p, String k, Object... v) {
        p.sendSystemMessage(Component.translatable("lotm.lunar." + k, v));
    }
    /**
     * Returns the stored state only while its captured context is still valid for the player.
     * Otherwise it clears all lunar effects and starts a fresh State.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && !s.context.valid(p)) { clear(p); s = null; }
        if (s == null) { s = new State(p); STATES.put(p, s); }
        return s;
    }
    /**
     * True only while a windup is pending, not while a domain, form or blade is active.
     */
    public static boolean busy(ServerPlayer p) { var s = STATES.get(p); return s != null && s.prep != null; }
    /**
     * Also true during the post-flash blade window and while any blade owned by the player is in
     * flight.
     */
    public static boolean sustained(ServerPlayer p) {
        var s = STATES.get(p);
        return (s != null && (s.prep != null || s.domain != null || s.form != null || s.arrival > RevampSupport.now(p)))
            || BLADES.values().stream().anyMatch(x -> x.owner == p);
    }

    /**
     * The domain lives only while the owner keeps a valid context and the power, both display
     * entities live, time remains, and the owner stays within 32 blocks (1024 is 32 squared). The
     * centre chunk must also be loaded and world use allowed there.
     */
    private static boolean domainAlive(Domain d) {
        ServerPlayer p = d.owner; return d.context.valid(p)
            && RevampModules.acquired(PlayerService.state(p), "revamp_moon_lua_cheia")
            && d.moon != null && d.moon.isAlive() && d.seal != null && d.seal.isAlive()
            && RevampSupport.now(p) < d.until && p.position().distanceToSqr(d.at) <= 1024D
            && p.level().hasChunkAt(net.minecraft.core.BlockPos.containing(d.at))
            && WorldService.mayUse(p, net.minecraft.core.BlockPos.containing(d.at));
    }
    /**
     * A point is covered only in the owner's level, within the policy radius of 10, and with a
     * line from 1.1 above the centre to 1 above the point.
     */
    private static boolean covers(Domain d, ServerLevel level, Vec3 at) {
        return d.owner.level() == level && domainAlive(d) && MoonlightPolicy.within(d.at.distanceToSqr(at), 10D)
            && ArcaneGeometry.line(d.owner, d.at.add(0, 1.1, 0), at.add(0, 1, 0));
    }
    /**
     * Unloaded or out-of-border points are never lit. Every stored domain is scanned, so one point
     * can be covered by lit and dark domains at once, and MoonlightPolicy.light resolves that
     * together with natural moonlight.
     */
    public static boolean illuminated(ServerLevel level, Vec3 at) {
        var pos = net.minecraft.core.BlockPos.containing(at);
        if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)) return false;
        boolean lit = false, dark = false;
        for (State s : STATES.values()) if (s.domain != null && covers(s.domain, level, at)) {
            if (s.domain.dark) dark = true; else lit = true;
        }
        boolean natural = MoonlightPolicy.natural(level.dimension() == net.minecraft.world.level.Level.OVERWORLD,
            level.getOverworldClockTime(), level.canSeeSky(pos.above()), level.isRaining());
        return MoonlightPolicy.light(natural, lit, dark);
    }
    public static boolean illuminated(LivingEntity e) {
        return e.level() instanceof ServerLevel level && illuminated(level, e.position());
    }

    /**
     * The same gate runs at cast, on every windup tick, at finish and when throwing a blade. The
     * silence value is a tick stored in player data, and 0 when it is absent means no silence.
     */
    private static boolean permitted(ServerPlayer p, String id) {
        return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id)
            && !BodyRefuge.closed(p)
            && !RevampTransfers.blocked(p, id) && !RevampLaw.blocks(p, id) && !p.isSleeping()
            && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p)
            && !p.isPassenger() && !p.isFallFlying() && !p.isInWater() && !p.isInLava();
    }
    /**
     * The whole segment must be walkable by the player's hitbox. It is sampled four times per
     * block, so a 6-block path gives ceil(24) = 24 steps and 25 points including both ends. Each
     * point needs world use at the block above, no fluid, and a collision-free moved bounding box.
     */
    private static boolean corridor(ServerPlayer p, Vec3 a, Vec3 b, double range) {
        if (!MoonlightPolicy.within(a.distanceToSqr(b), range) || !ArcaneGeometry.allowed(p, a, b)) return false;
        int samples = Math.max(1, (int) Math.ceil(a.distanceTo(b) * 4D));
        for (int i = 0; i <= samples; i++) {
            Vec3 point = a.lerp(b, (double) i / samples);
            var pos = net.minecraft.core.BlockPos.containing(point);
            if (!WorldService.mayUse(p, pos.above()) || !p.level().getFluidState(pos).isEmpty()
                || !p.level().noCollision(p, p.getBoundingBox().move(point.subtract(p.position())))) return false;
        }
        return true;
    }
    /**
     * Only the top face of a block counts as a hit. The target is the bottom centre of the block
     * above it. A miss, a side hit, an unsafe spot or a blocked corridor yields null.
     */
    private static Vec3 destination(ServerPlayer p, double range) {
        BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), range);
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return null;
        Vec3 point = Vec3.atBottomCenterOf(hit.getBlockPos().above());
        return RevampSupport.safe(p, point) && corridor(p, p.position(), point, range) ? point : null;
    }

    /**
     * A repeated cast acts as a toggle: it closes the domain, ends the form, or throws a blade
     * inside the arrival window. These toggles are checked before any gate. Every owned id returns
     * true once handled, even on refusal, and only foreign ids return false.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) return false; State s = state(p);
        if (id.equals("revamp_moon_lua_cheia") && s.domain != null) {
            endDomain(s); say(p, "closed"); return true;
        }
        if (id.equals("revamp_moon_luar") && s.form != null) { endForm(p, s, true); return true; }
        if (id.equals("revamp_moon_flash") && s.arrival > RevampSupport.now(p)) { blade(p, s); return true; }
        if (!ArcaneGeometry.canCast(p, id) || !permitted(p, id) || s.prep != null) {
            RevampSupport.tell(p, "unavailable"); return true;
        }
        long cd = PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p));
        if (cd > 0L) { RevampSupport.tell(p, "denied", "COOLDOWN"); return true; }
        Vec3 at = null;
        if (id.equals("revamp_moon_lua_cheia")) {
            at = destination(p, 6D);
            if (at == null) { say(p, "floor"); return true; }
        }
        if (id.equals("revamp_moon_luar")) {
            if (!illuminated(p) || !RevampSupport.safe(p, p.position())) { say(p, "light"); return true; }
        }
        if (id.equals("revamp_moon_flash")) {
            at = destination(p, 12D);
            if (at == null) { say(p, "floor"); return true; }
            if (!illuminated(p) || !illuminated(p.level(), at)) { say(p, "light"); return true; }
            // An active form is ended before the flash windup, and it may return the player to the
            // form's safe point.
            endForm(p, s, true);
        }
        // The destination chosen now is stored and checked again at finish, because blocks may
        // change during the windup.
        s.prep = new Prep(id, RevampSupport.now(p) + RevampModules.get(id).windup(), p.getHealth(), at, p.getLookAngle());
        if (at != null) s.warning = visual(p, "lunar_arrival", at.add(0, .05, 0), .85F);
        SkillFeedback.begin(p, id, RevampModules.get(id).windup());
        CastingFocus.begin(p, RevampModules.get(id).windup(), .35D);
        return true;
    }

    /**
     * For the domain, this flips dark mode in persistent data, so the first flip from the absent
     * default turns it dark. Flipping is refused while a domain is open, because Domain.dark is
     * fixed at creation.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (id.equals("revamp_moon_lua_cheia") && ArcaneGeometry.canCast(p, id) && !busy(p)) {
            if (state(p).domain != null) { say(p, "close_first"); return; }
            boolean dark = !p.getPersistentData().getBooleanOr(MODE, false);
            p.getPersistentData().putBoolean(MODE, dark);
            say(p, dark ? "mode_dark" : "mode_light");
        } else if (id.equals("revamp_moon_luar") && state(p).form != null) {
            endForm(p, state(p), true);
        } else if (id.equals("revamp_moon_flash")) {
            State s = state(p); if (s.arrival > RevampSupport.now(p)) blade(p, s); else say(p, "blade_help");
        }
    }

    /**
     * Every gate is checked again after the windup. Domain and form visuals are created before
     * charging, so a creation or charge failure removes them without leaving stray entities. The
     * flash records a refund before charging and gives it back if the teleport is denied.
     */
    private static void finish(ServerPlayer p, State s, Prep a) {
        if (!permitted(p, a.id) || p.getHealth() < a.hp) return;
        if (a.id.equals("revamp_moon_lua_cheia")) {
            if (!RevampSupport.safe(p, a.destination) || !corridor(p, p.position(), a.destination, 6D)) {
                say(p, "lost"); return;
            }
            boolean dark = p.getPersistentData().getBooleanOr(MODE, false);
            var d = new Domain(p, a.destination, dark);
            if (d.moon == null || d.seal == null) { remove(d.moon); remove(d.seal); return; }
            if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) { remove(d.moon); remove(d.seal); return; }
            s.domain = d; say(p, dark ? "domain_dark" : "domain_light");
        } else if (a.id.equals("revamp_moon_luar")) {
            if (!illuminated(p) || !RevampSupport.safe(p, p.position())) { say(p, "lost"); return; }
            var f = new Form(p);
            if (f.core == null || f.shards.contains(null)) {
                remove(f.core); f.shards.forEach(LunarArts::remove); return;
            }
            if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) {
                remove(f.core); f.shards.forEach(LunarArts::remove); return;
            }
            // 0.45 with ADD_MULTIPLIED_TOTAL makes the player 45% faster. The 40-tick form lease
            // is renewed each tick while the form lasts.
            s.form = f; modifier(p, .45D);
            PowerForms.set(p, "moon_light", RevampSupport.now(p) + 40L); PowerForms.refresh(p.level());
            say(p, "form");
        } else {
            if (!RevampSupport.safe(p, a.destination) || !corridor(p, p.position(), a.destination, 12D)
                || !illuminated(p) || !illuminated(p.level(), a.destination)) { say(p, "lost"); return; }
            double cost = RevampModules.get(a.id).cost();
            if (!OccultService.canPay(p, cost)) { RevampSupport.tell(p, "denied", "INSUFFICIENT_SPIRITUALITY"); return; }
            Vec3 from = p.position();
            OccultService.Refund payment = OccultService.refundable(p, cost);
            if (!ArcaneGeometry.charge(p, a.id, cost)) return;
            if (!p.teleportTo(p.level(), a.destination.x, a.destination.y, a.destination.z, Set.of(),
                p.getYRot(), p.getXRot(), false)) {
                OccultService.refund(p, payment); say(p, "teleport_denied"); return;
            }
            ArcaneGeometry.particles(p, from.add(0, 1, 0), p.position().add(0, 1, 0), 0xDD5C8A);
            // Opens the window in which secondary or a repeated cast throws the blade.
            s.arrival = RevampSupport.now(p) + MoonlightPolicy.ARRIVAL_TICKS; say(p, "arrival");
        }
        SkillFeedback.success(p, a.id, p.position());
    }

    /**
     * The blade needs an open arrival window and light. Spirituality is spent only after the
     * projectile enters the world, and the projectile is discarded if spending fails. Resetting
     * arrival to 0 allows one blade per flash.
     */
    private static void blade(ServerPlayer p, State s) {
        if (!permitted(p, "revamp_moon_flash") || s.arrival <= RevampSupport.now(p) || !illuminated(p)) {
            say(p, "light"); return;
        }
        double cost = RevampModules.referenceCost(5, 3D);
        if (!OccultService.canPay(p, cost)) { RevampSupport.tell(p, "denied", "INSUFFICIENT_SPIRITUALITY"); return; }
        var b = net.minecraft.world.entity.EntityTypes.SNOWBALL.create(p.level(), EntitySpawnReason.EVENT);
        if (b == null) return;
        Vec3 at = p.getEyePosition().add(p.getLookAngle().scale(.3D));
        b.setOwner(p); b.setPos(at); b.setNoGravity(true); b.setItem(model("lunar_blade"));
        // With no gravity at 1.05 blocks per tick, the 12-block cap is reached after about 11.4
        // ticks, well inside the 30-tick lifetime.
        b.setDeltaMovement(p.getLookAngle().scale(1.05D));
        b.getPersistentData().putBoolean(VISUAL, true);
        if (!p.level().addFreshEntity(b)) return;
        if (!RevampSupport.spend(p, cost)) { b.discard(); return; }
        s.arrival = 0L; BLADES.put(b.getUUID(), new Blade(p, b));
        SkillFeedback.trackAccepted(p, "revamp_moon_flash");
        SkillFeedback.success(p, "revamp_moon_flash", at); say(p, "blade");
    }

    /**
     * The blade is removed from the map first, so it resolves at most once. The impact is
     * cancelled and the body discarded whether or not damage follows. The last leg counts toward
     * the cap: 10 blocks travelled plus a 2.5-block final leg gives 12.5, which is over 12, so no
     * damage.
     */
    @SubscribeEvent
    public static void impact(ProjectileImpactEvent e) {
        Blade b = BLADES.remove(e.getEntity().getUUID()); if (b == null) return;
        e.setCanceled(true); b.body.discard();
        ServerPlayer p = b.owner; Vec3 at = e.getRayTraceResult().getLocation();
        if (!b.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), "revamp_moon_flash")
            || RevampSupport.now(p) >= b.until || b.travelled + b.last.distanceTo(at) > 12D
            || !ArcaneGeometry.line(p, b.last, at)) return;
        if (e.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof LivingEntity victim
            && victim.isAlive() && victim.level() == p.level() && !RevampSupport.friendly(p, victim)
            && (!(victim instanceof ServerPlayer other) || p.canHarmPlayer(other))
            && WorldService.mayUse(p, victim.blockPosition())) {
            float before = victim.getHealth();
            // Health is sampled before and after, so feedback reports the damage actually dealt
            // rather than the nominal 5.
            PowerDamage.tagged("revamp_moon_flash", () -> victim.hurtServer(p.level(), p.level().damageSources().thrown(b.body, p), 5F));
            if (victim.getHealth() < before) SkillFeedback.impact(p, "revamp_moon_flash", victim, before - victim.getHealth());
        }
    }
    /**
     * During the light form, incoming positive damage is multiplied by 1.25, so 8 becomes 10.
     */
    @SubscribeEvent
    public static void vulnerable(LivingDamageEvent.Pre e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            var s = STATES.get(p); if (s != null && s.form != null && s.context.valid(p) && e.getNewDamage() > 0F)
                e.setNewDamage(e.getNewDamage() * 1.25F);
        }
    }
    /**
     * Any health loss interrupts a pending windup.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post e) {
        if (e.getHealthDamage() > 0F && e.getEntity() instanceof ServerPlayer p) {
            var s = STATES.get(p); if (s != null && s.prep != null) cancelPrep(p, s);
        }
    }

    /**
     * Losing the domain power drops all lunar state, not just the domain. The phases then run in
     * order: windup, domain upkeep and animation, form upkeep and animation, and blade tracking.
     */
    public static void tick(ServerPlayer p) {
        State s = STATES.get(p); if (s == null) return;
        if (!s.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), "revamp_moon_lua_cheia")) { clear(p); return; }
        long n = RevampSupport.now(p);
        if (s.prep != null) {
            Prep a = s.prep;
            if (!permitted(p, a.id) || p.getHealth() < a.hp) cancelPrep(p, s);
            else if (n >= a.until) {
                s.prep = null; remove(s.warning); s.warning = null; CastingFocus.clear(p); finish(p, s, a);
            }
        }
        if (s.domain != null) {
            var d = s.domain;
            if (!domainAlive(d)) endDomain(s);
            else {
                // Upkeep is charged every 20 ticks, and a failed charge ends the domain. The
                // following null check is needed because endDomain clears s.domain while d still
                // refers to the removed entities.
                if (n - d.paid >= 20L) {
                    d.paid = n;
                    if (!RevampSupport.spend(p, RevampModules.referenceCost(5, .8D))) { endDomain(s); say(p, "exhausted"); }
                }
                if (s.domain != null) {
                // The moon turns 2 degrees per tick and bobs by 0.12. The boundary ring is redrawn
                // every 8 ticks.
                d.moon.setYRot(n * 2L); d.moon.setPos(d.at.add(0, 3.5 + Math.sin(n * .08D) * .12D, 0));
                if (n % 8L == 0L) boundary(p, d);
                }
            }
        }
        if (s.form != null) {
            var f = s.form;
            // The form ends on timeout, on losing permission or light, when the player strays
            // beyond the policy range of 6 from origin, when the path from the last safe spot is
            // not walkable, or when the core entity is gone.
            if (n >= f.until || !permitted(p, "revamp_moon_luar") || !illuminated(p)
                || !MoonlightPolicy.within(f.origin.distanceToSqr(p.position()), 6D)
                || !corridor(p, f.safe, p.position(), 6D) || f.core.isRemoved()) endForm(p, s, true);
            else {
                if (n - f.paid >= 20L) {
                    f.paid = n;
                    if (!RevampSupport.spend(p, RevampModules.referenceCost(5, 1D))) { endForm(p, s, true); say(p, "exhausted"); }
                }
                if (s.form != null) {
                // safe moves only to positions that pass the safety check, and the visual lease is
                // pushed 40 ticks ahead each tick.
                if (RevampSupport.safe(p, p.position())) f.safe = p.position(); PowerForms.set(p, "moon_light", n + 40L);
                f.core.setPos(p.position().add(0, 1 + Math.sin(n * .3D) * .07D, 0)); f.core.setYRot(n * 7L);
                for (int i = 0; i < f.shards.size(); i++) {
                    // The four shards sit a quarter turn apart on a 0.38 radius, stacked 0.28
                    // apart starting at 0.5 height.
                    var sh = f.shards.get(i); double a = n * .19D + i * Math.PI / 2D;
                    sh.setPos(p.position().add(Math.cos(a) * .38D, .5 + i * .28D, Math.sin(a) * .38D));
                    sh.setYRot(n * 9L + i * 60);
                }
                if (n % 3L == 0L) p.level().sendParticles(new DustParticleOptions(0xD86997, .7F), p.getX(), p.getY() + .8, p.getZ(),
                    3, .3, .4, .3, 0D);
                }
            }
        }
        // Blades that left range, expired or lost line of sight are dropped.
        for (Blade b : List.copyOf(BLADES.values())) if (b.owner == p) {
            // d is the leg moved since the last tick. It is added to travelled only when the blade
            // survives, so the cap covers the whole flight.
            Vec3 at = b.body.position(); double d = b.last.distanceTo(at);
            if (!b.context.valid(p) || b.body.isRemoved() || b.body.level() != p.level()
                || n >= b.until || b.travelled + d > 12D || !ArcaneGeometry.line(p, b.last, at)) {
                b.body.discard(); BLADES.remove(b.body.getUUID());
            } else { b.travelled += d; b.last = at; }
        }
    }

    /**
     * Draws 24 points 15 degrees apart on a radius-10 ring. Each point appears only if
     * ArcaneGeometry.allowed accepts the path from the centre.
     */
    private static void boundary(ServerPlayer p, Domain d) {
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12D; Vec3 at = d.at.add(Math.cos(a) * 10D, .07D, Math.sin(a) * 10D);
            if (ArcaneGeometry.allowed(p, d.at, at))
                p.level().sendParticles(new DustParticleOptions(d.dark ? 0x726087 : 0xD5B5DD, .65F), at.x, at.y, at.z,
                    1, 0D, 0D, 0D, 0D);
        }
    }
    /**
     * The old modifier is removed first so repeated calls never stack. A value of 0 only removes
     * it, and the transient modifier is not saved with the player.
     */
    private static void modifier(ServerPlayer p, double v) {
        var a = p.getAttribute(Attributes.MOVEMENT_SPEED); if (a == null) return;
        a.removeModifier(SPEED);
        if (v != 0D) a.addTransientModifier(new AttributeModifier(SPEED, v,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    private static void endDomain(State s) {
        if (s.domain != null) { remove(s.domain.moon); remove(s.domain.seal); s.domain = null; }
    }
    /**
     * With recompose, the player is moved back to the last safe point only if the current spot is
     * unsafe and a walkable path of at most 6 leads there. A call without an active form returns
     * before any message.
     */
    private static void endForm(ServerPlayer p, State s, boolean recompose) {
        var f = s.form; if (f == null) return; s.form = null; modifier(p, 0D);
        PowerForms.clear(p.getUUID(), "moon_light"); remove(f.core); f.shards.forEach(LunarArts::remove);
        if (recompose && s.context.valid(p) && !RevampSupport.safe(p, p.position()) && RevampSupport.safe(p, f.safe)
            && corridor(p, p.position(), f.safe, 6D))
            p.teleportTo(p.level(), f.safe.x, f.safe.y, f.safe.z, Set.of(), p.getYRot(), p.getXRot(), false);
        PowerForms.refresh(p.level()); say(p, "recomposed");
    }
    private static void cancelPrep(ServerPlayer p, State s) {
        if (s.prep != null) {
            String id = s.prep.id; s.prep = null; remove(s.warning); s.warning = null; CastingFocus.clear(p);
            SkillFeedback.cancel(p, id, "lotm.lunar.interrupted");
        }
    }
    /**
     * Ends every effect and drops the player's in-flight blades but keeps the State entry. clear
     * also removes the entry and the speed modifier.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p); if (s != null) { cancelPrep(p, s); endDomain(s); endForm(p, s, true); s.arrival = 0L; }
        for (Blade b : List.copyOf(BLADES.values())) if (b.owner == p) { b.body.discard(); BLADES.remove(b.body.getUUID()); }
    }
    public static void clear(ServerPlayer p) { cancel(p); STATES.remove(p); modifier(p, 0D); }

    /**
     * A stick stack whose item model is replaced by the named lotm asset, used for both displays
     * and blades.
     */
    private static net.minecraft.world.item.ItemStack model(String asset) {
        var stack = new net.minecraft.world.item.ItemStack(Items.STICK);
        stack.set(DataComponents.ITEM_MODEL, key(asset)); return stack;
    }
    /**
     * Built through WitchVisuals and retagged from the witch tag to the lunar tag, so this class's
     * load handler discards it. May return null.
     */
    private static Display.ItemDisplay visual(ServerPlayer p, String asset, Vec3 at, float scale) {
        var d = WitchVisuals.create(p, "mirror", at, scale, scale, scale); if (d != null) {
            d.getPersistentData().remove("lotm_witch_visual");
            d.getPersistentData().putBoolean(VISUAL, true); d.getSlot(0).set(model(asset));
        }
        return d;
    }
    private static void remove(Display.ItemDisplay d) { WitchVisuals.remove(d); }
    // Lunar visuals are transient; any that were saved with a chunk are dropped on load.
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr(VISUAL, false)) {
            e.setCanceled(true); e.getEntity().discard();
        }
    }
    @SubscribeEvent public static void left(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * Only players on the stopping server are cleared. The key set is copied because clear removes
     * entries while iterating.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) {
        for (ServerPlayer p : List.copyOf(STATES.keySet())) if (p.level().getServer() == e.getServer()) clear(p);
    }
    /**
     * Written only for players with the domain power. Calling state here creates a State if none
     * exists, and remaining ticks are clamped at 0.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_moon_lua_cheia")) return;
        var s = state(p); JsonObject row = new JsonObject();
        row.addProperty("illuminated", illuminated(p));
        row.addProperty("suppress", p.getPersistentData().getBooleanOr(MODE, false));
        row.addProperty("domainTicks", s.domain == null ? 0L : Math.max(0L, s.domain.until - RevampSupport.now(p)));
        row.addProperty("formTicks", s.form == null ? 0L : Math.max(0L, s.form.until - RevampSupport.now(p)));
        row.addProperty("bladeTicks", Math.max(0L, s.arrival - RevampSupport.now(p)));
        out.add("lunarArts", row);
    }

    private LunarArts() {}
}
