/*
 * Runs the server side of a family of Abyss powers, keeping per-player state in four weak maps and
 * in the player's persistent data. cast checks an id and hands each active power to FieldArts
 * helpers that handle readiness, cost, channelling, pulses and projectiles. tick expires intent,
 * desire and seed records on every call, and on ticks divisible by 20 it refreshes the pursuit and
 * instinct reads and the malice hint. The two damage event handlers record attackers as intent,
 * detonate seeds early, and add or reduce damage according to which powers are active. clear drops
 * the in-memory entries and three persistent keys for one player.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SpellBolts;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Implements Abyss invocations, passives, and Seed of Desire observation detection. */
public final class AbyssArts {
    /**
     * Ability ids. cast matches them exactly, and the same strings are used as FieldArts keys for
     * readiness, cost and active state.
     */
    public static final String INSTINCT = "revamp_abyss_instinto";
    public static final String WEAPON = "revamp_abyss_repertorio";
    public static final String INFILTRATE = "revamp_abyss_infiltracao";
    public static final String COLD = "revamp_abyss_sangue_frio";
    public static final String TRAITS = "revamp_abyss_atributos";
    public static final String PATTERN = "revamp_abyss_padrao";
    public static final String PURSUIT = "revamp_abyss_ritual";
    public static final String FORM = "revamp_abyss_forma";
    public static final String MALICE = "revamp_abyss_malicia";
    public static final String WORD = "revamp_abyss_linguagem";
    public static final String SULFUR = "revamp_abyss_chama";
    public static final String EMOTION = "revamp_abyss_emocao";
    public static final String SEED = "revamp_abyss_semente";
    public static final String BLOODLINE = "revamp_abyss_linhagem";

    /**
     * Gate for cast. Set.of throws during class initialisation if two ids are ever equal, so the
     * constants must stay distinct.
     */
    private static final Set<String> IDS = Set.of(INSTINCT, WEAPON, INFILTRATE, COLD, TRAITS, PATTERN, PURSUIT, FORM,
            MALICE, WORD, SULFUR, EMOTION, SEED, BLOODLINE);
    /**
     * Per player, the attackers seen dealing damage, keyed by attacker UUID. The LinkedHashMap
     * keeps insertion order, which the 32-entry eviction in observed relies on.
     */
    private static final Map<ServerPlayer, Map<UUID, Intent>> INTENTS = new WeakHashMap<>();
    /**
     * Desire marks made by EMOTION. tick removes an entry once its expiry passes or the target
     * leaves range.
     */
    private static final Map<ServerPlayer, Desire> DESIRES = new WeakHashMap<>();
    /**
     * Holds at most one armed seed per player. detonate compares entries by reference to tell a
     * current seed from a replaced one.
     */
    private static final Map<ServerPlayer, Desire> SEEDS = new WeakHashMap<>();
    /**
     * UUID looked at during the previous 20-tick sample. An instinct read needs the same entity in
     * two samples in a row.
     */
    private static final Map<ServerPlayer, UUID> READ = new WeakHashMap<>();

    /**
     * actions counts observed hits and is capped at 3 in observed. at is the tick of the latest
     * hit.
     */
    private record Intent(net.minecraft.world.entity.LivingEntity actor, int actions, long at) {}
    /**
     * until is an absolute game tick, not a duration.
     */
    private record Desire(net.minecraft.world.entity.LivingEntity target, long until, int fed) {}

    public static Set<String> ids() {
        return IDS;
    }

    /**
     * Leaves lotm_abyss_pattern, lotm_abyss_parry and the cooldown keys untouched; only the
     * pursuit and read keys are removed.
     */
    public static void clear(ServerPlayer p) {
        INTENTS.remove(p);
        DESIRES.remove(p);
        SEEDS.remove(p);
        READ.remove(p);
        p.getPersistentData().remove("lotm_abyss_pursuit");
        p.getPersistentData().remove("lotm_abyss_read_target");
        p.getPersistentData().remove("lotm_abyss_read_health");
    }

    /**
     * Drops one of three traits based on the UUID hash, so the result is stable for a player.
     * floorMod keeps the index in 0..2 even for negative hashes; for example a hash of -7 gives 2,
     * which leaves hellfire and slow_word.
     */
    public static List<String> traits(UUID id) {
        int absent = Math.floorMod(id.hashCode(), 3);
        List<String> all = List.of("hellfire", "slow_word", "toxic_smoke");
        return java.util.stream.IntStream.range(0, 3).filter(i -> i != absent).mapToObj(all::get).toList();
    }

    /**
     * Returns false only for an unknown id. For known ids it returns true even when nothing
     * happens, and failures are reported to the player through FieldArts.message.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) {
            return false;
        }
        // Passive ids skip the readiness check and payment; their effects live in tick and the
        // damage handlers.
        if (Set.of(INSTINCT, COLD, MALICE, PURSUIT).contains(id)) {
            return true; // Passives are accepted without consuming a powered cast.
        }
        // Checked before ready, so casting FORM a second time ends an active form without going
        // through the readiness check.
        if (id.equals(FORM) && FieldArts.active(p, id)) {
            FieldArts.stop(p, id);
            return true;
        }
        if (!FieldArts.ready(p, id)) {
            FieldArts.message(p, "conditions");
            return true;
        }
        switch (id) {
            case WEAPON -> { // Improves the held damageable item; sneaking picks the parry stance.
                if (!p.getMainHandItem().isDamageableItem()) {
                    FieldArts.message(p, "tool");
                    return true;
                }
                if (FieldArts.pay(p, id)) {
                    // incoming reads this flag. If set, the stance reduces the next incoming hit;
                    // if not, it adds damage to the next melee hit. Either way the stance ends.
                    p.getPersistentData().putBoolean("lotm_abyss_parry", p.isShiftKeyDown());
                    // The stance lasts 160 ticks and ends early if the main-hand item stops being
                    // damageable, for example after a swap.
                    FieldArts.pulse(p, id, 160, () -> p.getMainHandItem().isDamageableItem(), () -> {},
                            () -> {});
                    FieldArts.message(p, "weapon_ready");
                }
                return true;
            }
            case INFILTRATE -> { // Moves three blocks horizontally along the look direction.
                // Zeroing y keeps the move horizontal. When looking straight up or down the
                // horizontal part is near zero, Vec3.normalize returns the zero vector, and the
                // move is empty.
                Vec3 move = p.getLookAngle().multiply(1, 0, 1).normalize().scale(3);
                FieldArts.move(p, id, move);
                return true;
            }
            case TRAITS -> { // Lets the player pick one of their two innate traits.
                // choose only offers the player's own two traits, and trait checks the chosen mode
                // again.
                FieldArts.choose(p, id, traits(p.getUUID()), mode -> trait(p, mode));
                return true;
            }
            case FORM -> { // Channels, then maintains the anomaly form while spirituality lasts.
                // A 20-tick channel comes first; payment happens only after it completes. The
                // 240-tick pulse then spends 2.5 spirituality each time it runs and stops the form
                // when spend fails.
                FieldArts.work(p, id, 20, () -> true, () -> {
                    if (!FieldArts.pay(p, id)) {
                        return;
                    }
                    FieldArts.pulse(p, id, 240, () -> true, () -> {
                        if (!RevampSupport.spend(p, 2.5)) {
                            FieldArts.stop(p, id);
                            return;
                        }
                        Vec3 pos = p.getEyePosition();
                        ArcaneGeometry.particles(p, pos.add(-.3, .1, 0), pos.add(-.5, .8, 0), 0x952b38);
                        ArcaneGeometry.particles(p, pos.add(.3, .1, 0), pos.add(.5, .8, 0), 0x952b38);
                    }, () -> {});
                    FieldArts.success(p, id, p.position());
                });
                return true;
            }
            case WORD -> { // Selects which single-target word to pronounce.
                FieldArts.choose(p, id, List.of("slow_word", "corrode_word", "death_word"),
                        mode -> word(p, mode));
                return true;
            }
            case SULFUR -> { // Sneaking wreathes attacks in flame; otherwise fires a bolt that splashes nearby targets.
                if (p.isShiftKeyDown()) {
                    if (FieldArts.pay(p, id)) {
                        FieldArts.pulse(p, id, 160, () -> true, () -> ArcaneGeometry.particles(p,
                                p.getEyePosition(), p.getEyePosition().add(p.getLookAngle()), 0xc16d32), () -> {});
                    }
                    return true;
                }
                // The aim is captured at cast time, so the bolt follows where the player looked
                // when casting, not where they look after the 20-tick channel.
                CastAim aim = CastAim.capture(p, 24);
                FieldArts.work(p, id, 20, () -> SpellBolts.room(p), () ->
                        FieldArts.projectile(p, id, aim, 24, t -> {
                            // The primary target takes 6. Other living entities within 2 blocks of
                            // its box take 3 each, provided they pass the 26-block target check
                            // and have a clear line from the primary target's eyes.
                            PowerDamage.hurt(p, id, t, 6.0F);
                            // Weaker secondary fire hits nearby targets in line of sight.
                            for (net.minecraft.world.entity.LivingEntity other : p.level()
                                    .getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                                    t.getBoundingBox().inflate(2.0), a -> a != t
                                            && FieldArts.target(p, a, 26) && ArcaneGeometry.line(p,
                                            t.getEyePosition(), a.getEyePosition()))) {
                                PowerDamage.hurt(p, id, other, 3.0F);
                            }
                        }));
                return true;
            }
            case EMOTION -> { // Marks the target's desire and weakens it.
                LivingEntity e = RevampSupport.looked(p, 12);
                if (!FieldArts.target(p, e, 12)) {
                    FieldArts.message(p, "target");
                    return true;
                }
                if (FieldArts.pay(p, id)) {
                    // The mark expires 120 ticks after casting. tick drops it sooner if
                    // FieldArts.entity fails at 24 blocks.
                    DESIRES.put(p, new Desire(e, RevampSupport.now(p) + 120L, 0));
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0));
                    FieldArts.message(p, "desire_marked");
                    FieldArts.success(p, id, e.getEyePosition());
                }
                return true;
            }
            case SEED -> { // Replaces any previous incubation and arms only for the target.
                LivingEntity e = RevampSupport.looked(p, 12);
                if (!FieldArts.target(p, e, 12)) {
                    FieldArts.message(p, "target");
                    return true;
                }
                if (FieldArts.pay(p, id)) {
                    // Casting a seed also clears the player's desire mark. The seed is armed for
                    // 60 ticks; it detonates at expiry in tick, or sooner in observed when its
                    // target deals damage.
                    DESIRES.remove(p);
                    SEEDS.put(p, new Desire(e, RevampSupport.now(p) + 60L, 0));
                    FieldArts.message(p, "seed");
                    FieldArts.success(p, id, e.getEyePosition());
                    if (e instanceof ServerPlayer q) {
                        FieldArts.message(q, "seed_warning");
                    }
                }
                return true;
            }
            case BLOODLINE -> { // The player's UUID decides between a stealth burst and a decoy.
                // Parity of the UUID hash picks the branch: even gives the stealth pulse, odd
                // gives the decoy. A hash of 5, for example, gives the decoy.
                if (Math.floorMod(p.getUUID().hashCode(), 2) == 0) {
                    if (FieldArts.pay(p, id)) {
                        // Each pulse reapplies 25-tick Speed II and Invisibility, so the effects
                        // persist only while the 100-tick pulse keeps running.
                        FieldArts.pulse(p, id, 100, () -> true, () -> {
                            p.addEffect(new MobEffectInstance(MobEffects.SPEED, 25, 1));
                            p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 25, 0));
                            ArcaneGeometry.ring(p, p.blockPosition().below(), .4, 0x44264f);
                        }, () -> {});
                    }
                    return true;
                }
                decoy(p);
                return true;
            }
            case PATTERN -> { // Anchors an exact living UUID rather than a reusable coordinate.
                LivingEntity e = RevampSupport.looked(p, 12);
                if (!FieldArts.target(p, e, 12)) {
                    FieldArts.message(p, "target");
                    return true;
                }
                if (FieldArts.pay(p, id)) {
                    // incoming compares the stored UUID string with the struck entity. The key is
                    // removed by the pulse's end callback.
                    p.getPersistentData().putString("lotm_abyss_pattern", e.getUUID().toString());
                    FieldArts.pulse(p, id, 240, () -> FieldArts.entity(p, e, 16), () -> ArcaneGeometry.ring(p,
                            e.blockPosition().below(), .4, 0xa75048),
                            () -> p.getPersistentData().remove("lotm_abyss_pattern"));
                    FieldArts.success(p, id, e.getEyePosition());
                }
                return true;
            }
            default -> throw new IllegalStateException(id);
        }
    }

    /**
     * Ignores any mode outside this player's two UUID-derived traits, since the callback only
     * receives a string.
     */
    private static void trait(ServerPlayer p, String mode) {
        if (!traits(p.getUUID()).contains(mode)) {
            return;
        }
        CastAim aim = CastAim.capture(p, 16);
        FieldArts.work(p, TRAITS, 12, () -> SpellBolts.room(p), () ->
                FieldArts.projectile(p, TRAITS, aim, 16, t -> {
                    PowerDamage.hurt(p, TRAITS, t, 5.0F);
                    // slow_word applies Slowness II; the other traits apply Slowness I.
                    t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, mode.equals("slow_word") ? 1 : 0));
                    if (mode.equals("hellfire")) {
                        t.igniteForSeconds(2);
                    }
                    // Entities with inverted heal and harm, the undead, are skipped for poison.
                    if (mode.equals("toxic_smoke") && !t.isInvertedHealAndHarm()) {
                        t.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0));
                    }
                }));
    }

    private static void word(ServerPlayer p, String mode) {
        // The target is resolved once, when casting. The 16-tick channel keeps checking that it
        // stays a valid target within 12 blocks, and payment happens only after the channel.
        LivingEntity e = RevampSupport.looked(p, 12);
        FieldArts.work(p, WORD, 16, () -> FieldArts.target(p, e, 12), () -> {
            if (!FieldArts.pay(p, WORD)) {
                return;
            }
            switch (mode) {
                case "slow_word" -> e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
                case "corrode_word" -> {
                    if (e.hasEffect(MobEffects.RESISTANCE)) {
                        e.removeEffect(MobEffects.RESISTANCE);
                    } else {
                        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
                    }
                }
                // Deals 7 below a quarter of max health, otherwise 6. With max health 20, a target
                // at 4.5 health takes 7 and one at 5 takes 6.
                case "death_word" -> PowerDamage.hurt(p, WORD, e, e.getHealth() < e.getMaxHealth() * .25 ? 7 : 6);
                default -> throw new IllegalArgumentException(mode);
            }
            ArcaneGeometry.particles(p, p.getEyePosition(), e.getEyePosition(), 0xab4b56);
        });
    }

    /**
     * Picks the newest intent younger than 1200 ticks whose actor is within 24 blocks and has no
     * active anti-divination window. It makes that actor glow for 25 ticks, which is longer than
     * the 20-tick refresh, so the glow stays continuous while the intent holds.
     */
    private static void pursuit(ServerPlayer p) {
        Intent latest = INTENTS.getOrDefault(p, Map.of()).values().stream()
                .filter(v -> RevampSupport.now(p) - v.at < 1200 && FieldArts.entity(p, v.actor, 24)
                        && v.actor.getPersistentData().getLongOr("lotm_anti_divination_until", 0L)
                        <= RevampSupport.now(p))
                .max(java.util.Comparator.comparingLong(Intent::at)).orElse(null);
        if (latest != null) {
            latest.actor.addEffect(new MobEffectInstance(MobEffects.GLOWING, 25, 0));
            p.getPersistentData().putString("lotm_abyss_pursuit", latest.actor.getUUID().toString());
        } else {
            p.getPersistentData().remove("lotm_abyss_pursuit");
        }
    }

    /**
     * The identity check stops a seed that was replaced or already consumed from firing twice. The
     * seed is removed before the ability and range checks, so a seed that fails them is spent
     * without doing damage.
     */
    private static void detonate(ServerPlayer p, Desire seed) {
        if (SEEDS.get(p) != seed) {
            return;
        }
        SEEDS.remove(p);
        if (!FieldArts.has(p, SEED) || !FieldArts.target(p, seed.target, 24)) {
            return;
        }
        PowerDamage.hurt(p, SEED, seed.target, 7.0F);
        FieldArts.success(p, SEED, seed.target.getEyePosition());
    }

    /**
     * Places a pumpkin-headed armor stand 2 blocks ahead on the horizontal look direction and
     * marks it as temporary with no loot. Payment is taken only after the collision check, so a
     * blocked spot costs nothing.
     */
    private static void decoy(ServerPlayer p) {
        net.minecraft.world.entity.decoration.ArmorStand stand =
                net.minecraft.world.entity.EntityTypes.ARMOR_STAND.create(p.level(),
                net.minecraft.world.entity.EntitySpawnReason.EVENT);
        // EntityType.create may return null; in that case nothing is spawned and nothing is paid.
        if (stand == null) {
            return;
        }
        stand.snapTo(p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(2)));
        stand.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CARVED_PUMPKIN));
        stand.getPersistentData().putBoolean("lotm_field_no_loot", true);
        stand.getPersistentData().putBoolean("lotm_field_temporary", true);
        if (!p.level().noCollision(stand) || !FieldArts.pay(p, BLOODLINE)) {
            return;
        }
        p.level().addFreshEntity(stand);
        // Maps each redirected mob to its previous target, which the filter below guarantees is
        // the player.
        java.util.HashMap<net.minecraft.world.entity.Mob, net.minecraft.world.entity.LivingEntity> prior =
                new java.util.HashMap<>();
        // Only mobs within 8 blocks of the stand that pass the 12-block target check and are
        // currently targeting the player are redirected.
        for (net.minecraft.world.entity.Mob mob : p.level().getEntitiesOfClass(
                net.minecraft.world.entity.Mob.class, stand.getBoundingBox().inflate(8), m ->
                FieldArts.target(p, m, 12) && m.getTarget() == p)) {
            prior.put(mob, mob.getTarget());
            mob.setTarget(stand);
        }
        FieldArts.pulse(p, BLOODLINE, 120, () -> stand.isAlive(), () -> ArcaneGeometry.ring(p,
                stand.blockPosition().below(), .6, 0x6D425F), () -> {
                    prior.forEach((m, t) -> { // Restores only threat assignments this route created.
                        if (m.getTarget() == stand) {
                            // If the previous target has died, the mob is left with no target
                            // rather than a dead one.
                            m.setTarget(t.isAlive() ? t : null);
                        }
                    });
                    // The stand is discarded when the pulse ends, including when it ends because
                    // the stand died.
                    stand.discard();
                });
    }

    /**
     * tick expects a call on every server tick, because the 20- and 100-tick gates below compare
     * the time modulo exactly.
     */
    public static void tick(ServerPlayer p) {
        Map<UUID, Intent> rows = INTENTS.get(p);
        if (rows != null) {
            // Drops intents older than 1200 ticks, intents whose actor is dead, and intents whose
            // actor is in another level than the player.
            rows.values().removeIf(v -> RevampSupport.now(p) - v.at > 1200
                    || !v.actor.isAlive() || v.actor.level() != p.level());
            if (rows.isEmpty()) {
                INTENTS.remove(p);
            }
        }
        // Returning null from computeIfPresent removes the mark.
        DESIRES.computeIfPresent(p, (a, d) -> d.until > RevampSupport.now(p)
                && FieldArts.entity(p, d.target, 24) ? d : null);
        Desire seed = SEEDS.get(p);
        if (seed != null) {
            // A seed is discarded without effect if the owner loses SEED or the target leaves the
            // 24-block range. Otherwise it detonates once the current tick reaches until.
            if (!FieldArts.has(p, SEED) || !FieldArts.entity(p, seed.target, 24)) {
                SEEDS.remove(p);
            } else if (RevampSupport.now(p) >= seed.until) {
                detonate(p, seed);
            }
        }
        // Everything below runs only once every 20 ticks.
        if (RevampSupport.now(p) % 20L != 0L) {
            return;
        }
        if (FieldArts.has(p, PURSUIT)) {
            pursuit(p);
        } else {
            p.getPersistentData().remove("lotm_abyss_pursuit");
        }
        if (!FieldArts.has(p, INSTINCT)) {
            return;
        }
        LivingEntity e = RevampSupport.looked(p, 12);
        // READ.put returns the previous sample, and WeakHashMap accepts the null stored when
        // nothing is looked at. Seeing entity A at tick 40 and again at tick 60 records A's UUID
        // and health.
        UUID previous = READ.put(p, e == null ? null : e.getUUID());
        if (e != null && e.getUUID().equals(previous) && FieldArts.target(p, e, 12)) {
            p.getPersistentData().putString("lotm_abyss_read_target", e.getUUID().toString());
            p.getPersistentData().putFloat("lotm_abyss_read_health", e.getHealth());
        }
        // 100 is a multiple of 20, so this check is reachable past the gate above. It draws a
        // particle line to the nearest visible mob within 12 blocks that is targeting the player.
        if (FieldArts.has(p, MALICE) && RevampSupport.now(p) % 100L == 0L) {
            net.minecraft.world.entity.Mob threat = p.level().getEntitiesOfClass(
                    net.minecraft.world.entity.Mob.class, p.getBoundingBox().inflate(12),
                    m -> m.getTarget() == p && RevampSupport.visible(p, m, 12)).stream()
                    .min(java.util.Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
            if (threat != null) {
                ArcaneGeometry.particles(p, p.getEyePosition(), threat.getEyePosition(), 0xa75048);
            }
        }
    }
    /**
     * Runs after health damage has been applied. It ignores zero health damage and any source that
     * is not a living entity in a server level.
     */
    @SubscribeEvent
    public static void observed(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0
                || !(event.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity actor)
                || !(actor.level() instanceof ServerLevel level)) {
            return;
        }
        // Iterates over a copy because detonate removes entries from SEEDS. A seed fires when its
        // target is the attacker, in the owner's level, before its expiry.
        for (java.util.Map.Entry<ServerPlayer, Desire> entry : java.util.List.copyOf(SEEDS.entrySet())) {
            if (entry.getKey().level() == level && entry.getValue().target == actor
                    && entry.getValue().until > RevampSupport.now(entry.getKey())) {
                detonate(entry.getKey(), entry.getValue());
            }
        }
        if (PowerDamage.scripted()) {
            return; // Scripted damage is not recorded as intent.
        }
        for (ServerPlayer p : level.players()) {
            if (!FieldArts.has(p, INSTINCT) || !FieldArts.target(p, actor, 16)
                    || event.getEntity() != p && !RevampSupport.visible(p, event.getEntity(), 16)) {
                continue;
            }
            Map<UUID, Intent> rows = INTENTS.computeIfAbsent(p, k -> new LinkedHashMap<>());
            // At 32 entries a new attacker evicts the first-inserted one. Re-putting an existing
            // key keeps its original position, so eviction follows first sighting, not latest
            // activity.
            if (rows.size() >= 32 && !rows.containsKey(actor.getUUID())) {
                rows.remove(rows.keySet().iterator().next());
            }
            Intent old = rows.get(actor.getUUID());
            // actions counts up 1, 2, 3 and stays at 3, while at is reset to the current tick.
            rows.put(actor.getUUID(), new Intent(actor, old == null ? 1 : Math.min(3, old.actions + 1), RevampSupport.now(p)));
        }
    }

    /**
     * Has two independent halves. The first raises damage when a player hits a target directly
     * within 4 blocks. The second reduces damage when the victim is a player, so a
     * player-versus-player hit can pass through both.
     */
    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (event.getSource().getEntity() instanceof ServerPlayer p
                && event.getSource().getDirectEntity() == p && !PowerDamage.scripted()
                && FieldArts.target(p, event.getEntity(), 4)) {
            // Each active power adds 2. Weapon, form and sulfur together give 6, which is capped
            // to 5; adding instinct makes the total bonus 6.
            float bonus = 0.0F;
            // The non-parry weapon stance is spent on this hit and costs one point of durability.
            if (FieldArts.has(p, WEAPON) && FieldArts.active(p, WEAPON)
                    && !p.getPersistentData().getBooleanOr("lotm_abyss_parry", false)) {
                bonus += 2.0F;
                FieldArts.stop(p, WEAPON);
                p.getMainHandItem().hurtAndBreak(1, p, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
            }
            if (FieldArts.has(p, FORM) && FieldArts.active(p, FORM)) {
                bonus += 2.0F;
            }
            if (FieldArts.has(p, SULFUR) && FieldArts.active(p, SULFUR)) {
                bonus += 2.0F;
                event.getEntity().igniteForSeconds(2);
            }
            // Applies only to the entity whose UUID was anchored, and spends the pattern.
            if (FieldArts.has(p, PATTERN) && FieldArts.active(p, PATTERN) && event.getEntity().getUUID().toString()
                    .equals(p.getPersistentData().getStringOr("lotm_abyss_pattern", ""))) {
                bonus += 2.0F;
                FieldArts.stop(p, PATTERN);
            }
            float instinct = 0.0F;
            // Player attacks on targets below a quarter of max health gain 1, at most once per 20
            // ticks.
            if (event.getSource().is(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK)
                    && FieldArts.has(p, INSTINCT) && event.getEntity().getHealth()
                    < event.getEntity().getMaxHealth() * .25F
                    && p.getPersistentData().getLongOr("lotm_abyss_instinct_ready",
            0) <= RevampSupport.now(p)) {
                instinct = 1.0F;
                p.getPersistentData().putLong("lotm_abyss_instinct_ready", RevampSupport.now(p) + 20L);
            }
            // Only the summed bonus is capped; the instinct bonus is added on top.
            event.setAmount(event.getAmount() + Math.min(5.0F, bonus) + instinct);
        }
        // The reductions skip armor-bypassing damage and scripted damage.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)
                || PowerDamage.scripted()) {
            return;
        }
        if (FieldArts.has(p, FORM) && FieldArts.active(p, FORM)) {
            // Reductions multiply in order: a 10-damage hit becomes 8 after the form and 4.8 after
            // a parry.
            event.setAmount(event.getAmount() * .8F);
        }
        if (FieldArts.has(p, WEAPON) && FieldArts.active(p, WEAPON)
                && p.getPersistentData().getBooleanOr("lotm_abyss_parry", false)) {
            FieldArts.stop(p, WEAPON); // A parry absorbs part of the hit and ends the stance.
            event.setAmount(event.getAmount() * .6F);
        }
        // The threshold is checked on the amount after reductions, so a 5-damage hit reduced to
        // 2.4 still triggers two ticks of composure.
        if (FieldArts.has(p, COLD) && event.getAmount() <= 3.0F
                && p.getPersistentData().getLongOr("lotm_abyss_cold", 0L) <= RevampSupport.now(p)) {
            p.getPersistentData().putLong("lotm_abyss_cold", RevampSupport.now(p) + 200L); // 200-tick cooldown.
            p.getPersistentData().putLong("lotm_field_composure", RevampSupport.now(p) + 2L);
        }
    }

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private AbyssArts() {}
}
