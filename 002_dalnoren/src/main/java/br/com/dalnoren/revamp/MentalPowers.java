/*
 * Runs a player's mind-affecting skills: cast() checks a skill and either resolves it at once or
 * charges it and stores a timed Plan in the caster's State, which tick() hands to complete() when
 * the windup ends. Effects on other creatures are Influence leases, held one per affected entity
 * in a weak map; the owning caster's tick() expires them, and the event handlers read them to
 * cancel attacks, ranged draws and target changes. The veil, paid for every 20 ticks, and the
 * timed four-sided plate shield are kept in State, and each observer's notice of the veil is kept
 * in VEILS. Players grant consent by sneak-interacting, stored in CONSENTS and checked before
 * calming or sharing readings. A State whose captured context stops being valid is torn down by
 * clear(), which also ends the player's influences and map entries.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class MentalPowers {
    /**
     * Modifier id shared by the movement-speed and attack-speed penalties set in apply(); end()
     * removes it from both attributes, so one id covers every kind of lease.
     */
    private static final Identifier HESITATE = Identifier.fromNamespaceAndPath("lotm", "mental_hesitation");
    /**
     * Movement-speed modifier id held only while the plate shield is up; endScales() removes it.
     */
    private static final Identifier WEIGHT = Identifier.fromNamespaceAndPath("lotm", "dragon_plates");
    /**
     * Pending windup: until is the game tick at which complete() runs, mode is the toggle value
     * captured at cast time, aim is the look vector at cast time used for the fear cone, and
     * episode is the MindFacts episode id that must still be current when emotional influence
     * completes.
     */
    private record Plan(String id, UUID target, long until, int mode, Vec3 aim, UUID episode) {}
    /**
     * Latest emotion reading. episode is null when the mind was obscured or had no episode; at
     * feeds the 60-tick freshness checks in cast() and share() and the 20-tick refresh in tick();
     * point becomes the alert position in share().
     */
    private record Reading(UUID actor, UUID episode, String kind, int intensity, long at, Vec3 point) {}
    /**
     * Warning pushed to a consenting receiver; share() keeps at most 3 per receiver, dropping the
     * oldest first.
     */
    private record Alert(UUID owner, String name, String kind, Vec3 point, long until) {}
    /**
     * Grant stored in the granting player's list, naming the caster (owner) allowed to target
     * them, valid until the given tick.
     */
    private record Permission(UUID owner, long until) {}
    /**
     * Per-caster data. therapy, influence and hypnosis are 0/1 toggles flipped by secondary();
     * scalesUntil of 0 means the shield is off, and plates is non-null only while it is on.
     */
    private static final class State {
        final RevampRuntime.Context context;
        Plan plan;
        UUID focus;
        long fee;
        Reading reading;
        int therapy;
        int influence;
        int hypnosis;
        Vec3 mark;
        boolean veil;
        long veilFee;
        long scalesUntil;
        float[] plates;

        State(ServerPlayer p) {
            context = RevampRuntime.Context.capture(p);
        }
    }
    /**
     * Lease on one affected entity. prior is the mob's target when the lease began, the only
     * target tunnel mode lets it keep; rank is the owner's sequence level at creation, compared by
     * treatment and soothe(); armed means the effect waits until the actor reaches goal.
     */
    private static final class Influence {
        final ServerPlayer owner;
        final RevampRuntime.Context context;
        final LivingEntity actor;
        final LivingEntity prior;
        final Vec3 goal;
        final int rank;
        final String mode;
        long until;
        boolean armed;

        Influence(ServerPlayer p, LivingEntity actor, String mode, Vec3 goal, int ticks, boolean armed) {
            owner = p;
            context = RevampRuntime.Context.capture(p);
            this.actor = actor;
            prior = actor instanceof Mob m ? m.getTarget() : null;
            this.goal = goal;
            this.mode = mode;
            until = RevampSupport.now(p) + ticks;
            rank = PlayerService.state(p).currentSequence().level();
            this.armed = armed;
        }
    }
    /**
     * One observer's view of one veiled caster; noticed reaching 20 means the caster is revealed
     * to that observer until the record expires.
     */
    private record Veiled(ServerPlayer owner, RevampRuntime.Context context, long until, int noticed) {}

    /**
     * All maps are weakly keyed by entity, so entries for entities no longer referenced elsewhere
     * can be collected without an explicit removal.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<LivingEntity, Influence> INFLUENCES = new WeakHashMap<>();
    private static final Map<ServerPlayer, List<Permission>> CONSENTS = new WeakHashMap<>();
    private static final Map<ServerPlayer, List<Alert>> ALERTS = new WeakHashMap<>();
    private static final Map<LivingEntity, Map<UUID, Veiled>> VEILS = new WeakHashMap<>();

    /**
     * Every skill id this class handles; cast() returns false for any other id so the caller can
     * route it elsewhere.
     */
    public static Set<String> ids() {
        return Set.of("revamp_visionary_emocao", "revamp_visionary_aviso", "revamp_visionary_acalmar",
                "revamp_visionary_emocional", "revamp_visionary_temor", "revamp_visionary_hipnose",
                "revamp_visionary_escamas", "revamp_visionary_invisibilidade");
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(MentalPowers.class);
    }

    public static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.mind." + key, args));
    }

    /**
     * Lazily creates the caster's State. A stale one has its context checked first, and clear()
     * wipes its influences, veil and shield before a fresh State replaces it.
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
     * True only while a windup Plan is pending.
     */
    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && s.plan != null;
    }

    /**
     * Also counts influences this player owns, found by scanning every lease, so a caster with a
     * live lease stays sustained even with no State fields set.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return busy(p) || s != null && (s.focus != null || s.veil || s.scalesUntil > RevampSupport.now(p))
                || INFLUENCES.values().stream().anyMatch(i -> i.owner == p);
    }

    /**
     * Excludes bosses, both golem kinds and entities flagged mindless in persistent data; every
     * targeted skill and the passive reading go through this check.
     */
    public static boolean apt(LivingEntity e) {
        return e != null && !SkillTargets.boss(e) && !(e instanceof IronGolem) && e.getType() != EntityTypes.SNOW_GOLEM
                && !e.getPersistentData().getBooleanOr("lotm_mindless", false);
    }

    /**
     * A player always consents to themselves; another player consents only with an unexpired
     * Permission naming p in their own list. Non-player entities never pass this check.
     */
    public static boolean consent(ServerPlayer p, LivingEntity target) {
        return target == p || (target instanceof ServerPlayer q && CONSENTS.getOrDefault(q, List.of()).stream()
                .anyMatch(x -> x.owner.equals(p.getUUID()) && x.until > RevampSupport.now(p)));
    }

    /**
     * Care needs the target visible within 4 blocks, plus consent for players or friendliness for
     * non-players.
     */
    private static boolean careTarget(ServerPlayer p, LivingEntity target) {
        return target == p || (RevampSupport.visible(p, target, 4)
                && (consent(p, target) || (!(target instanceof ServerPlayer) && RevampSupport.friendly(p, target))));
    }

    /**
     * Sequence levels count down as power rises, so a target passes only when its rank is not
     * lower than the caster's. Example: a level-7 caster cannot harm a wild beyonder of sequence 5
     * (5 >= 7 is false), while an ordinary mob ranks 9 and passes.
     */
    private static boolean harmful(ServerPlayer p, LivingEntity target, double range) {
        return apt(target) && ArcaneGeometry.enemy(p, target, range) && ArcaneGeometry.ordinaryTarget(p, target)
                && rank(target) >= PlayerService.state(p).currentSequence().level();
    }

    /**
     * Players with a sequence use its level, wild beyonders their sequence, and everything else 9,
     * the weakest rank used here.
     */
    private static int rank(LivingEntity actor) {
        return actor instanceof ServerPlayer p && PlayerService.state(p).currentSequence() != null
                ? PlayerService.state(p).currentSequence().level()
                : (actor instanceof WildBeyonderEntity b ? b.sequence() : 9);
    }

    /**
     * True when the target is under anti-divination, is not an ordinary target or outranks the
     * caster; read() then reports "obscured" instead of the episode.
     */
    private static boolean guarded(ServerPlayer p, LivingEntity target) {
        return target.getPersistentData().getLongOr("lotm_anti_divination_until", 0L) > RevampSupport.now(p)
                || !ArcaneGeometry.ordinaryTarget(p, target)
                || rank(target) < PlayerService.state(p).currentSequence().level();
    }

    /**
     * The off-toggles for reading and veil and the hypnosis floor mark come before the canCast and
     * notes checks, so they work even when casting is unavailable. Sharing, plates and veil
     * resolve at once; every other skill picks an actor, checks it, charges and stores a Plan. Any
     * handled id returns true, including failures that only send a message.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) return false;
        State s = state(p);
        // Casting reading again while focused ends it at no cost and clears the shown reading.
        if (id.equals("revamp_visionary_emocao") && s.focus != null) {
            s.focus = null;
            s.reading = null;
            say(p, "reading_off");
            OccultService.sync(p, false, "");
            return true;
        }
        if (id.equals("revamp_visionary_invisibilidade") && s.veil) {
            endVeil(p, s);
            return true;
        }
        if (id.equals("revamp_visionary_hipnose") && p.isShiftKeyDown()) {
            // Sneak-cast marks the hypnosis trigger point on a floor within 10 blocks, at the
            // bottom centre of the block above it.
            BlockPos floor = ArcaneGeometry.floor(p, 10);
            if (floor != null) {
                s.mark = Vec3.atBottomCenterOf(floor.above());
                say(p, "trigger_mark", floor.getX(), floor.getY() + 1, floor.getZ());
            } else {
                say(p, "mark_floor");
            }
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id) || !MindFacts.load(p).valid) {
            say(p, "unavailable");
            return true;
        }
        if (id.equals("revamp_visionary_aviso")) {
            share(p, s);
            return true;
        }
        if (id.equals("revamp_visionary_escamas")) {
            // Only one plate set at a time: four plates of 2.0 give 8 points of absorption for 80
            // ticks.
            if (s.scalesUntil > RevampSupport.now(p)) {
                say(p, "plates_active");
                return true;
            }
            if (ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) {
                s.scalesUntil = RevampSupport.now(p) + 80L;
                s.plates = new float[]{2.0F, 2.0F, 2.0F, 2.0F};
                // -0.10 with ADD_MULTIPLIED_TOTAL scales final movement speed to 90%.
                modifier(p, WEIGHT, -0.10D);
                SkillFeedback.success(p, id, p.getEyePosition());
            }
            return true;
        }
        if (id.equals("revamp_visionary_invisibilidade")) {
            if (ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) {
                s.veil = true;
                s.veilFee = RevampSupport.now(p) + 20L;
                say(p, "veil_on");
            }
            return true;
        }
        // Sneak-casting calm treats the caster; otherwise calm reaches 4 blocks and the other
        // skills 12.
        LivingEntity actor = id.equals("revamp_visionary_acalmar") && p.isShiftKeyDown() ? p
                : RevampSupport.looked(p, id.equals("revamp_visionary_acalmar") ? 4 : 12);
        UUID episode = null;
        if (id.equals("revamp_visionary_emocao")) {
            if (actor == null || !apt(actor)) {
                say(p, "mind_required");
                return true;
            }
        } else if (id.equals("revamp_visionary_acalmar")) {
            if (actor == null || !apt(actor) || !careTarget(p, actor) || !treatable(p, actor, s.therapy == 1)) {
                say(p, "nothing_to_treat");
                return true;
            }
        } else if (id.equals("revamp_visionary_emocional")) {
            // Needs a reading of this same actor taken within 60 ticks: a reading at tick 1000
            // allows a cast up to tick 1060, not at 1061.
            if (!harmful(p, actor, 8) || s.reading == null || !s.reading.actor.equals(actor.getUUID())
                    || RevampSupport.now(p) - s.reading.at > 60L) {
                say(p, "read_first");
                return true;
            }
            MindFacts.Episode e = MindFacts.get(actor, RevampSupport.now(p));
            // The episode must be the one seen in the reading and be anger, pain or fear; any
            // newer episode counts as a changed mind.
            if (e == null || !e.id().equals(s.reading.episode) || !Set.of("anger", "pain", "fear").contains(e.kind())) {
                say(p, "no_impulse");
                return true;
            }
            episode = e.id();
        } else if (id.equals("revamp_visionary_hipnose")) {
            // The target must face the caster (dot product of at least 0.4, roughly within 66
            // degrees) and not be resisting; trigger mode also needs a safe mark within 10 blocks
            // (100 squared).
            if (!harmful(p, actor, 8) || actor.getLookAngle().dot(p.getEyePosition().subtract(actor.getEyePosition()).normalize()) < 0.4
                    || actor.getPersistentData().getLongOr("lotm_mind_resist_until", 0L) > RevampSupport.now(p)
                    || (s.hypnosis == 1 && (s.mark == null || p.position().distanceToSqr(s.mark) > 100 || !RevampSupport.safe(p, s.mark)))) {
                say(p, "open_attention");
                return true;
            }
        } else if (id.equals("revamp_visionary_temor")) {
            // Fear has no single target; complete() sweeps a cone along the stored aim instead.
            actor = null;
        }
        int mode = id.equals("revamp_visionary_acalmar") ? s.therapy : id.equals("revamp_visionary_emocional") ? s.influence : s.hypnosis;
        // Windup ticks: calm takes 120 in full mode or 60, hypnosis 80 in trigger mode or 14, and
        // the rest use the module's windup.
        int prep = id.equals("revamp_visionary_acalmar") ? (mode == 1 ? 120 : 60)
                : id.equals("revamp_visionary_hipnose") ? (mode == 1 ? 80 : 14)
                : RevampModules.get(id).windup();
        // The full-mode calm and trigger-mode hypnosis use these reference costs, the same ones
        // describe() shows in place of the module cost.
        double cost = id.equals("revamp_visionary_acalmar") && mode == 1 ? RevampModules.referenceCost(7, 8)
                : id.equals("revamp_visionary_hipnose") && mode == 1 ? RevampModules.referenceCost(6, 8)
                : RevampModules.get(id).cost();
        // A failed charge ends the cast with no Plan stored.
        if (!ArcaneGeometry.charge(p, id, cost)) return true;
        s.plan = new Plan(id, actor == null ? null : actor.getUUID(), RevampSupport.now(p) + prep, mode,
                p.getLookAngle(), episode);
        CastingFocus.begin(p, prep, 0.35D);
        SkillFeedback.begin(p, id, prep);
        return true;
    }

    /**
     * Sneak-use on hypnosis releases every lease this caster owns; the listed skills otherwise
     * flip their toggle between 0 and 1 via 1 - x and announce the new mode.
     */
    public static void secondary(ServerPlayer p, String id) {
        State s = state(p);
        if (id.equals("revamp_visionary_hipnose") && p.isShiftKeyDown()) {
            for (Influence i : List.copyOf(INFLUENCES.values())) if (i.owner == p) end(i.actor);
            say(p, "released");
            return;
        }
        String group = null;
        int mode = 0;
        if (id.equals("revamp_visionary_acalmar")) {
            mode = s.therapy = 1 - s.therapy;
            group = "therapy";
        } else if (id.equals("revamp_visionary_emocional")) {
            mode = s.influence = 1 - s.influence;
            group = "influence";
        } else if (id.equals("revamp_visionary_hipnose")) {
            mode = s.hypnosis = 1 - s.hypnosis;
            group = "hypnosis";
        }
        if (group != null) say(p, "mode", Component.translatable("lotm.mind." + group + "." + mode));
    }

    /**
     * False during the 600-tick treated window. An influence or a fear, pain, suggestion or torpor
     * episode whose rank is not below the caster's makes the actor treatable. Players are also
     * treatable for an uncontrolled-free strain under full sanity, newer than the last treated
     * strain and at most 600 ticks old.
     */
    private static boolean treatable(ServerPlayer p, LivingEntity actor, boolean full) {
        if (actor.getPersistentData().getLongOr("lotm_treated_until", 0L) > RevampSupport.now(p)) return false;
        Influence i = INFLUENCES.get(actor);
        MindFacts.Episode e = MindFacts.get(actor, RevampSupport.now(p));
        if ((i != null && i.rank >= PlayerService.state(p).currentSequence().level())
                || (e != null && Set.of("fear", "pain", "suggestion", "torpor").contains(e.kind()) && e.rank() >= PlayerService.state(p).currentSequence().level())) return true;
        if (actor instanceof ServerPlayer q) {
            OccultState o = OccultService.state(q);
            return !o.uncontrolled() && o.sanity < 100
                    && o.lastStrain > q.getPersistentData().getLongOr("lotm_treated_strain", -1L)
                    && RevampSupport.now(p) - o.lastStrain <= 600L;
        }
        return false;
    }

    /**
     * Requires a reading with an episode no older than 60 ticks. Receivers are other players
     * within 24 blocks (576 squared) in line of sight who have granted p consent; nothing is
     * charged when there are none.
     */
    private static void share(ServerPlayer p, State s) {
        Reading r = s.reading;
        if (r == null || r.episode == null || RevampSupport.now(p) - r.at > 60L) {
            say(p, "read_first");
            return;
        }
        List<ServerPlayer> receivers = p.level().players().stream()
                .filter(x -> x != p && p.distanceToSqr(x) <= 576
                        && consent(p, x)
                        && ArcaneGeometry.line(p, p.getEyePosition(), x.getEyePosition())).toList();
        if (receivers.isEmpty()) {
            say(p, "no_consent");
            return;
        }
        if (!ArcaneGeometry.charge(p, "revamp_visionary_aviso", 0.0D)) return;
        for (ServerPlayer q : receivers) {
            // Expired alerts are pruned first, so the cap of 3 drops the oldest live alert only
            // when three are still active.
            List<Alert> list = ALERTS.computeIfAbsent(q, x -> new ArrayList<>());
            list.removeIf(a -> a.until <= RevampSupport.now(p));
            if (list.size() == 3) list.removeFirst();
            list.add(new Alert(p.getUUID(), p.getDisplayName().getString(), r.kind, r.point, RevampSupport.now(p) + 60L));
            OccultService.sync(q, false, "");
        }
        say(p, "shared", receivers.size());
    }

    /**
     * Resolves a Plan once its windup ends; the target is looked up again, since it may have left
     * or died during the windup.
     */
    private static void complete(ServerPlayer p, State s, Plan plan) {
        LivingEntity actor = plan.target == null ? null : p.level().getEntity(plan.target) instanceof LivingEntity l ? l : null;
        if (plan.id.equals("revamp_visionary_temor")) {
            int count = 0;
            // Fear hits at most 8 enemies within 10 blocks whose eyes lie in a cone of about 49
            // degrees (dot above 0.65) around the aim stored at cast time.
            for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(10), e ->
                    harmful(p, e, 10) && p.getEyePosition().distanceToSqr(e.getEyePosition()) <= 100
                            && plan.aim.dot(e.getEyePosition().subtract(p.getEyePosition()).normalize()) > 0.65D)) {
                if (count >= 8) break;
                if (target.getPersistentData().getLongOr("lotm_mind_resist_until", 0L) > RevampSupport.now(p)) continue;
                Vec3 away = escape(p, target);
                // Mobs with no escape destination are skipped; players are still frightened, with
                // a null goal.
                if (away == null && !(target instanceof ServerPlayer)) continue;
                lease(p, target, "fear", away, 30, false);
                MindFacts.put(target, "fear", 3, p, 7, RevampSupport.now(p), 80);
                count++;
            }
            dragonEyes(p, plan.aim);
            say(p, "fear_result", count);
            return;
        }
        // The target must still exist, be apt, and be visible within the skill's reach; calming
        // oneself skips the visibility check.
        if (actor == null || !(actor == p || RevampSupport.visible(p, actor, plan.id.equals("revamp_visionary_acalmar") ? 4 : 12)) || !apt(actor)) {
            say(p, "changed");
            return;
        }
        if (plan.id.equals("revamp_visionary_emocao")) {
            s.focus = actor.getUUID();
            // The first upkeep payment falls due 20 ticks after focusing starts.
            s.fee = RevampSupport.now(p) + 20L;
            read(p, s, actor);
            return;
        }
        if (plan.id.equals("revamp_visionary_acalmar")) {
            if (!careTarget(p, actor) || !treatable(p, actor, plan.mode == 1)) {
                say(p, "nothing_to_treat");
                return;
            }
            Influence influence = INFLUENCES.get(actor);
            // Only leases by casters of the same or weaker rank are affected. A full treatment or
            // an unarmed lease ends outright; an armed trigger under quick treatment keeps at most
            // 20 more ticks.
            if (influence != null && influence.rank >= PlayerService.state(p).currentSequence().level()) {
                if (plan.mode == 1 || !influence.armed) end(actor);
                else influence.until = Math.min(influence.until, RevampSupport.now(p) + 20L);
            }
            MindFacts.calm(actor, RevampSupport.now(p));
            // Starts the 600-tick window in which treatable() refuses this actor.
            actor.getPersistentData().putLong("lotm_treated_until", RevampSupport.now(p) + 600L);
            if (actor instanceof ServerPlayer q) {
                OccultState o = OccultService.state(q);
                // Strain recovers once per strain event: storing lastStrain as treated stops a
                // second treatment on the same event. Others recover 6, self-treatment 3.
                if (o.lastStrain > q.getPersistentData().getLongOr("lotm_treated_strain", -1L) && RevampSupport.now(p) - o.lastStrain <= 600L) {
                    q.getPersistentData().putLong("lotm_treated_strain", o.lastStrain);
                    o.recover(q == p ? 3 : 6);
                    OccultService.save(q, o);
                }
            }
            say(p, "treated");
            ArcaneGeometry.particles(p, p.getEyePosition(), actor.getEyePosition(), 0xc5bcda);
            return;
        }
        // Emotional influence and hypnosis re-check harm and resistance at completion, since
        // either may have changed during the windup.
        if (!harmful(p, actor, 8) || actor.getPersistentData().getLongOr("lotm_mind_resist_until", 0L) > RevampSupport.now(p)) {
            say(p, "resisted");
            return;
        }
        if (plan.id.equals("revamp_visionary_emocional")) {
            MindFacts.Episode e = MindFacts.get(actor, RevampSupport.now(p));
            if (e == null || !e.id().equals(plan.episode)) {
                say(p, "changed");
                return;
            }
            // Hesitate mode applies whatever the emotion; otherwise anger becomes tunnel vision,
            // and pain or fear becomes flight.
            String mode = plan.mode == 1 ? "hesitate" : (e.kind().equals("anger") ? "tunnel" : "fear");
            Vec3 goal = mode.equals("fear") ? escape(p, actor) : null;
            if (mode.equals("fear") && goal == null && !(actor instanceof ServerPlayer)) {
                say(p, "no_safe_route");
                return;
            }
            lease(p, actor, mode, goal, 80, false);
            MindFacts.put(actor, plan.mode == 1 ? "calm" : e.kind(), 2, p, 7, RevampSupport.now(p), 80);
        } else if (plan.id.equals("revamp_visionary_hipnose")) {
            if (actor.getLookAngle().dot(p.getEyePosition().subtract(actor.getEyePosition()).normalize()) < 0.4) {
                say(p, "attention_broken");
                return;
            }
            // Trigger mode leases an armed 600-tick suggestion aimed at the mark; the quick mode
            // leases 40 ticks that take effect at once.
            lease(p, actor, "hypnosis", plan.mode == 1 ? s.mark : null, plan.mode == 1 ? 600 : 40, plan.mode == 1);
            MindFacts.put(actor, "suggestion", 2, p, 6, RevampSupport.now(p), plan.mode == 1 ? 600 : 40);
            say(p, plan.mode == 1 ? "trigger_ready" : "instruction");
        }
        SkillFeedback.success(p, plan.id, actor.getEyePosition());
    }

    private static void dragonEyes(ServerPlayer p, Vec3 aim) {
        // The right vector is the horizontal perpendicular of aim, (z, 0, -x); the two eyes sit
        // 0.46 to each side of a point 0.65 above the caster's eyes and 0.2 back along aim.
        Vec3 right = new Vec3(aim.z, 0.0D, -aim.x).normalize();
        Vec3 center = p.getEyePosition().add(0.0D, 0.65D, 0.0D).subtract(aim.scale(0.20D));
        for (int side : new int[]{-1, 1}) {
            Vec3 eye = center.add(right.scale(side * 0.46D));
            for (int i = 0; i < 12; i++) {
                // Twelve steps of 30 degrees trace each eye as an ellipse 0.36 wide and 0.14 tall.
                double a = i * Math.PI / 6.0D;
                Vec3 at = eye.add(right.scale(Math.cos(a) * 0.36D)).add(0.0D, Math.sin(a) * 0.14D, 0.0D);
                p.level().sendParticles(new DustParticleOptions(0xd6b76d, 0.8F), at.x, at.y, at.z, 1, 0, 0, 0, 0);
            }
        }
    }

    private static void read(ServerPlayer p, State s, LivingEntity actor) {
        MindFacts.Episode e = MindFacts.get(actor, RevampSupport.now(p));
        // Obscured readings carry no episode and intensity 0, so share() and emotional influence
        // cannot build on them.
        String kind = guarded(p, actor) ? "obscured" : e == null ? "unknown" : e.kind();
        s.reading = new Reading(actor.getUUID(), kind.equals("obscured") ? null : e == null ? null : e.id(),
                kind,
                kind.equals("obscured") || e == null ? 0 : e.intensity(), RevampSupport.now(p), actor.position());
        MindFacts.note(p, actor, kind, s.reading.intensity);
        OccultService.sync(p, false, "");
    }

    /**
     * Looks for a flight point directly away from the caster on the horizontal, trying 3, then 2,
     * then 1 blocks. A point must be safe, allowed, in sight of the actor's eyes and, for mobs,
     * reachable by an allowed path; otherwise null.
     */
    private static Vec3 escape(ServerPlayer p, LivingEntity actor) {
        Vec3 direction = actor.position().subtract(p.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
        for (double n : new double[]{3.0D, 2.0D, 1.0D}) {
            Vec3 dest = actor.position().add(direction.scale(n));
            if (RevampSupport.safe(p, dest)
                    && ArcaneGeometry.allowed(p, actor.position(), dest)
                    && ArcaneGeometry.line(p, actor.getEyePosition(), dest.add(0.0D, actor.getEyeHeight(), 0.0D))
                    && (!(actor instanceof Mob m) || ArcaneGeometry.pathAllowed(p, m.getNavigation()
                    .createPath(BlockPos.containing(dest), 0)))) return dest;
        }
        return null;
    }

    private static void modifier(LivingEntity actor, Identifier id, double amount) {
        AttributeInstance a = actor.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a != null) {
            // Removing the id first means reapplying replaces the modifier instead of adding a
            // second one with the same id.
            a.removeModifier(id);
            a.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void lease(ServerPlayer p, LivingEntity actor, String mode, Vec3 goal, int ticks, boolean armed) {
        // Ending the old lease first keeps one lease per actor, whoever owned it, and strips its
        // modifiers before new ones go on.
        end(actor);
        Influence i = new Influence(p, actor, mode, goal, ticks, armed);
        INFLUENCES.put(actor, i);
        // Resistance outlasts the lease by 200 ticks: a 30-tick fear gives 230 ticks in which
        // harmful skills fail against this actor.
        actor.getPersistentData().putLong("lotm_mind_resist_until", RevampSupport.now(p) + ticks + 200L);
        // Armed leases stay inert until tick() sees the actor reach the goal.
        if (!armed) apply(i);
        if (actor instanceof ServerPlayer q) {
            say(q, armed ? "trigger_warning" : "influence_warning");
            OccultService.sync(q, false, "");
        }
        ArcaneGeometry.particles(p, p.getEyePosition(), actor.getEyePosition(), 0xc5afd4);
    }

    /**
     * Hypnosis cuts movement speed by 35% and halts a mob's path; hesitate cuts it by 20%. Players
     * in fear or hesitation also lose 20% attack speed. Tunnel adds no modifier, since target()
     * enforces it.
     */
    private static void apply(Influence i) {
        if (i.mode.equals("hypnosis")) {
            modifier(i.actor, HESITATE, -0.35D);
            if (i.actor instanceof Mob m) m.getNavigation().stop();
        } else if (i.mode.equals("hesitate")) {
            modifier(i.actor, HESITATE, -0.20D);
        }
        if (i.actor instanceof ServerPlayer q && Set.of("fear", "hesitate").contains(i.mode)) {
            AttributeInstance a = q.getAttribute(Attributes.ATTACK_SPEED);
            if (a != null) {
                a.removeModifier(HESITATE);
                a.addTransientModifier(new AttributeModifier(HESITATE, -0.20D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    /**
     * Ends a lease and calms an episode only when their rank is at or below the given strength
     * (rank >= rank). Overworld game time serves as the clock.
     */
    public static void soothe(LivingEntity actor, int rank) {
        Influence i = INFLUENCES.get(actor);
        if (i != null && i.rank >= rank) end(actor);
        MindFacts.Episode e = MindFacts.get(actor, actor.level().getServer().overworld().getGameTime());
        if (e != null && e.rank() >= rank) MindFacts.calm(actor, actor.level().getServer().overworld().getGameTime());
    }

    public static void end(LivingEntity actor) {
        Influence i = INFLUENCES.remove(actor);
        if (i == null) return;
        for (Holder<Attribute> attr : List.of(Attributes.MOVEMENT_SPEED, Attributes.ATTACK_SPEED)) {
            AttributeInstance a = actor.getAttribute(attr);
            if (a != null) a.removeModifier(HESITATE);
        }
        // A mob's navigation stops only when its path ends within one block of the lease goal, so
        // a path toward anything else is left alone.
        if (actor instanceof Mob m && i.goal != null && m.getNavigation().getTargetPos() != null
                && m.getNavigation().getTargetPos().distSqr(BlockPos.containing(i.goal)) <= 1.0) {
            m.getNavigation().stop();
        }
    }

    /**
     * True only for a fired, unexpired hypnosis; an armed trigger does not yet block attacks.
     */
    public static boolean inhibited(LivingEntity actor) {
        Influence i = INFLUENCES.get(actor);
        return i != null && !i.armed && i.mode.equals("hypnosis") && i.until > RevampSupport.now(i.owner);
    }

    public static void tick(ServerPlayer p) {
        // Leases owned by other casters are only dropped here when their owner or actor is gone;
        // their own owner's tick handles everything else.
        for (Influence i : List.copyOf(INFLUENCES.values())) {
            if (i.owner != p) {
                if (i.owner.isRemoved() || i.actor.isRemoved()) end(i.actor);
                continue;
            }
            if (!i.context.valid(p) || !i.actor.isAlive() || !RevampSupport.visible(p, i.actor, 12) || RevampSupport.now(p) >= i.until || !apt(i.actor) || !ArcaneGeometry.ordinaryTarget(p, i.actor)) {
                end(i.actor);
                continue;
            }
            // An armed trigger fires within 2 blocks of its goal (4 squared), becoming a plain
            // 40-tick hypnosis; an unsafe goal cancels it.
            if (i.armed) {
                if (i.goal == null || !RevampSupport.safe(p, i.goal)) end(i.actor);
                else if (i.actor.position().distanceToSqr(i.goal) <= 4.0D) {
                    i.armed = false;
                    i.until = RevampSupport.now(p) + 40L;
                    apply(i);
                    if (i.actor instanceof ServerPlayer q) say(q, "trigger_fired");
                }
                continue;
            }
            // Fleeing mobs re-path toward the goal every 5 ticks at 0.85 speed; hypnotized mobs
            // have navigation stopped every tick.
            if (i.mode.equals("fear") && i.actor instanceof Mob m && i.goal != null && RevampSupport.now(p) % 5 == 0) {
                Path path = m.getNavigation().createPath(BlockPos.containing(i.goal), 0);
                if (ArcaneGeometry.pathAllowed(p, path)) m.getNavigation().moveTo(path, 0.85D);
            } else if (i.mode.equals("hypnosis") && i.actor instanceof Mob mob) {
                mob.getNavigation().stop();
            }
        }
        State s = STATES.get(p);
        // Emotion Reading is a passive, as PerceptionPowers' sights are: a holder reads the mind
        // looked at within 12 blocks, anew when the look moves on and every 20 ticks.
        LivingEntity looked = ArcaneGeometry.canCast(p, "revamp_visionary_emocao") ? RevampSupport.looked(p, 12) : null;
        // State is created only when something is read, so a player who never looks at a mind and
        // never casts keeps no State.
        if (looked != null && apt(looked) && (s == null || s.reading == null || !s.reading.actor.equals(looked.getUUID())
                || RevampSupport.now(p) - s.reading.at >= 20L)) read(p, s = state(p), looked);
        if (s == null) return;
        if (!s.context.valid(p)) {
            clear(p);
            return;
        }
        if (s.plan != null) {
            Plan plan = s.plan;
            // A blocked skill or active spell silence cancels the windup at once.
            if (RevampLaw.blocks(p, plan.id) || RevampTransfers.blocked(p, plan.id)
                    || p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > RevampSupport.now(p)) {
                cancel(p);
                return;
            }
            // Hypnosis windup needs the target to keep its attention, visible within 8 blocks and
            // facing the caster, on every tick.
            if (plan.target != null && plan.id.equals("revamp_visionary_hipnose")) {
                Entity actor = p.level().getEntity(plan.target);
                if (!(actor instanceof LivingEntity l) || !RevampSupport.visible(p, l, 8)
                        || l.getLookAngle().dot(p.getEyePosition().subtract(l.getEyePosition()).normalize()) < 0.4D) {
                    cancel(p);
                    say(p, "attention_broken");
                    return;
                }
            }
            if (RevampSupport.now(p) >= plan.until) {
                // The Plan is cleared before complete() so the caster no longer counts as busy
                // during and after resolution.
                s.plan = null;
                CastingFocus.clear(p);
                complete(p, s, plan);
            }
        }
        if (s.focus != null) {
            Entity actor = p.level().getEntity(s.focus);
            // Focus ends when the target is lost from sight or blocked; otherwise every 20 ticks
            // an upkeep payment buys a fresh reading, and a failed payment ends it.
            if (!(actor instanceof LivingEntity l) || !RevampSupport.visible(p, l, 12) || !apt(l)
                    || RevampLaw.blocks(p, "revamp_visionary_emocao")
                    || RevampTransfers.blocked(p, "revamp_visionary_emocao")) {
                s.focus = null;
                s.reading = null;
            } else if (RevampSupport.now(p) >= s.fee) {
                if (!OccultService.pay(p, RevampModules.referenceCost(8, 0.20))) {
                    s.focus = null;
                    s.reading = null;
                } else {
                    s.fee = RevampSupport.now(p) + 20L;
                    read(p, s, l);
                }
            }
        }
        // A nonzero scalesUntil that has passed means the shield timed out; the zero check keeps
        // endScales from running every tick once off.
        if (s.scalesUntil > 0L && s.scalesUntil <= RevampSupport.now(p)) endScales(p, s);
        if (s.scalesUntil > RevampSupport.now(p) && RevampSupport.now(p) % 8L == 0L) {
            for (int j = 0; j < 4; j++) if (s.plates[j] > 0.0F) {
                double a = Math.toRadians(p.getYRot()) + j * Math.PI / 2.0D;
                ArcaneGeometry.particles(p, p.position().add(Math.sin(a) * 0.4D, 0.6D, Math.cos(a) * 0.4D),
                        p.position().add(Math.sin(a) * 0.4D, 1.3D, Math.cos(a) * 0.4D), 0xe2be70);
            }
        }
        if (s.veil) {
            if (RevampLaw.blocks(p, "revamp_visionary_invisibilidade") || RevampTransfers.blocked(p, "revamp_visionary_invisibilidade")
                    || p.isSprinting() || p.isUsingItem()) {
                endVeil(p, s);
                return;
            }
            if (RevampSupport.now(p) >= s.veilFee) {
                if (!OccultService.pay(p, RevampModules.referenceCost(6, 0.50))) {
                    endVeil(p, s);
                    return;
                }
                s.veilFee = RevampSupport.now(p) + 20L;
            }
            // Observer records are refreshed every 5 ticks of the player's own tick counter.
            if (p.tickCount % 5 == 0) veil(p, s);
        }
    }

    private static void veil(ServerPlayer p, State s) {
        int count = 0;
        // Observers are apt, ordinary entities within 16 blocks, visible, and not stronger than
        // the caster; only the first 12 found are processed.
        for (LivingEntity actor : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(16),
                e -> e != p && apt(e) && ArcaneGeometry.ordinaryTarget(p, e)
                        && rank(e) >= PlayerService.state(p).currentSequence().level()
                        && RevampSupport.visible(p, e, 16))) {
            if (count++ >= 12) break;
            Map<UUID, Veiled> map = VEILS.computeIfAbsent(actor, x -> new HashMap<>());
            // Records from casters with an invalid context or past their expiry are purged before
            // this caster's record is updated.
            map.entrySet().removeIf(e -> !e.getValue().context.valid(e.getValue().owner) || e.getValue().until < RevampSupport.now(p));
            Veiled old = map.get(p.getUUID());
            boolean direct = actor.getLookAngle().dot(p.getEyePosition().subtract(actor.getEyePosition()).normalize()) > 0.7D;
            boolean combat = actor instanceof Mob m && m.getTarget() == p || actor.getLastHurtByMob() == p;
            boolean reveal = combat || actor.distanceToSqr(p) < 4.0D || p.hasGlowingTag();
            // A revealed record (noticed 20) is kept as is and not refreshed, so it lapses 200
            // ticks after it was last written.
            if (old != null && old.noticed >= 20) continue;
            // Combat with the caster, distance under 2 blocks or glowing reveals at once, as does
            // a direct look (dot above 0.7) from an observer with no record. Otherwise each direct
            // look adds 5 and looking away resets to 0: looks at 5, 10, 15, 20 reveal after four
            // refreshes.
            if (reveal || (old == null && direct)) map.put(p.getUUID(), new Veiled(p, s.context, RevampSupport.now(p) + 200L, 20));
            else map.put(p.getUUID(), new Veiled(p, s.context, RevampSupport.now(p) + 200L, direct ? ((old == null ? 0 : old.noticed) + 5) : 0));
            if (actor instanceof ServerPlayer q) OccultService.sync(q, false, "");
        }
    }

    /**
     * The caster is hidden from the receiver only when every condition holds: veil on, record
     * unrevealed and unexpired, context valid, same level, and within 16 blocks (256 squared).
     */
    public static boolean deEmphasized(LivingEntity receiver, ServerPlayer actor) {
        Map<UUID, Veiled> m = VEILS.get(receiver);
        Veiled v = m == null ? null : m.get(actor.getUUID());
        State s = STATES.get(actor);
        return v != null && s != null && s.veil && v.noticed < 20 && v.until > RevampSupport.now(actor)
                && v.context.valid(actor) && receiver.level() == actor.level() && receiver.distanceToSqr(actor) <= 256.0D;
    }

    private static void endVeil(ServerPlayer p, State s) {
        s.veil = false;
        // Removing the caster from every observer map makes deEmphasized() false everywhere at
        // once.
        for (Map<UUID, Veiled> map : VEILS.values()) map.remove(p.getUUID());
        RevampSupport.endCooldown(p, "revamp_visionary_invisibilidade");
        say(p, "veil_off");
    }

    private static void endScales(ServerPlayer p, State s) {
        s.scalesUntil = 0L;
        s.plates = null;
        AttributeInstance a = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a != null) a.removeModifier(WEIGHT);
    }

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        // A hypnotized attacker's melee hits are zeroed unless ability damage is being dealt at
        // the time.
        if (event.getSource().getEntity() instanceof LivingEntity actor && inhibited(actor)
                && (event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || event.getSource().is(DamageTypes.MOB_ATTACK) || event.getSource().is(DamageTypes.MOB_ATTACK_NO_AGGRO))
                && PowerDamage.ability().isEmpty()) {
            event.setAmount(0.0F);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getAmount() <= 0.0F) return;
        State s = STATES.get(p);
        Entity from = event.getSource().getEntity();
        boolean physical = event.getSource().is(DamageTypes.PLAYER_ATTACK) || event.getSource().is(DamageTypes.MOB_ATTACK)
                || event.getSource().is(DamageTypeTags.IS_PROJECTILE);
        if (s == null || s.scalesUntil <= RevampSupport.now(p) || !physical || !PowerDamage.ability().isEmpty() || from == null) return;
        Vec3 delta = from.position().subtract(p.position());
        // atan2(-dx, dz) gives the yaw pointing toward the attacker; subtracting the player's yaw
        // and wrapping yields the angle relative to facing, in -180 to 180.
        double angle = Mth.wrapDegrees(Math.toDegrees(Math.atan2(-delta.x, delta.z)) - p.getYRot());
        // Each plate covers 90 degrees: plate 0 is the front (-45 to 45), plate 2 the back, and 1
        // and 3 the sides. An attacker straight behind gives (180 + 45) / 90 = 2.5, floored to
        // plate 2.
        int plate = Math.floorMod((int) Math.floor((angle + 45.0D) / 90.0D), 4);
        // A plate absorbs 45% of a hit, up to what it has left: a hit of 6 on a full plate takes
        // min(2.7, 2.0) = 2, leaving 4 damage and an empty plate.
        float amount = (float) Math.min(event.getAmount() * 0.45D, s.plates[plate]);
        s.plates[plate] -= amount;
        event.setAmount(event.getAmount() - amount);
        // The shield ends once all four plates together hold 0.01 or less.
        if (Arrays.stream(new double[]{s.plates[0], s.plates[1], s.plates[2], s.plates[3]}).sum() <= 0.01D) endScales(p, s);
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        // Any real health loss ends the victim's lease and records pain (intensity 3 for 5 or more
        // damage, else 1) for 200 ticks. A hurt player loses their windup and veil; an attacking
        // player loses their veil.
        if (event.getHealthDamage() <= 0.0F || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        end(victim);
        if (apt(victim)) MindFacts.put(victim, "pain", event.getHealthDamage() >= 5.0F ? 3 : 1,
                event.getSource().getEntity() instanceof LivingEntity attacker ? attacker : null,
                event.getSource().getEntity() instanceof LivingEntity l ? rank(l) : 9,
                level.getServer().overworld().getGameTime(), 200);
        if (victim instanceof ServerPlayer p) {
            cancel(p);
            State s = STATES.get(p);
            if (s != null && s.veil) endVeil(p, s);
        }
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            threat(attacker);
        }
    }

    /**
     * Public hook that ends the player's veil on any hostile act.
     */
    public static void threat(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && s.veil) endVeil(p, s);
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity actor = event.getEntity();
        Influence i = INFLUENCES.get(actor);
        // Under tunnel vision any new target other than the prior one is cancelled, including
        // clearing the target when a prior one existed.
        if (i != null && !i.armed && i.mode.equals("tunnel")
                && event.getNewAboutToBeSetTarget() != i.prior) {
            event.setCanceled(true);
            return;
        }
        // Mobs cannot pick a veiled player they have not noticed.
        if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer p && deEmphasized(actor, p)) {
            event.setCanceled(true);
            return;
        }
        // Picking a new target records anger, unless the mob already targets that entity.
        if (event.getNewAboutToBeSetTarget() != null && apt(actor) && !(actor instanceof Mob m && m.getTarget() == event.getNewAboutToBeSetTarget())) {
            MindFacts.put(actor, "anger", 2, event.getNewAboutToBeSetTarget(), 9, level.getServer().overworld().getGameTime(), 200);
        }
    }

    /**
     * Runs at highest priority so a hypnotized player's melee is cancelled before other handlers;
     * any other attack by a player drops their veil.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (inhibited(p)) {
            event.setCanceled(true);
            return;
        }
        threat(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ranged(LivingEntityUseItemEvent.Start event) {
        // Hypnotized entities cannot start drawing projectile weapons or tridents.
        if (inhibited(event.getEntity()) && ((event.getItem().getItem() instanceof ProjectileWeaponItem) || event.getItem().is(Items.TRIDENT))) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void permission(PlayerInteractEvent.EntityInteract event) {
        // The granting player q must sneak and interact with an empty hand within 4 blocks (16
        // squared), where world rules allow, with a player p who has emotion reading or one of the
        // listed supporting arts.
        if (!(event.getEntity() instanceof ServerPlayer q) || !(event.getTarget() instanceof ServerPlayer p)
                || !q.isShiftKeyDown() || !event.getItemStack().isEmpty()
                || q.distanceToSqr(p) > 16.0D || !WorldService.mayUse(q, p.blockPosition())
                || (!RevampModules.acquired(PlayerService.state(p), "revamp_visionary_emocao")
                && !SolarArts.supports(p) && !DawnGuardian.supports(p) && !SeaArts.supports(p) && !DeckArts.supports(p))) return;
        List<Permission> list = CONSENTS.computeIfAbsent(q, x -> new ArrayList<>());
        // Removing an active grant for p doubles as revocation, so the same gesture toggles
        // consent on and off.
        boolean had = list.removeIf(c -> c.owner.equals(p.getUUID()) && c.until > RevampSupport.now(q));
        list.removeIf(c -> c.until <= RevampSupport.now(q));
        if (!had) {
            // Each player keeps at most 8 live grants, the oldest dropped first; a grant lasts
            // 24,000 ticks.
            if (list.size() >= 8) list.removeFirst();
            list.add(new Permission(p.getUUID(), RevampSupport.now(q) + 24_000L));
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        say(q, had ? "consent_off" : "consent_on", p.getDisplayName());
        say(p, had ? "consent_removed" : "consent_received", q.getDisplayName());
    }

    /**
     * Cancels only a pending windup; sustained effects and leases are left untouched.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && s.plan != null) {
            SkillFeedback.cancel(p, s.plan.id, "lotm.mind.interrupted");
            s.plan = null;
            CastingFocus.clear(p);
        }
    }

    /**
     * Besides the State, clears leases owned by or placed on p, the grants p made, alerts for p
     * and p's own observer map.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        State s = STATES.remove(p);
        if (s != null) {
            if (s.veil) endVeil(p, s);
            endScales(p, s);
        }
        for (Influence i : List.copyOf(INFLUENCES.values())) {
            if (i.owner != p && i.actor != p) continue;
            end(i.actor);
        }
        CONSENTS.remove(p);
        ALERTS.remove(p);
        VEILS.remove(p);
    }

    /**
     * Reports the mode-1 costs that cast() charges in place of the module cost.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        State s = STATES.get(p);
        if (s == null) return;
        if (id.equals("revamp_visionary_acalmar") && s.therapy == 1) row.addProperty("cost", RevampModules.referenceCost(7, 8));
        if (id.equals("revamp_visionary_hipnose") && s.hypnosis == 1) row.addProperty("cost", RevampModules.referenceCost(6, 8));
    }

    /**
     * Builds the client data under "mind": the latest reading with its label cut to 100
     * characters, total plate value, live alerts with remaining ticks, casters currently hidden
     * from p, p's own lease status ("trigger" while armed) and the notebook.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        JsonObject data = new JsonObject();
        State s = STATES.get(p);
        if (s != null) {
            if (s.reading != null) {
                Reading r = s.reading;
                JsonObject row = new JsonObject();
                Entity observed = p.level().getEntity(r.actor);
                String label = observed == null ? "?" : observed.getDisplayName().getString();
                row.addProperty("label", label.length() > 100 ? label.substring(0, 100) : label);
                row.addProperty("kind", r.kind);
                row.addProperty("intensity", r.intensity);
                row.addProperty("at", r.at);
                row.addProperty("actor", r.actor.toString());
                data.add("reading", row);
            }
            data.addProperty("veil", s.veil);
            data.addProperty("plates", s.scalesUntil > RevampSupport.now(p)
                    ? s.plates[0] + s.plates[1] + s.plates[2] + s.plates[3] : 0.0F);
        }
        JsonArray alerts = new JsonArray();
        for (Alert a : ALERTS.getOrDefault(p, List.of())) if (a.until > RevampSupport.now(p)) {
            JsonObject r = new JsonObject();
            r.addProperty("source", a.name);
            r.addProperty("kind", a.kind);
            r.addProperty("x", a.point.x);
            r.addProperty("z", a.point.z);
            r.addProperty("ticks", a.until - RevampSupport.now(p));
            alerts.add(r);
        }
        data.add("alerts", alerts);
        JsonArray hidden = new JsonArray();
        for (ServerPlayer caster : p.level().players()) if (caster != p && deEmphasized(p, caster)) {
            hidden.add(caster.getUUID().toString());
        }
        data.add("deemphasized", hidden);
        Influence i = INFLUENCES.get(p);
        if (i != null) {
            data.addProperty("influence", i.armed ? "trigger" : i.mode);
            data.addProperty("influenceTicks", Math.max(0L, i.until - RevampSupport.now(p)));
        }
        MindFacts.Book notes = MindFacts.load(p);
        data.addProperty("notesValid", notes.valid);
        data.add("notes", new Gson().toJsonTree(notes.entries));
        out.add("mind", data);
    }

    private MentalPowers() {
    }
}
