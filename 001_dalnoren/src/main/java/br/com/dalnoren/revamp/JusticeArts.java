/*
 * Implements a set of thirteen justice-themed player abilities on the server, keyed by string ids,
 * together with the world state they need. cast() handles a use: some ids resolve at once, others
 * store a pending preparation that tick() finishes once its time is up and drops if the player
 * loses permission first. Per-player State, entity restraints and the latest damage record for
 * each victim live in three static weak maps that cast, tick, finish and the event handlers all
 * read and change. The damage and effect handlers record who hurt whom, track truce breaches,
 * soften blocked hits and shorten nausea. They only run after register() has put the class on the
 * NeoForge event bus.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Holds only static members; the private constructor at the end stops instances.
 */
public final class JusticeArts {
    /**
     * Each constant is the module id that has() looks up in the player's acquired modules, so
     * renaming one changes which acquired ability it matches.
     */
    public static final String PRESENCE = "revamp_justiciar_presenca";
    public static final String TESTIMONY = "revamp_justiciar_procedimento";
    public static final String DISCIPLINE = "revamp_justiciar_disciplina";
    public static final String TRACK = "revamp_justiciar_rastro";
    public static final String CAPTURE = "revamp_justiciar_captura";
    public static final String PATROL = "revamp_justiciar_territorio";
    public static final String QUESTION = "revamp_justiciar_interrogacao";
    public static final String PIERCE = "revamp_justiciar_perfuracao";
    public static final String FIRM = "revamp_justiciar_firmeza";
    public static final String ORDER = "revamp_justiciar_sentenca";
    public static final String SANCTION = "revamp_justiciar_punicao";
    public static final String ESCORT = "revamp_justiciar_custodia";
    public static final String TRUCE = "revamp_justiciar_tregua";
    /**
     * cast() returns false only for ids outside this set, so it decides which ids this class
     * claims.
     */
    private static final Set<String> IDS = Set.of(
            PRESENCE, TESTIMONY, DISCIPLINE, TRACK, CAPTURE, PATROL, QUESTION, PIERCE, FIRM, ORDER, SANCTION, ESCORT,
            TRUCE
    );
    /**
     * Names the movement-speed modifier that restrain() adds and release() removes; restrain()
     * always releases first, so an entity never carries this modifier twice.
     */
    private static final Identifier HOLD = Identifier.fromNamespaceAndPath("lotm", "judicial_restraint");

    /**
     * One damage record: who hit whom, the victim's position and the game tick. Names are copied
     * as display strings when the hit lands, so later renames do not change stored statements.
     */
    private record Fact(UUID attacker, UUID victim, String attackerName, String victimName, Vec3 at, long tick) {}

    /**
     * A sampled position and the tick it was taken, used both for tracked entities and for the
     * player's own patrol trail.
     */
    private record Track(Vec3 at, long tick) {}

    /**
     * A pending preparation. actor is null only for TRUCE, choice holds the ORDER menu answer
     * (empty otherwise), and finish is the absolute tick when tick() resolves it.
     */
    private record Prep(String id, UUID actor, String choice, Vec3 aim, long finish) {}

    /**
     * Per-player ability state. tracks keeps insertion order so tick() can evict the oldest
     * tracked entity, and violations maps an entity UUID to the tick its violation expires.
     */
    private static final class State {
        final RevampRuntime.Context context;
        final LinkedHashMap<UUID, Deque<Track>> tracks = new LinkedHashMap<>();
        final Deque<Track> patrol = new ArrayDeque<>();
        final Map<UUID, Long> violations = new HashMap<>();
        /**
         * Latest fact this player witnessed or confirmed; testimony() falls back to it when no
         * target is looked at.
         */
        Fact fact;
        Prep prep;
        /**
         * Sneak state from the previous tick, so a guard opens only on the tick sneaking starts,
         * not on every tick it is held.
         */
        boolean crouch;
        /**
         * Absolute tick until which the DISCIPLINE guard is open; zero means closed.
         */
        long guard;
        /**
         * Earliest tick at which a new guard may open; set 80 ticks ahead after a successful
         * block.
         */
        long guardCooldown;
        /**
         * Escort subject plus a straight corridor from corridor to corridorEnd that both must stay
         * inside until escortUntil.
         */
        UUID escort;
        Vec3 corridor;
        Vec3 corridorEnd;
        long escortUntil;
        /**
         * Truce centre; the truce covers a 10-block radius around it until truceUntil.
         */
        Vec3 truce;
        long truceUntil;
        /**
         * Players who accepted the truce, and attackers who broke it; a breach also removes the
         * attacker from accepted.
         */
        final Set<UUID> accepted = new HashSet<>();
        final Set<UUID> breached = new HashSet<>();

        /**
         * The context is captured at creation; state() discards the whole State once it no longer
         * validates for the player.
         */
        State(ServerPlayer p) {
            context = RevampRuntime.Context.capture(p);
        }
    }

    /**
     * A movement hold placed by owner on actor. previous keeps the mob's earlier target so
     * release() can hand it back when attention was used.
     */
    private static final class Restraint {
        final ServerPlayer owner;
        final RevampRuntime.Context context;
        final LivingEntity actor;
        final long until;
        final LivingEntity previous;
        final boolean attention;

        Restraint(ServerPlayer p, LivingEntity actor, int ticks, boolean attention) {
            owner = p;
            context = RevampRuntime.Context.capture(p);
            this.actor = actor;
            // Stored as an absolute tick; tick() releases the hold once now reaches it.
            until = RevampSupport.now(p) + ticks;
            this.attention = attention;
            // Read here, before restrain() may retarget the mob at the caster, so it holds the
            // mob's own target.
            previous = actor instanceof Mob mob ? mob.getTarget() : null;
        }
    }

    /**
     * Weak keys let entries go once their player or entity is no longer referenced elsewhere;
     * nothing here removes them when an entity simply unloads.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * At most one restraint per entity; restrain() replaces an existing one by releasing it first.
     */
    private static final Map<LivingEntity, Restraint> HELD = new WeakHashMap<>();
    /**
     * Latest damage fact per victim, overwritten on every qualifying hit.
     */
    private static final Map<LivingEntity, Fact> FACTS = new WeakHashMap<>();
    // Guards against re-entering the effect handler while re-applying a shortened effect.
    private static boolean shortening;

    public static void register() {
        NeoForge.EVENT_BUS.register(JusticeArts.class);
    }

    public static Set<String> ids() {
        return IDS;
    }

    /**
     * True only when the player is usable and has acquired the module for this id.
     */
    private static boolean has(ServerPlayer p, String id) {
        return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id);
    }

    /**
     * Returns the player's State, creating it on demand. An invalid context triggers clear(),
     * which also releases this player's restraints and drops facts about them before a fresh State
     * is made.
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

    /**
     * Keys are prefixed here, so "no_target" is sent as translation "lotm.justice.no_target".
     */
    private static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.justice." + key, args));
    }

    /**
     * Succeeds only if the charge goes through and the player is still usable after it. Callers
     * check targets and paths first, so a failed check costs nothing.
     */
    private static boolean pay(ServerPlayer p, String id) {
        return ArcaneGeometry.charge(p, id, RevampModules.get(id).cost()) && RevampSupport.usable(p);
    }

    /**
     * Guard requires a sword, axe or trident in the main hand; both tick() and incoming() check
     * it.
     */
    private static boolean weapon(ServerPlayer p) {
        return p.getMainHandItem().is(ItemTags.SWORDS)
                || p.getMainHandItem().is(ItemTags.AXES)
                || p.getMainHandItem().is(Items.TRIDENT);
    }

    /**
     * A target must be an ordinary target and rank at least as high as the caster. For example,
     * with the caster at rank 5, a rank 5 or 7 mob passes and a rank 3 mob does not.
     */
    private static boolean eligible(ServerPlayer p, LivingEntity e) {
        return ArcaneGeometry.ordinaryTarget(p, e) && RevampLaw.rank(e) >= RevampLaw.rank(p);
    }

    /**
     * Rechecked on every tick of a preparation; any failure, including sleeping or a silence
     * timestamp still in the future, makes tick() cancel it.
     */
    private static boolean permitted(ServerPlayer p, String id) {
        return has(p, id)
                && !RevampLaw.blocks(p, id)
                && !RevampTransfers.blocked(p, id)
                && !p.isSleeping()
                && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
    }

    /**
     * True while a preparation is pending.
     */
    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && s.prep != null;
    }

    /**
     * Also true while an escort or truce window is still open, even after the preparation has
     * finished.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null
                && (s.prep != null
                        || s.escortUntil > RevampSupport.now(p)
                        || s.truceUntil > RevampSupport.now(p));
    }

    /**
     * Returns true for every id in IDS, even when the cast fails, so the caller treats the id as
     * handled. Only ids outside IDS return false.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) {
            return false;
        }
        if (PracticalPassives.contains(id)) {
            return true;
        }
        // These three act only through tick() and event handlers, so casting them does nothing.
        if (Set.of(DISCIPLINE, PATROL, FIRM).contains(id)) {
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        State s = state(p);
        // A single look-up of up to 12 blocks serves every branch below; each branch applies its
        // own range and checks.
        LivingEntity target = RevampSupport.looked(p, 12.0);
        if (id.equals(TESTIMONY)) {
            testimony(p, s, target);
            return true;
        }
        if (id.equals(TRACK)) {
            trace(p, s, target);
            return true;
        }
        // Warns up to the two nearest hostile, eligible, not yet held mobs within 8 blocks,
        // holding each for 14 ticks.
        if (id.equals(PRESENCE)) {
            List<Mob> targets = p.level().getEntitiesOfClass(
                    Mob.class,
                    p.getBoundingBox().inflate(8.0),
                    candidate -> ArcaneGeometry.enemy(p, candidate, 8.0)
                            && eligible(p, candidate)
                            && !HELD.containsKey(candidate)
            );
            // Nearest first, so subList takes the two closest.
            targets.sort(Comparator.comparingDouble(p::distanceToSqr));
            if (targets.isEmpty()) {
                say(p, "no_target");
                return true;
            }
            // Paid only after a target is found, so an empty search costs nothing.
            if (!pay(p, id)) {
                return true;
            }
            for (Mob e : targets.subList(0, Math.min(2, targets.size()))) {
                // Attention is used when the mob is already after the caster or a friend, so the
                // hold turns it onto the caster and release() can restore its old target.
                boolean protect = e.getTarget() != null
                        && (e.getTarget() == p || RevampSupport.friendly(p, e.getTarget()));
                restrain(p, e, 14, protect);
            }
            SkillFeedback.success(p, id, p.getEyePosition());
            say(p, "warned", Math.min(2, targets.size()));
            return true;
        }
        if (id.equals(TRUCE)) {
            // The truce channels for 40 ticks with no target; cost and effect come in finish().
            begin(p, s, id, null, "", 40);
            return true;
        }
        if (id.equals(QUESTION)) {
            if (target != null && ArcaneGeometry.enemy(p, target, 12.0)) {
                begin(p, s, id, target, "", 12);
                return true;
            }
            say(p, "no_target");
            return true;
        }
        // ORDER opens a choice menu and stores only the target's UUID. The callback resolves it
        // again and rechecks castability and sight, because the answer arrives later and the
        // target may have moved or gone.
        if (id.equals(ORDER)) {
            if (target != null && RevampSupport.visible(p, target, 12.0)) {
                UUID chosen = target.getUUID();
                List<String> options = id.equals(ORDER)
                        ? List.of("hold", "repel", "release")
                        : List.of("intent", "witness");
                List<InteractionMenus.Choice> rows = options.stream()
                        .map(v -> new InteractionMenus.Choice(
                                v,
                                "lotm.justice." + v,
                                "lotm.justice." + v + "_help",
                                true
                        ))
                        .toList();
                InteractionMenus.open(
                        p,
                        "lotm.revamp.name." + id,
                        "lotm.justice.choose",
                        rows,
                        v -> {
                            Entity found = p.level().getEntity(chosen);
                            if (ArcaneGeometry.canCast(p, id)
                                    && found instanceof LivingEntity living
                                    && RevampSupport.visible(p, living, 12.0)) {
                                begin(p, state(p), id, living, v, id.equals(ORDER) ? 12 : 20);
                            }
                        }
                );
                return true;
            }
            say(p, "no_target");
            return true;
        }
        // An escort subject may be a friend, someone who consents, or an entity this player holds,
        // and must be visible within 6 blocks.
        if (id.equals(ESCORT)) {
            if (target != null
                    && (RevampSupport.friendly(p, target)
                            || MentalPowers.consent(p, target)
                            || HELD.containsKey(target) && HELD.get(target).owner == p)
                    && RevampSupport.visible(p, target, 6.0)) {
                if (!pay(p, id)) {
                    return true;
                }
                s.escort = target.getUUID();
                s.corridor = p.position();
                // The look direction is flattened and normalised, so the corridor runs 8 blocks
                // horizontally from the player's position and lasts 120 ticks.
                s.corridorEnd = p.position().add(p.getLookAngle().multiply(1.0, 0.0, 1.0).normalize().scale(8.0));
                s.escortUntil = RevampSupport.now(p) + 120L;
                say(p, "escort");
                return true;
            }
            say(p, "escort_target");
            return true;
        }
        // The remaining ids (CAPTURE, SANCTION, PIERCE) need an enemy: within 6 blocks for
        // CAPTURE, 12 for the rest.
        if (target != null && ArcaneGeometry.enemy(p, target, id.equals(CAPTURE) ? 6.0 : 12.0)) {
            if (id.equals(CAPTURE)) {
                // Dash length is the horizontal gap minus 1.4, clamped to 0..3. A target 4 blocks
                // away gives 2.6, one 6 away gives 3, and one 1 away gives 0.
                Vec3 delta = target.position().subtract(p.position()).multiply(1.0, 0.0, 1.0);
                double length = Math.max(
                        0.0,
                        Math.min(3.0, delta.length() - 1.4)
                );
                delta = delta.normalize().scale(length);
                // The path is checked before paying, so a blocked dash is free.
                if (!route(p, delta)) {
                    say(p, "blocked");
                    return true;
                }
                if (!pay(p, id)) {
                    return true;
                }
                p.move(MoverType.SELF, delta);
                p.syncVelocity = true;
                // Damage and hold apply only if the dash ended within 3 blocks (9 squared) with a
                // clear line between eyes.
                if (p.distanceToSqr(target) <= 9.0
                        && ArcaneGeometry.line(p, p.getEyePosition(), target.getEyePosition())) {
                    HELD.containsKey(target);
                    PowerDamage.hurt(p, id, target, 5.0F);
                    if (eligible(p, target)) {
                        restrain(p, target, 40, false);
                    }
                    SkillFeedback.success(p, id, target.position());
                }
                return true;
            }
            if (id.equals(SANCTION)) {
                // Read before paying and then consumed, so a violation boosts only one SANCTION
                // hit: 9 damage instead of 6.
                boolean guilty = s.violations.getOrDefault(target.getUUID(), 0L) > RevampSupport.now(p);
                if (!pay(p, id)) {
                    return true;
                }
                s.violations.remove(target.getUUID());
                PowerDamage.hurt(p, id, target, guilty ? 9.0F : 6.0F);
                SkillFeedback.success(p, id, target.getEyePosition());
                return true;
            }
            // Anything left, which here is PIERCE, channels for 10 ticks.
            begin(p, s, id, target, "", 10);
            return true;
        }
        say(p, "no_target");
        return true;
    }

    private static void begin(
            ServerPlayer p,
            State s,
            String id,
            LivingEntity actor,
            String choice,
            int ticks
    ) {
        // Replaces any pending preparation. aim saves the look angle at the start, and finish is
        // an absolute tick.
        s.prep = new Prep(
                id,
                actor == null ? null : actor.getUUID(),
                choice,
                p.getLookAngle(),
                RevampSupport.now(p) + ticks
        );
        CastingFocus.begin(p, ticks, 0.35);
        SkillFeedback.begin(p, id, ticks);
    }

    /**
     * Samples 16 evenly spaced points along delta, the last being the endpoint itself. For a
     * 3-block dash the points are 0.1875 blocks apart, and each must be safe and free of
     * collisions for the player's box.
     */
    private static boolean route(ServerPlayer p, Vec3 delta) {
        for (int i = 1; i <= 16; i++) {
            Vec3 at = p.position().add(delta.scale(i / 16.0));
            if (!RevampSupport.safe(p, at)
                    || !p.level().noCollision(p, p.getBoundingBox().move(at.subtract(p.position())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the looked-at entity's latest damage fact, or the player's own last witnessed fact when
     * nothing is targeted. It rejects facts older than 1200 ticks or more than 32 blocks (1024
     * squared) away.
     */
    private static void testimony(ServerPlayer p, State s, LivingEntity target) {
        Fact fact = target == null ? s.fact : FACTS.get(target);
        if (fact == null
                || RevampSupport.now(p) - fact.tick > 1200L
                || p.distanceToSqr(fact.at) > 1024.0) {
            say(p, "no_evidence");
            return;
        }
        s.fact = fact;
        // Keeps the statement as attacker > victim @ position in persistent data; the chat message
        // adds the age in seconds, ticks divided by 20.
        p.getPersistentData()
                .putString(
                        "lotm_justice_statement",
                        fact.attackerName
                                + " > "
                                + fact.victimName
                                + " @ "
                                + BlockPos.containing(fact.at).toShortString()
                );
        say(
                p,
                "statement",
                fact.attackerName,
                fact.victimName,
                (RevampSupport.now(p) - fact.tick) / 20L,
                BlockPos.containing(fact.at).toShortString()
        );
    }

    /**
     * Needs at least one tracked point newer than 1200 ticks, and pays before drawing anything.
     */
    private static void trace(ServerPlayer p, State s, LivingEntity target) {
        Deque<Track> path = target == null ? null : s.tracks.get(target.getUUID());
        if (path == null || path.stream().noneMatch(v -> RevampSupport.now(p) - v.tick <= 1200L)) {
            say(p, "no_evidence");
            return;
        }
        if (!pay(p, TRACK)) {
            return;
        }
        Vec3 last = null;
        for (Track point : path) {
            // Old or distant points are skipped entirely, so a line is drawn only between
            // consecutive kept points that also have a clear line between them.
            if (RevampSupport.now(p) - point.tick > 1200L || p.distanceToSqr(point.at) > 1024.0) {
                continue;
            }
            if (last != null && ArcaneGeometry.line(
                    p,
                    last.add(0.0, 0.1, 0.0),
                    point.at.add(0.0, 0.1, 0.0)
            )) {
                ArcaneGeometry.particles(
                        p,
                        last.add(0.0, 0.1, 0.0),
                        point.at.add(0.0, 0.1, 0.0),
                        0xA9CCD8
                );
            }
            last = point.at;
            say(
                    p,
                    "trace",
                    BlockPos.containing(point.at).toShortString(),
                    (RevampSupport.now(p) - point.tick) / 20L
            );
        }
    }

    /**
     * Releasing first removes any earlier hold's modifier and restores that hold's target before
     * the new one is stored.
     */
    private static void restrain(ServerPlayer p, LivingEntity e, int ticks, boolean attention) {
        release(e);
        Restraint r = new Restraint(p, e, ticks, attention);
        HELD.put(e, r);
        AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // ADD_MULTIPLIED_TOTAL with -0.85 multiplies final speed by 0.15, so a mob at 0.25
            // moves at about 0.0375.
            speed.addTransientModifier(
                    new AttributeModifier(HOLD, -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            );
        }
        if (e instanceof Mob mob) {
            mob.getNavigation().stop();
            if (attention) {
                mob.setTarget(p);
            }
        }
        ArcaneGeometry.particles(
                p,
                e.position().add(-0.3, 0.1, 0.0),
                e.position().add(0.3, 0.1, 0.0),
                0xDCC998
        );
    }

    /**
     * Safe to call on an entity that is not held: the modifier removal always runs, and target
     * restoring needs a stored restraint.
     */
    private static void release(LivingEntity e) {
        Restraint r = HELD.remove(e);
        AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(HOLD);
        }
        // The target is put back only if the mob is still after the owner, so a target it picked
        // since the hold began is left alone. A dead previous target becomes null.
        if (r != null
                && r.attention
                && e instanceof Mob mob
                && mob.getTarget() == r.owner) {
            mob.setTarget(r.previous != null && r.previous.isAlive() ? r.previous : null);
        }
    }

    /**
     * Marks actor as having wronged the owner for 100 ticks, which SANCTION reads. It needs the
     * SANCTION module and an enemy within 16 blocks.
     */
    public static void violation(ServerPlayer owner, LivingEntity actor) {
        if (!has(owner, SANCTION) || !ArcaneGeometry.enemy(owner, actor, 16.0)) {
            return;
        }
        State s = state(owner);
        // Expired entries are purged first. While 64 unexpired entries remain, new violations are
        // dropped and existing ones are not refreshed.
        s.violations.entrySet().removeIf(e -> e.getValue() <= RevampSupport.now(owner));
        if (s.violations.size() < 64) {
            s.violations.put(actor.getUUID(), RevampSupport.now(owner) + 100L);
        }
    }

    private static void finish(ServerPlayer p, State s, Prep prep) {
        // The truce is paid only when the channel ends; the circle is centred on where the player
        // stands then.
        if (prep.id.equals(TRUCE)) {
            if (!pay(p, TRUCE)) {
                return;
            }
            s.truce = p.position();
            s.truceUntil = RevampSupport.now(p) + 120L;
            // Both sets are cleared so a new truce does not inherit an earlier one's acceptances
            // or breaches. The caster counts as accepted.
            s.accepted.clear();
            s.breached.clear();
            s.accepted.add(p.getUUID());
            for (ServerPlayer other : p.level().players()) {
                if (other == p || !RevampSupport.visible(p, other, 10.0)) {
                    continue;
                }
                InteractionMenus.open(
                        other,
                        "lotm.justice.truce_title",
                        "lotm.justice.truce_help",
                        List.of(new InteractionMenus.Choice("accept", "lotm.justice.accept", "lotm.justice.truce_help", true)),
                        v -> {
                            // The answer may come later, so acceptance needs the State still
                            // valid, the truce still running, and the other player on the same
                            // level within 10 blocks (100 squared) of the centre.
                            if (s.context.valid(p)
                                    && s.truceUntil > RevampSupport.now(p)
                                    && other.level() == p.level()
                                    && other.distanceToSqr(s.truce) <= 100.0) {
                                s.accepted.add(other.getUUID());
                            }
                        }
                );
            }
            say(p, "truce");
            return;
        }
        // Targeted preparations look their actor up again by UUID and fail with "lost" if it is
        // gone or out of sight within 12 blocks.
        Entity e = p.level().getEntity(prep.actor);
        if (!(e instanceof LivingEntity actor) || !RevampSupport.visible(p, actor, 12.0)) {
            say(p, "lost");
            return;
        }
        if (prep.id.equals(QUESTION)) {
            if (!ArcaneGeometry.enemy(p, actor, 12.0) || !pay(p, QUESTION)) {
                return;
            }
            // Slowness for 80 ticks at amplifier 1, which applies to any enemy. Silencing, cast
            // cancelling and the violation mark follow after it.
            actor.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
            if (eligible(p, actor)) {
                // max() extends silence to at least 40 ticks from now without shortening a longer
                // silence already set.
                actor.getPersistentData()
                        .putLong(
                                "lotm_spell_silence_until",
                                Math.max(
                                        RevampSupport.now(p) + 40L,
                                        actor.getPersistentData().getLongOr("lotm_spell_silence_until", 0L)
                                )
                        );
                if (actor instanceof ServerPlayer player) {
                    PlayerService.action(player, new LotmNetwork.Action("cancel_cast", "", 0));
                } else if (actor instanceof Mob mob) {
                    WildBeyonderPowers.interrupted(mob);
                }
            }
            violation(p, actor);
            SkillFeedback.success(p, QUESTION, actor.getEyePosition());
            return;
        }
        if (prep.id.equals(PIERCE)) {
            if (!ArcaneGeometry.enemy(p, actor, 12.0) || !pay(p, PIERCE)) {
                return;
            }
            // The interrupt needs the hit to land, an eligible actor that is actually preparing,
            // and the actor's 120-tick interrupt cooldown to have passed.
            if (PowerDamage.hurt(p, PIERCE, actor, 4.0F)
                    && eligible(p, actor)
                    && !preparing(actor).isEmpty()
                    && actor.getPersistentData().getLongOr("lotm_judicial_interrupt", 0L) <= RevampSupport.now(p)) {
                if (actor instanceof ServerPlayer player) {
                    PlayerService.action(player, new LotmNetwork.Action("cancel_cast", "", 0));
                } else if (actor instanceof Mob mob) {
                    WildBeyonderPowers.interrupted(mob);
                }
                actor.getPersistentData().putLong("lotm_judicial_interrupt", RevampSupport.now(p) + 120L);
            }
            ArcaneGeometry.particles(p, p.getEyePosition(), actor.getEyePosition(), 0xAFCDE9);
            SkillFeedback.success(p, PIERCE, actor.getEyePosition());
            return;
        }
        // Freeing a held entity needs it friendly or consenting, and the holder must not rank
        // below the caster. It is paid only when those checks pass.
        if (prep.choice.equals("release")) {
            Restraint r = HELD.get(actor);
            if (r == null
                    || (!RevampSupport.friendly(p, actor) && !MentalPowers.consent(p, actor))
                    || RevampLaw.rank(r.owner) < RevampLaw.rank(p)) {
                say(p, "no_restraint");
                return;
            }
            if (pay(p, ORDER)) {
                release(actor);
            }
            return;
        }
        // HOLD and REPEL both need a hostile, eligible actor; failing either reports "resisted".
        if (!ArcaneGeometry.enemy(p, actor, 12.0) || !eligible(p, actor)) {
            say(p, "resisted");
            return;
        }
        if (prep.choice.equals("repel")) {
            // Push of 3 blocks straight away from the caster on the horizontal plane.
            Vec3 delta = actor.position()
                    .subtract(p.position())
                    .multiply(1.0, 0.0, 1.0)
                    .normalize()
                    .scale(3.0);
            // Checks 12 points 0.25 blocks apart. Each needs permission to use the block, a loaded
            // chunk, a floor with a sturdy top face and no collision; one failure cancels the push
            // before paying.
            for (int i = 1; i <= 12; i++) {
                Vec3 pos = actor.position().add(delta.scale(i / 12.0));
                BlockPos floor = BlockPos.containing(pos).below();
                if (!WorldService.mayUse(p, BlockPos.containing(pos))
                        || !p.level().hasChunkAt(floor)
                        || !p.level()
                                .getBlockState(floor)
                                .isFaceSturdy(p.level(), floor, Direction.UP)
                        || !p.level()
                                .noCollision(actor, actor.getBoundingBox().move(pos.subtract(actor.position())))) {
                    say(p, "blocked");
                    return;
                }
            }
            if (pay(p, ORDER)) {
                actor.move(MoverType.SELF, delta);
                actor.syncVelocity = true;
            }
        } else if (pay(p, ORDER)) {
            // HOLD restrains for 30 ticks without drawing attention.
            restrain(p, actor, 30, false);
        }
    }

    /**
     * Resolves a display name from the revamp definition first, then the catalog ability, and
     * finally a generic "preparing" key.
     */
    private static Component abilityName(String id) {
        RevampModules.Definition d = RevampModules.get(id);
        if (d != null) {
            return Component.translatable(d.name());
        }
        Catalog.Ability ability = Catalog.INSTANCE.ability(id);
        return ability == null ? Component.translatable("lotm.justice.preparing") : L10n.component(ability.name());
    }

    /**
     * Returns the id being prepared, or "" when idle. For a channeling player, text after the last
     * colon is dropped: "fire:3" becomes "fire", and an id without a colon is returned whole.
     */
    static String preparing(LivingEntity e) {
        if (e instanceof WildBeyonderEntity beyonder && beyonder.castTicks() > 0) {
            return beyonder.currentAbility();
        }
        if (e instanceof ServerPlayer p && PlayerService.channeling(p)) {
            String id = SkillActions.preparing(p);
            int marker = id.lastIndexOf(':');
            return marker < 0 ? id : id.substring(0, marker);
        }
        return "";
    }

    /**
     * Runs per player. It first releases this player's restraints that have expired, left the
     * level, lost validity or sit on unusable ground, even if PRESENCE is no longer held.
     */
    public static void tick(ServerPlayer p) {
        for (Restraint r : List.copyOf(HELD.values())) {
            if (r.owner == p
                    && (!r.context.valid(p)
                            || !r.actor.isAlive()
                            || r.actor.level() != p.level()
                            || RevampSupport.now(p) >= r.until
                            || !WorldService.mayUse(p, r.actor.blockPosition()))) {
                release(r.actor);
            }
        }

        // Without PRESENCE the whole State is dropped, which also ends any preparation, escort or
        // truce.
        if (!has(p, PRESENCE)) {
            if (STATES.containsKey(p)) {
                clear(p);
            }
            return;
        }
        State s = state(p);
        // The guard opens for 8 ticks only on the tick sneaking starts with a weapon in hand and
        // no cooldown running.
        if (p.isShiftKeyDown()
                && !s.crouch
                && weapon(p)
                && RevampSupport.now(p) >= s.guardCooldown) {
            s.guard = RevampSupport.now(p) + 8L;
        }
        s.crouch = p.isShiftKeyDown();

        // Every 10 ticks with PATROL, the looked-at entity within 32 blocks is tracked.
        if (RevampSupport.now(p) % 10L == 0L && has(p, PATROL)) {
            LivingEntity actor = RevampSupport.looked(p, 32.0);
            if (actor != null
                    && !actor.isInWater()
                    && RevampSupport.visible(p, actor, 32.0)) {
                Deque<Track> path = s.tracks.computeIfAbsent(actor.getUUID(), k -> new ArrayDeque<>());
                // A new point is added only after the entity has moved at least 1 block, keeping
                // the 3 newest per entity. Beyond 16 entities the earliest inserted is evicted.
                if (path.isEmpty() || path.getLast().at.distanceToSqr(actor.position()) >= 1.0) {
                    if (path.size() == 3) {
                        path.removeFirst();
                    }
                    path.addLast(new Track(actor.position(), RevampSupport.now(p)));
                }
                if (s.tracks.size() > 16) {
                    s.tracks.remove(s.tracks.keySet().iterator().next());
                }
            }
            // The player's own trail gains a point each 4 blocks (16 squared) travelled, keeping
            // the 8 newest.
            if (s.patrol.isEmpty() || s.patrol.getLast().at.distanceToSqr(p.position()) >= 16.0) {
                if (s.patrol.size() == 8) {
                    s.patrol.removeFirst();
                }
                s.patrol.addLast(new Track(p.position(), RevampSupport.now(p)));
            }
            // While sneaking, a line is drawn to the newest trail point between 2 and 32 blocks
            // away, if nothing blocks it.
            if (p.isShiftKeyDown() && s.patrol.size() > 1) {
                Optional<Track> last = s.patrol.stream()
                        .filter(t -> p.distanceToSqr(t.at) >= 4.0 && p.distanceToSqr(t.at) <= 1024.0)
                        .reduce((a, b) -> b);
                last.ifPresent(
                        t -> {
                            if (ArcaneGeometry.line(
                                    p,
                                    p.position().add(0.0, 0.1, 0.0),
                                    t.at.add(0.0, 0.1, 0.0)
                            )) {
                                ArcaneGeometry.particles(
                                        p,
                                        p.position().add(0.0, 0.1, 0.0),
                                        t.at.add(0.0, 0.1, 0.0),
                                        0x91A7AA
                                );
                            }
                        }
                );
            }
        }

        if (s.prep != null) {
            Prep prep = s.prep;
            // Losing permission at any point mid-channel cancels the preparation along with any
            // escort or truce.
            if (!permitted(p, prep.id)) {
                cancel(p);
                return;
            }
            if (RevampSupport.now(p) >= prep.finish) {
                // Cleared before finish() runs, so busy() is already false and a new preparation
                // started during finish is kept.
                s.prep = null;
                CastingFocus.clear(p);
                finish(p, s, prep);
            }
        }

        if (s.escortUntil > RevampSupport.now(p)) {
            escort(p, s);
        }
        if (s.truceUntil > RevampSupport.now(p)) {
            // Leaving the 10-block radius ends the truce and skips the rest of this tick.
            if (p.distanceToSqr(s.truce) > 100.0) {
                s.truceUntil = 0L;
                return;
            }
            if (RevampSupport.now(p) % 10L == 0L) {
                ArcaneGeometry.ring(
                        p,
                        BlockPos.containing(s.truce).below(),
                        10.0,
                        0xCDC49B
                );
            }
            // The search box is a cube of half-size 10 around the centre. Only mobs that hold a
            // target, are eligible and are visible within 14 blocks are considered.
            for (Mob mob : p.level().getEntitiesOfClass(
                    Mob.class,
                    new AABB(s.truce, s.truce).inflate(10.0),
                    candidate -> candidate.getTarget() != null
                            && eligible(p, candidate)
                            && RevampSupport.visible(p, candidate, 14.0)
            )) {
                // A mob loses its target only if neither it nor its target has breached and the
                // target has accepted.
                if (!s.breached.contains(mob.getUUID())
                        && s.accepted.contains(mob.getTarget().getUUID())
                        && !s.breached.contains(mob.getTarget().getUUID())) {
                    mob.getNavigation().stop();
                    mob.setTarget(null);
                }
            }
        }
    }

    /**
     * Ends the escort if the subject is dead or gone, either party leaves the corridor, or they
     * are more than 6 blocks (36 squared) apart.
     */
    private static void escort(ServerPlayer p, State s) {
        Entity e = p.level().getEntity(s.escort);
        if (!(e instanceof LivingEntity actor)
                || !actor.isAlive()
                || !inCorridor(s, p.position())
                || !inCorridor(s, actor.position())
                || p.distanceToSqr(actor) > 36.0) {
            s.escortUntil = 0L;
            return;
        }
        if (RevampSupport.now(p) % 10L == 0L) {
            Vec3 side = s.corridorEnd.subtract(s.corridor).normalize();
            // Rotating the corridor direction a quarter turn and scaling by 1.5 marks the
            // corridor's half-width; inCorridor uses 2.25, which is 1.5 squared.
            side = new Vec3(side.z, 0.0, -side.x).scale(1.5);
            ArcaneGeometry.particles(p, s.corridor.add(side), s.corridorEnd.add(side), 0xB3C6D9);
            ArcaneGeometry.particles(p, s.corridor.subtract(side), s.corridorEnd.subtract(side), 0xB3C6D9);
        }
        // Considers moving projectiles within 8 blocks whose owner is an enemy within 24 blocks.
        for (Projectile shot : p.level().getEntitiesOfClass(
                Projectile.class,
                p.getBoundingBox().inflate(8.0),
                projectile -> projectile.isAlive()
                        && projectile.getOwner() instanceof LivingEntity owner
                        && ArcaneGeometry.enemy(p, owner, 24.0)
                        && projectile.getDeltaMovement().lengthSqr() > 0.02
        )) {
            Vec3 from = shot.position();
            // Looks two ticks ahead along the projectile's velocity and skips it if blocks stand
            // in that segment.
            Vec3 to = from.add(shot.getDeltaMovement().scale(2.0));
            if (!ArcaneGeometry.line(p, from, to)) {
                continue;
            }
            // Only shots heading against the corridor direction (dot below -0.4, roughly more than
            // 114 degrees off) count as frontal.
            boolean frontal = s.corridorEnd.subtract(s.corridor).normalize()
                    .dot(shot.getDeltaMovement().normalize()) < -0.4;
            if (frontal
                    && (p.getBoundingBox().inflate(0.4).clip(from, to).isPresent()
                            || actor.getBoundingBox().inflate(0.4).clip(from, to).isPresent())) {
                // The first intercepted shot is removed and the escort ends, so one escort stops
                // at most one projectile.
                shot.discard();
                s.escortUntil = 0L;
                SkillFeedback.success(p, ESCORT, from);
                say(p, "intercepted");
                return;
            }
        }
    }

    /**
     * Projects the point onto the corridor segment. t may run 10% past either end, so an 8-block
     * corridor spans -0.8 to 8.8. The point must also lie within 3 blocks of the start height and
     * 1.5 blocks horizontally of the nearest segment point.
     */
    private static boolean inCorridor(State s, Vec3 at) {
        Vec3 length = s.corridorEnd.subtract(s.corridor);
        Vec3 delta = at.subtract(s.corridor);
        double t = delta.dot(length) / length.lengthSqr();
        return t >= -0.1
                && t <= 1.1
                && Math.abs(at.y - s.corridor.y) < 3.0
                && delta.subtract(length.scale(Math.clamp(t, 0.0, 1.0))).horizontalDistanceSqr() <= 2.25;
    }

    /**
     * Records a fact for any hit with positive health damage from a living attacker. The tick
     * comes from the overworld game time whatever level the hit happened in.
     */
    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0F
                || !(event.getEntity().level() instanceof ServerLevel level)
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        long tick = level.getServer().overworld().getGameTime();
        Fact fact = new Fact(
                attacker.getUUID(),
                victim.getUUID(),
                attacker.getDisplayName().getString(),
                victim.getDisplayName().getString(),
                victim.position(),
                tick
        );
        FACTS.put(victim, fact);
        for (ServerPlayer p : level.players()) {
            // A TESTIMONY holder witnesses the hit only if they see the attacker within 24 blocks
            // and also see the victim, unless they are the victim.
            if (!has(p, TESTIMONY)
                    || !RevampSupport.visible(p, attacker, 24.0)
                    || victim != p && !RevampSupport.visible(p, victim, 24.0)) {
                continue;
            }
            state(p).fact = fact;
            // Hits on the witness or a friend also count as a violation by the attacker.
            if (victim == p || RevampSupport.friendly(p, victim)) {
                violation(p, attacker);
            }
        }

        Restraint restraint = HELD.get(victim);
        // Damage from anyone but the holder breaks a restraint.
        if (restraint != null && attacker != restraint.owner) {
            release(victim);
        }
        // A hurt player loses any preparation, guard, escort and truce, and releases every
        // restraint they own.
        if (victim instanceof ServerPlayer p) {
            cancel(p);
            for (Restraint r : List.copyOf(HELD.values())) {
                if (r.owner == p) {
                    release(r.actor);
                }
            }
        }
    }

    /**
     * High priority lets the guard reduce the amount before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        if (source.getEntity() instanceof LivingEntity attacker) {
            for (Map.Entry<ServerPlayer, State> entry : List.copyOf(STATES.entrySet())) {
                ServerPlayer p = entry.getKey();
                State s = entry.getValue();
                // Any living attacker who hits while both it and the victim are within 10 blocks
                // of an active truce centre is marked as breaching and loses its acceptance.
                if (s.truceUntil > RevampSupport.now(p)
                        && s.context.valid(p)
                        && attacker.level() == p.level()
                        && attacker.distanceToSqr(s.truce) <= 100.0
                        && victim.distanceToSqr(s.truce) <= 100.0) {
                    s.breached.add(attacker.getUUID());
                    s.accepted.remove(attacker.getUUID());
                    violation(p, attacker);
                }
            }
        }
        if (!(victim instanceof ServerPlayer p) || !has(p, DISCIPLINE)) {
            return;
        }
        State s = STATES.get(p);
        // The guard blocks only when it is open and off cooldown, the player is sneaking with a
        // weapon, the damage does not bypass armour, and the direct source is a living entity.
        if (s == null
                || s.guard <= RevampSupport.now(p)
                || s.guardCooldown > RevampSupport.now(p)
                || !p.isShiftKeyDown()
                || !weapon(p)
                || source.is(DamageTypeTags.BYPASSES_ARMOR)
                || !(source.getDirectEntity() instanceof LivingEntity actor)) {
            return;
        }
        Vec3 toward = actor.getEyePosition().subtract(p.getEyePosition()).normalize();
        // The attacker must be within about 60 degrees of where the player looks (dot of at least
        // 0.5).
        if (p.getLookAngle().dot(toward) < 0.5) {
            return;
        }
        // A successful block closes the guard, starts an 80-tick cooldown, cuts the damage by a
        // quarter (8 becomes 6) and costs the weapon 1 durability.
        s.guard = 0L;
        s.guardCooldown = RevampSupport.now(p) + 80L;
        event.setAmount(event.getAmount() * 0.75F);
        p.getMainHandItem().hurtAndBreak(1, p, EquipmentSlot.MAINHAND);
        SkillFeedback.success(p, DISCIPLINE, p.getEyePosition());
    }

    /**
     * With FIRM, finite nausea at amplifier 0 lasting at most 600 ticks is blocked and re-applied
     * at 80% length.
     */
    @SubscribeEvent
    public static void effect(MobEffectEvent.Applicable event) {
        if (shortening
                || !(event.getEntity() instanceof ServerPlayer p)
                || !has(p, FIRM)) {
            return;
        }
        MobEffectInstance instance = event.getEffectInstance();
        if (!instance.is(MobEffects.NAUSEA)
                || instance.getAmplifier() != 0
                || instance.isInfiniteDuration()
                || instance.getDuration() > 600) {
            return;
        }
        // The original is refused and a shorter copy is added in its place, so 200 ticks becomes
        // 160. max() keeps at least 1, so a 1-tick effect stays 1.
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        // The flag makes the nested addEffect skip this handler, so the copy is not shortened
        // again.
        shortening = true;
        try {
            p.addEffect(
                    new MobEffectInstance(
                            instance.getEffect(),
                            Math.max(1, (int) (instance.getDuration() * 0.8)),
                            0,
                            instance.isAmbient(),
                            instance.isVisible(),
                            instance.showIcon()
                    )
            );
        } finally {
            shortening = false;
        }
    }

    /**
     * Stops the preparation, guard, escort and truce but keeps restraints and violations.
     * CastingFocus is cleared only if a preparation was actually running.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null) {
            return;
        }
        boolean working = s.prep != null;
        s.prep = null;
        s.guard = 0L;
        s.escortUntil = 0L;
        s.truceUntil = 0L;
        if (working) {
            CastingFocus.clear(p);
        }
    }

    /**
     * Drops the player's State, releases restraints they placed or that were placed on them, and
     * forgets the latest damage fact about them.
     */
    public static void clear(ServerPlayer p) {
        STATES.remove(p);
        for (Restraint r : List.copyOf(HELD.values())) {
            if (r.owner == p || r.actor == p) {
                release(r.actor);
            }
        }
        FACTS.remove(p);
    }

    private JusticeArts() {
    }
}
