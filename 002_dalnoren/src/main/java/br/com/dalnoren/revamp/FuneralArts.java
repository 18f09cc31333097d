/*
 * Records deaths that a player with the "revamp_morte_visao" module saw as traces in each level's
 * FuneralRecords, and turns nearby eligible traces into short-lived spirits: an invisible Vex body
 * with no AI, paired with an item display. Spirits are tracked per level in SPIRITS under their
 * trace id and are expired by serverTick. cast checks an ability and stores a Prep with a wind-up
 * deadline. The player tick calls finish once that deadline passes, and finish checks everything
 * again before applying autopsy notes, burial, questioning sessions, pacts that bind a trace to
 * the player, spirit help tasks, or magic from a bound spirit. Per-player mutable state lives in
 * STATES, which cancel and clear reset. Further event handlers apply the guard's damage reduction
 * and the node rupture, and they strip drops, experience and reloaded bodies from spirit bodies.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class FuneralArts {
    /**
     * The seven ability ids handled here; cast and secondary return early for any other id.
     */
    private static final Set<String> IDS = Set.of(
            "revamp_morte_autopsia", "revamp_morte_auxilio", "revamp_morte_olho", "revamp_morte_sepultar",
            "revamp_morte_canalizar", "revamp_morte_pacto", "revamp_morte_magia");
    /**
     * Persistent-data key written on every manifested spirit body, holding its trace id. death,
     * drops, xp, loaded and the target searches check for it to recognise spirit bodies.
     */
    private static final String ECHO = "lotm_funeral_echo";
    /**
     * Player persistent-data key whose value is the autopsy notes as a JSON array string, capped
     * at 24 entries.
     */
    private static final String NOTES = "lotm_funeral_notes_v1";

    /**
     * A cast waiting out its wind-up. until is the game tick at which tick calls finish; trace is
     * a trace id or empty. floor holds the frost floor for kind 1 magic or the lever position for
     * help mode 1; mode is the help mode or question index at cast time.
     */
    private record Prep(String id, long until, RevampRuntime.Context context, String trace,
                        UUID target, BlockPos floor, int mode) {
    }

    /**
     * A manifested trace. keeper is the player whose call manifested it, and serverTick removes
     * the spirit when that player leaves, dies or changes level.
     */
    private static final class Spirit {
        final FuneralRecords.Trace trace;
        final ServerPlayer keeper;
        final Mob body;
        final Display.ItemDisplay model;
        /**
         * Not final because help mode 2 extends it to cover the watch period.
         */
        long until;

        Spirit(FuneralRecords.Trace t, ServerPlayer p, Mob b, Display.ItemDisplay d, long end) {
            trace = t;
            keeper = p;
            body = b;
            model = d;
            until = end;
        }
    }

    /**
     * Per-player ability state. The *Until fields are game ticks compared against
     * RevampSupport.now, so a value of 0 means inactive.
     */
    private static final class State {
        final RevampRuntime.Context context;
        Prep prep;
        /**
         * Cycles 0 to 3 through secondary: 0 slows an enemy, 1 flips a lever, 2 watches for
         * threats, 3 reports an exit point.
         */
        int helpMode;
        /**
         * Question index 0 to 2: 0 repeats the trace facts, 1 names the attacker type, 2 gives the
         * attacker's direction.
         */
        int question;
        /**
         * Grows without bound; selected reduces it with floorMod over the current bond list, so it
         * stays a valid index when bonds are added or lost.
         */
        int selected;
        /**
         * Same unbounded counter scheme as selected, reduced modulo the note count when a note is
         * read.
         */
        int note;
        long sessionUntil;
        long groundUntil;
        long nodeUntil;
        long guardUntil;
        long taskUntil;
        String session = "";
        String task = "";
        /**
         * Bitmask of questions already answered in the current session, bit 1 << question.
         */
        int answered;
        /**
         * Last burial position. Standing within 2 blocks of it (squared distance 4) before
         * groundUntil cuts the help wind-up to 10 ticks.
         */
        BlockPos ground;
        LivingEntity node;
        Display.ItemDisplay nodeModel;
        Display.ItemDisplay tomb;
        long tombUntil;
        /**
         * Spirit summoned by kind 0 magic; guard uses it up to absorb one hit.
         */
        Spirit guard;

        /**
         * The captured context lets state() notice when this State has gone stale and rebuild it.
         */
        State(ServerPlayer p) {
            context = RevampRuntime.Context.capture(p);
        }
    }

    /**
     * Weak keys let a player object be collected without an explicit clear; clear and stopped also
     * remove entries.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Keyed by trace id, so a level holds at most one spirit per trace. Insertion order is kept
     * for iteration.
     */
    private static final Map<ServerLevel, Map<String, Spirit>> SPIRITS = new WeakHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.register(FuneralArts.class);
        NeoForge.EVENT_BUS.register(FuneralVisuals.class);
    }

    public static Set<String> ids() { return IDS; }

    public static FuneralRecords.Trace aimedEvidence(ServerPlayer p) { return aimedTrace(p); }

    public static FuneralRecords.Trace chosenPact(ServerPlayer p) { return selected(p, state(p)); }

    public record Hosted(Mob body, Display.ItemDisplay model) {
    }

    /**
     * Manifests at the position Gatekeepers.hostPosition gives for 600 ticks. Null when manifest
     * refuses, for example over the 32-spirit limit or on a blocked spot.
     */
    public static Hosted host(ServerPlayer p, FuneralRecords.Trace t) {
        Spirit v = manifest(p, t, Gatekeepers.hostPosition(p), 600);
        return v == null ? null : new Hosted(v.body, v.model);
    }

    /**
     * Hosts a spirit for the body that owns its bond (the Undying's underworld domain) at a chosen
     * spot, for 600 ticks like host. Null when the trace is not bound to that body, is drained or
     * exhausted, is already manifested (one spirit is never duplicated), or the spot is not free.
     */
    public static Hosted hostOwned(ServerPlayer p, LivingEntity owner, FuneralRecords.Trace t, Vec3 at) {
        // The containsKey test has to come before manifest, because manifest would otherwise
        // return or replace an existing spirit for this trace rather than fail.
        if (t == null || !t.phase.equals("bound") || !owner.getUUID().toString().equals(t.owner)
                || t.stability <= 0 || t.exhaustedUntil > RevampSupport.now(p)
                || spirits(p.level()).containsKey(t.id)) return null;
        Spirit v = manifest(p, t, at, 600);
        return v == null ? null : new Hosted(v.body, v.model);
    }

    /**
     * Only searches bonds(p), so a trace the player does not currently count as a bond gives null.
     */
    public static FuneralRecords.Trace boundEvidence(ServerPlayer p, String id) {
        return bonds(p).stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Scans every level's records for this exact object (reference equality), marks only the first
     * matching ledger dirty and stops.
     */
    public static void dirtyBound(ServerPlayer p, FuneralRecords.Trace t) {
        for (ServerLevel l : p.level().getServer().getAllLevels()) {
            FuneralRecords data = FuneralRecords.get(l);
            if (data.find(t.id) == t) {
                data.setDirty();
                return;
            }
        }
    }

    /**
     * Bond limit: 3 with the "revamp_morte_arquivo" module, otherwise 2.
     */
    public static int capacity(ServerPlayer p) {
        return RevampModules.acquired(PlayerService.state(p), "revamp_morte_arquivo") ? 3 : 2;
    }

    /**
     * A bond is usable when no task or exhaustion timer is pending, stability is positive and no
     * spirit for it is already manifested in the player's current level.
     */
    public static boolean pactAvailable(ServerPlayer p, FuneralRecords.Trace t) {
        return t != null && bonds(p).contains(t)
                && t.taskUntil <= RevampSupport.now(p)
                && t.exhaustedUntil <= RevampSupport.now(p)
                && t.stability > 0
                && !spirits(p.level()).containsKey(t.id);
    }

    public static void dismissEvidence(ServerPlayer p, String id) {
        // Taking the entry out of the map first keeps serverTick from seeing a discarded body.
        Spirit spirit = spirits(p.level()).remove(id);
        if (spirit != null) {
            remove(spirit);
        }
    }

    private static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.funeral." + key, args));
    }

    /**
     * Creates state lazily. A State whose context no longer fits the player is cleared first,
     * which also drops that player's spirits and visuals, and then replaced with a fresh one.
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

    private static Map<String, Spirit> spirits(ServerLevel l) {
        return SPIRITS.computeIfAbsent(l, k -> new LinkedHashMap<>());
    }

    private static FuneralRecords records(ServerPlayer p) {
        return FuneralRecords.get(p.level());
    }

    /**
     * Every check must pass. The silence timestamp defaults to 0 when absent, so a player who was
     * never silenced passes.
     */
    private static boolean permitted(ServerPlayer p, String id) {
        return RevampSupport.usable(p)
                && RevampModules.acquired(PlayerService.state(p), id)
                && !RevampLaw.blocks(p, id)
                && !RevampTransfers.blocked(p, id)
                && !p.isSleeping()
                && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L)
                <= RevampSupport.now(p);
    }

    /**
     * Range is compared squared; range 12 means squared distance 144. The line check aims half a
     * block above the trace.
     */
    private static boolean visibleTrace(ServerPlayer p, FuneralRecords.Trace t, double range) {
        return t != null && p.position().distanceToSqr(t.position()) <= range * range
                && p.level().hasChunkAt(BlockPos.containing(t.position()))
                && ArcaneGeometry.allowed(p, p.position(), t.position())
                && ArcaneGeometry.line(p, p.getEyePosition(),
                t.position().add(0.0, 0.5, 0.0));
    }

    /**
     * Picks a fresh, visible trace within 12 blocks whose direction from the eye has a dot product
     * with the look vector above 0.92, roughly within 23 degrees of the crosshair. Among these the
     * one nearest the player's feet wins.
     */
    private static FuneralRecords.Trace aimedTrace(ServerPlayer p) {
        return records(p).all().stream()
                .filter(t -> t.fresh(RevampSupport.now(p)) && visibleTrace(p, t, 12.0))
                .filter(t -> t.position().add(0.0, 0.5, 0.0).subtract(p.getEyePosition())
                        .normalize().dot(p.getLookAngle()) > 0.92)
                .min(Comparator.comparingDouble(t -> p.position().distanceToSqr(t.position())))
                .orElse(null);
    }

    /**
     * Spirit bodies are invisible, so visibility here means the body is alive, the display exists,
     * the body is within 12 blocks (144 squared) and the line from the eyes is clear.
     */
    private static boolean visibleSpirit(ServerPlayer p, Spirit s) {
        return s != null && s.body.isAlive() && s.model != null && !s.model.isRemoved()
                && p.distanceToSqr(s.body) <= 144.0
                && ArcaneGeometry.line(p, p.getEyePosition(), s.body.getEyePosition());
    }

    /**
     * Casts a 12-block ray from the eye and keeps spirits whose box, grown by 0.15, the ray
     * crosses. The nearest such spirit is returned.
     */
    private static Spirit lookedSpirit(ServerPlayer p) {
        Vec3 from = p.getEyePosition();
        Vec3 to = from.add(p.getLookAngle().scale(12.0));
        return spirits(p.level()).values().stream()
                .filter(s -> visibleSpirit(p, s)
                        && s.body.getBoundingBox().inflate(0.15).clip(from, to).isPresent())
                .min(Comparator.comparingDouble(s -> p.distanceToSqr(s.body)))
                .orElse(null);
    }

    /**
     * && binds tighter than ||, so the second branch accepts an entity only when it is non-null,
     * within range and the body of a spirit that passes visibleSpirit. Invisible spirit bodies can
     * therefore still be targeted.
     */
    private static boolean visibleBody(ServerPlayer p, LivingEntity e, double range) {
        return RevampSupport.visible(p, e, range)
                || e != null && p.distanceToSqr(e) <= range * range
                && spirits(p.level()).values().stream().anyMatch(s ->
                s.body == e && visibleSpirit(p, s));
    }

    /**
     * Requires the block under the crosshair within 12 blocks to be a lever. Returns the nearest
     * fresh, visible spirit whose body is within 4 blocks (16 squared) of the lever's centre.
     */
    private static Spirit leverSpirit(ServerPlayer p) {
        BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 12.0);
        if (hit.getType() != HitResult.Type.BLOCK
                || !(p.level().getBlockState(hit.getBlockPos()).getBlock() instanceof LeverBlock)) {
            return null;
        }
        return spirits(p.level()).values().stream()
                .filter(s -> s.trace.fresh(RevampSupport.now(p))
                        && visibleSpirit(p, s)
                        && s.body.distanceToSqr(Vec3.atCenterOf(hit.getBlockPos())) <= 16.0)
                .min(Comparator.comparingDouble(
                        s -> s.body.distanceToSqr(Vec3.atCenterOf(hit.getBlockPos()))))
                .orElse(null);
    }

    /**
     * Without the archive module, bonds are the first two traces the current level's ledger lists
     * as owned by the player. With it, Gatekeepers.archived supplies the list.
     */
    private static List<FuneralRecords.Trace> bonds(ServerPlayer p) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_morte_arquivo")) {
            return records(p).owned(p.getUUID()).stream().limit(2).toList();
        }
        return Gatekeepers.archived(p);
    }

    /**
     * Example: with 3 bonds and selected = 4, floorMod gives index 1; a negative counter also maps
     * into range.
     */
    private static FuneralRecords.Trace selected(ServerPlayer p, State s) {
        List<FuneralRecords.Trace> b = bonds(p);
        return b.isEmpty() ? null : b.get(Math.floorMod(s.selected, b.size()));
    }

    /**
     * Kind 0 uses the sentinel model, kind 1 frost, and any other kind the hand model.
     */
    private static String model(int kind) {
        return kind == 0 ? "sentinel" : kind == 1 ? "frost" : "hand";
    }

    /**
     * Only discards the entity and the display; callers remove the SPIRITS entry themselves.
     */
    private static void remove(Spirit s) {
        s.body.discard();
        WitchVisuals.remove(s.model);
    }

    /**
     * Reuses an existing spirit when Gatekeepers.keeps allows it and its body is alive. Otherwise
     * any old spirit for the trace is torn down before a new one is tried.
     */
    private static Spirit manifest(ServerPlayer p, FuneralRecords.Trace t, Vec3 at, int ticks) {
        Map<String, Spirit> map = spirits(p.level());
        Spirit old = map.get(t.id);
        if (old != null && Gatekeepers.keeps(p, t.id) && old.body.isAlive()) {
            return old;
        }
        if (old != null) {
            map.remove(t.id);
            remove(old);
        }
        // Refuses when the level already has 32 spirits, the chunk is unloaded,
        // ArcaneGeometry.allowed rejects the spot, or a 0.6 by 1.0 by 0.6 box there collides.
        if (map.size() >= 32 || !p.level().hasChunkAt(BlockPos.containing(at))
                || !ArcaneGeometry.allowed(p, p.position(), at)
                || !p.level().noCollision(new AABB(at.add(-0.3, 0.0, -0.3), at.add(0.3, 1.0, 0.3)))) {
            return null;
        }
        Vex body = net.minecraft.world.entity.EntityTypes.VEX.create(
                p.level(), EntitySpawnReason.EVENT);
        if (body == null) return null;
        // The body is a stationary, invisible, silent carrier that exists only to be hit, seen
        // through and targeted; the display supplies the visible model.
        body.setNoAi(true);
        body.setInvisible(true);
        body.setNoGravity(true);
        body.setSilent(true);
        // The base value is raised before setHealth, so the 8 health is not capped by a lower
        // maximum.
        body.getAttribute(Attributes.MAX_HEALTH).setBaseValue(8.0);
        body.setHealth(8.0F);
        body.setPos(at);
        body.getPersistentData().putString(ECHO, t.id);
        body.setCustomName(Component.translatable("lotm.funeral.spirit." + t.kind));
        // If the level rejects the body, null is returned before the map changes, so no half-built
        // spirit is stored.
        if (!p.level().addFreshEntity(body)) return null;
        Display.ItemDisplay display = FuneralVisuals.create(p, model(t.kind),
                at.add(0.0, 0.5, 0.0));
        // Lifetime is counted from now; for example 600 ticks lasts 30 seconds at 20 ticks per
        // second.
        Spirit s = new Spirit(t, p, body, display, RevampSupport.now(p) + ticks);
        map.put(t.id, s);
        return s;
    }

    /**
     * A pending Prep means busy; secondary ignores mode changes while it is set.
     */
    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && s.prep != null;
    }

    /**
     * True while a wind-up, a questioning session, a guard or a watch task is active.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && (s.prep != null
                || s.sessionUntil > RevampSupport.now(p)
                || s.guardUntil > RevampSupport.now(p)
                || s.taskUntil > RevampSupport.now(p));
    }

    /**
     * Returns false only for ids not handled here. Every other outcome, including refusals,
     * returns true after a message. A successful check stores a Prep, replacing any pending one;
     * nothing is charged here.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) return false;
        State s = state(p);

        // Sneaking with the pact ability dismisses every spirit this player keeps in the current
        // level and ends the guard and watch. The values are copied because entries are removed
        // while iterating.
        if (id.equals("revamp_morte_pacto") && p.isShiftKeyDown()) {
            for (Spirit v : List.copyOf(spirits(p.level()).values())) {
                if (v.keeper == p) {
                    spirits(p.level()).remove(v.trace.id);
                    remove(v);
                }
            }
            s.guardUntil = 0L;
            s.taskUntil = 0L;
            say(p, "dismissed");
            return true;
        }

        // Sneaking with autopsy reads back a stored note chosen by s.note modulo the note count.
        // It needs no permission or cost check and never starts a wind-up.
        if (id.equals("revamp_morte_autopsia") && p.isShiftKeyDown()) {
            try {
                List<JsonObject> notes = notes(p);
                if (notes.isEmpty()) {
                    say(p, "no_notes");
                } else {
                    report(p, notes.get(
                            Math.floorMod(s.note, notes.size())));
                }
            } catch (IllegalArgumentException invalid) {
                say(p, "bad_notes");
            }
            return true;
        }

        // While a session is open, channelling answers the currently selected question at once,
        // skipping the permission, cooldown and wind-up path.
        if (id.equals("revamp_morte_canalizar") && s.sessionUntil > RevampSupport.now(p)) {
            answer(p, s);
            return true;
        }

        if (!ArcaneGeometry.canCast(p, id) || !permitted(p, id)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        // Cooldown is checked only after permission, so a blocked player sees "unavailable" rather
        // than the cooldown message.
        CharacterState character = PlayerService.state(p);
        if (character.cooldownRemaining(id, RevampSupport.now(p)) > 0) {
            RevampSupport.tell(p, "denied", "COOLDOWN");
            return true;
        }

        String trace = "";
        UUID target = null;
        BlockPos floor = null;
        int wind = RevampModules.get(id).windup();
        // Mode is fixed at cast time, so cycling modes during the wind-up cannot change the
        // effect; secondary refuses anyway while busy.
        int mode = id.equals("revamp_morte_auxilio") ? s.helpMode : s.question;

        // The eye targets an undead, spirit-body or corrupted wild beyonder entity within 12
        // blocks; its UUID is looked up again in finish.
        if (id.equals("revamp_morte_olho")) {
            LivingEntity e = RevampSupport.looked(p, 12.0);
            if (e == null) {
                // Fall back to a manifested spirit's body under the crosshair
                Spirit spirit = lookedSpirit(p);
                e = spirit == null ? null : spirit.body;
            }
            if (e == null || !eligibleNode(e) || !visibleBody(p, e, 12.0)) {
                say(p, "node_target");
                return true;
            }
            target = e.getUUID();
        } else if (id.equals("revamp_morte_magia")) {
            // Magic uses the selected bond. Kind 1 needs a floor block within 12 and kind 2 needs
            // a visible enemy within 8; kind 0 needs no target.
            FuneralRecords.Trace t = selected(p, s);
            if (t == null || t.taskUntil > RevampSupport.now(p)
                    || t.exhaustedUntil > RevampSupport.now(p) || t.stability <= 0) {
                say(p, "need_pact");
                return true;
            }
            trace = t.id;
            if (t.kind == 1) {
                floor = ArcaneGeometry.floor(p, 12);
                if (floor == null) {
                    say(p, "floor");
                    return true;
                }
            }
            if (t.kind == 2) {
                LivingEntity e = RevampSupport.looked(p, 8.0);
                if (e == null || !MartialPowers.enemy(p, e)
                        || !RevampSupport.visible(p, e, 8.0)) {
                    say(p, "target");
                    return true;
                }
                target = e.getUUID();
            }
        } else {
            // Help mode 1 looks for the spirit next to the aimed lever; every other case takes the
            // spirit in the crosshair. Without a spirit, the aimed trace is the fallback.
            Spirit ghost = id.equals("revamp_morte_auxilio") && mode == 1
                    ? leverSpirit(p) : lookedSpirit(p);
            FuneralRecords.Trace t = ghost == null ? aimedTrace(p) : ghost.trace;
            if (t == null || !t.fresh(RevampSupport.now(p))) {
                say(p, "trace_needed");
                return true;
            }
            trace = t.id;
            if (id.equals("revamp_morte_auxilio") || id.equals("revamp_morte_pacto")) {
                // Help and pact need a manifested spirit and an eligible trace with no task
                // pending. Because ghost is non-null past this check, the help branches below can
                // use ghost.body.
                if (ghost == null || !t.eligible
                        || t.taskUntil > RevampSupport.now(p)) {
                    say(p, "spirit_needed");
                    return true;
                }
                // Capacity is checked here for early feedback and checked again in finish before
                // binding.
                if (id.equals("revamp_morte_pacto") && bonds(p).size() >= capacity(p)) {
                    p.sendSystemMessage(Component.translatable("lotm.gatekeeper.full",
                            capacity(p)));
                    return true;
                }
            }
            // The cobblestone is only checked here; finish checks again and removes it once the
            // cost is paid.
            if (id.equals("revamp_morte_sepultar")
                    && ArcaneGeometry.count(p, Items.COBBLESTONE) < 1) {
                say(p, "offering");
                return true;
            }
            if (id.equals("revamp_morte_canalizar") && t.interviewUntil > RevampSupport.now(p)) {
                say(p, "resting");
                return true;
            }
            // The burial bonus applies only to help, only while groundUntil is in the future and
            // only within 2 blocks of the burial spot.
            if (id.equals("revamp_morte_auxilio") && s.ground != null
                    && s.groundUntil > RevampSupport.now(p)
                    && p.distanceToSqr(Vec3.atCenterOf(s.ground)) <= 4.0) {
                wind = 10;
            }
            // Prefers the enemy under the crosshair when it is not a spirit body. Otherwise it
            // takes the nearest enemy mob within 5 blocks of the spirit's box that the player can
            // see.
            if (id.equals("revamp_morte_auxilio") && mode == 0) {
                LivingEntity e = RevampSupport.looked(p, 12.0);
                if (e != null && !e.getPersistentData().contains(ECHO)
                        && MartialPowers.enemy(p, e)) {
                    target = e.getUUID();
                } else {
                    target = p.level().getEntitiesOfClass(
                                    Mob.class, ghost.body.getBoundingBox().inflate(5.0),
                                    candidate -> candidate != ghost.body
                                            && !candidate.getPersistentData().contains(ECHO)
                                            && MartialPowers.enemy(p, candidate)
                                            && RevampSupport.visible(p, candidate, 12.0)).stream()
                            .min(Comparator.comparingDouble(ghost.body::distanceToSqr))
                            .map(Entity::getUUID)
                            .orElse(null);
                }
                if (target == null) {
                    say(p, "target");
                    return true;
                }
            }
            // The lever ray is cast again here, and the spirit must be within 4 blocks (16
            // squared) of the lever. The lever's position is carried to finish in the floor field.
            if (id.equals("revamp_morte_auxilio") && mode == 1) {
                BlockHitResult hit = p.level().clip(new ClipContext(
                        p.getEyePosition(),
                        p.getEyePosition().add(p.getLookAngle().scale(12.0)),
                        ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE,
                        p));
                if (hit.getType() != HitResult.Type.BLOCK
                        || !(p.level().getBlockState(hit.getBlockPos()).getBlock() instanceof LeverBlock)
                        || ghost.body.distanceToSqr(Vec3.atCenterOf(hit.getBlockPos())) > 16.0) {
                    say(p, "lever");
                    return true;
                }
                floor = hit.getBlockPos();
            }
        }

        // Stores a fresh context with the Prep; tick cancels the cast if it stops matching before
        // until.
        s.prep = new Prep(id, RevampSupport.now(p) + wind,
                RevampRuntime.Context.capture(p), trace, target, floor, mode);
        SkillFeedback.begin(p, id, wind);
        return true;
    }

    /**
     * Accepts undead types, spirit bodies and wild beyonder entities whose corrupted() returns
     * true.
     */
    private static boolean eligibleNode(LivingEntity e) {
        return e.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD)
                || e.getPersistentData().contains(ECHO)
                || e instanceof WildBeyonderEntity w && w.corrupted();
    }

    /**
     * Clears the Prep first so a failing finish is never retried. Every branch checks its
     * conditions again because the world may have changed during the wind-up. An early return
     * skips the success feedback and sync at the end, and the cost is charged only after the other
     * checks pass.
     */
    private static void finish(ServerPlayer p, State s) {
        Prep a = s.prep;
        s.prep = null;
        CastingFocus.clear(p);
        if (a == null || !a.context.valid(p) || !permitted(p, a.id)) return;

        FuneralRecords ledger = records(p);
        // Magic resolves the trace through the player's bonds; the other abilities look it up in
        // the current level's ledger.
        FuneralRecords.Trace t = a.trace.isEmpty() ? null : (a.id.equals("revamp_morte_magia")
                ? boundEvidence(p, a.trace) : ledger.find(a.trace));
        LivingEntity body = a.target == null ? null
                : p.level().getEntity(a.target) instanceof LivingEntity l ? l : null;
        // Marks a node for 100 ticks and moves its display to half the body's height. Any previous
        // node display is removed first, so only one node per player exists.
        if (a.id.equals("revamp_morte_olho")) {
            if (body == null || !eligibleNode(body) || !visibleBody(p, body, 12.0)
                    || !ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) return;
            WitchVisuals.remove(s.nodeModel);
            s.node = body;
            s.nodeUntil = RevampSupport.now(p) + 100L;
            s.nodeModel = FuneralVisuals.create(p, "node",
                    body.position().add(0.0, body.getBbHeight() * 0.5, 0.0));
            say(p, "node");
        } else if (a.id.equals("revamp_morte_magia")) {
            // The bond must still be usable and still among the player's bonds at the moment of
            // release.
            if (t == null || t.taskUntil > RevampSupport.now(p)
                    || t.exhaustedUntil > RevampSupport.now(p)
                    || t.stability <= 0 || !bonds(p).contains(t)) return;
            if (t.kind == 1
                    && (a.floor == null
                    || !ArcaneGeometry.floor(p, a.floor)
                    || !ArcaneGeometry.allowed(p, p.position(),
                    Vec3.atCenterOf(a.floor)))) return;
            if (t.kind == 2 && (body == null || !MartialPowers.enemy(p, body)
                    || !RevampSupport.visible(p, body, 8.0))) return;
            // The spirit appears 1.5 blocks ahead of the player along the horizontal look
            // direction and 0.3 blocks up, and only lives for 60 ticks.
            Vec3 spawn = p.position().add(p.getLookAngle().multiply(1, 0, 1)
                    .normalize().scale(1.5)).add(0, 0.3, 0);
            if (!p.level().noCollision(new AABB(spawn.add(-0.3, 0, -0.3),
                    spawn.add(0.3, 1.0, 0.3)))) return;
            Spirit spirit = manifest(p, t, spawn, 60);
            if (spirit == null) return;
            // If the cost cannot be paid after manifesting, the spirit just created is removed
            // again so nothing stays behind unpaid.
            if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) {
                spirits(p.level()).remove(t.id);
                remove(spirit);
                return;
            }
            // A kind 0 spirit becomes a 40-tick guard that guard() consumes on the first
            // qualifying hit.
            if (t.kind == 0) {
                s.guard = spirit;
                s.guardUntil = RevampSupport.now(p) + 40L;
                say(p, "guard");
            } else if (t.kind == 1) {
                // The frost area is a 3 by 2 by 3 box resting on the block above the chosen floor,
                // and the spirit needs a clear line to it.
                Vec3 at = Vec3.atBottomCenterOf(a.floor.above());
                if (!ArcaneGeometry.line(p, spirit.body.getEyePosition(), at.add(0, 0.3, 0))) return;
                int n = 0;
                // Slows at most three enemies in the frost area
                for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                        new net.minecraft.world.phys.AABB(at.add(-1.5, 0, -1.5),
                                at.add(1.5, 2.0, 1.5)),
                        e -> MartialPowers.enemy(p, e)
                                && RevampSupport.visible(p, e, 14.0))) {
                    // The counter is checked before use, so the 4th entity breaks out and at most
                    // 3 are touched.
                    if (n++ == 3) break;
                    // Targets that already have Slowness are skipped rather than refreshed.
                    if (e.getEffect(MobEffects.SLOWNESS) == null) {
                        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                                30, 0, false, true, true), p);
                    }
                }
                ArcaneGeometry.particles(p, spirit.body.getEyePosition(),
                        at.add(0, 0.2, 0), 0xB9D3DA);
                say(p, "frost");
            } else if (ArcaneGeometry.line(p, spirit.body.getEyePosition(),
                    body.getEyePosition())) {
                // Other kinds strike the target with indirect magic sourced from the spirit body
                // and credited to the player: 3 damage to players, 5 to anything else.
                float hp = body.getHealth();
                LivingEntity victim = body;
                PowerDamage.tagged("revamp_morte_magia", () -> victim.hurtServer(
                        p.level(), p.level().damageSources().indirectMagic(spirit.body, p),
                        victim instanceof ServerPlayer ? 3F : 5F));
                // Impact feedback reports only the health actually lost, for example 20 before and
                // 15 after gives 5.
                if (body.getHealth() < hp) {
                    SkillFeedback.impact(p, "revamp_morte_magia", body, hp - body.getHealth());
                }
                ArcaneGeometry.particles(p, spirit.body.getEyePosition(),
                        body.getEyePosition(), 0xB9D3DA);
            }
        } else {
            // Autopsy, burial, channelling, help and pact all require the trace to stay fresh and
            // visible within 12 blocks until release.
            if (t == null || !t.fresh(RevampSupport.now(p))
                    || !visibleTrace(p, t, 12.0)) {
                say(p, "changed");
                return;
            }
            // Stores a note for this trace, replacing an older one with the same id. When a new id
            // pushes the count to 25, the oldest is dropped to keep 24. The note is saved and
            // reported before the cost is charged.
            if (a.id.equals("revamp_morte_autopsia")) {
                try {
                    List<JsonObject> notes = notes(p);
                    JsonObject fact = fact(t);
                    notes.removeIf(j -> j.get("id").getAsString().equals(t.id));
                    notes.add(fact);
                    if (notes.size() > 24) {
                        notes.removeFirst();
                    }
                    p.getPersistentData().putString(NOTES, new Gson().toJson(notes));
                    report(p, fact);
                } catch (IllegalArgumentException invalid) {
                    say(p, "bad_notes");
                    return;
                }
                if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) return;
            } else if (a.id.equals("revamp_morte_sepultar")) {
                // Burying consumes one cobblestone, marks the trace buried and removes its spirit.
                // It also sets a 600-tick burial ground that shortens help wind-ups, and shows a
                // tomb display for the same time.
                if (ArcaneGeometry.count(p, Items.COBBLESTONE) < 1
                        || !ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) return;
                ArcaneGeometry.take(p, Items.COBBLESTONE, 1);
                t.phase = "buried";
                ledger.setDirty();
                Spirit spirit = spirits(p.level()).remove(t.id);
                if (spirit != null) {
                    remove(spirit);
                }
                s.ground = BlockPos.containing(t.position());
                s.groundUntil = RevampSupport.now(p) + 600L;
                WitchVisuals.remove(s.tomb);
                s.tomb = FuneralVisuals.create(p, "tomb", t.position());
                s.tombUntil = RevampSupport.now(p) + 600L;
                say(p, "buried");
            } else if (a.id.equals("revamp_morte_canalizar")) {
                // Opens a 200-tick session and puts the trace on a 400-tick interview cooldown.
                // Answers are reset and the question chosen at cast time is answered at once.
                if (t.interviewUntil > RevampSupport.now(p)
                        || !ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) return;
                t.interviewUntil = RevampSupport.now(p) + 400L;
                ledger.setDirty();
                s.session = t.id;
                s.sessionUntil = RevampSupport.now(p) + 200L;
                s.answered = 0;
                s.question = a.mode;
                answer(p, s);
            } else {
                // Help and pact both need the trace's spirit to still be manifested, eligible,
                // free of a task and visible.
                Spirit ghost = spirits(p.level()).get(t.id);
                if (ghost == null || !t.eligible || t.taskUntil > RevampSupport.now(p)
                        || !visibleSpirit(p, ghost)) return;
                if (a.id.equals("revamp_morte_pacto")) {
                    // Binding happens before charging. If the charge then fails, owner and phase
                    // are reset to unbound and fresh so the trace is not left bound without
                    // payment.
                    if (bonds(p).size() >= capacity(p)
                            || !OccultService.canPay(p, RevampModules.get(a.id).cost())) return;
                    if (!ledger.bind(t, p.getUUID(),
                            PlayerService.state(p).epoch(), capacity(p))) return;
                    if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) {
                        t.owner = "";
                        t.phase = "fresh";
                        ledger.setDirty();
                        return;
                    }
                    // A successful pact removes the manifested spirit; later magic summons it
                    // again through manifest.
                    spirits(p.level()).remove(t.id);
                    remove(ghost);
                    say(p, "pact", Component.translatable("lotm.funeral.spirit." + t.kind));
                } else {
                    // Mode 0 needs an enemy within 5 blocks (25 squared) of the spirit with a
                    // clear line from its eyes.
                    if (a.mode == 0 && (body == null || !ArcaneGeometry.ordinaryTarget(p, body)
                            || !MartialPowers.enemy(p, body)
                            || ghost.body.distanceToSqr(body) > 25.0
                            || !ArcaneGeometry.line(p, ghost.body.getEyePosition(),
                            body.getEyePosition()))) return;
                    if (a.mode == 1 && (a.floor == null
                            || !(p.level().getBlockState(a.floor).getBlock() instanceof LeverBlock)
                            || !ArcaneGeometry.allowed(p, p.position(),
                            Vec3.atCenterOf(a.floor))
                            || ghost.body.distanceToSqr(Vec3.atCenterOf(a.floor)) > 16.0)) {
                        return;
                    }
                    // After payment the trace gets a 200-tick task cooldown. groundUntil is reset,
                    // so one burial speeds up only one help cast.
                    if (!ArcaneGeometry.charge(p, a.id, RevampModules.get(a.id).cost())) return;
                    t.taskUntil = RevampSupport.now(p) + 200L;
                    ledger.setDirty();
                    s.groundUntil = 0L;
                    if (a.mode == 0) {
                        // Slowness lasts 20 ticks at amplifier 1 and is skipped when the target is
                        // already slowed.
                        if (body.getEffect(MobEffects.SLOWNESS) == null) {
                            body.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                                    20, 1, false, true, true), p);
                        }
                        ArcaneGeometry.particles(p, ghost.body.position(),
                                body.position(), 0xB9D3DA);
                    }
                    if (a.mode == 1) {
                        // Flips the lever's powered state and notifies neighbours, as a player
                        // flipping the lever would.
                        BlockState bs = p.level().getBlockState(a.floor);
                        p.level().setBlockAndUpdate(a.floor,
                                bs.cycle(LeverBlock.POWERED));
                        p.level().updateNeighborsAt(a.floor, bs.getBlock());
                        say(p, "lever_done");
                    }
                    if (a.mode == 2) {
                        // The watch lasts 240 ticks. The spirit's lifetime is raised to at least
                        // the watch end so it does not expire first.
                        s.task = t.id;
                        s.taskUntil = RevampSupport.now(p) + 240L;
                        ghost.until = Math.max(ghost.until, s.taskUntil);
                        say(p, "watch");
                    }
                    if (a.mode == 3) {
                        // The exit candidate is 3 blocks ahead of the spirit along the player's
                        // horizontal look. It is reported as block coordinates only when the path
                        // is allowed, the line is clear and a 0.6 by 1.8 by 0.6 box fits there.
                        Vec3 ahead = ghost.body.position().add(p.getLookAngle()
                                .multiply(1, 0, 1).normalize().scale(3.0));
                        if (!ArcaneGeometry.allowed(p, ghost.body.position(), ahead)
                                || !ArcaneGeometry.line(p, ghost.body.getEyePosition(),
                                ahead.add(0, 0.5, 0))
                                || !p.level().noCollision(new AABB(ahead, ahead.add(0.6, 1.8, 0.6)))) {
                            say(p, "no_exit");
                        } else {
                            say(p, "exit", BlockPos.containing(ahead).getX(),
                                    BlockPos.containing(ahead).getY(),
                                    BlockPos.containing(ahead).getZ());
                        }
                    }
                }
            }
        }
        // Reached only when the chosen branch ran to the end without an early return.
        SkillFeedback.success(p, a.id, p.position());
        OccultService.sync(p, false, "");
    }

    /**
     * Reads and checks the stored notes. Callers catch IllegalArgumentException and show
     * "bad_notes" (or, in snapshot, set notesValid to false).
     */
    private static List<JsonObject> notes(ServerPlayer p) {
        String raw = p.getPersistentData().getStringOr(NOTES, "[]");
        // Any malformed or oversized notes payload is reported as invalid
        try {
            // Payloads over 30000 characters or with more than 24 entries are rejected before the
            // entries are examined.
            if (raw.length() > 30_000) throw new IllegalArgumentException();
            JsonArray arr = JsonParser.parseString(raw).getAsJsonArray();
            if (arr.size() > 24) throw new IllegalArgumentException();
            ArrayList<JsonObject> out = new ArrayList<>();
            for (JsonElement v : arr) {
                JsonObject j = v.getAsJsonObject();
                // Each entry must be an object with all five keys that fact writes and report
                // reads.
                for (String k : List.of("id", "type", "cause", "damage", "at")) {
                    if (!j.has(k)) throw new IllegalArgumentException();
                }
                out.add(j);
            }
            return out;
        } catch (RuntimeException bad) {
            throw new IllegalArgumentException("funeral_notes_invalid", bad);
        }
    }

    /**
     * Builds the five-field note that notes validates and report reads.
     */
    private static JsonObject fact(FuneralRecords.Trace t) {
        JsonObject j = new JsonObject();
        j.addProperty("id", t.id);
        j.addProperty("type", t.type);
        j.addProperty("cause", t.cause);
        j.addProperty("damage", t.lastDamage);
        j.addProperty("at", t.at);
        return j;
    }

    /**
     * Shows the entity type's description when the id is registered, otherwise the raw id text.
     */
    private static Component entityName(String id) {
        return BuiltInRegistries.ENTITY_TYPE.get(Identifier.parse(id))
                .<Component>map(h -> h.value().getDescription())
                .orElse(Component.literal(id));
    }

    /**
     * Age is shown in seconds: (now - at) / 20, clamped at 0. For example, at = 1000 and now =
     * 1600 shows 30.
     */
    private static void report(ServerPlayer p, JsonObject j) {
        say(p, "report", entityName(j.get("type").getAsString()),
                j.get("cause").getAsString(), j.get("damage").getAsFloat(),
                Math.max(0L, RevampSupport.now(p) - j.get("at").getAsLong()) / 20L);
    }

    /**
     * The session ends when the trace is gone, out of sight or past sessionUntil. The failure
     * message also sets sessionUntil to 0, so the next channel starts a new cast.
     */
    private static void answer(ServerPlayer p, State s) {
        FuneralRecords.Trace t = records(p).find(s.session);
        if (t == null || !visibleTrace(p, t, 12.0) || RevampSupport.now(p) >= s.sessionUntil) {
            s.sessionUntil = 0L;
            say(p, "changed");
            return;
        }

        // Each question can be answered once per session
        int bit = 1 << s.question;
        // For example question 2 uses bit 4; the session refuses to answer it a second time.
        if ((s.answered & bit) != 0) {
            say(p, "answered");
            return;
        }
        s.answered |= bit;
        if (s.question == 0) {
            report(p, fact(t));
        } else if (s.question == 1) {
            // Attacker details exist only when death() saw the killer from the body.
            if (!t.seen) {
                say(p, "unknown");
            } else {
                say(p, "attacker", entityName(t.attacker));
            }
        } else {
            if (!t.seen) {
                say(p, "unknown");
            } else {
                // Picks the dominant horizontal axis from the death spot to the attacker. For
                // example, t.x = 0, ax = -3, t.z = 0 and az = 6 gives |dz| > |dx| and az > z, so
                // "south".
                say(p, "direction", Component.translatable(
                        "lotm.funeral." + (Math.abs(t.ax - t.x) > Math.abs(t.az - t.z)
                                ? t.ax > t.x ? "east" : "west"
                                : t.az > t.z ? "south" : "north")));
            }
        }
    }

    /**
     * Cycles the mode of the given ability. The modulo keeps help at 0 to 3 and questions at 0 to
     * 2, while note and selected counters grow and are reduced when used.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (!IDS.contains(id) || busy(p)) return;
        State s = state(p);
        if (id.equals("revamp_morte_auxilio")) {
            s.helpMode = (s.helpMode + 1) % 4;
            say(p, "mode", Component.translatable("lotm.funeral.help." + s.helpMode));
        } else if (id.equals("revamp_morte_canalizar")) {
            s.question = (s.question + 1) % 3;
            say(p, "mode", Component.translatable("lotm.funeral.question." + s.question));
        } else if (id.equals("revamp_morte_autopsia")) {
            s.note++;
            // Shows the counter as a 1-based number; the note actually read is that counter modulo
            // the note count.
            say(p, "note_selected", s.note + 1);
        } else if (id.equals("revamp_morte_pacto") || id.equals("revamp_morte_magia")) {
            s.selected++;
            FuneralRecords.Trace t = selected(p, s);
            if (t == null) {
                say(p, "need_pact");
            } else {
                say(p, "selected", Component.translatable(
                        "lotm.funeral.spirit." + t.kind));
                Gatekeepers.describe(p, t);
            }
        }
    }

    /**
     * Without the vision module, any state is cleared and nothing else runs. Otherwise this drives
     * the wind-up, the node and tomb timers, and once per second the trace scan and watch check.
     */
    public static void tick(ServerPlayer p) {
        State s = STATES.get(p);
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_morte_visao")) {
            if (s != null) clear(p);
            return;
        }
        s = state(p);
        if (s.prep != null) {
            // A Prep is cancelled, not finished, once its context or permission lapses during the
            // wind-up.
            if (!s.prep.context.valid(p) || !permitted(p, s.prep.id)) {
                cancel(p);
                return;
            }
            if (RevampSupport.now(p) >= s.prep.until) finish(p, s);
        }

        if (s.node != null) {
            // The node ends after its timer, when it leaves 16-block visibility, or when it stops
            // being an eligible node.
            if (RevampSupport.now(p) >= s.nodeUntil
                    || !visibleBody(p, s.node, 16.0)
                    || !eligibleNode(s.node)) {
                WitchVisuals.remove(s.nodeModel);
                s.node = null;
            } else {
                FuneralVisuals.update(s.nodeModel, "node", s.node.position().add(
                                0.0, s.node.getBbHeight() * 0.5, 0.0),
                        p.getYRot());
            }
        }

        if (s.tomb != null && RevampSupport.now(p) >= s.tombUntil) {
            WitchVisuals.remove(s.tomb);
            s.tomb = null;
        }

        // The scan runs on ticks where now is divisible by 20, so once per second at 20 ticks per
        // second.
        if (RevampSupport.now(p) % 20 == 0) {
            FuneralRecords ledger = records(p);
            ledger.prune(RevampSupport.now(p));
            int added = 0;
            for (FuneralRecords.Trace t : ledger.all()) {
                if (!t.fresh(RevampSupport.now(p)) || !visibleTrace(p, t, 16.0)) continue;
                // Short-circuiting means added++ runs only for unmanifested eligible traces. At
                // most 3 manifest attempts happen per pass, each lasting 240 ticks.
                if (!spirits(p.level()).containsKey(t.id)
                        && t.eligible && added++ < 3) {
                    manifest(p, t, t.position().add(0, 0.4, 0), 240);
                }
                ArcaneGeometry.particles(p, t.position(),
                        t.position().add(0, 0.8, 0), 0xB9D3DA);
            }
            // While a watch is active and its spirit is visible, hostile mobs within 8 blocks of
            // the spirit's box that it can see are counted. The first find reports the count and
            // ends the watch.
            if (s.taskUntil > RevampSupport.now(p)) {
                Spirit ghost = spirits(p.level()).get(s.task);
                if (ghost != null && visibleSpirit(p, ghost)) {
                    List<Mob> threats = p.level().getEntitiesOfClass(Mob.class,
                            ghost.body.getBoundingBox().inflate(8.0), e ->
                                    !e.getPersistentData().contains(ECHO)
                                            && MartialPowers.enemy(p, e)
                                            && ghost.body.hasLineOfSight(e));
                    if (!threats.isEmpty()) {
                        say(p, "watch_found", threats.size());
                        s.taskUntil = 0L;
                    }
                }
            }
        }
    }

    /**
     * Runs after each server tick for levels of this server. It removes spirits whose body died,
     * whose keeper is gone, dead, in another level or without the vision module, whose time ran
     * out, or whose position is no longer allowed. Surviving spirits are held still, and their
     * display bobs 0.06 blocks on a sine of now * 0.1 (about 63 ticks per cycle) and turns with
     * now mod 360.
     */
    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post e) {
        for (var pair : SPIRITS.entrySet()) {
            if (pair.getKey().getServer() != e.getServer()) continue;
            for (Spirit ghost : List.copyOf(pair.getValue().values())) {
                if (!ghost.body.isAlive() || ghost.keeper.isRemoved()
                        || !ghost.keeper.isAlive()
                        || ghost.keeper.level() != pair.getKey()
                        || !RevampModules.acquired(PlayerService.state(ghost.keeper),
                        "revamp_morte_visao")
                        || RevampSupport.now(ghost.keeper) >= ghost.until
                        || !ArcaneGeometry.allowed(ghost.keeper, ghost.keeper.position(),
                        ghost.body.position())) {
                    pair.getValue().remove(ghost.trace.id);
                    remove(ghost);
                    continue;
                }
                ghost.body.setDeltaMovement(Vec3.ZERO);
                FuneralVisuals.update(ghost.model, model(ghost.trace.kind),
                        ghost.body.position().add(0, 0.5
                                + Math.sin(RevampSupport.now(ghost.keeper) * 0.1) * 0.06, 0),
                        RevampSupport.now(ghost.keeper) % 360);
            }
        }
    }

    /**
     * LOWEST priority lets other handlers cancel the death first, and canceled deaths are ignored.
     * Spirit bodies and bodies with the other flags never leave traces.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        if (e.isCanceled()) return;
        LivingEntity body = e.getEntity();
        if (!(body.level() instanceof ServerLevel level)
                || body.getPersistentData().contains(ECHO)
                || body.getPersistentData().contains("lotm_dead_raised")
                || body.getPersistentData().contains("lotm_dead_courier")
                || body.getPersistentData().contains("lotm_gate_focus")) return;
        // Time is taken from the overworld's game time; damaged builds the same id from the same
        // clock.
        long now = level.getServer().overworld().getGameTime();
        // A trace is only recorded when a seer witnessed the death
        if (level.getPlayers(p -> RevampModules.acquired(
                        PlayerService.state(p), "revamp_morte_visao")
                        && p.distanceToSqr(body) <= 32.0 * 32.0
                        && p.hasLineOfSight(body)
                        && WorldService.mayUse(p, body.blockPosition()))
                .isEmpty()) {
            return;
        }

        FuneralRecords.Trace t = new FuneralRecords.Trace();
        // The id joins the entity UUID and the death tick, so one entity can leave distinct traces
        // at different times.
        t.id = body.getUUID() + ":" + now;
        t.type = BuiltInRegistries.ENTITY_TYPE.getKey(body.getType()).toString();
        t.cause = e.getSource().typeHolder().unwrapKey()
                .<String>map(k -> k.identifier().toString()).orElse("unknown");
        t.x = body.getX();
        t.y = body.getY();
        t.z = body.getZ();
        t.at = now;
        // A trace lasts 12000 ticks, ten minutes at 20 ticks per second.
        t.until = now + 12000L;
        t.lastDamage = body.getPersistentData().getFloatOr("lotm_funeral_last_damage", 0F);
        // Eligible for a spirit means a mob that is neither a wither nor an ender dragon, has at
        // most 100 max health, and is undead or counted as spiritual by OccultService.
        t.eligible = body instanceof Mob && body.getType() != EntityTypes.WITHER
                && body.getType() != EntityTypes.ENDER_DRAGON
                && body.getMaxHealth() <= 100.0F
                && (body.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD)
                || OccultService.spiritual(body));
        // Kind comes from substrings of the type id: skeleton or stray gives 1, zombie gives 2,
        // anything else 0.
        t.kind = t.type.contains("skeleton") || t.type.contains("stray") ? 1
                : t.type.contains("zombie") ? 2 : 0;
        // Non-boss mobs without these entity tags have their saved data stored as the corpse,
        // minus passengers and leash. The corpse is kept only when the text fits in 32768
        // characters, and in that case the trace is made eligible regardless of the test above.
        if (body instanceof Mob m && !SkillTargets.boss(m)
                && Collections.disjoint(m.entityTags(), Set.of("lotm_summoned",
                "lotm_owned", "lotm_training", "lotm_service_npc"))) {
            TagValueOutput out = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            m.saveWithoutId(out);
            CompoundTag tag = out.buildResult();
            tag.remove("Passengers");
            tag.remove("leash");
            String encoded = tag.toString();
            if (encoded.length() <= 32768) {
                t.corpse = encoded;
                t.corpseRank = SpiritSession.rank(m);
                t.lastHealth = m.getMaxHealth();
                t.eligible = true;
            }
        }
        // The attacker is recorded only when it is another entity in the same level, within 32
        // blocks (1024 squared) and visible from the body.
        Entity attacker = e.getSource().getEntity();
        if (attacker != null && attacker != body
                && attacker.level() == body.level()
                && body.distanceToSqr(attacker) <= 1024.0
                && body.hasLineOfSight(attacker)) {
            t.seen = true;
            t.attacker = BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType()).toString();
            t.ax = attacker.getX();
            t.az = attacker.getZ();
        }
        FuneralRecords.get(level).add(t);
    }

    /**
     * Remembers each hit's health damage on the body, clamped to its max health. If a trace with
     * this entity's id for the current tick exists, its lastDamage is updated too. Any real damage
     * to a player cancels that player's wind-up and session.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post e) {
        LivingEntity body = e.getEntity();
        if (e.getHealthDamage() > 0.0F) {
            body.getPersistentData().putFloat("lotm_funeral_last_damage",
                    Math.min(body.getMaxHealth(), e.getHealthDamage()));
            if (body.level() instanceof ServerLevel level) {
                FuneralRecords ledger = FuneralRecords.get(level);
                var trace = ledger.find(body.getUUID() + ":"
                        + level.getServer().overworld().getGameTime());
                if (trace != null) {
                    trace.lastDamage = Math.min(body.getMaxHealth(), e.getHealthDamage());
                    ledger.setDirty();
                }
            }
            if (body instanceof ServerPlayer p) cancel(p);
        }
        // The rest handles a player's hit on their own marked node, while it is active, eligible,
        // visible within 16 blocks and an enemy.
        if (e.getHealthDamage() <= 0.0F
                || !(e.getSource().getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p);
        if (s == null || s.node != body || RevampSupport.now(p) >= s.nodeUntil
                || !eligibleNode(body) || !visibleBody(p, body, 16.0)
                || !MartialPowers.enemy(p, body)) return;
        // The hit must come from tagged ability damage or while holding a weapon that
        // WitchArts.blade accepts.
        if (PowerDamage.ability().isEmpty()
                && !WitchArts.blade(p.getMainHandItem())) return;
        // Rupture stops the mob's navigation and applies 20 ticks of Slowness II, but only to
        // ordinary targets that are not already slowed.
        if (body instanceof Mob m && ArcaneGeometry.ordinaryTarget(p, body)
                && body.getEffect(MobEffects.SLOWNESS) == null) {
            m.getNavigation().stop();
            body.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                    20, 1, false, true, true), p);
            say(p, "rupture");
        }
        // The node is consumed by the qualifying hit even when no slow was applied.
        s.node = null;
        WitchVisuals.remove(s.nodeModel);
    }

    /**
     * Runs at HIGH priority, before most handlers adjust the amount. Damage that bypasses
     * invulnerability is not intercepted.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void guard(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p);
        if (e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (s == null || s.guardUntil <= RevampSupport.now(p) || s.guard == null
                || !s.guard.body.isAlive()
                || !permitted(p, "revamp_morte_magia")
                || !(e.getSource().getEntity() instanceof LivingEntity enemy)
                || !MartialPowers.enemy(p, enemy)
                || !ArcaneGeometry.line(p, enemy.getEyePosition(),
                s.guard.body.getEyePosition())) {
            return;
        }
        // Subtracts 5, never going below zero: 7 becomes 2, and 3 becomes 0. The guard spirit is
        // used up by one interception.
        e.setAmount(Math.max(0.0F, e.getAmount() - 5.0F));
        s.guardUntil = 0L;
        spirits(p.level()).remove(s.guard.trace.id);
        remove(s.guard);
        s.guard = null;
        say(p, "intercept");
    }

    /**
     * Spirit bodies drop no items; LOWEST priority clears whatever other handlers added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent e) {
        if (e.getEntity().getPersistentData().contains(ECHO)) {
            e.getDrops().clear();
        }
    }

    /**
     * Spirit bodies give no experience.
     */
    @SubscribeEvent
    public static void xp(LivingExperienceDropEvent e) {
        if (e.getEntity().getPersistentData().contains(ECHO)) {
            e.setDroppedExperience(0);
        }
    }

    /**
     * SPIRITS is memory only, so a spirit body saved to disk would have no entry after reloading;
     * such bodies are cancelled and discarded on load.
     */
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk() && e.getEntity().getPersistentData().contains(ECHO)) {
            e.setCanceled(true);
            e.getEntity().discard();
        }
    }

    /**
     * Adds a summary under "funeral". An unreadable notes payload leaves out the notes count and
     * sets notesValid to false instead.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        JsonObject j = new JsonObject();
        State s = STATES.get(p);
        j.addProperty("bonds", bonds(p).size());
        j.addProperty("session", s != null && s.sessionUntil > RevampSupport.now(p));
        j.addProperty("node", s != null && s.node != null);
        j.addProperty("guard", s != null && s.guardUntil > RevampSupport.now(p));
        try {
            j.addProperty("notes", notes(p).size());
        } catch (IllegalArgumentException invalid) {
            j.addProperty("notesValid", false);
        }
        out.add("funeral", j);
    }

    /**
     * Every trace the player owns in every level becomes buried and unowned, and its until is set
     * to now (never before its own death tick). The player's state and spirits are then cleared.
     */
    public static void lostPath(ServerPlayer p) {
        for (ServerLevel level : p.level().getServer().getAllLevels()) {
            FuneralRecords ledger = FuneralRecords.get(level);
            for (FuneralRecords.Trace t : List.copyOf(ledger.owned(p.getUUID()))) {
                t.phase = "buried";
                t.owner = "";
                t.until = Math.max(t.at, RevampSupport.now(p));
                ledger.setDirty();
            }
        }
        clear(p);
    }

    /**
     * Discards every spirit in levels of the stopping server and drops those players' states, so
     * nothing is carried over into a later server run.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppingEvent e) {
        for (var level : List.copyOf(SPIRITS.keySet())) {
            if (level.getServer() == e.getServer()) {
                for (Spirit ghost : SPIRITS.remove(level).values()) {
                    remove(ghost);
                }
            }
        }
        STATES.keySet().removeIf(p -> p.level().getServer() == e.getServer());
    }

    /**
     * Only ends the wind-up and the session; guard, watch, node and spirits stay.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null) {
            s.prep = null;
            s.sessionUntil = 0L;
            CastingFocus.clear(p);
        }
    }

    /**
     * Removes the state and its node and tomb displays, then discards every spirit this player
     * keeps in any level.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        State s = STATES.remove(p);
        if (s != null) {
            WitchVisuals.remove(s.nodeModel);
            WitchVisuals.remove(s.tomb);
        }
        for (Map<String, Spirit> map : SPIRITS.values()) {
            for (Spirit ghost : List.copyOf(map.values())) {
                if (ghost.keeper == p) {
                    map.remove(ghost.trace.id);
                    remove(ghost);
                }
            }
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private FuneralArts() {
    }
}
