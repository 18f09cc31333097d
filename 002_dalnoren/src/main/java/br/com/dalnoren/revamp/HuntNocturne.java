/*
 * Runs the server side of a group of hunter and night skills: floor traps, footstep traces and
 * tracking, aimed shots, taunts, sleep and restraint holds on other entities, counterattack
 * openings, bed rest, watched routes and sensed signals. Each player with any of these skills gets
 * a State in STATES, which is rebuilt whenever the player's epoch or level changes. Entity holds,
 * shots, hits and per-level trails live in shared static maps keyed by entity, level or UUID. The
 * static tick method advances timers, windups, steps and traps, while cast and secondary start
 * actions. Subscribed events record traces, change damage and targeting, and arm or fire traps,
 * but only once register has been called.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;

/**
 * Every member is static and the constructor is private, so per-player data lives only in STATES
 * and the other static maps.
 */
public final class HuntNocturne {
    /**
     * Keys into entity persistent data: TRAPS holds the JSON trap list, VIGIL is the tick until
     * which phantom spawns are denied, and CONTROL is the tick until which a held entity cannot be
     * held again.
     */
    private static final String TRAPS = "lotm_hunter_traps_v1", VIGIL = "lotm_vigil_until", REST = "lotm_nocturne_rest_until", CONTROL = "lotm_nocturne_control_until";
    /**
     * Identifier of the movement speed modifier that reconcile adds and removes, and that clear
     * strips.
     */
    private static final net.minecraft.resources.Identifier SPEED = net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "hunter_nocturne_speed");
    /**
     * Identifier of the sleep slow that lease adds for modes 2 and 3; -1.0 with
     * ADD_MULTIPLIED_TOTAL multiplies speed by zero, and wake removes it.
     */
    private static final net.minecraft.resources.Identifier SLEEP_SLOW = net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "poetry_sleep");
    /**
     * Skill ids handled here: cast returns false for any other id, and tick drops the player's
     * state when none of these ids is acquired.
     */
    private static final Set<String> IDS = Set.of("revamp_sacerdote_vermelho_cacador", "revamp_sacerdote_vermelho_rastreio", "revamp_sacerdote_vermelho_armadilha", "revamp_sacerdote_vermelho_tiro", "revamp_sacerdote_vermelho_provocar", "revamp_sacerdote_vermelho_reacao", "revamp_escuridao_insone", "revamp_escuridao_vigia", "revamp_escuridao_passo", "revamp_escuridao_poesia", "revamp_morte_corpo", "revamp_hanged_man_ouvido");
    /**
     * Returns the same immutable set that cast and tick check against.
     */
    public static Set<String> ids() { return IDS; }

    /**
     * Snapshot of the player's epoch and level when something starts; states, holds and shots keep
     * one so that anything begun before an epoch change or a level switch reads as stale.
     */
    private record Context(long epoch, Object world) {
        /**
         * Captures the current epoch and level object; the level is later compared by identity.
         */
        static Context of(ServerPlayer p) { return new Context(PlayerService.state(p).epoch(), p.level()); }
        /**
         * True only while the epoch and the level object are unchanged and RevampSupport still
         * calls the player usable.
         */
        boolean valid(ServerPlayer p) { return epoch == PlayerService.state(p).epoch() && world == p.level() && RevampSupport.usable(p); }
    }

    /**
     * One placed trap, owned by the player whose State lists it.
     */
    private static final class Trap {
        /**
         * The trap sits in the air block above floor; mode follows material(), so 0 is string, 1
         * flint and 2 copper; until is an absolute tick; health starts at 3 and drops with each
         * hit on the model; model is the display entity, which is never saved.
         */
        final BlockPos floor; final int mode; final long until; int health = 3; Display.BlockDisplay model;
        /**
         * Health and model are not set here: health keeps its default of 3 and model stays null
         * until tickTraps or model() spawns one.
         */
        Trap(BlockPos floor, int mode, long until) { this.floor = floor; this.mode = mode; this.until = until; }
    }

    /**
     * A point shown to the client until a tick, with key naming its kind ("footstep", "cast",
     * "recovery", "mystic" or "route").
     */
    private record Signal(Vec3 at, long until, String key) {}
    /**
     * One footstep: who made it, a translation key for its kind, where it is, the overworld game
     * time at which it was laid, and whether it was raining then.
     */
    private record Trace(UUID source, String kind, Vec3 at, long tick, boolean wet) {}
    /**
     * A windup in progress: finish is the tick at which finish() resolves it, aim and hand are
     * captured at cast time for later checks, and mode holds the trap, verse or long-track choice.
     */
    private record Prep(String id, long finish, Vec3 aim, UUID target, BlockPos ground, int mode, ItemStack hand) {}

    /**
     * Per-player data, built by state() and thrown away by clear().
     */
    private static final class State {
        /**
         * Fixed at construction; state() compares it to the player's live epoch and level to
         * decide whether to rebuild.
         */
        final Context context;
        /**
         * Live traps, kept in step with the TRAPS JSON by saveTraps after every change.
         */
        final List<Trap> traps = new ArrayList<>();
        /**
         * Watched route points, capped at 6 with the oldest dropped first.
         */
        final java.util.Deque<Signal> route = new java.util.ArrayDeque<>();
        /**
         * How many attacks by each attacker the player has seen, capped at 16 attackers with the
         * first inserted evicted first.
         */
        final Map<UUID, Integer> learned = new LinkedHashMap<>();
        /**
         * Tick until which a counter on a given target is locked; capped at 16 and written to
         * persistent data.
         */
        final Map<UUID, Long> counterLocks = new LinkedHashMap<>();
        /**
         * input and inputUntil hold a direction from direction() for 5 ticks, and stepLeft is the
         * remaining distance of a shadow step in blocks.
         */
        Prep prep; long placingUntil; int trapMode; int verseMode; int input; boolean longTrack;
        long inputUntil; long stepUntil; long silentUntil; long nextSignal; long nextWhisper;
        /**
         * Tick at which the player began looking at the current focusAt point; rememberRoute
         * measures the hold from it.
         */
        long routeFocus;
        long trackUntil; long aimUntil; long openingUntil; Vec3 stepDirection; Vec3 focusAt; Vec3 openingAt; double stepLeft; UUID aimTarget; UUID openingTarget;
        UUID lastAttackTarget; long lastAttack; float attackStrength;
        ItemStack aimWeapon = ItemStack.EMPTY;
        /**
         * restAt is where a bed rest began, and tracking is the trail shown while trackUntil lies
         * in the future.
         */
        long restUntil; BlockPos restBed; Vec3 restAt; Signal signal; java.util.List<Trace> tracking = java.util.List.of();
        /**
         * context is assigned before the loads because both of them compare the stored epoch with
         * it.
         */
        State(ServerPlayer p) { context = Context.of(p); loadTraps(p, this); loadCounters(p, this); }
    }

    /**
     * A hold one player keeps on another entity: mode 0 is a taunt, mode 2 is sleep and mode 3 is
     * a trap restraint.
     */
    private static final class Lease {
        /**
         * oldTarget is the mob's target before the hold, restored by wake when a taunt ends.
         */
        final ServerPlayer owner; final Context context; final LivingEntity target; final long until; final LivingEntity oldTarget; final int mode; final boolean ownAi;
        /**
         * until is an absolute tick computed from the owner's clock, so expiry is always checked
         * with RevampSupport.now(owner).
         */
        Lease(ServerPlayer p, LivingEntity e, int ticks, int mode) { owner = p; context = Context.of(p); target = e; until = RevampSupport.now(p) + ticks; this.mode = mode; oldTarget = e instanceof Mob m ? m.getTarget() : null; ownAi = e instanceof Mob mob && mob.isNoAi(); }
    }
    /**
     * An arrow loosed during an aim window; distracted records whether the target mob was neither
     * targeting the owner nor aggressive at launch.
     */
    private record FocusShot(ServerPlayer owner, Context context, UUID target, long until, boolean distracted) {}
    /**
     * Impact data kept between the impact event and the damage event; head is true when the hit
     * point is at or above 75% of the target's height.
     */
    private record ShotHit(FocusShot shot, LivingEntity target, long tick, boolean head) {}
    /**
     * Weak keys let entries vanish once a player, level or entity is no longer referenced anywhere
     * else.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Footstep traces per level, oldest first, capped at 128 by the game handler.
     */
    private static final Map<net.minecraft.server.level.ServerLevel, java.util.Deque<Trace>> TRAILS = new WeakHashMap<>();
    /**
     * At most one hold per entity; a new lease replaces the old one after waking it.
     */
    private static final Map<LivingEntity, Lease> LEASES = new WeakHashMap<>();
    private static final Map<Projectile, FocusShot> SHOTS = new WeakHashMap<>();
    private static final Map<Projectile, ShotHit> HITS = new WeakHashMap<>();
    /**
     * UUID to the tick until which that player counts as provoked; tick prunes it every 200 ticks.
     */
    private static final Map<UUID, Long> PROVOKED = new java.util.HashMap<>();

    public static void register() { NeoForge.EVENT_BUS.register(HuntNocturne.class); }
    /**
     * Returns the player's state, creating it on first use; when the stored epoch or level no
     * longer matches, clear() releases holds and models first, and the new State reloads the traps
     * saved for the current epoch and dimension.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && (s.context.epoch != PlayerService.state(p).epoch() || s.context.world != p.level())) { clear(p); s = null; }
        if (s == null) { s = new State(p); STATES.put(p, s); }
        return s;
    }
    /**
     * Sends a chat message under the "lotm.hunt." translation prefix.
     */
    private static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("lotm.hunt." + key, args)); }
    private static void sync(ServerPlayer p) { OccultService.sync(p, false, ""); }
    private static boolean has(ServerPlayer p, String id) { return RevampModules.acquired(PlayerService.state(p), id); }
    /**
     * True while a mode 3 trap restraint on the entity is both valid and unexpired; an expired
     * entry stays in LEASES until its owner's tickLeases wakes it.
     */
    public static boolean restrained(LivingEntity e) { Lease l = LEASES.get(e); return l != null && l.mode == 3 && l.context.valid(l.owner) && l.until > RevampSupport.now(l.owner); }
    /**
     * Uses STATES.get rather than state(), so asking never creates state; true when an unexpired
     * trap on that floor still has support.
     */
    public static boolean prepared(ServerPlayer p, BlockPos floor) { State s = STATES.get(p); return s != null && s.context.valid(p) && s.traps.stream().anyMatch(t -> t.floor.equals(floor) && t.until > RevampSupport.now(p) && supported(p, t.floor)); }
    /**
     * Fires a trap on behalf of other code; the trap is removed and saved before the target is
     * checked, so a target that fails the checks still spends it.
     */
    public static boolean firePrepared(ServerPlayer p, BlockPos floor, LivingEntity target) {
        State s = STATES.get(p);
        if (s == null || !s.context.valid(p)) return false;
        Trap t = s.traps.stream().filter(v -> v.floor.equals(floor) && v.until > RevampSupport.now(p) && supported(p, floor)).findFirst().orElse(null);
        if (t == null) return false;
        s.traps.remove(t); dropModel(t); saveTraps(p, s);
        // The target must be a visible enemy standing within 3 blocks of the spot above the floor
        // (9 squared).
        if (target != null && MartialPowers.enemy(p, target) && clearLine(p, target.getEyePosition()) && target.position().distanceToSqr(Vec3.atBottomCenterOf(floor.above())) <= 9) {
            // Only string traps restrain, for 10 ticks on a player or 20 on anything else.
            if (t.mode == 0 && distractible(p, target)) lease(p, target, target instanceof ServerPlayer ? 10 : 20, 3);
        }
        // Flint shrapnel fires whether or not a target qualified.
        if (t.mode == 1) shrapnel(p, t.floor);
        p.level().sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, floor.getX() + 0.5, floor.getY() + 1.1, floor.getZ() + 0.5, 6, 0.2, 0.1, 0.2, 0.01);
        WarpathTactics.triggered(p, floor);
        return true;
    }
    /**
     * True while a windup is pending or a shadow step still has distance left.
     */
    public static boolean busy(ServerPlayer p) { State s = STATES.get(p); return s != null && (s.prep != null || s.stepLeft > 0); }
    public static boolean sustained(ServerPlayer p) { return busy(p); }
    /**
     * Asks OccultService whether the skill may activate at this cost; on denial the player is told
     * the reason code, and on success the character state is saved and the activation recorded.
     */
    private static boolean paid(ServerPlayer p, String id, double cost) { CharacterState c = PlayerService.state(p); CharacterState.Result r = OccultService.activation(p, c, id, cost); if (!r.allowed()) { RevampSupport.tell(p, "denied", r.code()); return false; } PlayerService.save(p, c); SkillFeedback.trackAccepted(p, id); return true; }
    /**
     * Values outside 0 to 3 are ignored; a valid one stays usable for 5 ticks, after which a step
     * cast falls back to direction 0.
     */
    public static void direction(ServerPlayer p, int direction) { if (direction < 0 || direction > 3) return; State s = state(p); s.input = direction; s.inputUntil = RevampSupport.now(p) + 5; }
    /**
     * Counts as dark when the maximum local raw brightness at the player's block is 7 or less.
     */
    private static boolean dark(ServerPlayer p) { return p.level().getMaxLocalRawBrightness(p.blockPosition()) <= 7; }
    /**
     * Fails at once if the point's chunk is not loaded or WorldService forbids use there.
     */
    private static boolean clearLine(ServerPlayer p, Vec3 at) {
        if (!p.level().hasChunkAt(BlockPos.containing(at)) || !WorldService.mayUse(p, BlockPos.containing(at))) return false;
        // Traces from the eyes against block colliders only, so fluids do not block the line.
        BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(), at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A hit closer than about 0.35 blocks to the point (0.12 squared) still counts as clear,
        // so points resting on a surface are not hidden by that surface.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(at) < 0.12;
    }
    /**
     * An entity already under any hold counts as not awake, so distractible never stacks two holds
     * on one entity.
     */
    private static boolean awake(LivingEntity e) { return !e.isSleeping() && !LEASES.containsKey(e); }
    /**
     * Besides being an awake enemy that is not a boss, the target's rank must be at least the
     * caster's sequence level, its CONTROL stamp must have expired, and a mob must not have NoAI;
     * for example, an 80-tick taunt at tick 1000 stamps 1280, which blocks a new hold until 200
     * ticks after the taunt ends.
     */
    private static boolean distractible(ServerPlayer p, LivingEntity e) { return MartialPowers.enemy(p, e) && !SkillTargets.boss(e) && awake(e) && rank(e) >= PlayerService.state(p).currentSequence().level() && e.getPersistentData().getLongOr("lotm_nocturne_control_until", 0L) <= RevampSupport.now(p) && (!(e instanceof Mob m) || !m.isNoAi()); }
    /**
     * A player's current sequence level, a wild beyonder's own sequence, and 10 for everything
     * else, including players with no sequence.
     */
    private static int rank(LivingEntity e) { return e instanceof ServerPlayer q && PlayerService.state(q).currentSequence() != null ? PlayerService.state(q).currentSequence().level() : e instanceof br.com.dalnoren.world.beyonder.WildBeyonderEntity w ? w.sequence() : 10; }
    private static boolean ranged(ItemStack hand) { return hand.is(net.minecraft.world.item.Items.BOW) || hand.is(net.minecraft.world.item.Items.CROSSBOW) || hand.is(net.minecraft.world.item.Items.TRIDENT); }
    /**
     * Traces 5 blocks along aim from the eyes and returns the block only when its top face was
     * hit; otherwise it returns null.
     */
    private static BlockPos ground(ServerPlayer p, Vec3 aim) { Vec3 from = p.getEyePosition(); BlockHitResult hit = p.level().clip(new ClipContext(from, from.add(aim.scale(5)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); return hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == net.minecraft.core.Direction.UP ? hit.getBlockPos() : null; }
    /**
     * Requires the block centre within 6 blocks (36 squared) and full support for a trap.
     */
    private static boolean trapFloor(ServerPlayer p, BlockPos pos) { return pos != null && p.distanceToSqr(Vec3.atCenterOf(pos)) <= 36 && supported(p, pos); }
    /**
     * The floor must be loaded, inside the world border and usable, with a sturdy top face, and
     * the block above must be usable, air and free of fluid.
     */
    private static boolean supported(ServerPlayer p, BlockPos pos) { return pos != null && p.level().hasChunkAt(pos) && p.level().getWorldBorder().isWithinBounds(pos) && WorldService.mayUse(p, pos) && WorldService.mayUse(p, pos.above()) && p.level().getBlockState(pos).isFaceSturdy(p.level(), pos, net.minecraft.core.Direction.UP) && p.level().getBlockState(pos.above()).isAir() && p.level().getFluidState(pos.above()).isEmpty(); }
    /**
     * Entry point for casting; it returns false only for ids this class does not handle, and every
     * refusal returns true after telling the player why.
     */
    public static boolean cast(ServerPlayer p, String id) {
        // Passives act through tick and events, so a cast is just acknowledged.
        if (!IDS.contains(id)) return false; if (RevampModules.get(id).design().kind().equals("passiva")) return true;
        State s = state(p);
        // Trap placement always goes through the menu and a later right-click, never through this
        // windup path.
        if (id.equals("revamp_sacerdote_vermelho_armadilha")) { trapMenu(p); return true; }
        // A mode 2 hold on the caster means they are asleep from someone's verse, which blocks
        // casting here.
        if (!RevampSupport.usable(p) || !has(p, id) || LEASES.containsKey(p) && LEASES.get(p).mode == 2 || PlayerService.channeling(p) || RevampTransfers.blocked(p, id)) { RevampSupport.tell(p, "unavailable"); return true; }
        // This skill works only through reconcile and the phantom and rest handlers, so a cast
        // past the checks does nothing more.
        if (id.equals("revamp_escuridao_insone")) return true;
        // The shadow step needs ground, dry footing, no vehicle and a free 3-block path, and pays
        // before it starts; tick then moves 0.5 blocks per tick, so 3 blocks take 6 ticks of the
        // 12 allowed, and sneaking silences footsteps for 40 ticks.
        if (id.equals("revamp_escuridao_passo")) { net.minecraft.world.phys.Vec3 dir = MovementPowers.vector(p, s.inputUntil >= RevampSupport.now(p) ? s.input : 0); if (!p.onGround() || p.isInWater() || p.isPassenger() || !MartialPowers.path(p, p, p.position(), dir, 3, false)) { RevampSupport.tell(p, "blocked"); return true; } if (!paid(p, id, RevampModules.get(id).cost())) return true; s.stepLeft = 3; s.stepDirection = dir; s.stepUntil = RevampSupport.now(p) + 12; s.silentUntil = p.isShiftKeyDown() ? RevampSupport.now(p) + 40 : 0; return true; }
        // Only the taunt and the aimed shot take the looked-at entity as target.
        LivingEntity target = id.equals("revamp_sacerdote_vermelho_provocar") || id.equals("revamp_sacerdote_vermelho_tiro") ? RevampSupport.looked(p, RevampModules.get(id).range()) : null;
        BlockPos floor = id.equals("revamp_sacerdote_vermelho_armadilha") ? ground(p, p.getLookAngle()) : null;
        if (id.equals("revamp_sacerdote_vermelho_provocar") && (target == null || !distractible(p, target))) { say(p, "target"); return true; }
        // The aimed shot also needs a target that manual targeting allows, a bow, crossbow or
        // trident in the main hand, and no sprinting.
        if (id.equals("revamp_sacerdote_vermelho_tiro") && (target == null || !MartialPowers.manualTarget(p, target) || !ranged(p.getMainHandItem()) || p.isSprinting())) { say(p, "weapon"); return true; }
        if (id.equals("revamp_sacerdote_vermelho_armadilha") && (!trapFloor(p, floor) || trapCount(s, s.trapMode) >= TrapBalance.limit(s.trapMode, RevampLaw.rank(p)) || s.traps.stream().anyMatch(t -> t.floor.equals(floor)) || count(p, material(s.trapMode)) < 1)) { say(p, "materials"); return true; }
        // The nearest trace in view becomes the seed, and finish() reads it back as the first
        // entry of tracking.
        if (id.equals("revamp_sacerdote_vermelho_rastreio")) { Trace found = nearestTrace(p); if (found == null) { say(p, "no_trace"); return true; } s.tracking = java.util.List.of(found); }
        // Long tracking charges a fixed reference cost in place of the module's own cost.
        double cost = id.equals("revamp_sacerdote_vermelho_rastreio") && s.longTrack ? RevampModules.referenceCost(9, 2) : RevampModules.get(id).cost();
        // Once paid, the windup is stored with the look vector and a copy of the held item;
        // finish() later checks the look and the item against the live ones.
        if (paid(p, id, cost)) { s.prep = new Prep(id, RevampSupport.now(p) + RevampModules.get(id).windup(), p.getLookAngle(), target == null ? null : target.getUUID(), floor, id.equals("revamp_sacerdote_vermelho_armadilha") ? s.trapMode : id.equals("revamp_escuridao_poesia") ? s.verseMode : s.longTrack ? 1 : 0, p.getMainHandItem().copy()); SkillFeedback.begin(p, id, RevampModules.get(id).windup()); SkillActions.start(p, id, id.equals("revamp_escuridao_poesia") ? ActionVisual.Profile.WARD : ActionVisual.Profile.READING, "cast", p.getEyePosition(), target == null ? p.getEyePosition().add(p.getLookAngle()) : target.getEyePosition(), RevampModules.get(id).windup()); if (id.equals("revamp_escuridao_poesia")) notes(p, s.verseMode, 1); sync(p); }
        return true;
    }
    /**
     * The secondary action reopens the trap menu, cycles the verse through 0, 1 and 2, or toggles
     * long tracking, then syncs the client.
     */
    public static void secondary(ServerPlayer p, String id) { State s = state(p); if (id.equals("revamp_sacerdote_vermelho_armadilha")) { trapMenu(p); return; } if (id.equals("revamp_escuridao_poesia")) { s.verseMode = (s.verseMode + 1) % 3; say(p, "mode", net.minecraft.network.chat.Component.translatable("lotm.hunt.verse." + s.verseMode)); } else if (id.equals("revamp_sacerdote_vermelho_rastreio")) { s.longTrack = !s.longTrack; say(p, "mode", net.minecraft.network.chat.Component.translatable(s.longTrack ? "lotm.hunt.track_long" : "lotm.hunt.track_material")); } sync(p); }
    /**
     * Reports the limit at reference rank 9, not the caller's own rank.
     */
    public static int trapLimit(int mode) { return TrapBalance.limit(mode, 9); }
    public static int trapCooldown(int mode) { return TrapBalance.cooldown(mode); }
    private static long trapCount(State s, int mode) { return s.traps.stream().filter(t -> t.mode == mode).count(); }
    /**
     * The cooldown end tick is stored per mode in persistent data; a missing value reads as 0,
     * which means ready.
     */
    private static long trapReady(ServerPlayer p, int mode) { return p.getPersistentData().getLongOr("lotm_trap_ready_" + mode, 0); }
    /**
     * Sneaking lists the player's traps for removal, keyed by floor.asLong; otherwise it offers
     * one place row per mode, enabled while under the limit and off cooldown. The callback runs
     * later, so it checks the skill and usability again. A place choice arms 600 ticks in which to
     * right-click a top face, and a remove choice needs the trap within 6 blocks with its support
     * intact.
     */
    private static void trapMenu(ServerPlayer p) { if (!has(p, "revamp_sacerdote_vermelho_armadilha") || !RevampSupport.usable(p)) return; State s = state(p); java.util.ArrayList<InteractionMenus.Choice> rows = new java.util.ArrayList<>(); if (p.isShiftKeyDown()) for (int i = 0; i < s.traps.size(); i++) { Trap t = s.traps.get(i); rows.add(new InteractionMenus.Choice("remove_" + t.floor.asLong(), t.floor.toShortString(), "lotm.interactive.trap_remove", true)); } else for (int i = 0; i < 3; i++) rows.add(new InteractionMenus.Choice("place_" + i, "lotm.hunt.trap." + i, "lotm.interactive.trap_hint_" + i, trapCount(s, i) < TrapBalance.limit(i, RevampLaw.rank(p)) && RevampSupport.now(p) >= trapReady(p, i))); InteractionMenus.open(p, "lotm.interactive.traps", "lotm.interactive.trap_help", rows, c -> { if (!has(p, "revamp_sacerdote_vermelho_armadilha") || !RevampSupport.usable(p)) return; if (c.startsWith("place_")) { s.trapMode = Integer.parseInt(c.substring(6)); s.placingUntil = RevampSupport.now(p) + 600; say(p, "mode", net.minecraft.network.chat.Component.translatable("lotm.hunt.trap." + s.trapMode)); } else { long pos = Long.parseLong(c.substring(7)); Trap match = s.traps.stream().filter(v -> v.floor.asLong() == pos).findFirst().orElse(null); if (match != null && p.distanceToSqr(Vec3.atCenterOf(match.floor)) <= 36 && supported(p, match.floor)) { s.traps.remove(match); dropModel(match); saveTraps(p, s); } } }); }
    /**
     * Checks every condition before RevampSupport.spend, which comes last, so a failed check costs
     * nothing; the material is only counted here and is consumed when the 30-tick windup finishes.
     */
    static boolean placeTrap(ServerPlayer p, BlockPos floor) { State s = state(p); int mode = s.trapMode; if (!has(p, "revamp_sacerdote_vermelho_armadilha") || !RevampSupport.usable(p) || busy(p) || !trapFloor(p, floor) || trapCount(s, mode) >= TrapBalance.limit(mode, RevampLaw.rank(p)) || s.traps.stream().anyMatch(t -> t.floor.equals(floor)) || RevampSupport.now(p) < trapReady(p, mode) || count(p, material(mode)) < 1 || !RevampSupport.spend(p, RevampModules.get("revamp_sacerdote_vermelho_armadilha").cost())) return false; s.prep = new Prep("revamp_sacerdote_vermelho_armadilha", RevampSupport.now(p) + 30, p.getLookAngle(), null, floor, mode, p.getMainHandItem().copy()); SkillFeedback.begin(p, "revamp_sacerdote_vermelho_armadilha", 30); return true; }
    /**
     * Acts only while a menu choice is armed, for a main-hand click on a top face; it cancels the
     * block interaction and disarms the choice even when placement fails, so each choice allows
     * one attempt.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void installTrap(PlayerInteractEvent.RightClickBlock e) { if (!(e.getEntity() instanceof ServerPlayer p) || e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return; State s = STATES.get(p); if (s == null || s.placingUntil < RevampSupport.now(p) || !has(p, "revamp_sacerdote_vermelho_armadilha") || e.getFace() != net.minecraft.core.Direction.UP) return; e.setCanceled(true); e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS); s.placingUntil = 0; if (!placeTrap(p, e.getPos())) say(p, "materials"); }
    /**
     * Spawns 8 owned, unpickable arrows at 45-degree steps with horizontal speed 0.8 and a small
     * upward push; for example i = 2 gives angle pi/2 and velocity (0, 0.08, 0.8), heading toward
     * +z.
     */
    private static void shrapnel(ServerPlayer p, BlockPos floor) { Vec3 center = Vec3.atBottomCenterOf(floor.above()).add(0, 0.3, 0); for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; net.minecraft.world.entity.projectile.arrow.Arrow arrow = new net.minecraft.world.entity.projectile.arrow.Arrow(p.level(), p, new ItemStack(net.minecraft.world.item.Items.ARROW), new ItemStack(net.minecraft.world.item.Items.BOW)); arrow.setPos(center); arrow.setDeltaMovement(Math.cos(a) * 0.8, 0.08, Math.sin(a) * 0.8); arrow.setBaseDamage(2); arrow.pickup = net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.DISALLOWED; arrow.getPersistentData().putBoolean("lotm_hunter_shard", true); p.level().addFreshEntity(arrow); } }
    // Estilhaços que tocariam algo que não é inimigo somem sem causar dano.
    @SubscribeEvent(priority = EventPriority.HIGH) public static void shardImpact(ProjectileImpactEvent e) { if (!e.getProjectile().getPersistentData().getBooleanOr("lotm_hunter_shard", false)) return; if (e.getRayTraceResult() instanceof EntityHitResult hit && e.getProjectile().getOwner() instanceof ServerPlayer p && (!(hit.getEntity() instanceof LivingEntity l) || !MartialPowers.enemy(p, l))) { e.setCanceled(true); e.getProjectile().discard(); } }
    /**
     * Tagged shrapnel is discarded after 80 ticks, whether stuck or still flying.
     */
    @SubscribeEvent public static void shardTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Pre e) { if (!e.getEntity().level().isClientSide() && e.getEntity().getPersistentData().getBooleanOr("lotm_hunter_shard", false) && e.getEntity().tickCount >= 80) e.getEntity().discard(); }
    /**
     * Counts across the whole inventory, not just the hotbar.
     */
    private static int count(ServerPlayer p, net.minecraft.world.item.Item item) { return p.getInventory().countItem(item); }
    private static net.minecraft.world.item.Item material(int mode) { return mode == 0 ? net.minecraft.world.item.Items.STRING : mode == 1 ? net.minecraft.world.item.Items.FLINT : net.minecraft.world.item.Items.COPPER_INGOT; }
    /**
     * Shrinks the first stack that matches by one and returns false when none is found.
     */
    private static boolean consume(ServerPlayer p, net.minecraft.world.item.Item item) { for (int i = 0; i < p.getInventory().getContainerSize(); i++) { ItemStack s = p.getInventory().getItem(i); if (s.is(item)) { s.shrink(1); return true; } } return false; }

    /**
     * Per-player driver; the order matters, since timers are checked, the windup resolves, the
     * step moves and traps fire before the passives render and stale shots are pruned.
     */
    public static void tick(ServerPlayer p) {
        // A player who holds none of these skills loses their state, which releases their holds
        // and models.
        boolean relevant = IDS.stream().anyMatch(id -> has(p, id)); if (!relevant) { if (STATES.containsKey(p)) clear(p); return; }
        // When the context is no longer valid, pending actions and holds are cancelled, but traps
        // stay for a later valid tick.
        State s = state(p); reconcile(p); if (!s.context.valid(p)) { cancel(p); return; }
        long t = RevampSupport.now(p); tickLeases(p);
        // Runs on this player's tick count but prunes provoked entries for every player.
        if (p.tickCount % 200 == 0) PROVOKED.entrySet().removeIf(e -> e.getValue() < t);
        // Silêncio interrompe a preparação da poesia; o custo já pago não é devolvido.
        if (s.prep != null && s.prep.id.equals("revamp_escuridao_poesia") && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0) > t) { s.prep = null; CastingFocus.clear(p); say(p, "lost"); }
        // Rest breaks if the bed is gone, the player moves more than 0.3 blocks (0.09 squared),
        // sprints, or loses permission; holding for the full 60 ticks grants 72000 ticks of vigil.
        if (s.restUntil > 0) { if (s.restBed == null || !(p.level().getBlockState(s.restBed).getBlock() instanceof net.minecraft.world.level.block.AbstractBedBlock) || p.position().distanceToSqr(s.restAt) > 0.09 || p.isSprinting() || !WorldService.mayUse(p, s.restBed)) s.restUntil = 0; else if (t >= s.restUntil) { p.getPersistentData().putLong(VIGIL, t + 72000); s.restUntil = 0; say(p, "rest_done"); } }
        // The windup is cleared before finish() runs, so a failed resolution does not leave it
        // pending.
        if (s.prep != null && t >= s.prep.finish) { Prep plan = s.prep; s.prep = null; CastingFocus.clear(p); finish(p, s, plan); }
        // Each tick moves at most 0.5 blocks, checks the path again and teleports; fall distance
        // is restored afterwards, so the slide neither adds to nor resets it, and any failure ends
        // the step.
        if (s.stepLeft > 0) { double length = Math.min(0.5, s.stepLeft); if (t > s.stepUntil || !MartialPowers.path(p, p, p.position(), s.stepDirection, length, false)) s.stepLeft = 0; else { Vec3 at = p.position().add(s.stepDirection.scale(length)); double fall = p.fallDistance; if (!p.teleportTo(p.level(), at.x, at.y, at.z, java.util.Set.of(), p.getYRot(), p.getXRot(), false)) s.stepLeft = 0; else { s.stepLeft -= length; p.fallDistance = fall; p.level().sendParticles(new net.minecraft.core.particles.DustParticleOptions(0x7899C9, 0.5f), at.x, at.y + 0.05, at.z, 2, 0.08, 0.02, 0.08, 0); } } }
        tickTraps(p, s);
        // Every 10 ticks it updates the route focus and shows each unexpired route point within 12
        // blocks that is in line of sight.
        if (p.tickCount % 10 == 0 && has(p, "revamp_escuridao_vigia")) { rememberRoute(p, s); for (Signal point : s.route) if (point.until > t && p.position().distanceToSqr(point.at) <= 144 && clearLine(p, point.at)) p.level().sendParticles(new net.minecraft.core.particles.DustParticleOptions(0x7899C9, 0.5f), point.at.x, point.at.y, point.at.z, 1, 0, 0, 0, 0); }
        if (p.tickCount % 40 == 0 && has(p, "revamp_hanged_man_ouvido")) mysticSignal(p, s);
        // Tracking is a passive: every 20 ticks a holder follows the trail of the nearest trace in
        // view, as a finished track does, and loses it once no trace is left.
        if (p.tickCount % 20 == 0 && has(p, "revamp_sacerdote_vermelho_rastreio")) { java.util.List<Trace> was = s.tracking; Trace seed = nearestTrace(p); if (seed == null) s.tracking = java.util.List.of(); else follow(p, s, seed, t + 600); if (!was.equals(s.tracking)) sync(p); }
        // While a track is active, every 8 ticks it redraws the tracked traces still within 12
        // blocks, visible and not erased.
        if (s.trackUntil > t && p.tickCount % 8 == 0) for (Trace trace : s.tracking) if (p.position().distanceToSqr(trace.at) <= 144 && clearLine(p, trace.at.add(0, 0.08, 0)) && !erased(p.level(), trace)) p.level().sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xDBAD78, 0.6f), trace.at.x, trace.at.y + 0.05, trace.at.z, 1, 0, 0, 0, 0);
        // Drops this player's shots whose arrows are dead or expired, and hits older than the
        // previous tick.
        SHOTS.entrySet().removeIf(e -> e.getValue().owner == p && (!e.getKey().isAlive() || e.getValue().until <= t)); HITS.entrySet().removeIf(e -> e.getValue().shot.owner == p && e.getValue().tick < t - 1);
    }
    /**
     * Shows the seed's trail (its source's traces in sight within 12 blocks, from 600 ticks before
     * the seed) until the given tick, and notes the seed.
     */
    private static void follow(ServerPlayer p, State s, Trace seed, long until) { java.util.List<Trace> trail = TRAILS.getOrDefault(p.level(), new java.util.ArrayDeque<>()).stream().filter(r -> r.source.equals(seed.source) && r.tick >= seed.tick - 600 && !erased(p.level(), r) && p.position().distanceToSqr(r.at) <= 144 && clearLine(p, r.at.add(0, 0.08, 0))).toList(); s.tracking = trail.subList(Math.max(0, trail.size() - 12), trail.size()); s.trackUntil = until; remember(p, seed); }
    /**
     * Resolves a finished windup by checking the world again. Tracking shows the seed's trail for
     * 600 ticks, or 1200 in long mode. The aim needs a visible target within 24 blocks, the same
     * item and a look within about 14 degrees of the cast aim (dot 0.97), and opens a 100-tick aim
     * window. A taunt holds the target for 80 ticks and opens a 20-tick counter window.
     */
    private static void finish(ServerPlayer p, State s, Prep plan) {
        // A skill lost during the windup drops the action without any message or resolution.
        if (!has(p, plan.id)) return; long t = RevampSupport.now(p);
        // Refuses a floor claimed by Pyromancy and checks the limit and cooldown again; one
        // material is consumed only here, the mode's cooldown starts, and the trap lasts 6000
        // ticks.
        if (plan.id.equals("revamp_sacerdote_vermelho_armadilha")) { if (!trapFloor(p, plan.ground) || Pyromancy.prepared(p, plan.ground) || trapCount(s, plan.mode) >= TrapBalance.limit(plan.mode, RevampLaw.rank(p)) || trapReady(p, plan.mode) > RevampSupport.now(p) || !consume(p, material(plan.mode))) { say(p, "materials"); return; } p.getPersistentData().putLong("lotm_trap_ready_" + plan.mode, t + trapCooldown(plan.mode)); Trap trap = new Trap(plan.ground, plan.mode, t + 6000); s.traps.add(trap); model(p, trap); saveTraps(p, s); say(p, "placed"); }
        else if (plan.id.equals("revamp_sacerdote_vermelho_rastreio")) { Trace seed = s.tracking.isEmpty() ? null : s.tracking.getFirst(); if (seed == null || erased(p.level(), seed) || p.position().distanceToSqr(seed.at) > 144) { say(p, "no_trace"); return; } follow(p, s, seed, t + (plan.mode == 1 ? 1200 : 600)); say(p, "trace", net.minecraft.network.chat.Component.translatable(seed.kind), Math.max(0, (t - seed.tick) / 20), s.tracking.size()); }
        else if (plan.id.equals("revamp_sacerdote_vermelho_tiro")) { Entity e = p.level().getEntity(plan.target); if (!(e instanceof LivingEntity target) || !RevampSupport.visible(p, target, 24) || !ranged(p.getMainHandItem()) || !ItemStack.isSameItemSameComponents(plan.hand, p.getMainHandItem()) || p.isSprinting() || p.getLookAngle().dot(plan.aim) < 0.97) { say(p, "lost"); return; } s.aimTarget = target.getUUID(); s.aimWeapon = plan.hand; s.aimUntil = t + 100; say(p, "aim_ready"); }
        else if (plan.id.equals("revamp_sacerdote_vermelho_provocar")) { Entity e = p.level().getEntity(plan.target); if (!(e instanceof LivingEntity target) || !RevampSupport.visible(p, target, 12) || !distractible(p, target)) { say(p, "lost"); return; } lease(p, target, 80, 0); s.openingTarget = target.getUUID(); s.openingAt = p.position(); s.openingUntil = t + 20; say(p, "taunt"); if (target instanceof ServerPlayer q) say(q, "challenged", p.getDisplayName()); }
        else if (plan.id.equals("revamp_escuridao_poesia")) { int n = 0; for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(10), e -> e != p && RevampSupport.visible(p, e, 10) && e.getEyePosition().subtract(p.getEyePosition()).normalize().dot(plan.aim) > 0.5)) { if (n >= 6) break; if (plan.mode == 2) { if (RevampSupport.friendly(p, e)) { wake(e); e.getPersistentData().putLong("lotm_nocturne_awake_until", t + 200); n++; } continue; } if (distractible(p, e) && e.getPersistentData().getLongOr("lotm_nocturne_awake_until", 0) <= t) { if (plan.mode == 0) lease(p, e, e instanceof ServerPlayer ? 20 : 60, 2); else { e.getPersistentData().putLong("lotm_spell_silence_until", t + 20); if (e instanceof ServerPlayer q && PlayerService.channeling(q)) PlayerService.action(q, new LotmNetwork.Action("cancel_cast", "", 0)); n++; } if (plan.mode == 0) n++; } } if (plan.mode == 2) p.getPersistentData().putLong("lotm_nocturne_awake_until", t + 200); notes(p, plan.mode, 8); say(p, "verse_done", n); }
        // Only branches that did not return reach this point. In the verse branch above, at most 6
        // entities within 10 blocks and inside a cone of about 60 degrees around the cast aim
        // count: verse 0 puts them to sleep, verse 1 silences spells for 20 ticks and cancels
        // casting, and verse 2 wakes friends and stamps 200 ticks of protection on them and the
        // caster.
        SkillFeedback.resolved(p, plan.id); sync(p);
    }

    // A velocidade é reconciliada a cada tick e some assim que a habilidade deixa de valer.
    private static void reconcile(ServerPlayer p) { AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED); double amount = has(p, "revamp_sacerdote_vermelho_cacador") && p.isSprinting() ? 0.1 : has(p, "revamp_escuridao_insone") && dark(p) ? 0.12 : 0; if (speed != null) { if (has(p, "revamp_escuridao_insone")) speed.removeModifier(net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "night_speed")); AttributeModifier old = speed.getModifier(SPEED); if (old != null && old.amount() != amount) speed.removeModifier(SPEED); if (amount > 0 && !speed.hasModifier(SPEED)) speed.addTransientModifier(new AttributeModifier(SPEED, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)); if (amount == 0) speed.removeModifier(SPEED); } if (has(p, "revamp_escuridao_insone")) { if (p.getPersistentData().getLongOr(VIGIL, 0) == 0) p.getPersistentData().putLong(VIGIL, RevampSupport.now(p) + 72000); if (p.isSleeping()) p.getPersistentData().putLong(VIGIL, RevampSupport.now(p) + 72000); } }
    /**
     * Does nothing while a live model exists; otherwise it builds a block display from a
     * block_state tag chosen by mode and tags it so loaded() drops copies reloaded from disk,
     * keeping the entity only if the spawn succeeded.
     */
    private static void model(ServerPlayer p, Trap t) { if (t.model != null && t.model.isAlive()) return; Display.BlockDisplay display = EntityTypes.BLOCK_DISPLAY.create(p.level(), EntitySpawnReason.EVENT); CompoundTag tag = new CompoundTag(); tag.put("block_state", NbtUtils.writeBlockState((t.mode == 0 ? Blocks.TRIPWIRE_HOOK : t.mode == 1 ? Blocks.POINTED_DRIPSTONE : Blocks.DAYLIGHT_DETECTOR).defaultBlockState())); display.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), tag)); display.snapTo(t.floor.getX() + 0.15, t.floor.getY() + 0.92, t.floor.getZ() + 0.15, 0, 0); display.getPersistentData().putBoolean("lotm_hunter_trap_visual", true); if (p.level().addFreshEntity(display)) t.model = display; }
    /**
     * Discards the display entity, if any, and forgets it, so model() will spawn a fresh one next
     * time.
     */
    private static void dropModel(Trap t) { if (t.model != null) t.model.discard(); t.model = null; }
    /**
     * Removes traps that are broken or expired, or loaded but unsupported or forbidden; unloaded
     * traps still expire but never fire. The trigger box is the block above shrunk by 0.15 and
     * capped at floor + 1.4, so for a floor at y 64 it spans 65.15 to 65.4. The first item,
     * projectile or enemy inside fires the trap once. The alarm bearing for offset (10, 0, -3)
     * starts as N, becomes NE because 10 > 1.2, then E because 3 < 4.
     */
    private static void tickTraps(ServerPlayer p, State s) { boolean changed = false; Iterator<Trap> it = s.traps.iterator(); while (it.hasNext()) { Trap t = it.next(); if (t.health <= 0 || t.until <= RevampSupport.now(p) || p.level().hasChunkAt(t.floor) && !supported(p, t.floor)) { dropModel(t); it.remove(); changed = true; continue; } if (!p.level().hasChunkAt(t.floor)) continue; if (!WorldService.mayUse(p, t.floor)) { dropModel(t); it.remove(); changed = true; continue; } model(p, t); java.util.List<Entity> triggers = p.level().getEntities((Entity) null, new AABB(t.floor).move(0, 1, 0).deflate(0.15).setMaxY(t.floor.getY() + 1.4), e -> e.isAlive() && (e instanceof ItemEntity || e instanceof Projectile || e instanceof LivingEntity l && MartialPowers.enemy(p, l))); if (triggers.isEmpty()) continue; Entity trigger = triggers.getFirst(); WarpathTactics.trapGate(p, t.floor, trigger); if (trigger instanceof LivingEntity target) { if (t.mode == 0 && target.getBbWidth() <= 1.2 && target.getBbHeight() <= 2.5 && distractible(p, target)) lease(p, target, target instanceof ServerPlayer ? 10 : 20, 3); } if (t.mode == 1) shrapnel(p, t.floor); p.level().sendParticles(ParticleTypes.CRIT, t.floor.getX() + 0.5, t.floor.getY() + 1.1, t.floor.getZ() + 0.5, 8, 0.2, 0.1, 0.2, 0.01); say(p, "trigger", t.floor.getX(), t.floor.getY() + 1, t.floor.getZ()); if (t.mode == 2) { Vec3 delta = Vec3.atCenterOf(t.floor).subtract(p.position()); String bearing = delta.z < 0 ? "N" : "S"; if (Math.abs(delta.x) > Math.abs(delta.z) * 0.4) bearing += delta.x > 0 ? "E" : "W"; if (Math.abs(delta.z) < Math.abs(delta.x) * 0.4) bearing = delta.x > 0 ? "E" : "W"; p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("lotm.interactive.alarm", bearing, (int) Math.sqrt(delta.lengthSqr()), t.floor.above().toShortString())); p.level().playSound(null, t.floor, net.minecraft.sounds.SoundEvents.BELL_BLOCK, net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.3f); } dropModel(t); it.remove(); changed = true; WarpathTactics.triggered(p, t.floor); } if (changed) saveTraps(p, s); }
    /**
     * Ignores data over 1800 characters, from another epoch, or with more than 16 targets, and
     * keeps only locks that end within the next 200 ticks; a parse error clears the locks.
     */
    private static void loadCounters(ServerPlayer p, State s) { String raw = p.getPersistentData().getStringOr("lotm_hunter_counters_v1", ""); if (raw.isEmpty() || raw.length() > 1800) return; try { JsonObject j = JsonParser.parseString(raw).getAsJsonObject(); if (j.get("epoch").getAsLong() != s.context.epoch) return; JsonObject targets = j.getAsJsonObject("targets"); if (targets.size() > 16) return; for (Map.Entry<String, com.google.gson.JsonElement> e : targets.entrySet()) { UUID id = UUID.fromString(e.getKey()); long end = e.getValue().getAsLong(); if (end > RevampSupport.now(p) && end <= RevampSupport.now(p) + 200) s.counterLocks.put(id, end); } } catch (RuntimeException ex) { s.counterLocks.clear(); } }
    /**
     * Rewrites the whole map, leaving out locks that have already expired.
     */
    private static void saveCounters(ServerPlayer p, State s) { JsonObject j = new JsonObject(); j.addProperty("epoch", s.context.epoch); JsonObject targets = new JsonObject(); s.counterLocks.forEach((id, until) -> { if (until > RevampSupport.now(p)) targets.addProperty(id.toString(), until); }); j.add("targets", targets); p.getPersistentData().putString("lotm_hunter_counters_v1", j.toString()); }
    /**
     * Returns the stored notes only when they are at most 6000 characters and 12 entries;
     * otherwise, and on a parse error, it returns an empty array.
     */
    public static JsonArray notes(ServerPlayer p) { String raw = p.getPersistentData().getStringOr("lotm_track_notes_v1", "[]"); try { if (raw.length() <= 6000) { JsonArray list = JsonParser.parseString(raw).getAsJsonArray(); if (list.size() <= 12) return list; } } catch (RuntimeException ignored) {} return new JsonArray(); }
    /**
     * The new row goes first, followed by older rows that differ from it, up to 12 in total, so
     * the newest note leads and an identical old row is dropped.
     */
    private static void remember(ServerPlayer p, Trace trace) { JsonArray next = new JsonArray(); JsonObject row = new JsonObject(); row.addProperty("kind", trace.kind); row.addProperty("at", trace.tick); row.addProperty("x", (int) Math.floor(trace.at.x)); row.addProperty("y", (int) Math.floor(trace.at.y)); row.addProperty("z", (int) Math.floor(trace.at.z)); row.addProperty("dimension", p.level().dimension().identifier().toString()); next.add(row); for (com.google.gson.JsonElement old : notes(p)) if (next.size() < 12 && !old.equals(row)) next.add(old); p.getPersistentData().putString("lotm_track_notes_v1", next.toString()); }
    /**
     * Rewrites the full list with the epoch and dimension that loadTraps checks; health is saved,
     * models are not.
     */
    private static void saveTraps(ServerPlayer p, State s) { JsonObject j = new JsonObject(); j.addProperty("epoch", s.context.epoch); j.addProperty("dimension", p.level().dimension().identifier().toString()); JsonArray traps = new JsonArray(); for (Trap t : s.traps) { JsonObject v = new JsonObject(); v.addProperty("x", t.floor.getX()); v.addProperty("y", t.floor.getY()); v.addProperty("z", t.floor.getZ()); v.addProperty("mode", t.mode); v.addProperty("health", t.health); v.addProperty("until", t.until); traps.add(v); } j.add("traps", traps); p.getPersistentData().putString(TRAPS, j.toString()); }
    // A restauração valida época, dimensão e prazo; leitura corrompida descarta todas as armadilhas.
    private static void loadTraps(ServerPlayer p, State s) { String raw = p.getPersistentData().getStringOr(TRAPS, ""); if (raw.isEmpty() || raw.length() > 8192) return; try { JsonObject j = JsonParser.parseString(raw).getAsJsonObject(); if (j.get("epoch").getAsLong() != s.context.epoch || !j.get("dimension").getAsString().equals(p.level().dimension().identifier().toString())) return; JsonArray list = j.getAsJsonArray("traps"); if (list.size() > 36) return; for (var v : list) { JsonObject o = v.getAsJsonObject(); BlockPos pos = new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt()); int mode = o.get("mode").getAsInt(); long end = o.get("until").getAsLong(); if (mode >= 0 && mode <= 2 && end > RevampSupport.now(p) && end <= RevampSupport.now(p) + 6000 && Math.abs((long)pos.getX()) < 30_000_000 && Math.abs((long)pos.getZ()) < 30_000_000 && p.level().isInWorldBounds(pos)) { Trap trap = new Trap(pos, mode, end); trap.health = o.has("health") ? Math.clamp(o.get("health").getAsInt(), 0, 3) : 3; if (trap.health > 0) s.traps.add(trap); } } } catch (RuntimeException ignored) { s.traps.clear(); } }

    /**
     * Trap displays saved to disk are refused, since tickTraps spawns fresh ones. A newly spawned
     * arrow from a player with an open aim window becomes a 100-tick FocusShot, and the window
     * closes at once, so only the first arrow counts.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) { if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr("lotm_hunter_trap_visual", false)) e.setCanceled(true); else if (!e.loadedFromDisk() && e.getEntity() instanceof net.minecraft.world.entity.projectile.arrow.AbstractArrow arrow && arrow.getOwner() instanceof ServerPlayer p) { State s = STATES.get(p); if (s == null || s.aimUntil <= RevampSupport.now(p) || !s.context.valid(p) || !has(p, "revamp_sacerdote_vermelho_tiro")) return; Entity target = p.level().getEntity(s.aimTarget); boolean distracted = target instanceof Mob m && (m.getTarget() != p && !m.isAggressive()); SHOTS.put(arrow, new FocusShot(p, s.context, s.aimTarget, RevampSupport.now(p) + 100, distracted)); s.aimUntil = 0; } }
    /**
     * Any impact ends the shot; a hit is recorded only when it strikes the designated target while
     * still valid. For a target at y 64 with height 1.95, head needs a hit point at 65.4625 or
     * higher.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void projectile(ProjectileImpactEvent e) { FocusShot shot = SHOTS.get(e.getEntity()); if (shot == null) return; SHOTS.remove(e.getEntity()); if (!(e.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.getEntity() instanceof LivingEntity target) || !shot.context.valid(shot.owner) || shot.until <= RevampSupport.now(shot.owner) || !target.getUUID().equals(shot.target) || !MartialPowers.manualTarget(shot.owner, target)) return; HITS.put((Projectile) e.getEntity(), new ShotHit(shot, target, RevampSupport.now(shot.owner), hit.getLocation().y >= target.getY() + target.getBbHeight() * 0.75)); }
    @SubscribeEvent(priority = EventPriority.LOW) public static void incoming(LivingIncomingDamageEvent e) {
        if (e.getEntity().level().isClientSide()) return;
        // The headshot bonus needs damage in the same tick as the impact, a mob that is still not
        // targeting the owner and not aggressive, and no scripted or ability damage; it adds 15%
        // capped at 3, so 10 gives 11.5 and 30 gives 33.
        if (e.getSource().getDirectEntity() instanceof Projectile body) { ShotHit hit = HITS.remove(body); if (hit != null && hit.target == e.getEntity() && hit.head && hit.tick == RevampSupport.now(hit.shot.owner) && hit.shot.distracted && hit.target instanceof Mob m && m.getTarget() != hit.shot.owner && !m.isAggressive() && !br.com.dalnoren.powers.PowerDamage.scripted() && br.com.dalnoren.powers.PowerDamage.ability().isEmpty() && !body.entityTags().contains("lotm_headshot")) e.setAmount(e.getAmount() + Math.min(3f, e.getAmount() * 0.15f)); }
        // The following checks apply only to a plain melee hit struck directly by the player.
        if (e.getSource().getEntity() instanceof ServerPlayer p && e.getSource().getDirectEntity() == p && e.getSource().is(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK) && !br.com.dalnoren.powers.PowerDamage.scripted() && br.com.dalnoren.powers.PowerDamage.ability().isEmpty()) {
            // A counter needs the opening target, movement of more than 0.5 blocks from the
            // opening spot at an angle of more than about 75 degrees to the target (dot below
            // 0.25), no lock, an attack this very tick at 85% strength or more, and payment; it
            // adds 2 damage and locks that target for 200 ticks.
            State s = STATES.get(p); if (s != null && has(p, "revamp_sacerdote_vermelho_reacao") && s.openingUntil > RevampSupport.now(p) && e.getEntity().getUUID().equals(s.openingTarget) && p.position().distanceToSqr(s.openingAt) > 0.25 && p.position().subtract(s.openingAt).normalize().dot(e.getEntity().position().subtract(s.openingAt).normalize()) < 0.25 && MartialPowers.enemy(p, e.getEntity()) && s.counterLocks.getOrDefault(s.openingTarget, 0L) <= RevampSupport.now(p) && s.lastAttack == RevampSupport.now(p) && e.getEntity().getUUID().equals(s.lastAttackTarget) && s.attackStrength >= 0.85 && RevampSupport.spend(p, RevampModules.referenceCost(8, 2))) { e.setAmount(e.getAmount() + 2); s.counterLocks.put(s.openingTarget, RevampSupport.now(p) + 200); while (s.counterLocks.size() > 16) s.counterLocks.remove(s.counterLocks.keySet().iterator().next()); saveCounters(p, s); s.openingUntil = 0; }
            // When a taunted player strikes the player who taunted them, the hit deals 1 extra
            // damage and ends the taunt.
            Lease challenge = LEASES.get(p); if (challenge != null && challenge.context.valid(challenge.owner) && challenge.until > RevampSupport.now(challenge.owner) && challenge.mode == 0 && challenge.owner == e.getEntity()) { e.setAmount(e.getAmount() + 1); wake(p); }
        }
        // Freeze damage to holders of the body skill is cut to 75%.
        if (e.getEntity() instanceof ServerPlayer victim && has(victim, "revamp_morte_corpo") && e.getSource().is(net.minecraft.world.damagesource.DamageTypes.FREEZE)) e.setAmount(e.getAmount() * 0.75f);
    }
    /**
     * Real damage wakes the victim. A player victim loses their rest, loses their windup when the
     * damage is 3 or more, and is provoked for 300 ticks. Each reaction holder who sees an enemy
     * attacker within 12 blocks counts that attack, capped at 16; from the second sighting on,
     * being hit by that attacker opens a counter.
     */
    @SubscribeEvent public static void hurt(LivingDamageEvent.Post e) { if (e.getEntity().level().isClientSide() || e.getHealthDamage() <= 0) return; wake(e.getEntity()); if (e.getEntity() instanceof ServerPlayer p) { State s = STATES.get(p); if (s != null) s.restUntil = 0; if (s != null && e.getHealthDamage() >= 3) { s.prep = null; CastingFocus.clear(p); } if (e.getSource().getEntity() != p && e.getSource().getEntity() instanceof LivingEntity enemy) PROVOKED.put(p.getUUID(), RevampSupport.now(p) + 300); } if (e.getSource().getEntity() instanceof ServerPlayer victim && has(victim, "revamp_morte_corpo")) PROVOKED.put(victim.getUUID(), RevampSupport.now(victim) + 300); if (e.getSource().getEntity() instanceof LivingEntity attacker && !br.com.dalnoren.powers.PowerDamage.scripted() && e.getEntity().level() instanceof net.minecraft.server.level.ServerLevel level) for (ServerPlayer ally : level.players()) if (has(ally, "revamp_sacerdote_vermelho_reacao") && RevampSupport.usable(ally) && RevampSupport.visible(ally, attacker, 12) && MartialPowers.enemy(ally, attacker)) { State s = state(ally); int seen = Math.min(16, s.learned.getOrDefault(attacker.getUUID(), 0) + 1); s.learned.put(attacker.getUUID(), seen); while (s.learned.size() > 16) s.learned.remove(s.learned.keySet().iterator().next()); if (seen >= 2 && e.getEntity() == ally) opening(ally, s, attacker); } }
    /**
     * Listeners with the hearing skill get a rate-limited cast signal at the caster's position
     * unless the skill is excluded or the caster is shielded; reaction holders who have seen the
     * caster attack twice get an opening.
     */
    public static void announced(ServerPlayer actor, String id, int ticks) { if (ticks < 1) return; for (ServerPlayer listener : actor.level().players()) if (listener != actor && has(listener, "revamp_hanged_man_ouvido") && !MartialPowers.ids().contains(id) && !java.util.Set.of("revamp_sacerdote_vermelho_armadilha", "revamp_sacerdote_vermelho_tiro", "revamp_sacerdote_vermelho_rastreio").contains(id) && RevampSupport.visible(listener, actor, 12) && actor.getPersistentData().getLongOr("lotm_anti_divination_until", 0) <= RevampSupport.now(listener)) { State state = state(listener); if (state.nextWhisper <= RevampSupport.now(listener)) { state.nextWhisper = RevampSupport.now(listener) + 40; state.signal = new Signal(actor.position(), RevampSupport.now(listener) + 40, "cast"); sync(listener); } } for (ServerPlayer p : actor.level().players()) if (p != actor && has(p, "revamp_sacerdote_vermelho_reacao") && RevampSupport.visible(p, actor, 12) && MartialPowers.enemy(p, actor)) { State s = state(p); if (s.learned.getOrDefault(actor.getUUID(), 0) >= 2) opening(p, s, actor); } }
    /**
     * The opening records where the player stood, because the counter check measures the player's
     * sidestep from that spot.
     */
    private static void opening(ServerPlayer p, State s, LivingEntity source) { s.openingTarget = source.getUUID(); s.openingAt = p.position(); s.openingUntil = RevampSupport.now(p) + 20; s.signal = new Signal(source.position(), RevampSupport.now(p) + 20, "recovery"); sync(p); }

    /**
     * Wakes any earlier hold first so its slow and old target are undone, then stamps CONTROL for
     * the hold plus 200 ticks; sleep and restraint freeze movement and cancel a player's cast,
     * while a taunt points the mob at the caster.
     */
    private static void lease(ServerPlayer p, LivingEntity target, int ticks, int mode) { wake(target); LEASES.put(target, new Lease(p, target, ticks, mode)); target.getPersistentData().putLong(CONTROL, RevampSupport.now(p) + ticks + 200); if (mode == 2 || mode == 3) { AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED); if (speed != null && !speed.hasModifier(SLEEP_SLOW)) speed.addTransientModifier(new AttributeModifier(SLEEP_SLOW, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); if (target instanceof Mob mob) mob.getNavigation().stop(); if (target instanceof ServerPlayer q) { say(q, "sleep_warning"); if (PlayerService.channeling(q)) PlayerService.action(q, new LotmNetwork.Action("cancel_cast", "", 0)); } } else if (target instanceof Mob mob) mob.setTarget(p); }
    /**
     * True while a valid sleep hold on the mob is still running.
     */
    public static boolean suppresses(Mob mob) { Lease l = LEASES.get(mob); return l != null && l.mode == 2 && l.context.valid(l.owner) && RevampSupport.now(l.owner) < l.until; }
    /**
     * Iterates a copy because wake removes entries. Frozen targets have their horizontal velocity
     * zeroed every tick and sleepers also lose their target, while a taunted mob that still
     * targets the owner and sees them within 16 blocks walks toward them.
     */
    private static void tickLeases(ServerPlayer p) { for (Map.Entry<LivingEntity, Lease> entry : List.copyOf(LEASES.entrySet())) { Lease l = entry.getValue(); if (l.owner != p) continue; if (!l.context.valid(p) || !l.target.isAlive() || l.target.level() != p.level() || RevampSupport.now(p) >= l.until) { wake(l.target); continue; } if (l.mode == 2 || l.mode == 3) { if (l.target instanceof Mob mob) { mob.getNavigation().stop(); if (l.mode == 2) mob.setTarget(null); } l.target.setDeltaMovement(l.target.getDeltaMovement().multiply(0, 1, 0)); if (p.tickCount % 10 == 0) p.level().sendParticles(ParticleTypes.END_ROD, l.target.getX(), l.target.getEyeY() + 0.1, l.target.getZ(), 1, 0.1, 0.1, 0.1, 0); } else if (l.target instanceof Mob mob && mob.getTarget() == p && RevampSupport.visible(p, mob, 16)) mob.getNavigation().moveTo(p, 1); } }
    /**
     * Restores the pre-taunt target only when the mob still targets the owner, and only if that
     * old target is alive; otherwise the target is cleared.
     */
    public static void wake(LivingEntity target) { Lease l = LEASES.remove(target); if (l == null) return; AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED); if (speed != null) speed.removeModifier(SLEEP_SLOW); if (l.mode == 0 && target instanceof Mob mob && mob.getTarget() == l.owner) mob.setTarget(l.oldTarget != null && l.oldTarget.isAlive() ? l.oldTarget : null); }
    /**
     * A permitted player within 6 blocks who hits a trap model costs that trap one health and
     * cancels the attack; the owner's tickTraps removes the trap at 0.
     */
    @SubscribeEvent public static void damageTrap(AttackEntityEvent e) { if (!(e.getEntity() instanceof ServerPlayer p) || p.distanceToSqr(e.getTarget()) > 36 || !WorldService.mayUse(p, e.getTarget().blockPosition())) return; for (Map.Entry<ServerPlayer, State> pair : STATES.entrySet()) { if (pair.getKey().level() != p.level()) continue; for (Trap t : pair.getValue().traps) if (t.model == e.getTarget()) { t.health--; saveTraps(pair.getKey(), pair.getValue()); e.setCanceled(true); return; } } }
    /**
     * A sleeping entity cannot attack; a player's attack cancels their rest and records the tick,
     * target and strength that the counter check compares.
     */
    @SubscribeEvent public static void attack(AttackEntityEvent e) { Lease l = LEASES.get(e.getEntity()); if (l != null && l.mode == 2) e.setCanceled(true); else if (e.getEntity() instanceof ServerPlayer p && e.getTarget() instanceof LivingEntity target) { State s = STATES.get(p); if (s != null) { s.restUntil = 0; s.lastAttack = RevampSupport.now(p); s.lastAttackTarget = target.getUUID(); s.attackStrength = p.getAttackStrengthScale(0); } } }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract e) { if (!(e.getEntity() instanceof ServerPlayer p) || !(e.getTarget() instanceof LivingEntity target) || !LEASES.containsKey(target) || !RevampSupport.friendly(p, target) || p.distanceToSqr(target) > 9) return; wake(target); say(p, "awakened"); }
    /**
     * A sleeper may not choose a target. An untargeted undead non-boss mob may not target an
     * unprovoked holder of the body skill who stands farther away than half its follow range, so
     * with a range of 35 it ignores the holder at 20 blocks but not at 10.
     */
    @SubscribeEvent public static void target(LivingChangeTargetEvent e) { if (e.getEntity().level().isClientSide()) return; Lease l = LEASES.get(e.getEntity()); if (l != null && l.mode == 2) e.setNewAboutToBeSetTarget(null); else if (e.getNewAboutToBeSetTarget() instanceof ServerPlayer p && has(p, "revamp_morte_corpo") && RevampSupport.usable(p) && e.getEntity().getType().builtInRegistryHolder().is(net.minecraft.tags.EntityTypeTags.UNDEAD) && !SkillTargets.boss(e.getEntity()) && e.getEntity() instanceof Mob undead && undead.getTarget() == null && PROVOKED.getOrDefault(p.getUUID(), 0L) <= RevampSupport.now(p) && e.getEntity().distanceToSqr(p) > Math.pow(e.getEntity().getAttributeValue(Attributes.FOLLOW_RANGE) * 0.5, 2)) e.setNewAboutToBeSetTarget(null); }
    /**
     * Phantoms are denied while the vigil tick lies in the future.
     */
    @SubscribeEvent public static void phantoms(PlayerSpawnPhantomsEvent e) { if (e.getEntity() instanceof ServerPlayer p && has(p, "revamp_escuridao_insone") && p.getPersistentData().getLongOr(VIGIL, 0) > RevampSupport.now(p)) e.setResult(PlayerSpawnPhantomsEvent.Result.DENY); }
    /**
     * A sneaking click on a bed within 3 blocks starts a 60-tick rest from the current spot; a
     * sneaking click on a trap's floor or the block above it disarms that trap without returning
     * the material.
     */
    @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock e) { if (!(e.getEntity() instanceof ServerPlayer p)) return; State s = STATES.get(p); if (s == null) return; if (p.isShiftKeyDown() && has(p, "revamp_escuridao_insone") && p.level().getBlockState(e.getPos()).getBlock() instanceof net.minecraft.world.level.block.AbstractBedBlock && p.distanceToSqr(Vec3.atCenterOf(e.getPos())) <= 9) { s.restUntil = RevampSupport.now(p) + 60; s.restBed = e.getPos().immutable(); s.restAt = p.position(); say(p, "rest"); e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS); } if (p.isShiftKeyDown() && WorldService.mayUse(p, e.getPos())) for (Trap t : List.copyOf(s.traps)) if (t.floor.equals(e.getPos()) || t.floor.above().equals(e.getPos())) { dropModel(t); s.traps.remove(t); saveTraps(p, s); say(p, "disarmed"); } }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void game(VanillaGameEvent e) {
        // Only footsteps of living entities in a server level count; the time comes from the
        // overworld clock, which traces and erased() also use.
        if (!(e.getCause() instanceof LivingEntity source) || !(source.level() instanceof net.minecraft.server.level.ServerLevel level) || !e.getVanillaEvent().equals(GameEvent.STEP)) return; long t = level.getServer().overworld().getGameTime();
        // A silent step cancels the player's own footstep event, so it leaves no trace or signal.
        if (source instanceof ServerPlayer p) { State s = STATES.get(p); if (s != null && s.silentUntil > t) { e.setCanceled(true); return; } }
        // Sneaking, swimming and invisible entities leave no trace.
        if (e.isCanceled() || source.isShiftKeyDown() || source.isInWater() || source.isInvisible()) return;
        // Traces are recorded only while someone in the level holds the hunter or vigil skill.
        boolean watchers = level.players().stream().anyMatch(p2 -> has(p2, "revamp_sacerdote_vermelho_cacador") || has(p2, "revamp_escuridao_vigia")); if (!watchers) return;
        // A trace is added when the last one is from another source, 6 or more ticks old, or at
        // least 1 block away; each level keeps 128, dropping the oldest first.
        java.util.Deque<Trace> traces = TRAILS.computeIfAbsent(level, k -> new java.util.ArrayDeque<>()); Vec3 at = e.getEventPosition(); Trace last = traces.peekLast(); if (last == null || !last.source.equals(source.getUUID()) || t - last.tick >= 6 || last.at.distanceToSqr(at) >= 1) { traces.add(new Trace(source.getUUID(), source instanceof ServerPlayer ? "lotm.hunt.player_trace" : source.getType().getDescriptionId(), at, t, level.isRaining())); while (traces.size() > 128) traces.removeFirst(); }
        // Vigil holders within 12 blocks who can see an enemy stepping get a 40-tick footstep
        // signal, at most one every 60 ticks.
        for (ServerPlayer watcher : level.players()) if (watcher != source && has(watcher, "revamp_escuridao_vigia") && MartialPowers.enemy(watcher, source) && watcher.distanceToSqr(source) <= 144 && watcher.hasLineOfSight(source) && WorldService.mayUse(watcher, source.blockPosition())) { State s = state(watcher); if (s.nextSignal <= t) { s.nextSignal = t + 60; s.signal = new Signal(at, t + 40, "footstep"); sync(watcher); } }
    }
    /**
     * A trace counts as erased when its age is negative, when it is older than 40 ticks if it was
     * laid in rain or rain is falling now (600 ticks otherwise), when its chunk is unloaded, or
     * when fluid covers it.
     */
    private static boolean erased(net.minecraft.server.level.ServerLevel level, Trace trace) { long age = level.getServer().overworld().getGameTime() - trace.tick; return age < 0 || age > (trace.wet || level.isRaining() ? 40 : 600) || !level.hasChunkAt(BlockPos.containing(trace.at)) || !level.getFluidState(BlockPos.containing(trace.at)).isEmpty(); }
    /**
     * Picks the closest live trace within 8 blocks that is in line of sight and within about 37
     * degrees of the look direction (dot above 0.8).
     */
    private static Trace nearestTrace(ServerPlayer p) { java.util.Deque<Trace> traces = TRAILS.getOrDefault(p.level(), new java.util.ArrayDeque<>()); return traces.stream().filter(t -> !erased(p.level(), t) && p.position().distanceToSqr(t.at) <= 64 && clearLine(p, t.at.add(0, 0.08, 0)) && t.at.add(0, 0.1, 0).subtract(p.getEyePosition()).normalize().dot(p.getLookAngle()) > 0.8).min(Comparator.comparingDouble(t -> t.at.distanceToSqr(p.position()))).orElse(null); }
    // A rota vigiada exige mira contínua no mesmo ponto por um segundo.
    private static void rememberRoute(ServerPlayer p, State s) { BlockPos floor = ground(p, p.getLookAngle()); if (floor == null) { s.focusAt = null; s.routeFocus = 0; return; } Vec3 at = Vec3.atCenterOf(floor).add(0, 0.6, 0); if (s.focusAt == null || s.focusAt.distanceToSqr(at) > 0.01) { s.focusAt = at; s.routeFocus = RevampSupport.now(p); } else { if (RevampSupport.now(p) - s.routeFocus >= 20 && s.route.stream().noneMatch(r -> r.at.distanceToSqr(at) < 1)) { s.route.add(new Signal(at, RevampSupport.now(p) + 400, "route")); while (s.route.size() > 6) s.route.removeFirst(); } s.route.removeIf(r -> r.until <= RevampSupport.now(p)); } }
    /**
     * Marks the first spiritual entity found that is visible within 12 blocks and not shielded,
     * for 40 ticks, and plays a chime heard only by this player.
     */
    private static void mysticSignal(ServerPlayer p, State s) { for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(12), e -> e != p && OccultService.spiritual(e) && RevampSupport.visible(p, e, 12) && e.getPersistentData().getLongOr("lotm_anti_divination_until", 0) <= RevampSupport.now(p))) { s.signal = new Signal(e.position(), RevampSupport.now(p) + 40, "mystic"); p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME, net.minecraft.sounds.SoundSource.PLAYERS, e.getX(), e.getY(), e.getZ(), 0.2f, 0.7f, 0)); sync(p); break; } }
    /**
     * Verse 0 plays the flute at pitch 0.65, verse 1 at 0.9 and verse 2 at 1.2.
     */
    private static void notes(ServerPlayer p, int mode, int amount) { p.level().sendParticles(ParticleTypes.NOTE, p.getX(), p.getEyeY(), p.getZ(), amount, 0.18, 0.1, 0.18, 0); p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE.value(), net.minecraft.sounds.SoundSource.PLAYERS, 0.35f, mode == 0 ? 0.65f : mode == 1 ? 0.9f : 1.2f); }

    /**
     * Builds the client payload. bearing is the signal's yaw minus the player's, wrapped to plus
     * or minus 180; a point due east with the player facing east gives -90 minus -90, which is 0.
     * routePoints counts every stored point, while route lists only the unexpired ones in line of
     * sight.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) { State s = STATES.get(p); if (s == null || !s.context.valid(p)) return; JsonObject j = new JsonObject(); j.addProperty("traps", s.traps.size()); j.addProperty("aim", s.aimUntil > RevampSupport.now(p)); j.addProperty("counter", s.openingUntil > RevampSupport.now(p)); if (s.signal != null && s.signal.until > RevampSupport.now(p)) { Vec3 v = s.signal.at.subtract(p.position()); j.addProperty("signal", s.signal.key); j.addProperty("bearing", net.minecraft.util.Mth.wrapDegrees(Math.toDegrees(Math.atan2(-v.x, v.z)) - p.getYRot())); j.addProperty("ticks", s.signal.until - RevampSupport.now(p)); } JsonArray tracks = new JsonArray(); if (s.trackUntil > RevampSupport.now(p)) for (Trace trace : s.tracking) { JsonObject r = new JsonObject(); r.addProperty("x", trace.at.x); r.addProperty("y", trace.at.y); r.addProperty("z", trace.at.z); r.addProperty("age", Math.max(0, RevampSupport.now(p) - trace.tick)); tracks.add(r); } j.add("tracks", tracks); j.addProperty("routePoints", s.route.size()); JsonArray route = new JsonArray(); for (Signal point : s.route) if (point.until > RevampSupport.now(p) && clearLine(p, point.at)) { JsonObject row = new JsonObject(); row.addProperty("x", point.at.x); row.addProperty("y", point.at.y); row.addProperty("z", point.at.z); route.add(row); } j.add("route", route); out.add("hunt", j); out.add("fieldNotes", notes(p)); out.addProperty("nightVisionOff", p.getPersistentData().getBooleanOr("lotm_night_vision_off", false)); }
    /**
     * Stops pending actions and releases every hold this player owns; traps, tracking and counter
     * locks stay.
     */
    public static void cancel(ServerPlayer p) { State s = STATES.get(p); if (s == null) return; s.placingUntil = 0; s.prep = null; s.restUntil = 0; s.stepLeft = 0; s.aimUntil = 0; s.silentUntil = 0; CastingFocus.clear(p); for (Map.Entry<LivingEntity, Lease> e : List.copyOf(LEASES.entrySet())) if (e.getValue().owner == p) wake(e.getKey()); }
    /**
     * Also discards the state, trap models, speed modifier, shots and hits; the saved trap JSON
     * remains, and a later state reloads it if the epoch and dimension match.
     */
    public static void clear(ServerPlayer p) { cancel(p); State s = STATES.remove(p); if (s != null) for (Trap t : s.traps) dropModel(t); AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED); if (speed != null) speed.removeModifier(SPEED); SHOTS.entrySet().removeIf(e -> e.getValue().owner == p); HITS.entrySet().removeIf(e -> e.getValue().shot.owner == p); }
    /**
     * Static holder only, never instantiated.
     */
    private HuntNocturne() {}
}
