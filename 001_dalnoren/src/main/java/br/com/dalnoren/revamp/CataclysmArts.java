/*
 * Runs each player's storm-like casts on the server. A cast first checks permissions, cooldowns,
 * placement and spirituality, then stores a Prep and usually spawns a preview entity. Each tick,
 * tick advances the preparation; once the cast time passes it spends the price, spawns a
 * Phenomenon and sets cooldowns, then expires or advances live phenomena through CataclysmPhysics.
 * Per-player state lives in STATES and is rebuilt when its captured context stops being valid. A
 * JSON menu carrying a nonce lets the client pick one of three modes, and event handlers tear
 * state down on logout, login, dimension change, death and server stop.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class CataclysmArts {
    /**
     * Captured when a cast starts: kind is 0 for the hurricane eye and mode + 1 (1 to 3) for the
     * command modes, hurt is the last-hurt-by-mob timestamp that tick compares against, and cost
     * is the spirituality charged only when the cast completes.
     */
    record Prep(String id, int kind, long start, Vec3 at, Vec3 aim, int hurt, double cost) {}

    /**
     * until is the tick after which a select command is rejected, set 600 ticks after the menu
     * opens.
     */
    record Menu(String nonce, RevampRuntime.Context context, long until) {}

    /**
     * Per-player mutable state; prep is non-null only while a cast is preparing, and preview may
     * stay null even then if entity creation failed.
     */
    static final class State {
        final RevampRuntime.Context context;
        Prep prep;
        CataclysmEntity preview;
        /**
         * held is refreshed by hold, and a kind 1 preparation is cancelled if it goes unrefreshed
         * for more than 25 ticks; lastInput is the earliest tick at which the next throttled
         * command is accepted.
         */
        long held, lastInput;
        Menu menu;
        /**
         * Live effects owned by this player, counted across all players in the same level by
         * capacity.
         */
        final List<Phenomenon> phenomena = new ArrayList<>();

        State(ServerPlayer p) {
            context = RevampRuntime.Context.capture(p);
        }
    }

    /**
     * Config is loaded before any listeners are registered; network payload registration goes on
     * the given bus, while this class, AbyssalMonster and CataclysmPhysics subscribe their static
     * handlers on the NeoForge game bus.
     */
    public static void register(IEventBus bus) {
        CataclysmConfig.load();
        CataclysmEntity.register(bus);
        CataclysmSounds.register(bus);
        bus.addListener(CataclysmNetwork::register);
        NeoForge.EVENT_BUS.register(CataclysmArts.class);
        NeoForge.EVENT_BUS.register(AbyssalMonster.class);
        NeoForge.EVENT_BUS.register(CataclysmPhysics.class);
    }

    /**
     * Weak keys let entries for discarded player objects be collected without an explicit clear.
     */
    static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    /**
     * Returns the existing state or a fresh one; when the stored context is no longer valid, clear
     * tears down the old phenomena first so they are not left running untracked.
     */
    static State state(ServerPlayer p) {
        var s = STATES.get(p);
        if (s != null && !s.context.valid(p)) {
            clear(p);
            s = null;
        }
        if (s == null) STATES.put(p, s = new State(p));
        return s;
    }

    public static boolean acquired(ServerPlayer p) {
        return CataclysmAbilities.acquired(PlayerService.state(p));
    }

    /**
     * Every condition must hold; the silence key stores the tick until which spells are blocked,
     * and a missing key reads as 0, so the player counts as not silenced.
     */
    public static boolean permitted(ServerPlayer p, String id) {
        return acquired(p)
                && RevampSupport.usable(p)
                && !p.isSleeping()
                && !p.isPassenger()
                && !BodyRefuge.closed(p)
                && !RevampLaw.blocks(p, id)
                && !RevampTransfers.blocked(p, id)
                && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0) <= RevampSupport.now(p);
    }

    static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.cataclysm." + key, args));
    }

    /**
     * The value stored under this key is an absolute tick; for example, mode 2 uses the key ending
     * in cd_2.
     */
    static String key(int mode) {
        return "lotm_cataclysm_cd_" + mode;
    }

    static int selected(ServerPlayer p) {
        // A stored value outside 0 to 2 is clamped, so 7 reads as mode 2 and -1 as mode 0.
        return Math.clamp(p.getPersistentData().getIntOr("lotm_cataclysm_mode", 0), 0, 2);
    }

    static int cooldown(int mode) {
        // Ticks per mode: 1200, 1100 and 900; any value other than 0 or 1 gets 900.
        return mode == 0 ? 1200 : mode == 1 ? 1100 : 900;
    }

    static long remaining(ServerPlayer p, int mode) {
        // Never negative; an absent key gives 0, meaning ready.
        return Math.max(0, p.getPersistentData().getLongOr(key(mode), 0) - RevampSupport.now(p));
    }

    static double cost(ServerPlayer p, int mode) {
        // Fraction of max spirituality: mode 0 costs 0.30 with water found by SeaArts.water within
        // 5, else 0.36; mode 1 costs 0.25; other modes cost 0.20. With a max of 500 and no water,
        // mode 0 costs 180.
        return PlayerService.state(p).maxSpirituality() * (mode == 0 ? SeaArts.water(p, 5) == null ? .36 : .30 : mode == 1 ? .25 : .20);
    }

    static void cooldown(ServerPlayer p, String id, int ticks) {
        var c = PlayerService.state(p);
        // Only abilities the player currently has get a cooldown, set to now plus ticks and then
        // saved.
        if (c.availableAbilityIds().contains(id)) {
            c.extendCooldown(id, RevampSupport.now(p) + ticks);
            PlayerService.save(p, c);
        }
    }

    public static boolean busy(ServerPlayer p) {
        var s = STATES.get(p);
        // busy means something is preparing; active below also counts running phenomena.
        return CataclysmSong.busy(p) || s != null && s.prep != null || AbyssalMonster.preparing(p);
    }

    public static boolean active(ServerPlayer p) {
        var s = STATES.get(p);
        return s != null && (!s.phenomena.isEmpty() || s.prep != null) || AbyssalMonster.active(p);
    }

    static Phenomenon find(ServerPlayer p, int kind) {
        var s = STATES.get(p);
        return s == null ? null : s.phenomena.stream().filter(v -> v.kind == kind).findFirst().orElse(null);
    }

    static Vec3 horizontal(Vec3 v) {
        var h = v.multiply(1, 0, 1).normalize();
        // When looking nearly straight up or down the horizontal part normalizes to near zero, so
        // it falls back to +Z.
        return h.lengthSqr() < .1 ? new Vec3(0, 0, 1) : h;
    }

    static Vec3 ground(ServerPlayer p, int range) {
        // The ray from the eye runs up to range blocks and stops on block colliders or any fluid;
        // only an upward-facing hit inside ArcaneGeometry bounds is accepted, lifted 0.05 above
        // the surface, and anything else gives null.
        var h = p.level().clip(new ClipContext(
                p.getEyePosition(),
                p.getEyePosition().add(p.getLookAngle().scale(range)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                p));
        return h.getType() == HitResult.Type.BLOCK
                && h.getDirection() == Direction.UP
                && ArcaneGeometry.allowed(p, p.getEyePosition(), h.getLocation())
                ? h.getLocation().add(0, .05, 0)
                : null;
    }

    static boolean capacity(ServerPlayer p) {
        // Strict less-than: with a configured limit of 4 and 4 phenomena already in this level, no
        // new one may start.
        return STATES.values().stream()
                        .flatMap(s -> s.phenomena.stream())
                        .filter(v -> v.owner.level() == p.level())
                        .count()
                < CataclysmConfig.phenomena();
    }

    /**
     * Returns false only for ids this class does not own; every other path returns true even when
     * it only sends a message, since the cast was handled.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!CataclysmAbilities.ids().contains(id)) return false;
        // The abyssal monster is delegated before the permission check, so AbyssalMonster applies
        // its own rules.
        if (id.equals("tyrant_4_abyssal_monster")) {
            AbyssalMonster.cast(p);
            return true;
        }
        if (!permitted(p, id)) {
            say(p, "unavailable");
            return true;
        }
        if (p.isShiftKeyDown()) return secondary(p, id);
        var s = state(p);
        var eye = find(p, 0);
        // With an eye already running, casting the eye again re-targets it and makes it guided
        // instead of starting a new cast, at no cost.
        if (id.equals("tyrant_4_hurricane_eye") && eye != null) {
            var dest = ground(p, 35);
            if (dest != null) {
                eye.destination = dest;
                eye.wild = false;
                say(p, "guided");
            } else say(p, "ground");
            return true;
        }
        if (busy(p) || PlayerService.channeling(p) || RevampRuntime.busy(p) || !capacity(p)) {
            say(p, "unavailable");
            return true;
        }
        var mode = selected(p);
        // The command maps its mode to a kind one higher: mode 2 becomes kind 3.
        var kind = id.equals("tyrant_4_hurricane_eye") ? 0 : mode + 1;
        // The eye uses the shared ability cooldown, while the command modes use per-mode expiry
        // ticks in persistent data.
        if (id.equals("tyrant_4_hurricane_eye")
                ? PlayerService.state(p).cooldownRemaining("tyrant_4_hurricane_eye", RevampSupport.now(p)) > 0
                : remaining(p, mode) > 0) {
            say(p, "cooldown");
            return true;
        }
        var aim = horizontal(p.getLookAngle());
        // Kind 1 appears 3 blocks ahead of the player's feet; the other kinds need a ground hit
        // within 35 blocks.
        var at = kind == 1 ? p.position().add(aim.scale(3)) : ground(p, 35);
        if (kind == 1) {
            var water = SeaArts.water(p, 5);
            // Nearby water moves the kind 1 spawn point to that block's bottom centre, pushed 1.5
            // blocks along the aim.
            if (water != null)
                at = Vec3.atBottomCenterOf(water).add(aim.scale(1.5));
        }
        if (at == null || !ArcaneGeometry.allowed(p, p.position(), at)) {
            say(p, "ground");
            return true;
        }
        // The eye costs 18% of max spirituality; here the balance is only checked, and the spend
        // happens when tick completes the cast.
        var price = id.equals("tyrant_4_hurricane_eye") ? PlayerService.state(p).maxSpirituality() * .18 : cost(p, mode);
        if (PlayerService.state(p).spirituality() < price) {
            say(p, "unavailable");
            return true;
        }
        // held starts at the cast tick, so a kind 1 cast has 25 ticks to receive its first hold.
        s.prep = new Prep(id, kind, RevampSupport.now(p), at, aim, p.getLastHurtByMobTimestamp(), price);
        s.held = RevampSupport.now(p);
        // Kind 2 gets no preview entity.
        if (kind == 0 || kind == 1 || kind == 3) {
            s.preview = CataclysmEntity.TYPE.get().create(p.level(), EntitySpawnReason.EVENT);
            if (s.preview != null) {
                s.preview.configure(kind, at, aim);
                s.preview.forming(true);
                s.preview.phase(0, .01f);
                p.level().addFreshEntity(s.preview);
            }
        }
        // The focus length matches the cast time tick uses: 40 ticks for kind 1, 30 for the rest.
        CastingFocus.begin(p, kind == 1 ? 40 : 30, .50);
        SkillFeedback.begin(p, id, kind == 1 ? 40 : 30);
        return true;
    }

    /**
     * The command opens the menu, and the monster embraces while sneaking or roars otherwise. With
     * an eye present, sneaking toggles it between wild and guided, and not sneaking re-targets it
     * if the ground check succeeds. When reached from cast the player is sneaking.
     */
    public static boolean secondary(ServerPlayer p, String id) {
        if (!CataclysmAbilities.ids().contains(id)) return false;
        if (!permitted(p, id)) return true;
        if (id.equals("tyrant_4_cataclysm_command")) {
            open(p);
            return true;
        }
        if (id.equals("tyrant_4_abyssal_monster")) {
            if (p.isShiftKeyDown()) AbyssalMonster.embrace(p);
            else AbyssalMonster.roar(p);
            return true;
        }
        var eye = find(p, 0);
        if (eye != null) {
            if (p.isShiftKeyDown()) {
                eye.wild = !eye.wild;
                say(p, eye.wild ? "wild" : "guided");
            } else {
                var at = ground(p, 35);
                if (at != null) {
                    eye.destination = at;
                    eye.wild = false;
                }
            }
        }
        return true;
    }

    /**
     * hold only refreshes held while preparing; the monster and song always receive it.
     */
    public static void hold(ServerPlayer p) {
        var s = STATES.get(p);
        if (s != null && s.prep != null) s.held = RevampSupport.now(p);
        AbyssalMonster.hold(p);
        CataclysmSong.hold(p);
    }

    public static void release(ServerPlayer p) {
        var s = STATES.get(p);
        // Releasing cancels only a kind 1 preparation, which has to be held; other kinds keep
        // preparing.
        if (s != null && s.prep != null && s.prep.kind == 1) cancel(p);
        AbyssalMonster.release(p);
        CataclysmSong.clear(p);
    }

    /**
     * Each call replaces the menu with a new nonce, so selections carrying an older nonce are
     * rejected. It sends one row per mode with cost, remaining ticks, cooldown in seconds (integer
     * division, so 1100 ticks shows 55) and readiness.
     */
    static void open(ServerPlayer p) {
        var s = state(p);
        s.menu = new Menu(UUID.randomUUID().toString(), s.context, RevampSupport.now(p) + 600);
        var o = new JsonObject();
        o.addProperty("open", true);
        o.addProperty("nonce", s.menu.nonce);
        o.addProperty("selected", selected(p));
        var rows = new JsonArray();
        for (var i = 0; i < 3; i++) {
            var row = new JsonObject();
            row.addProperty("mode", i);
            row.addProperty("cost", cost(p, i));
            row.addProperty("remaining", remaining(p, i));
            row.addProperty("cooldown", cooldown(i) / 20);
            row.addProperty(
                    "ready",
                    remaining(p, i) == 0
                            && PlayerService.state(p).spirituality() >= cost(p, i)
                            && capacity(p));
            row.addProperty("water", SeaArts.water(p, 5) != null);
            rows.add(row);
        }
        o.add("modes", rows);
        CataclysmNetwork.send(p, o.toString());
    }

    /**
     * hold and release skip the throttle; other actions are limited to one per 2 ticks, so an
     * action at tick 100 blocks the next until tick 102.
     */
    public static void command(ServerPlayer p, CataclysmNetwork.Command c) {
        if (!acquired(p)) return;
        var s = state(p);
        if (c.action().equals("hold")) {
            hold(p);
            return;
        }
        if (c.action().equals("release")) {
            release(p);
            return;
        }
        if (RevampSupport.now(p) < s.lastInput) return;
        s.lastInput = RevampSupport.now(p) + 2;
        switch (c.action()) {
            case "sweep" -> AbyssalMonster.sweep(p);
            case "roar" -> AbyssalMonster.roar(p);
            case "embrace" -> AbyssalMonster.embrace(p);
            case "close" -> s.menu = null;
            case "select" -> {
                var m = s.menu;
                // The nonce must match the current menu, the menu must not be expired, the context
                // must still be valid, and command permission must hold.
                if (m == null
                        || !m.nonce.equals(c.nonce())
                        || m.until < RevampSupport.now(p)
                        || !m.context.valid(p)
                        || !permitted(p, "tyrant_4_cataclysm_command")) return;
                int mode;
                try {
                    mode = Integer.parseInt(c.argument());
                } catch (NumberFormatException bad) {
                    return;
                }
                // Anything that is not an integer from 0 to 2 is ignored; a valid choice is
                // stored, closes the menu and syncs the player.
                if (mode < 0 || mode > 2) return;
                p.getPersistentData().putInt("lotm_cataclysm_mode", mode);
                s.menu = null;
                PlayerService.sync(p, "");
            }
        }
    }

    /**
     * Capacity is checked again here; the phenomenon is tracked only if its body entity exists and
     * was not removed after a failed spawn, otherwise null is returned.
     */
    static Phenomenon create(ServerPlayer p, int kind, Vec3 at, Vec3 direction, int ticks) {
        if (!capacity(p)) return null;
        var v = new Phenomenon(p, kind, at, direction, ticks);
        if (v.body != null && !v.body.isRemoved()) {
            state(p).phenomena.add(v);
            return v;
        }
        return null;
    }

    /**
     * True when the entity is any player's preview or the body of any tracked phenomenon.
     */
    public static boolean tracked(CataclysmEntity e) {
        return STATES.values().stream().anyMatch(s -> s.preview == e || s.phenomena.stream().anyMatch(v -> v.body == e));
    }

    static void remove(State s, Phenomenon v) {
        s.phenomena.remove(v);
        if (v.body != null) v.body.discard();
        // Children are removed recursively from the same owner list, with their bodies discarded,
        // before the list is cleared.
        for (var rock : List.copyOf(v.children)) remove(s, rock);
        v.children.clear();
    }

    /**
     * The monster and song tick even for players with no state. Order: check validity, advance
     * preparation, then advance phenomena.
     */
    public static void tick(ServerPlayer p) {
        AbyssalMonster.tick(p);
        CataclysmSong.tick(p);
        var s = STATES.get(p);
        if (s == null) return;
        if (!s.context.valid(p) || !acquired(p)) {
            clear(p);
            return;
        }
        if (s.prep != null) {
            var q = s.prep;
            var ticks = q.kind == 1 ? 40 : 30;
            if (s.preview != null)
                s.preview.phase((int) (RevampSupport.now(p) - q.start), Math.clamp((RevampSupport.now(p) - q.start) / (float) ticks, .01f, 1f));
            // Cancelled on lost permission, on any new mob hit since the cast began, or for kind 1
            // when hold has not been refreshed for over 25 ticks.
            if (!permitted(p, q.id) || q.hurt != p.getLastHurtByMobTimestamp() || q.kind == 1 && RevampSupport.now(p) - s.held > 25)
                cancel(p);
            else if (RevampSupport.now(p) - q.start >= ticks) {
                // The preparation and preview are cleared before the checks, so a failed capacity,
                // placement or spend ends the cast with nothing charged and no cooldown.
                s.prep = null;
                if (s.preview != null) {
                    s.preview.discard();
                    s.preview = null;
                }
                CastingFocus.clear(p);
                if (capacity(p) && ArcaneGeometry.allowed(p, p.position(), q.at) && RevampSupport.spend(p, q.cost)) {
                    // Lifetime in ticks: kind 0 lasts 400, kind 1 80, kind 2 240, kind 3 500.
                    var duration = q.kind == 0 ? 400 : q.kind == 1 ? 80 : q.kind == 2 ? 240 : 500;
                    create(p, q.kind, q.at, q.aim, duration);
                    if (q.kind == 0) cooldown(p, "tyrant_4_hurricane_eye", 900);
                    else p.getPersistentData().putLong(key(q.kind - 1), RevampSupport.now(p) + cooldown(q.kind - 1));
                    SkillFeedback.resolved(p, q.id);
                    PlayerService.sync(p, "");
                }
            } else if (RevampSupport.now(p) % 6 == 0)
                p.level()
                        .sendParticles(
                                q.kind == 1 ? ParticleTypes.SPLASH : ParticleTypes.CLOUD,
                                q.at.x,
                                q.at.y + (RevampSupport.now(p) - q.start) * .15,
                                q.at.z,
                                12,
                                1,
                                .4,
                                1,
                                .03);
        }
        // Iterates a copy because removal and physics change the list; the contains check skips
        // children already removed earlier in this pass.
        for (var v : List.copyOf(s.phenomena)) {
            if (!s.phenomena.contains(v)) continue;
            // Removed when expired, when permission for the matching ability is lost (kind 0 eye,
            // kind 5 monster, others command), when the body is gone, when farther than 96 blocks
            // from the owner (compared squared), when the point is not ticking, outside the border
            // or not usable, or when integrity reaches 0.
            if (RevampSupport.now(p) >= v.until
                    || !permitted(
                            p,
                            v.kind == 0
                                    ? "tyrant_4_hurricane_eye"
                                    : v.kind == 5 ? "tyrant_4_abyssal_monster" : "tyrant_4_cataclysm_command")
                    || v.body.isRemoved()
                    || v.at.distanceToSqr(p.position()) > 96 * 96
                    || !loaded(p, v.at)
                    || v.integrity <= 0) {
                remove(s, v);
                continue;
            }
            // The eye's upkeep is 1% of max spirituality every 20 ticks; a failed spend removes
            // it.
            if (v.kind == 0 && RevampSupport.now(p) % 20 == 0 && !RevampSupport.spend(p, PlayerService.state(p).maxSpirituality() * .01)) {
                remove(s, v);
                continue;
            }
            CataclysmPhysics.tick(v);
            // Physics may remove the phenomenon, so the body is moved only if it is still tracked;
            // wild phenomena animate at 1.25 speed.
            if (s.phenomena.contains(v)) {
                v.body.setPos(v.at);
                v.body.phase((int) (RevampSupport.now(p) - v.start), v.wild ? 1.25f : 1f);
            }
        }
    }

    static boolean loaded(ServerPlayer p, Vec3 at) {
        var b = BlockPos.containing(at);
        // The chunk must be loaded and entity-ticking, the position inside the world border, and
        // use allowed by WorldService.
        return p.level().hasChunkAt(b) && p.level().isPositionEntityTicking(b) && p.level().getWorldBorder().isWithinBounds(b)
                && WorldService.mayUse(p, b);
    }

    /**
     * Casts a 24-block ray at a box 10 wide and 25 tall around each hostile eye in the same level,
     * skipping the player's own eyes and friendly owners. The first hit with a clear line costs 45
     * integrity when the caster's sequence level is lower than the owner's, 15 when equal and 0
     * when higher, then stops. From 100, three hits of 45 leave -35, and tick then removes the
     * eye.
     */
    public static void disputeWind(ServerPlayer p, Vec3 aim) {
        if (!acquired(p)) return;
        var from = p.getEyePosition();
        var to = from.add(aim.normalize().scale(24));
        for (var state : STATES.values())
            for (var v : state.phenomena)
                if (v.kind == 0 && v.owner != p && v.owner.level() == p.level() && !RevampSupport.friendly(p, v.owner)) {
                    var box = new AABB(v.at.add(-5, 0, -5), v.at.add(5, 25, 5));
                    var hit = box.clip(from, to);
                    if (!hit.isEmpty() && ArcaneGeometry.line(p, from, hit.get())) {
                        var order = PlayerService.state(p).currentSequence().level();
                        var chaos = PlayerService.state(v.owner).currentSequence().level();
                        v.integrity -= order < chaos ? 45 : order == chaos ? 15 : 0;
                        return;
                    }
                }
    }

    /**
     * The monster reports a fixed cost of 80.0; cast time is 60 for the monster, 40 for the
     * command in mode 0 (kind 1) and 30 otherwise.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        if (!CataclysmAbilities.ids().contains(id)) return;
        int mode = selected(p);
        row.addProperty(
                "cost",
                id.equals("tyrant_4_hurricane_eye")
                        ? PlayerService.state(p).maxSpirituality() * .18
                        : id.equals("tyrant_4_cataclysm_command") ? cost(p, mode) : 80.0);
        if (id.equals("tyrant_4_cataclysm_command")) {
            row.addProperty("cooldownRemainingTicks", remaining(p, mode));
            row.addProperty("cooldownTicks", cooldown(mode));
        }
        row.addProperty("castTicks", id.equals("tyrant_4_abyssal_monster") ? 60 : id.equals("tyrant_4_cataclysm_command") && mode == 0 ? 40 : 30);
    }

    /**
     * Nothing is spent before completion, so cancelling needs no refund; the monster's preparation
     * and the song are always cancelled, even with no prep.
     */
    public static void cancel(ServerPlayer p) {
        var s = STATES.get(p);
        if (s != null && s.prep != null) {
            s.prep = null;
            if (s.preview != null) {
                s.preview.discard();
                s.preview = null;
            }
            CastingFocus.clear(p);
        }
        AbyssalMonster.cancelPreparation(p);
        CataclysmSong.clear(p);
    }

    /**
     * Cancels first, then drops the state so state() rebuilds it fresh, and removes every
     * phenomenon with its body.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        var s = STATES.remove(p);
        if (s != null)
            for (var v : List.copyOf(s.phenomena)) remove(s, v);
        AbyssalMonster.clear(p);
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post e) {
        // Any health damage interrupts a preparation but leaves running phenomena alone.
        if (e.getHealthDamage() > 0 && e.getEntity() instanceof ServerPlayer p) cancel(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Clears any leftover state before flight is restored.
            clear(p);
            AbyssalMonster.restoreFlight(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // Copies the per-mode cooldown keys to the new player so respawning does not reset them;
        // only keys that are present are copied.
        for (var i = 0; i < 3; i++) {
            var k = key(i);
            if (e.getOriginal().getPersistentData().contains(k))
                e.getEntity().getPersistentData().putLong(k, e.getOriginal().getPersistentData().getLongOr(k, 0));
        }
    }

    /**
     * Runs at lowest priority so cancellations by other handlers are seen, and a cancelled death
     * keeps the phenomena running.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        // Iterates a copy because clear removes entries from STATES.
        for (var p : List.copyOf(STATES.keySet())) clear(p);
        AbyssalMonster.stop();
        CataclysmSong.stop();
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        // Runtime state lives only in STATES, so any CataclysmEntity loaded from disk has no owner
        // and is refused and discarded.
        if (e.loadedFromDisk() && e.getEntity() instanceof CataclysmEntity) {
            e.setCanceled(true);
            e.getEntity().discard();
        }
    }

    /**
     * One live effect; hit and contact hold per-entity data keyed by UUID, and children holds
     * linked phenomena that remove takes down with it.
     */
    static final class Phenomenon {
        final ServerPlayer owner;
        final RevampRuntime.Context context;
        final CataclysmEntity body;
        final int kind;
        final long start, until;
        final Set<UUID> hit = new HashSet<>();
        final Map<UUID, Long> contact = new HashMap<>();
        final List<Phenomenon> children = new ArrayList<>();
        Vec3 at, origin, aim, velocity = Vec3.ZERO, destination;
        /**
         * integrity starts at 100, is lowered by disputeWind, and the phenomenon is removed once
         * it drops to 0 or below.
         */
        double distance, integrity = 100;
        boolean wild;
        int operations, rockAttempts;

        /**
         * destination and origin start at the spawn point; body stays null if creation fails and
         * is discarded if the level refuses it, and create checks both.
         */
        Phenomenon(ServerPlayer p, int kind, Vec3 at, Vec3 aim, int ticks) {
            owner = p;
            context = RevampRuntime.Context.capture(p);
            this.kind = kind;
            destination = at;
            origin = at;
            this.at = at;
            this.aim = aim;
            start = RevampSupport.now(p);
            until = start + ticks;
            body = CataclysmEntity.TYPE.get().create(p.level(), EntitySpawnReason.EVENT);
            if (body != null) {
                body.configure(kind, at, aim);
                if (!p.level().addFreshEntity(body)) body.discard();
            }
        }
    }

    /**
     * Only static members, so no instance is ever made.
     */
    private CataclysmArts() {}
}
