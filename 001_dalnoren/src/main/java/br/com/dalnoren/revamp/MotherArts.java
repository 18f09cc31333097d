/*
 * Implements fourteen named Mother abilities for a server player: active casts, passive per-tick
 * effects, and damage, death, drop and experience event handlers. cast rejects unknown ids and
 * treats four passive ids as handled. For the rest it checks readiness, resolves the aimed block
 * and a patient, then dispatches to a helper that usually validates first and pays through
 * FieldArts only once work is certain. PATIENTS holds per-player diagnosis records: tick fills
 * them, treat reads them for a discount, and tick prunes them. Timed state shared between casts
 * and handlers lives in persistent-data keys: stabilized, bark, guard and study_until.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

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
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class MotherArts {
    /**
     * Each constant is both a value cast accepts and the ability key handed on to FieldArts,
     * SpellBolts and PowerDamage.
     */
    public static final String CULTIVATE = "revamp_mother_cultivo", VIGOR = "revamp_mother_vigor",
    WEATHER = "revamp_mother_clima", DIAGNOSE = "revamp_mother_clinica", TREAT = "revamp_mother_tratamento",
            RESCUE = "revamp_mother_socorro", CATALYZE = "revamp_mother_catalise", GARDEN = "revamp_mother_jardim", STUDY = "revamp_mother_estudo",
            ADAPT = "revamp_mother_adaptacao", TOXIN = "revamp_mother_toxina", EARTH = "revamp_mother_terra",
            HABITAT = "revamp_mother_habitat", OAK = "revamp_mother_carvalho";
    /**
     * cast returns false for any id outside this set, so the caller can tell this class did not
     * handle it.
     */
    private static final Set<String> IDS = Set.of(CULTIVATE, VIGOR, WEATHER, DIAGNOSE, TREAT, RESCUE, CATALYZE, GARDEN, STUDY,
            ADAPT, TOXIN, EARTH, HABITAT, OAK);

    /**
     * at is the tick of diagnosis and used marks the treat discount as spent; treat grants the
     * discount only while used is false and at most 1200 ticks have passed since at.
     */
    private record Diagnosis(LivingEntity patient, long at, boolean used) {
    }

    /**
     * Weak keys let a player's records go once the player object is unreachable; each inner
     * LinkedHashMap keeps insertion order so tick can evict the oldest patient first.
     */
    private static final Map<ServerPlayer, LinkedHashMap<UUID, Diagnosis>> PATIENTS = new WeakHashMap<>();

    public static Set<String> ids() {
        return IDS;
    }

    /**
     * Drops every diagnosis for the player; tick builds a new map the next time DIAGNOSE runs.
     */
    public static void clear(ServerPlayer p) {
        PATIENTS.remove(p);
    }

    /**
     * Falls back to the caster when RevampSupport.looked, called with 8, returns no entity, so
     * self-treatment needs no aiming.
     */
    private static LivingEntity patient(ServerPlayer p) {
        var e = RevampSupport.looked(p, 8);
        return e == null ? p : e;
    }

    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id))
            return false;
        // These four work only through tick and the event handlers, so casting them succeeds
        // without a readiness check or any cost.
        if (Set.of(VIGOR, WEATHER, STUDY, DIAGNOSE).contains(id))
            return true;
        // A failed readiness check still returns true, so the id counts as handled after the
        // message.
        if (!FieldArts.ready(p, id)) {
            FieldArts.message(p, "conditions");
            return true;
        }
        // The aimed block and the patient are resolved once here for every branch, including
        // branches that ignore them.
        var hit = ArcaneGeometry.block(p, p.getLookAngle(), 6);
        var at = hit.getBlockPos().immutable();
        var e = patient(p);
        switch (id) {
            case CULTIVATE -> cultivate(p, at);
            case TREAT -> FieldArts.choose(p, id, List.of("suture", "antidote", "calm"), m -> treat(p, e, m));
            case RESCUE -> {
                // An enemy or an ally at full health gets the patient message and is not charged.
                if (!FieldArts.ally(p, e) || e.getHealth() >= e.getMaxHealth()) {
                    FieldArts.message(p, "patient");
                    return true;
                }
                if (FieldArts.pay(p, id)) {
                    // incoming compares this deadline with the patient's level game time and
                    // halves fire and wither damage until it passes.
                    e.getPersistentData().putLong("lotm_mother_stabilized", RevampSupport.now(p) + 80);
                    e.clearFire();
                    FieldArts.success(p, id, e.getEyePosition());
                }
            }
            case CATALYZE -> {
                // Sneaking turns Catalyze into crop growth on the aimed block; otherwise it fires
                // a slowing bolt.
                if (p.isShiftKeyDown())
                    grow(p, at);
                else {
                    var aim = CastAim.capture(p, 12);
                    // Bolt room is checked before paying, so a full bolt slot costs nothing.
                    if (SpellBolts.room(p) && FieldArts.pay(p, id))
                        SpellBolts.launch(p, id, aim, 12, 0.8, t -> {
                            if (FieldArts.target(p, t, 14))
                                t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3));
                        });
                }
            }
            case GARDEN -> garden(p, at);
            case ADAPT -> FieldArts.choose(p, id, List.of("gills", "filter", "insulation"), m -> adapt(p, e, m));
            case TOXIN -> {
                // The aim is captured before the work delay, so the bolt flies where the player
                // looked at cast time; room is rechecked through the work condition.
                var aim = CastAim.capture(p, 12);
                FieldArts.work(p, id, 16, () -> SpellBolts.room(p), () -> {
                    if (FieldArts.pay(p, id))
                        SpellBolts.launch(p, id, aim, 12, 1.2, t -> {
                            // Entities with inverted heal and harm are left unpoisoned.
                            if (FieldArts.target(p, t, 14) && !t.isInvertedHealAndHarm())
                                t.addEffect(new MobEffectInstance(MobEffects.POISON, 80));
                        });
                });
            }
            case EARTH -> burrow(p);
            case HABITAT -> habitat(p, at);
            case OAK -> FieldArts.choose(p, id, List.of("bark", "guardian"), m -> oak(p, m));
            // Reached only if an id in IDS lacks a case above.
            default -> throw new IllegalStateException(id);
        }
        return true;
    }

    private static boolean accessible(ServerPlayer p, BlockPos at) {
        // 64 is 8 squared, so the block centre must lie within 8 blocks of the player.
        return p.level().hasChunkAt(at) && WorldService.mayUse(p, at) && p.distanceToSqr(Vec3.atCenterOf(at)) < 64;
    }

    private static void cultivate(ServerPlayer p, BlockPos at) {
        if (!accessible(p, at))
            return;
        var rows = new ArrayList<BlockPos>();
        // Covers a 2x2 square: at, its east and south neighbours and the south-east corner.
        for (var b : BlockPos.betweenClosed(at, at.east().south())) {
            BlockState soil = p.level().getBlockState(b);
            if (accessible(p, b)
                    && (soil.is(Blocks.FARMLAND) || soil.is(Blocks.DIRT) || soil.is(Blocks.GRASS_BLOCK))
                    && p.level().getBlockState(b.above()).isAir()
                    && ArcaneGeometry.mayPlace(p, b, Blocks.FARMLAND.defaultBlockState())
                    && ArcaneGeometry.mayPlace(p, b.above(), Blocks.WHEAT.defaultBlockState()))
                rows.add(b.immutable());
        }
        // Every tile is validated before paying, so one charge covers all eligible tiles and none
        // are charged when no tile qualifies.
        if (rows.isEmpty() || !FieldArts.pay(p, CULTIVATE))
            return;
        for (var b : rows) {
            // Moisture 7 plants the soil already hydrated; flag 3 updates neighbours and sends the
            // change to clients.
            p.level().setBlock(b, Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7), 3);
            p.level().setBlock(b.above(), Blocks.WHEAT.defaultBlockState(), 3);
        }
        FieldArts.success(p, CULTIVATE, Vec3.atCenterOf(at));
    }

    private static void grow(ServerPlayer p, BlockPos at) {
        var plants = new ArrayList<BlockPos>();
        // Scans the 3x3 square around the aimed block; the size check caps the selection at the
        // first four eligible crops in scan order.
        for (var b : BlockPos.betweenClosed(at.offset(-1, 0, -1), at.offset(1, 0, 1))) {
            var s = p.level().getBlockState(b);
            if (plants.size() < 4 && accessible(p, b) && s.getBlock() instanceof CropBlock crop && !crop.isMaxAge(s)
                    && ArcaneGeometry.mayPlace(p, b, crop.getStateForAge(crop.getAge(s) + 1)))
                plants.add(b.immutable());
        }
        if (plants.isEmpty() || !FieldArts.pay(p, CATALYZE))
            return;
        for (var b : plants) {
            // The state is read again after paying, and age advances by two, clamped to the
            // maximum: age 6 of 7 becomes 7.
            var s = p.level().getBlockState(b);
            var crop = (CropBlock) s.getBlock();
            p.level().setBlock(b, crop.getStateForAge(Math.min(crop.getMaxAge(), crop.getAge(s) + 2)), 3);
            ArcaneGeometry.ring(p, b.below(), .35, 0x80BD64);
        }
        FieldArts.success(p, CATALYZE, Vec3.atCenterOf(at));
    }

    private static void treat(ServerPlayer p, LivingEntity e, String mode) {
        // work keeps checking this mode condition: suture needs missing health, antidote needs
        // poison, and any other mode needs a silence deadline still in the future.
        FieldArts.work(p, TREAT, 40, () -> FieldArts.ally(p, e) && (mode.equals("suture")
                ? e.getHealth() < e.getMaxHealth()
                : mode.equals("antidote") ? e.hasEffect(MobEffects.POISON)
                        : e.getPersistentData().getLongOr("lotm_spell_silence_until", 0) > RevampSupport.now(p)),
                () -> {
                    // With no records, a throwaway map stands in, so no discount applies and
                    // nothing gets stored.
                    LinkedHashMap<UUID, Diagnosis> list = PATIENTS.getOrDefault(p, new LinkedHashMap<>());
                    var d = list.get(e.getUUID());
                    // For example, a diagnosis at tick 1000 gives 85% cost up to tick 2200 if
                    // unused.
                    boolean discount = d != null && !d.used && RevampSupport.now(p) - d.at <= 1200;
                    if (!FieldArts.pay(p, TREAT, discount ? 0.85 : 1))
                        return;
                    if (discount)
                        list.put(e.getUUID(), new Diagnosis(e, d.at, true));
                    if (mode.equals("suture"))
                        FieldArts.heal(p, TREAT, e, 5);
                    else if (mode.equals("antidote"))
                        e.removeEffect(MobEffects.POISON);
                    else
                        e.getPersistentData().remove("lotm_spell_silence_until");
                    FieldArts.success(p, TREAT, e.getEyePosition());
                });
    }

    private static void garden(ServerPlayer p, BlockPos at) {
        // The aimed block's state is captured now; both work and the 600-tick pulse stop once it
        // changes.
        var original = p.level().getBlockState(at);
        FieldArts.work(p, GARDEN, 20,
                () -> accessible(p, at) && p.level().getBlockState(at) == original && ArcaneGeometry.floor(p, at),
                () -> {
                    if (!FieldArts.pay(p, GARDEN))
                        return;
                    var center = Vec3.atCenterOf(at.above());
                    FieldArts.pulse(p, GARDEN, 600,
                            () -> accessible(p, at) && p.level().getBlockState(at) == original,
                            () -> {
                                ArcaneGeometry.ring(p, at, 2, 0x72A65E);
                                // Each pulse hits only the nearest entity within a box inflated by
                                // 4 that passes FieldArts.target with 12 and has line of sight,
                                // for 1 damage.
                                var t = p.level()
                                        .getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(4),
                                                j -> FieldArts.target(p, j, 12)
                                                        && ArcaneGeometry.line(p, center, j.getEyePosition()))
                                        .stream().min(Comparator.comparingDouble(j -> j.distanceToSqr(center)))
                                        .orElse(null);
                                if (t != null) {
                                    PowerDamage.hurt(p, GARDEN, t, 1);
                                    ArcaneGeometry.particles(p, center, t.getEyePosition(), 0x819B50);
                                }
                            }, () -> {
                            });
                    FieldArts.success(p, GARDEN, center);
                });
    }

    private static void adapt(ServerPlayer p, LivingEntity e, String mode) {
        // A second Adapt cannot start while one is active.
        if (!FieldArts.ally(p, e) || FieldArts.active(p, ADAPT)) {
            FieldArts.message(p, "patient");
            return;
        }
        // A Study mark still in the future lowers cost to 75% and stretches duration from 400 to
        // 500 ticks; the mark is removed once payment succeeds.
        boolean studied = p.getPersistentData().getLongOr("lotm_mother_study_until", 0) > RevampSupport.now(p);
        if (!FieldArts.pay(p, ADAPT, studied ? .75 : 1))
            return;
        p.getPersistentData().remove("lotm_mother_study_until");
        // Any mode other than gills or insulation selects regeneration, but filter applies no
        // effect here and instead strips poison on every pulse.
        Holder<MobEffect> effect = mode.equals("gills") ? MobEffects.WATER_BREATHING
                : mode.equals("insulation") ? MobEffects.FIRE_RESISTANCE : MobEffects.REGENERATION;
        if (!mode.equals("filter"))
            e.addEffect(new MobEffectInstance(effect, studied ? 500 : 400));
        // Pulses stop once the patient is no longer an ally; the final callback adds 100 ticks of
        // hunger if the patient is alive in the caster's level.
        FieldArts.pulse(p, ADAPT, studied ? 500 : 400, () -> FieldArts.ally(p, e), () -> {
            if (mode.equals("filter"))
                e.removeEffect(MobEffects.POISON);
        }, () -> {
            if (e.isAlive() && e.level() == p.level())
                e.addEffect(new MobEffectInstance(MobEffects.HUNGER, 100));
        });
        FieldArts.success(p, ADAPT, e.getEyePosition());
    }

    /**
     * Accepts only dirt, grass, stone, sand or gravel with no block entity.
     */
    private static boolean earth(BlockPos at, ServerPlayer p) {
        BlockState b = p.level().getBlockState(at);
        return (b.is(Blocks.DIRT) || b.is(Blocks.GRASS_BLOCK) || b.is(Blocks.STONE) || b.is(Blocks.SAND)
                || b.is(Blocks.GRAVEL)) && p.level().getBlockEntity(at) == null;
    }

    private static void burrow(ServerPlayer p) {
        // The look vector is flattened to the horizontal plane, so the destination is 10 blocks
        // ahead at the starting height.
        var direction = p.getLookAngle().multiply(1, 0, 1).normalize();
        var origin = p.position();
        var destination = origin.add(direction.scale(10));
        FieldArts.work(p, EARTH, 12,
                () -> p.position().distanceToSqr(origin) < 4 && RevampSupport.safe(p, destination)
                        && burrowPath(p, origin, destination),
                () -> {
                    if (FieldArts.pay(p, EARTH) && p.teleportTo(p.level(), destination.x, destination.y, destination.z,
                            java.util.Set.of(), p.getYRot(), p.getXRot(), false)) {
                        ArcaneGeometry.particles(p, origin, destination, 0xB0AA70);
                        FieldArts.success(p, EARTH, destination);
                    }
                });
    }

    static boolean burrowPath(ServerPlayer p, Vec3 from, Vec3 to) {
        // Samples 41 points a quarter block apart along the 10-block line; at each, the block
        // below must be earth, and it and the two blocks above must be permitted, with the upper
        // two breakable and free of block entities.
        for (int n = 0; n <= 40; n++) {
            BlockPos at = BlockPos.containing(from.lerp(to, n / 40.0)).below();
            if (!p.level().hasChunkAt(at) || !WorldService.mayUse(p, at) || !WorldService.mayUse(p, at.above())
                    || !WorldService.mayUse(p, at.above(2))
                    || !earth(at, p)
                    || p.level().getBlockState(at.above()).getDestroySpeed(p.level(), at.above()) < 0
                    || p.level().getBlockState(at.above(2)).getDestroySpeed(p.level(), at.above(2)) < 0
                    || p.level().getBlockEntity(at.above()) != null
                    || p.level().getBlockEntity(at.above(2)) != null)
                return false;
        }
        return true;
    }

    private static void habitat(ServerPlayer p, BlockPos at) {
        if (!accessible(p, at) || !ArcaneGeometry.floor(p, at)) {
            FieldArts.message(p, "ground");
            return;
        }
        var center = Vec3.atCenterOf(at.above());
        FieldArts.work(p, HABITAT, 20,
                () -> accessible(p, at) && ArcaneGeometry.floor(p, at), () -> {
                    if (!FieldArts.pay(p, HABITAT))
                        return;
                    // A one-element array lets the pulse lambda count its own calls.
                    int[] pulses = { 0 };
                    FieldArts.pulse(p, HABITAT, 160, () -> ArcaneGeometry.floor(p, at), () -> {
                        ArcaneGeometry.ring(p, at, 3, 0xA2AA62);
                        // The counter increments once per pulse; only pulses 2 and 5 strike.
                        if (++pulses[0] != 2 && pulses[0] != 5)
                            return;
                        // Up to the three nearest visible targets within 6 blocks (36 is 6
                        // squared) get 30 ticks of slowness at amplifier 2 and 3 damage.
                        for (var t : p.level()
                                .getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(6),
                                        j -> FieldArts.target(p, j, 16) && j.distanceToSqr(center) <= 36
                                                && ArcaneGeometry.line(p, center, j.getEyePosition()))
                                .stream()
                                .sorted(Comparator.comparingDouble(j -> j.distanceToSqr(center))).limit(3)
                                .toList()) {
                            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2));
                            PowerDamage.hurt(p, HABITAT, t, 3);
                        }
                    }, () -> {
                    });
                });
    }

    private static void oak(ServerPlayer p, String mode) {
        if (mode.equals("bark")) {
            if (FieldArts.pay(p, OAK)) {
                // A 6-point reserve that incoming spends while OAK is active; the end callback
                // deletes it.
                p.getPersistentData().putFloat("lotm_mother_bark", 6);
                FieldArts.pulse(p, OAK, 160, () -> true,
                        () -> ArcaneGeometry.ring(p, p.blockPosition().below(), .7, 0xA08C56),
                        () -> p.getPersistentData().remove("lotm_mother_bark"));
            }
            return;
        }
        // The golem appears two blocks south, so that spot needs ground and free space before
        // payment is taken.
        if (!ArcaneGeometry.floor(p, p.blockPosition().south(2).below()))
            return;
        var golem = EntityTypes.IRON_GOLEM.create(p.level(), EntitySpawnReason.EVENT);
        if (golem == null)
            return;
        golem.snapTo(p.position().add(0, 0, 2));
        if (!p.level().noCollision(golem) || !FieldArts.pay(p, OAK))
            return;
        // These tags and flags make harvested ignore the golem and make drops and xp strip its
        // loot.
        golem.entityTags().add("lotm_summoned");
        golem.entityTags().add("lotm_owned");
        golem.getPersistentData().putBoolean("lotm_field_no_loot", true);
        golem.getPersistentData().putBoolean("lotm_field_temporary", true);
        golem.setPlayerCreated(true);
        if (!p.level().addFreshEntity(golem))
            return;
        // Every pulse retargets the golem to the nearest valid foe within 10 blocks; it is
        // discarded at the end, or once it dies, changes level or stands where the player may not
        // act.
        FieldArts.pulse(p, OAK, 240, () -> golem.isAlive() && golem.level() == p.level()
                && WorldService.mayUse(p, golem.blockPosition()), () -> {
                    var foe = p.level().getEntitiesOfClass(LivingEntity.class, golem.getBoundingBox().inflate(10),
                            j -> FieldArts.target(p, j, 20)).stream()
                            .min(Comparator.comparingDouble(golem::distanceToSqr)).orElse(null);
                    golem.setTarget(foe);
                }, golem::discard);
    }

    public static void tick(ServerPlayer p) {
        // Runs every 20 ticks and records the patient, or the player when the patient is not an
        // ally.
        if (RevampSupport.now(p) % 20 == 0 && FieldArts.has(p, DIAGNOSE) && WorldService.mayUse(p, p.blockPosition())) {
            var e = patient(p);
            if (!FieldArts.ally(p, e))
                e = p;
            LinkedHashMap<UUID, Diagnosis> records = PATIENTS.computeIfAbsent(p, k -> new LinkedHashMap<>());
            // Removing before re-inserting moves this patient to the newest slot; the loop then
            // evicts the oldest so at most three records remain after the put.
            var previous = records.remove(e.getUUID());
            while (records.size() >= 3)
                records.remove(records.keySet().iterator().next());
            boolean used = previous != null && previous.used && RevampSupport.now(p) - previous.at < 100;
            records.put(e.getUUID(),
                    new Diagnosis(e, used ? previous.at : RevampSupport.now(p), used));
        }
        if (RevampSupport.now(p) % 20 == 0 && FieldArts.has(p, WEATHER)
                && WorldService.mayUse(p, p.blockPosition())) {
            // Thaws 40 frozen ticks per second; in rain, fire is cleared and a 25-tick hidden
            // speed effect outlasts the 20-tick interval, so it stays unbroken.
            p.setTicksFrozen(Math.max(0, p.getTicksFrozen() - 40));
            if (p.level().isRainingAt(p.blockPosition())) {
                p.clearFire();
                p.addEffect(new MobEffectInstance(MobEffects.SPEED, 25, 0, false, false));
            }
        }
        var list = PATIENTS.get(p);
        if (list != null) {
            // Drops records older than 1200 ticks, records for dead patients and records for
            // patients in another level.
            list.values().removeIf(d -> RevampSupport.now(p) - d.at > 1200 || !d.patient.isAlive()
                    || d.patient.level() != p.level());
            if (list.isEmpty())
                PATIENTS.remove(p);
        }
    }

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        var e = event.getEntity();
        // The stabilized check covers any living entity, not only players.
        if (e.getPersistentData().getLongOr("lotm_mother_stabilized", 0) > e.level().getGameTime()
                && (event.getSource().is(DamageTypeTags.IS_FIRE) || event.getSource().is(DamageTypes.WITHER)))
            event.setAmount(event.getAmount() * .5f);
        // Bark and Vigor apply only to players, and skip armor-bypassing and scripted damage.
        if (!(e instanceof ServerPlayer p) || event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)
                || PowerDamage.scripted())
            return;
        if (FieldArts.has(p, OAK) && FieldArts.active(p, OAK)) {
            float reserve = p.getPersistentData().getFloatOr("lotm_mother_bark", 0);
            // For example, a reserve of 6 against a 4-point hit leaves 0 damage and 2 reserve; a
            // following 5-point hit then deals 3.
            float absorbed = Math.min(reserve, event.getAmount());
            event.setAmount(event.getAmount() - absorbed);
            p.getPersistentData().putFloat("lotm_mother_bark", reserve - absorbed);
        }
        // Sneaking cuts a hit by 20%, then the guard key blocks the cut for the next 100 ticks.
        if (FieldArts.has(p, VIGOR) && p.isShiftKeyDown()
                && p.getPersistentData().getLongOr("lotm_mother_guard", 0) <= RevampSupport.now(p)) {
            event.setAmount(event.getAmount() * .8f);
            p.getPersistentData().putLong("lotm_mother_guard", RevampSupport.now(p) + 100);
        }
    }

    /**
     * Lowest priority runs after other handlers, so a death cancelled elsewhere is skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void harvested(LivingDeathEvent event) {
        if (event.isCanceled())
            return;
        // Credit goes to the killing player, the owner of a BioCreature, or the player who owns a
        // tamed killer.
        var source = event.getSource().getEntity();
        ServerPlayer p = null;
        if (source instanceof ServerPlayer player)
            p = player;
        else if (source instanceof BioCreature body)
            p = body.owner();
        else if (source instanceof TamableAnimal tame && tame.getOwner() instanceof ServerPlayer owner)
            p = owner;
        // Owned, summoned, tamed, temporary, scripted and similarly marked mobs never count as
        // harvests.
        if (p == null || !p.isAlive() || p.isSpectator() || !(event.getEntity() instanceof Mob victim)
                || victim.level() != p.level() || !WorldService.mayUse(p, victim.blockPosition())
                || victim instanceof BioCreature
                || victim instanceof TamableAnimal tame && tame.isTame()
                || !Collections.disjoint(victim.entityTags(), Set.of("lotm_owned", "lotm_summoned", "lotm_training", "lotm_service_npc"))
                || victim.getPersistentData().getBooleanOr("lotm_field_temporary", false)
                || victim.getPersistentData().getBooleanOr("lotm_combat_actor", false)
                || victim.getPersistentData().contains("lotm_revamp_threads_prior")
                || victim.getPersistentData().contains("lotm_funeral_echo"))
            return;
        if (!FieldArts.has(p, STUDY)
                && !RevampModules.acquired(PlayerService.state(p), "revamp_mother_hibridos"))
            return;
        // The processed flag ensures each victim is harvested at most once.
        if (victim.getPersistentData().getBooleanOr("lotm_mother_processed", false))
            return;
        victim.getPersistentData().putBoolean("lotm_mother_processed", true);
        if (FieldArts.has(p, STUDY))
            p.getPersistentData().putLong("lotm_mother_study_until", RevampSupport.now(p) + 1200);
        BiologicalLab.harvest(p);
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        // Clears the loot of entities flagged as temporary summons, such as the Oak golem.
        if (event.getEntity().getPersistentData().getBooleanOr("lotm_field_no_loot", false))
            event.getDrops().clear();
    }

    @SubscribeEvent
    public static void xp(LivingExperienceDropEvent event) {
        // Drops no experience for the same flagged entities.
        if (event.getEntity().getPersistentData().getBooleanOr("lotm_field_no_loot", false))
            event.setDroppedExperience(0);
    }

    /**
     * Only static members; no instances.
     */
    private MotherArts() {
    }
}
