/*
 * Runs a set of door-pathway abilities through a prepare, execute, channel and resolve cycle.
 * prepare checks eligibility and the ability's own preconditions and stores a Plan in PREPARED.
 * execute accepts that plan only for the same ability on the same now value, and moves it into
 * CHANNELS with an end time. tick cancels channels whose plan no longer holds, resolves finished
 * ones, and keeps three timed per-player wards (orbit, counter, guide) alive or ends them.
 * Waypoints and the trick choice live in a DoorWaypoints that is serialized into the player's
 * persistent data under DATA, read fresh and written back on each change. counterDamage is a
 * damage-event hook that spends a matching counter ward.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.DoorWaypoints;
import br.com.dalnoren.domain.ScribeNotebook;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.RevampTransfers;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class DoorPowers {
    /**
     * Ability ids are compared with equals against Plan.ability in prepare and resolve, so each
     * string must match the id the caller passes exactly.
     */
    public static final String NAV = "door_9_r2_marca_de_retorno";
    public static final String SENSE = "door_9_r2_sentido_de_encerramento";
    public static final String TRICKS = "door_8_pacote_de_truques";
    public static final String HAND = "door_8_r2_mao_de_prestidigitacao";
    public static final String SKY = "door_7_r2_leitura_de_constelacao";
    public static final String GUIDE = "door_7_r2_rota_celeste";
    public static final String ORBIT = "door_7_r2_orbita_protetora";
    public static final String COUNTER = "door_6_r2_caderno_de_contramedidas";
    public static final String TRAVEL = "door_5_viagem_espiritual";
    public static final String INSTINCT = "door_5_r2_instinto_de_espaco";
    public static final String RETURN = "door_5_r2_linha_de_retorno";

    /**
     * Each described id maps to the suffix that description builds into "lotm.door.<suffix>.help".
     * The four TUNED ids appear here only to be described, not run. Map.ofEntries rejects
     * duplicate keys when the class loads.
     */
    public static final Map<String, String> KEYS = Map.ofEntries(
            Map.entry(NAV, "navigation"), Map.entry(SENSE, "exits"), Map.entry(TRICKS, "tricks"),
            Map.entry(HAND, "hand"), Map.entry(SKY, "sky"), Map.entry(GUIDE, "guide"), Map.entry(ORBIT, "orbit"),
            Map.entry(COUNTER, "counter"), Map.entry(TRAVEL, "travel"), Map.entry(INSTINCT, "preview"),
            Map.entry(RETURN, "return"), Map.entry("door_7_r2_cometa_de_gelo", "comet"),
            Map.entry("door_8_r2_rajada_leve", "air"), Map.entry("door_5_r2_porta_de_flanco", "flank"),
            Map.entry("door_5_r2_salto_entre_passos", "dash"));

    /**
     * Snapshot taken by prepare. hurt is the last-hurt-by-mob timestamp that valid compares to
     * cancel a channel on a hit, and tick is the now value that execute must match. mode is the
     * trick index fixed at preparation, and point is the anchor seen then, which resolve compares
     * against the current one.
     */
    private record Plan(String ability, Vec3 origin, String dimension, long epoch, int hurt, long tick,
            Vec3 destination, UUID target, UUID page, int mode, DoorWaypoints.Point point) {}

    /**
     * until is the now value at execute plus preparation(id); tick resolves the plan once now
     * reaches it.
     */
    private record Channel(Plan plan, long until) {}

    /**
     * charges counts the projectiles the ward may still remove and starts at 3. visual is the
     * handle from SkillActions.start and must be passed to SkillActions.end whenever the entry is
     * dropped.
     */
    private record Orbit(long until, long epoch, String dimension, int charges, long visual) {}

    /**
     * pattern is the damage pattern an incoming hit must match for counterDamage to spend this
     * ward.
     */
    private record Counter(long until, long epoch, String dimension, ScribeNotebook.Pattern pattern, long visual) {}

    /**
     * destination is fixed at resolve; tick drops the guide once the player is more than 256
     * blocks from it.
     */
    private record Guide(long until, long epoch, String dimension, Vec3 destination) {}

    /**
     * The plan maps are strong and keyed by UUID, so only clear or cancel empties them. The weak
     * maps are keyed by the player object, so a new ServerPlayer for the same UUID never sees an
     * older entry.
     */
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    private static final Map<ServerPlayer, Orbit> ORBITS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Counter> COUNTERS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Guide> GUIDES = new WeakHashMap<>();
    /**
     * Holds the now value of the last accepted order per player; order refuses any call whose now
     * is not later.
     */
    private static final Map<ServerPlayer, Long> ORDERS = new WeakHashMap<>();
    private static final String DATA = "lotm_door_waypoints_v1";

    private DoorPowers() {}

    /**
     * These ids are described here but not handled, and their channel length comes from
     * PowerDefinitions instead of the fixed values below.
     */
    private static final Set<String> TUNED = Set.of(
            "door_7_r2_cometa_de_gelo", "door_8_r2_rajada_leve",
            "door_5_r2_porta_de_flanco", "door_5_r2_salto_entre_passos");

    public static boolean describes(String id) {
        return KEYS.containsKey(id);
    }

    public static boolean handles(String id) {
        return describes(id) && !TUNED.contains(id);
    }

    /**
     * A signature spec, when one exists for the id, supplies the text key instead of the
     * KEYS-based help key.
     */
    public static String description(String id) {
        SignatureDefinitions.Spec signature = SignatureDefinitions.get(id);
        if (signature != null) {
            return signature.key();
        }
        return "lotm.door." + KEYS.get(id) + ".help";
    }

    /**
     * Channel length in now units. TRAVEL takes 60, every other untuned id 10, and tuned ids
     * whatever PowerDefinitions says.
     */
    public static int preparation(String id) {
        return TUNED.contains(id) ? PowerDefinitions.get(id).channelTicks() : id.equals(TRAVEL) ? 60 : 10;
    }

    public static boolean channeling(UUID id) {
        return CHANNELS.containsKey(id);
    }

    /**
     * Dimension identity is kept as a string so Plans and wards can compare it with equals after
     * the player moves.
     */
    private static String dimension(ServerPlayer p) {
        return p.level().dimension().identifier().toString();
    }

    /**
     * A missing key yields the empty default, which gives fresh waypoints. Malformed data is left
     * to DoorWaypoints.read, and every caller wraps this in a RuntimeException catch.
     */
    public static DoorWaypoints state(ServerPlayer p) {
        String raw = p.getPersistentData().getStringOr(DATA, "");
        return raw.isEmpty() ? new DoorWaypoints() : DoorWaypoints.read(raw);
    }

    private static void save(ServerPlayer p, DoorWaypoints state) {
        p.getPersistentData().putString(DATA, state.write());
    }

    /**
     * Drops all transient state for the UUID without ending ward visuals. The weak maps are
     * scanned by UUID because their keys are player objects.
     */
    public static void clear(UUID id) {
        PREPARED.remove(id);
        CHANNELS.remove(id);
        ORBITS.keySet().removeIf(p -> p.getUUID().equals(id));
        COUNTERS.keySet().removeIf(p -> p.getUUID().equals(id));
        GUIDES.keySet().removeIf(p -> p.getUUID().equals(id));
        ORDERS.keySet().removeIf(p -> p.getUUID().equals(id));
    }

    /**
     * A plan that was prepared but never executed is dropped silently; feedback and the message go
     * out only when a live channel is removed.
     */
    public static void cancel(ServerPlayer p) {
        Channel c = CHANNELS.remove(p.getUUID());
        PREPARED.remove(p.getUUID());
        if (c != null) {
            SkillFeedback.cancel(p, c.plan().ability(), "lotm.door.interrupted");
            tell(p, "interrupted");
        }
    }

    /**
     * Transient state goes first, then saved waypoints are wiped and rewritten only if the key
     * exists. Unreadable data is reported and left untouched.
     */
    public static void death(ServerPlayer p) {
        clear(p.getUUID());
        if (p.getPersistentData().contains(DATA)) {
            try {
                DoorWaypoints d = state(p);
                d.clear();
                save(p, d);
            } catch (RuntimeException invalid) {
                tell(p, "data_error");
            }
        }
    }

    /**
     * The expiry is now plus duration; a navigation mark uses 12_000 and a manual anchor 72_000.
     */
    private static DoorWaypoints.Point point(ServerPlayer p, long duration) {
        return new DoorWaypoints.Point(dimension(p), p.getX(), p.getY(), p.getZ(), ExpansionPowers.now(p),
                ExpansionPowers.now(p) + duration);
    }

    private static Vec3 vec(DoorWaypoints.Point point) {
        return new Vec3(point.x(), point.y(), point.z());
    }

    /**
     * Only door sequences at levels 5 through 9 inclusive qualify, and only while
     * ExpansionPowers.canAct allows it.
     */
    private static boolean eligible(ServerPlayer p) {
        Catalog.Sequence s = PlayerService.state(p).currentSequence();
        return s != null && s.pathwayId().equals("door") && s.level() >= 5 && s.level() <= 9
                && ExpansionPowers.canAct(p);
    }

    /**
     * Returns null on success or the translation key of the refusal. Any earlier plan is removed
     * first, so a refused prepare leaves nothing for execute to start.
     */
    public static String prepare(ServerPlayer p, String id) {
        PREPARED.remove(p.getUUID());
        if (!eligible(p) || !ExpansionPowers.acquired(p, id)) {
            return "lotm.door.unavailable";
        }
        try {
            DoorWaypoints s = state(p);
            Vec3 destination = null;
            UUID target = null;
            UUID page = null;
            DoorWaypoints.Point point = null;
            // TRAVEL uses the selected anchor and RETURN the navigation mark. Both need the same
            // dimension and a safe path, within 256 and 128 blocks respectively.
            if (id.equals(TRAVEL) || id.equals(RETURN)) {
                point = id.equals(TRAVEL) ? s.selected(ExpansionPowers.now(p)) : s.navigation(ExpansionPowers.now(p));
                if (point == null) {
                    return "lotm.door.no_anchor";
                }
                destination = vec(point);
                if (!point.dimension().equals(dimension(p)) || !travelSafe(p, destination,
                        id.equals(TRAVEL) ? 256 : 128)) {
                    return "lotm.door.unsafe_anchor";
                }
            }
            // The guide prefers the navigation mark and falls back to the selected anchor. It only
            // needs the destination within 256 blocks (65536 squared), not a safe path.
            if (id.equals(GUIDE)) {
                point = s.navigation(ExpansionPowers.now(p));
                if (point == null) {
                    point = s.selected(ExpansionPowers.now(p));
                }
                if (point == null || !point.dimension().equals(dimension(p))) {
                    return "lotm.door.no_anchor";
                }
                destination = vec(point);
                if (p.position().distanceToSqr(destination) > 65536) {
                    return "lotm.door.unsafe_anchor";
                }
            }
            // A navigation mark may only be placed where safePoint accepts the player's current
            // position.
            if (id.equals(NAV) && !ExpansionPowers.safePoint(p, p.position())) {
                return "lotm.door.need_floor";
            }
            // The nearest eligible item is locked in by UUID; resolve looks it up again and
            // re-checks it.
            if (id.equals(HAND)) {
                ItemEntity item = nearestItem(p);
                if (item == null) {
                    return "lotm.door.no_item";
                }
                target = item.getUUID();
            }
            // The counter source depends on revampRevision. Either way only the page id is kept
            // here, and the pattern is consumed later in resolve.
            if (id.equals(COUNTER)) {
                if (PlayerService.state(p).revampRevision() > 0) {
                    RevampTransfers.CounterSource selected = RevampTransfers.counterSource(p);
                    if (selected == null) {
                        return "lotm.door.need_attack_page";
                    }
                    page = selected.id();
                } else {
                    ScribeNotebook.Page selected = ScribePowers.counterPage(p);
                    if (selected == null) {
                        return "lotm.door.need_attack_page";
                    }
                    page = selected.id();
                }
            }
            // Epoch, hurt timestamp, dimension and now are captured so valid and execute can later
            // detect any change since preparation.
            PREPARED.put(p.getUUID(), new Plan(id, p.position(), dimension(p), PlayerService.state(p).epoch(),
                    p.getLastHurtByMobTimestamp(), ExpansionPowers.now(p), destination, target, page, s.trick(),
                    point));
            return null;
        } catch (RuntimeException e) {
            return "lotm.door.data_error";
        }
    }

    /**
     * The plan is removed before checking, so a mismatched id or a plan from an earlier now value
     * is discarded rather than kept for a later call.
     */
    public static void execute(ServerPlayer p, String id) {
        Plan plan = PREPARED.remove(p.getUUID());
        if (plan == null || !plan.ability().equals(id) || plan.tick() != ExpansionPowers.now(p)) {
            return;
        }
        CHANNELS.put(p.getUUID(), new Channel(plan, ExpansionPowers.now(p) + preparation(id)));
        SkillFeedback.begin(p, id, preparation(id));
    }

    /**
     * Any change of dimension, epoch, eligibility or ownership cancels the channel. So does being
     * hurt by a mob after preparing, because that moves the hurt timestamp.
     */
    private static boolean valid(ServerPlayer p, Plan plan) {
        return eligible(p) && ExpansionPowers.acquired(p, plan.ability()) && plan.dimension().equals(dimension(p))
                && plan.epoch() == PlayerService.state(p).epoch()
                && p.getLastHurtByMobTimestamp() == plan.hurt();
    }

    /**
     * Runs once per call for each player: first the channel, then the orbit, counter and guide
     * wards, each independent of the others.
     */
    public static void tick(ServerPlayer p) {
        Channel channel = CHANNELS.get(p.getUUID());
        if (channel != null) {
            if (!valid(p, channel.plan())) {
                cancel(p);
            } else if (ExpansionPowers.now(p) >= channel.until()) {
                CHANNELS.remove(p.getUUID());
                resolve(p, channel.plan());
            } else if (channel.plan().ability().equals(TRAVEL) && ExpansionPowers.now(p) % 5 == 0) {
                portal(p, p.position());
            }
        }
        // An inactive orbit ends its visual; charges are not refunded.
        Orbit orbit = ORBITS.get(p);
        if (orbit != null) {
            if (!active(p, orbit.until(), orbit.epoch(), orbit.dimension())) {
                ORBITS.remove(p);
                SkillActions.end(p, orbit.visual());
            } else {
                int charges = orbit.charges();
                // Only projectiles owned by a hostile mob within 3 blocks of the bounding box, in
                // sight and in usable space, count, and the nearest go first. For example, 3
                // charges against 4 arrows removes the nearest 3 and ends the orbit.
                for (Projectile shot : p.level().getEntitiesOfClass(Projectile.class,
                        p.getBoundingBox().inflate(3),
                        e -> e.getOwner() instanceof Mob mob && ExpansionPowers.hostile(p, mob)
                                && p.hasLineOfSight(e) && WorldService.mayUse(p, e.blockPosition())
                                && ExpansionPowers.lineAllowed(p, p.getEyePosition(), e.position()))
                        .stream().sorted(Comparator.comparingDouble(p::distanceToSqr)).toList()) {
                    // The check sits at the loop top so a ward with charges left never removes
                    // more projectiles than it has charges.
                    if (charges == 0) {
                        break;
                    }
                    shot.discard();
                    charges--;
                    SkillFeedback.effect(p, ORBIT, shot.position(), "lotm.action.projectile_blocked");
                }
                if (charges == 0) {
                    ORBITS.remove(p);
                    SkillActions.end(p, orbit.visual());
                    tell(p, "orbit_empty");
                } else {
                    // Records are immutable, so the reduced charge count is stored by replacing
                    // the entry.
                    ORBITS.put(p, new Orbit(orbit.until(), orbit.epoch(), orbit.dimension(), charges,
                            orbit.visual()));
                    if (ExpansionPowers.now(p) % 5 == 0) {
                        SkillActions.update(p, orbit.visual(), "ward",
                                p.getEyePosition(), p.getEyePosition(), 6);
                        for (int i = 0; i < charges; i++) {
                            // Each charge gets a particle 2π/3 (120°) apart on a 1.2-block circle
                            // that turns 0.12 radians per now unit, so the particles disappear one
                            // by one as charges are spent.
                            double angle = ExpansionPowers.now(p) * 0.12 + i * Math.PI * 2 / 3;
                            p.level().sendParticles(ParticleTypes.END_ROD, p.getX() + Math.cos(angle) * 1.2,
                                    p.getY() + 1.2, p.getZ() + Math.sin(angle) * 1.2, 1, 0, 0, 0, 0);
                        }
                    }
                }
            }
        }
        Counter counter = COUNTERS.get(p);
        if (counter != null) {
            // A counter that runs out or goes inactive ends quietly; it is only spent with a
            // message in counterDamage.
            if (!active(p, counter.until(), counter.epoch(), counter.dimension())) {
                COUNTERS.remove(p);
                SkillActions.end(p, counter.visual());
            } else if (ExpansionPowers.now(p) % 5 == 0) {
                SkillActions.update(p, counter.visual(), "ward", p.getEyePosition(),
                        p.getEyePosition(), 6);
            }
        }
        Guide guide = GUIDES.get(p);
        if (guide != null) {
            // The guide ends when it expires, goes inactive or the player strays beyond 256
            // blocks; it is not cleared on arrival.
            if (!active(p, guide.until(), guide.epoch(), guide.dimension())
                    || p.position().distanceToSqr(guide.destination()) > 65536) {
                GUIDES.remove(p);
            } else if (ExpansionPowers.now(p) % 10 == 0) {
                // The direction is horizontal only, and the three particles sit 0.6, 1.2 and 1.8
                // blocks along it, drawn only in loaded chunks the player may use.
                Vec3 dir = guide.destination().subtract(p.position()).multiply(1, 0, 1).normalize();
                for (int i = 1; i <= 3; i++) {
                    Vec3 at = p.position().add(dir.scale(i * 0.6)).add(0, 0.15, 0);
                    if (p.level().hasChunkAt(BlockPos.containing(at))
                            && WorldService.mayUse(p, BlockPos.containing(at))) {
                        p.level().sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Shared liveness test for the wards: alive, not spectating, before until, same epoch and
     * dimension, and standing where WorldService permits.
     */
    private static boolean active(ServerPlayer p, long until, long epoch, String dimension) {
        return p.isAlive() && !p.isSpectator() && ExpansionPowers.now(p) < until
                && epoch == PlayerService.state(p).epoch() && dimension(p).equals(dimension)
                && WorldService.mayUse(p, p.blockPosition());
    }

    /**
     * Each branch carries out one ability. Success feedback at the end runs only for branches that
     * do not return early, and any data or runtime failure becomes a cancel with a data_error
     * message.
     */
    private static void resolve(ServerPlayer p, Plan plan) {
        String id = plan.ability();
        try {
            DoorWaypoints s = state(p);
            if (id.equals(NAV)) {
                s.navigation(point(p, 12_000));
                save(p, s);
                tell(p, "marked", p.blockPosition().toShortString());
            } else if (id.equals(TRAVEL) || id.equals(RETURN)) {
                DoorWaypoints.Point current = id.equals(TRAVEL) ? s.selected(ExpansionPowers.now(p))
                        : s.navigation(ExpansionPowers.now(p));
                // The anchor must be the same one prepare saw, and the path must still be safe,
                // since either can change during the channel.
                if (!Objects.equals(current, plan.point())
                        || !travelSafe(p, plan.destination(), id.equals(TRAVEL) ? 256 : 128)) {
                    tell(p, "unsafe_anchor");
                    SkillFeedback.cancel(p, id, "lotm.door.unsafe_anchor");
                    return;
                }
                Vec3 from = p.position();
                // On a failed move the player is told and the RETURN mark is kept.
                if (!PowerMovement.move(p, plan.destination())) {
                    tell(p, "unsafe_anchor");
                    return;
                }
                // Only RETURN consumes its mark after a successful move; TRAVEL anchors stay for
                // reuse.
                if (id.equals(RETURN)) {
                    s.navigation(null);
                    save(p, s);
                }
                // from is captured before the move so portals appear at both departure and
                // arrival.
                portal(p, from);
                portal(p, p.position());
                tell(p, "arrived", p.blockPosition().toShortString());
            } else if (id.equals(INSTINCT)) {
                DoorWaypoints.Point current = s.selected(ExpansionPowers.now(p));
                if (current == null) {
                    tell(p, "no_anchor");
                } else {
                    // The slot index is shown 1-based. "Ready" needs the anchor in the current
                    // dimension and a safe path within 256 blocks.
                    tell(p, "anchor_status", s.selected() + 1,
                            BlockPos.containing(vec(current)).toShortString(),
                            current.dimension(), current.dimension().equals(dimension(p))
                                    && travelSafe(p, vec(current), 256)
                                    ? Component.translatable("lotm.door.ready")
                                    : Component.translatable("lotm.door.unready"));
                }
            } else if (id.equals(GUIDE)) {
                // The guide lasts 400 now units from resolve and keeps the epoch captured at
                // prepare.
                GUIDES.put(p, new Guide(ExpansionPowers.now(p) + 400, plan.epoch(), dimension(p),
                        plan.destination()));
                // Horizontal offsets and straight-line distance, rounded. For example, from x=10,
                // z=0 to x=40, z=-40 at the same height the player is told 30, -40 and 50.
                tell(p, "bearing", Math.round(plan.destination().x - p.getX()),
                        Math.round(plan.destination().z - p.getZ()),
                        Math.round(p.position().distanceTo(plan.destination())));
            } else if (id.equals(SENSE)) {
                // Counts the four horizontal neighbors that safePoint accepts, giving 0 to 4.
                int open = 0;
                for (Vec3 delta : List.of(new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1))) {
                    if (ExpansionPowers.safePoint(p, p.position().add(delta))) {
                        open++;
                    }
                }
                tell(p, "exits_read", open);
            } else if (id.equals(SKY)) {
                // Time of day is the clock mod 24000, and the day index is the clock divided by
                // 24000, mod 8. For example, a clock of 50_000 gives 2000 and 2.
                tell(p, "sky_read", dimension(p), Math.floorMod(p.level().getOverworldClockTime(), 24000),
                        yes(p.level().isRaining()), yes(p.level().isThundering()),
                        Math.floorMod(p.level().getOverworldClockTime() / 24000, 8),
                        yes(p.level().canSeeSky(p.blockPosition())));
            } else if (id.equals(TRICKS)) {
                // The mode was fixed at prepare, so cycling tricks during the channel does not
                // change this cast. A value outside 0 to 2 throws and ends as a data error.
                switch (plan.mode()) {
                    case 0 -> p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 160, 0));
                    case 1 -> {
                        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 120, 0));
                        p.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 80, 0));
                    }
                    case 2 -> p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 120, 0));
                    default -> throw new IllegalStateException("door_trick_invalid");
                }
                tell(p, "trick_cast", Component.translatable("lotm.door.trick." + plan.mode()));
            } else if (id.equals(HAND)) {
                Entity e = p.level().getEntity(plan.target());
                if (!(e instanceof ItemEntity item) || !itemEligible(p, item)) {
                    tell(p, "no_item");
                    return;
                }
                // Move the item onto the player so the regular pickup rules decide, then put back any leftover.
                Vec3 original = item.position();
                int count = item.getItem().getCount();
                item.setPos(p.position());
                item.playerTouch(p);
                // A surviving item is moved back so it does not stay at the player's feet.
                if (!item.isRemoved()) {
                    item.setPos(original);
                }
                // Any drop in count, or removal, counts as success, so a partial pickup into a
                // nearly full inventory still succeeds.
                if (!item.isRemoved() && item.getItem().getCount() == count) {
                    tell(p, "pickup_denied");
                    return;
                }
            } else if (id.equals(ORBIT)) {
                // Recasting replaces the ward: the old visual ends and a new one gets 3 charges
                // for 120 now units.
                Orbit old = ORBITS.remove(p);
                if (old != null) {
                    SkillActions.end(p, old.visual());
                }
                long visual = SkillActions.start(p, id, ActionVisual.Profile.WARD, "ward",
                        p.getEyePosition(), p.getEyePosition(), 6);
                ORBITS.put(p, new Orbit(ExpansionPowers.now(p) + 120, plan.epoch(), dimension(p), 3, visual));
            } else if (id.equals(COUNTER)) {
                // The page is consumed only now, at resolve, and a page spent or removed during
                // the channel makes this fail.
                ScribeNotebook.Pattern pattern = PlayerService.state(p).revampRevision() > 0
                        ? RevampTransfers.consumeCounterSource(p, plan.page())
                        : ScribePowers.consumeCounterPage(p, plan.page());
                if (pattern == null) {
                    tell(p, "need_attack_page");
                    return;
                }
                // An existing counter is replaced and its visual ended before the new one starts.
                Counter old = COUNTERS.remove(p);
                if (old != null) {
                    SkillActions.end(p, old.visual());
                }
                long visual = SkillActions.start(p, id, ActionVisual.Profile.WARD, "ward",
                        p.getEyePosition(), p.getEyePosition(), 6);
                COUNTERS.put(p, new Counter(ExpansionPowers.now(p) + 160, plan.epoch(), dimension(p), pattern,
                        visual));
                tell(p, "counter_ready", Component.translatable("lotm.scribe.pattern."
                        + pattern.name().toLowerCase(Locale.ROOT)));
            }
            SkillFeedback.success(p, id, p.getEyePosition());
        } catch (IOException | RuntimeException invalid) {
            SkillFeedback.cancel(p, id, "lotm.door.data_error");
            tell(p, "data_error");
        }
    }

    /**
     * The search box is inflated by 8, and itemEligible separately caps distance at 8 blocks (64
     * squared).
     */
    private static ItemEntity nearestItem(ServerPlayer p) {
        return p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(8),
                        e -> itemEligible(p, e)).stream().min(Comparator.comparingDouble(p::distanceToSqr))
                .orElse(null);
    }

    /**
     * Items claimed by another player's target are skipped, while untargeted items or those
     * targeted at this player qualify.
     */
    private static boolean itemEligible(ServerPlayer p, ItemEntity e) {
        return e.isAlive() && !e.hasPickUpDelay()
                && (e.getTarget() == null || e.getTarget().equals(p.getUUID()))
                && p.distanceToSqr(e) <= 64 && p.hasLineOfSight(e)
                && WorldService.mayUse(p, e.blockPosition())
                && ExpansionPowers.lineAllowed(p, p.getEyePosition(), e.position());
    }

    /**
     * Beyond the range, floor and permission checks, the straight path is sampled every quarter
     * block. For example, 10 blocks gives 40 steps and 41 samples, each needing a loaded chunk
     * inside the world border that the player may use.
     */
    public static boolean travelSafe(ServerPlayer p, Vec3 destination, double range) {
        if (destination == null || p.position().distanceToSqr(destination) > range * range
                || !ExpansionPowers.safePoint(p, destination) || !WorldService.mayUse(p, p.blockPosition())) {
            return false;
        }
        int steps = Math.max(1, (int) Math.ceil(p.position().distanceTo(destination) * 4));
        for (int i = 0; i <= steps; i++) {
            BlockPos cell = BlockPos.containing(
                    p.position().lerp(destination, i / (double) steps));
            if (!p.level().hasChunkAt(cell) || !p.level().getWorldBorder().isWithinBounds(cell)
                    || !WorldService.mayUse(p, cell)) {
                return false;
            }
        }
        return true;
    }

    /**
     * At most one order is accepted per now value, and none while PlayerService reports a channel.
     */
    public static void order(ServerPlayer p, String action) {
        if (!eligible(p) || PlayerService.channeling(p)
                || ExpansionPowers.now(p) <= ORDERS.getOrDefault(p, -1L)) {
            return;
        }
        // The time is recorded before any work, so a failing or refused order still uses up this
        // now value.
        ORDERS.put(p, ExpansionPowers.now(p));
        try {
            DoorWaypoints s = state(p);
            if (action.equals("door_trick_next")) {
                s.nextTrick();
                save(p, s);
                tell(p, "trick_cast", Component.translatable("lotm.door.trick." + s.trick()));
                return;
            }
            // Trick cycling works at any eligible level, but anchor actions need level 5 or lower;
            // with eligible requiring at least 5, only level 5 reaches them.
            if (PlayerService.state(p).currentSequence().level() > 5) {
                return;
            }
            if (action.equals("door_anchor_next")) {
                s.next();
                save(p, s);
                tell(p, "anchor_selected", s.selected() + 1);
                return;
            }
            if (!action.equals("door_anchor_mark")) {
                return;
            }
            if (!ExpansionPowers.safePoint(p, p.position())) {
                tell(p, "need_floor");
                return;
            }
            CharacterState c = PlayerService.state(p);
            // Spending 8 from the character state must succeed before the anchor is marked; then
            // both the waypoints and the changed character state are saved.
            if (OccultService.spend(p, c, 8).allowed()) {
                s.mark(point(p, 72_000));
                save(p, s);
                PlayerService.save(p, c);
                tell(p, "marked", p.blockPosition().toShortString());
            } else {
                tell(p, "need_sp");
            }
        } catch (RuntimeException e) {
            tell(p, "data_error");
        }
    }

    /**
     * Returns an empty object for ineligible players. Slots are 1-based, only unexpired anchors
     * among the first three appear, and coordinates are floored. A failure partway may leave
     * earlier fields next to "unavailable".
     */
    public static JsonObject snapshot(ServerPlayer p) {
        JsonObject out = new JsonObject();
        if (!eligible(p)) {
            return out;
        }
        try {
            DoorWaypoints s = state(p);
            out.addProperty("selected", s.selected() + 1);
            out.addProperty("trick", s.trick());
            out.addProperty("orbit", ORBITS.containsKey(p) ? ORBITS.get(p).charges() : 0);
            JsonArray points = new JsonArray();
            for (int i = 0; i < 3; i++) {
                DoorWaypoints.Point point = s.anchor(i, ExpansionPowers.now(p));
                if (point != null) {
                    JsonObject row = new JsonObject();
                    row.addProperty("slot", i + 1);
                    row.addProperty("dimension", point.dimension());
                    row.addProperty("x", (int) Math.floor(point.x()));
                    row.addProperty("y", (int) Math.floor(point.y()));
                    row.addProperty("z", (int) Math.floor(point.z()));
                    points.add(row);
                }
            }
            out.add("anchors", points);
        } catch (RuntimeException e) {
            out.addProperty("unavailable", true);
        }
        return out;
    }

    /**
     * Zero or negative damage and inactive counters are ignored. The pattern comes from the
     * ability PowerDamage reports, and if that has none, from the fire, freeze or lightning damage
     * type.
     */
    public static void counterDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getNewDamage() <= 0) {
            return;
        }
        Counter c = COUNTERS.get(p);
        if (c == null || !active(p, c.until(), c.epoch(), c.dimension())) {
            return;
        }
        ScribeNotebook.Pattern pattern = ScribePowers.SOURCES.get(PowerDamage.ability());
        if (pattern == null && event.getSource().is(DamageTypeTags.IS_FIRE)) {
            pattern = ScribeNotebook.Pattern.FIRE;
        }
        if (pattern == null && event.getSource().is(DamageTypes.FREEZE)) {
            pattern = ScribeNotebook.Pattern.FROST;
        }
        if (pattern == null && event.getSource().is(DamageTypes.LIGHTNING_BOLT)) {
            pattern = ScribeNotebook.Pattern.SHOCK;
        }
        // A mismatch leaves the counter in place for a later hit.
        if (pattern != c.pattern()) {
            return;
        }
        // A match spends the ward once and scales the damage to 40%, so 10 becomes 4.
        COUNTERS.remove(p);
        event.setNewDamage(event.getNewDamage() * 0.4F);
        SkillActions.end(p, c.visual());
        tell(p, "counter_used");
    }

    private static Component yes(boolean value) {
        return Component.translatable(value ? "gui.yes" : "gui.no");
    }

    /**
     * Draws two posts of 9 particles at ±0.6 blocks along the facing's side vector, rising in
     * quarter-block steps to 2, then five lintel particles at height 2 from -0.5 to 0.5.
     */
    private static void portal(ServerPlayer p, Vec3 center) {
        double yaw = Math.toRadians(p.getYRot());
        Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        for (int i = 0; i <= 8; i++) {
            for (double x : new double[]{-0.6, 0.6}) {
                Vec3 at = center.add(right.scale(x)).add(0, i / 4.0, 0);
                p.level().sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            }
        }
        for (int i = -2; i <= 2; i++) {
            Vec3 at = center.add(right.scale(i * 0.25)).add(0, 2, 0);
            p.level().sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Every message goes both to chat and to the overlay, under the "lotm.door." key prefix.
     */
    private static void tell(ServerPlayer p, String key, Object... args) {
        var text = Component.translatable("lotm.door." + key, args);
        p.sendSystemMessage(text);
        p.sendOverlayMessage(text);
    }
}
