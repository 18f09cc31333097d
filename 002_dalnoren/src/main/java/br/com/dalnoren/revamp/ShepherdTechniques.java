/*
 * Turns a Shepherd-style wild spell into a checked plan, then carries it out against the caster
 * and nearby foes. A caller first calls prepare, which refuses with null when a guard fails, may
 * recheck the plan with stillValid, and then calls execute. Lasting results are kept in static
 * tables: bolts keyed by projectile UUID, and traps, stances and granted buffs keyed by player.
 * Each entry holds a Lease, and the per-player tick ends the entry once its lease fails or its
 * time runs out. The impact and loaded event handlers finish bolts when they hit something or
 * reappear after a reload, and clear tears everything down for one player.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Static-only holder of spell planning, execution and per-player lingering state; the private
 * constructor below blocks instances.
 */
public final class ShepherdTechniques {
    /**
     * Snapshot from prepare that execute consumes. Target is set whenever a living entity was
     * looked at. Point is used by BURST, TRAP and DASH, slot and tool by REPAIR, and effect by
     * STEAL; fields that a form does not use stay null or EMPTY.
     */
    public record Plan(WildBeyonderSpellbook.Spell spell, Vec3 aim, UUID target, Vec3 point, net.minecraft.world.entity.EquipmentSlot slot,
            ItemStack tool, MobEffectInstance effect) {
    }

    /**
     * Ties a lingering result to the soul that cast it and to the runtime context captured at cast
     * time. Every bolt, trap, stance and buff checks valid on each tick and is dropped once it
     * fails.
     */
    private record Lease(UUID soul, RevampRuntime.Context context) {
        boolean valid(ServerPlayer p) {
            // All three must hold: the captured context still matches, BodyRefuge.closed is false,
            // and ShepherdArts.active holds for this soul.
            return context.valid(p) && !BodyRefuge.closed(p) && ShepherdArts.active(p, soul);
        }
    }

    /**
     * A live projectile, its origin for range checks, and the expiry value compared with
     * RevampSupport.now.
     */
    private record Bolt(ServerPlayer owner, Lease lease, WildBeyonderSpellbook.Spell spell, Snowball body, Vec3 origin, long ends) {
    }

    /**
     * Arms is the point from which the trap can fire and ends is when it expires; execute sets
     * them 20 and 120 after now.
     */
    private record Trap(Lease lease, WildBeyonderSpellbook.Spell spell, Vec3 at, long arms, long ends) {
    }

    private record Stance(Lease lease, long until) {
    }

    /**
     * Signature is the exact effect instance put on the player, so identity checks can tell it
     * apart from an instance that replaced it.
     */
    private record Buff(Lease lease, MobEffectInstance signature, long until) {
    }

    /**
     * Fixed modifier id, so the stance bonus on attack damage can be found and removed again.
     */
    private static final Identifier STANCE = Identifier.fromNamespaceAndPath("lotm",
            "shepherd_stance");

    /**
     * Keyed by the snowball's UUID, because the impact event only supplies the projectile entity.
     */
    private static final Map<UUID, Bolt> BOLTS = new HashMap<>();
    /**
     * The WeakHashMap keys by player, so an entry does not keep a player object reachable. Each
     * player has at most one trap, which prepare enforces.
     */
    private static final Map<ServerPlayer, Trap> TRAPS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Stance> STANCES = new WeakHashMap<>();
    private static final Map<ServerPlayer, List<Buff>> BUFFS = new WeakHashMap<>();
    /**
     * Slot order for REPAIR: the first damaged item in this order is the one repaired, so the held
     * items come before armour.
     */
    private static final java.util.List<net.minecraft.world.entity.EquipmentSlot> SLOTS = java.util.List.of(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
            net.minecraft.world.entity.EquipmentSlot.OFFHAND, net.minecraft.world.entity.EquipmentSlot.HEAD,
            net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS,
            net.minecraft.world.entity.EquipmentSlot.FEET);

    /**
     * Negative effects that CLEANSE removes and that make a CLEANSE plan worthwhile.
     */
    private static java.util.List<Holder<MobEffect>> clean() {
        return java.util.List.of(MobEffects.POISON, MobEffects.WEAKNESS, MobEffects.SLOWNESS, MobEffects.BLINDNESS);
    }

    /**
     * Vanilla effect ids, without namespace, that BUFF may grant; effect() resolves them in the
     * default namespace.
     */
    private static final Set<String> BENEFICIAL = Set.of("speed", "strength", "resistance", "regeneration",
            "absorption", "haste", "invisibility", "fire_resistance");
    private static final Set<String> CONDITIONS = Set.of("night", "shadow", "open_sky", "wet_primary",
            "undead_only", "weakened", "wounded", "grounded", "break_in_light", "out_of_combat");

    /**
     * Collapses any condition string not handled by condition into "none"; condition itself treats
     * such strings as always met.
     */
    public static String conditionKey(WildBeyonderSpellbook.Spell spell) {
        return CONDITIONS.contains(spell.condition()) ? spell.condition() : "none";
    }

    /**
     * Offensive forms qualify only with damage or at least one of the listed debuffs. BUFF needs a
     * listed beneficial effect, HEAL a positive heal, and STANCE and DRAIN positive damage. Every
     * other form is accepted.
     */
    public static boolean compatible(WildBeyonderSpellbook.Spell s) {
        if (s == null) {
            return false;
        }
        boolean result;
        switch (s.form()) {
            case SHOT, BEAM, STRIKE, CONE, BURST, TRAP -> result = s.damage() > 0.0
                    || s.effects().stream().anyMatch(e -> java.util.Set.of("weakness", "slowness", "poison", "blindness", "glowing", "wither")
                    .contains(e.id()));
            case BUFF -> result = s.effects().stream().anyMatch(e -> BENEFICIAL.contains(e.id()));
            case HEAL -> result = s.heal() > 0.0;
            case STANCE, DRAIN -> result = s.damage() > 0.0;
            default -> result = true;
        }
        return result;
    }

    /**
     * Resolves the stored UUID in the caster's level, giving null for a missing id, a missing
     * entity or a non-living entity.
     */
    private static LivingEntity entity(ServerPlayer p, java.util.UUID id) {
        return id != null && p.level().getEntity(id) instanceof LivingEntity e ? e : null;
    }

    /**
     * A foe is visible within range, not invulnerable, and judged an enemy by MartialPowers.
     */
    private static boolean foe(ServerPlayer p, LivingEntity e, double range) {
        return RevampSupport.visible(p, e, range) && !e.isInvulnerable() && MartialPowers.enemy(p, e);
    }

    /**
     * Gate for control effects. A player target passes with no current sequence or a sequence
     * level of 5 or more. A mob passes when it is unranked or its sequence is 5 or more, and any
     * other living entity passes once ordinaryTarget holds.
     */
    private static boolean controlRank(ServerPlayer p, LivingEntity e) {
        if (!ArcaneGeometry.ordinaryTarget(p, e)) {
            return false;
        } else if (e instanceof ServerPlayer q) {
            br.com.dalnoren.domain.Catalog.Sequence s = br.com.dalnoren.server.PlayerService.state(q).currentSequence();
            return s == null || s.level() >= 5;
        } else return !(e instanceof net.minecraft.world.entity.Mob m) || (!br.com.dalnoren.world.beyonder.BeyonderActors.ranked(m) || br.com.dalnoren.world.beyonder.BeyonderActors.sequence(m) >= 5);
    }

    /**
     * Checks the spell's condition string; lighting and time use the caster's level, and
     * target-based cases read the given target. For example, a clock time of 37000 gives 37000 mod
     * 24000 = 13000, which counts as night because it lies in 13000 to 22999.
     */
    static boolean condition(ServerPlayer p, LivingEntity target, WildBeyonderSpellbook.Spell s) {
        boolean result;
        switch (s.condition()) {
            case "night":
                result = Math.floorMod(p.level().getOverworldClockTime(), 24000) >= 13000
                        && Math.floorMod(p.level().getOverworldClockTime(), 24000) < 23000;
                break;
            case "shadow":
                // Uses the caster's own block; break_in_light below uses the target's block and a
                // looser bound of 12.
                result = p.level().getMaxLocalRawBrightness(p.blockPosition()) < 8;
                break;
            case "open_sky":
                result = p.level().canSeeSky(target.blockPosition().above());
                break;
            case "wet_primary":
                result = target.isInWaterOrRain();
                break;
            case "undead_only":
                result = target.getType().builtInRegistryHolder().is(net.minecraft.tags.EntityTypeTags.UNDEAD);
                break;
            case "weakened":
                result = target.hasEffect(MobEffects.WEAKNESS);
                break;
            case "wounded":
                result = target.getHealth() < target.getMaxHealth();
                break;
            case "grounded":
                result = target.onGround();
                break;
            case "break_in_light":
                result = p.level().getMaxLocalRawBrightness(target.blockPosition()) < 12;
                break;
            case "out_of_combat":
                // A timestamp of 0 means never hurt by a mob; otherwise 200 ticks must have passed
                // since the last hurt.
                result = p.getLastHurtByMobTimestamp() == 0
                        || p.tickCount - p.getLastHurtByMobTimestamp() >= 200;
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Ray end for a beam: the full range point on a miss, or the block hit moved 0.02 back along
     * the aim so the end sits just in front of the surface rather than inside it.
     */
    private static Vec3 end(ServerPlayer p, Vec3 aim, double range) {
        Vec3 from = p.getEyePosition();
        BlockHitResult hit = p.level().clip(new ClipContext(from, from.add(aim.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS ? from.add(aim.scale(range))
                : hit.getLocation().subtract(aim.scale(0.02));
    }

    /**
     * Up to four nearest foes inside the box around the caster whose eye direction is within the
     * aim cone; a dot of 0.72 or more is roughly 44 degrees or less off the aim.
     */
    private static java.util.List<LivingEntity> cone(ServerPlayer p, Vec3 aim, double range) {
        return p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(range),
                        e -> foe(p, e, range)
                                && aim.dot(e.getEyePosition().subtract(p.getEyePosition()).normalize()) >= 0.72)
                .stream()
                .sorted(java.util.Comparator.comparingDouble(p::distanceToSqr))
                .limit(4)
                .toList();
    }

    /**
     * Returns null to refuse the cast, so every guard here runs before any cost or effect. The
     * looked-at entity is searched up to 18 blocks, or the spell range if that is lower.
     */
    public static Plan prepare(ServerPlayer p, WildBeyonderSpellbook.Spell spell) {
        if (!compatible(spell)) {
            return null;
        }
        Vec3 aim = p.getLookAngle().normalize();
        Vec3 point = null;
        LivingEntity e = RevampSupport.looked(p, Math.min(18, spell.range()));
        var slot = (net.minecraft.world.entity.EquipmentSlot) null;
        ItemStack tool = ItemStack.EMPTY;
        MobEffectInstance effect = null;
        // Self-conditioned spells test the condition on the caster, not on a target.
        if (spell.self() && !condition(p, p, spell)) {
            return null;
        }
        switch (spell.form()) {
            case SHOT -> {
                // Caps each player at four bolts in flight; bolts leave the table on impact,
                // expiry or clear.
                if (BOLTS.values().stream().filter(b -> b.owner == p).count() >= 4) {
                    return null;
                }
            }
            case BEAM -> {
                if (!ArcaneGeometry.allowed(p, p.getEyePosition(), end(p, aim, spell.range()))) {
                    return null;
                }
            }
            // STRIKE is melee reach (3 blocks); the other targeted forms use the spell range. A
            // missing or invalid target fails foe, so these forms require someone looked at.
            case STRIKE, CONTROL, DRAIN, STEAL, MARK -> {
                if (!foe(p, e, spell.form() == WildBeyonderSpellbook.Form.STRIKE ? 3 : spell.range())
                        || !condition(p, e, spell)) {
                    return null;
                }
                if (spell.form() == WildBeyonderSpellbook.Form.CONTROL
                        || spell.form() == WildBeyonderSpellbook.Form.STEAL) {
                    if (!controlRank(p, e)) {
                        return null;
                    }
                }
                // A recent control or debuff leaves an immunity deadline in the target's
                // persistent data, 160 after now; CONTROL is refused until it passes.
                if (spell.form() == WildBeyonderSpellbook.Form.CONTROL && e.getPersistentData()
                        .getLongOr("lotm_wild_power_control_immunity", 0L) > RevampSupport.now(p)) {
                    return null;
                }
                if (spell.form() == WildBeyonderSpellbook.Form.STEAL) {
                    // Takes the first beneficial effect at amplifier 0 that the caster does not
                    // already have; without one there is nothing to steal.
                    effect = e.getActiveEffects().stream()
                            .filter(f -> f.getEffect().value().isBeneficial() && f.getAmplifier() == 0
                                    && !p.hasEffect(f.getEffect()))
                            .findFirst().orElse(null);
                    if (effect == null) {
                        return null;
                    }
                }
            }
            case BURST -> {
                BlockHitResult hit = ArcaneGeometry.block(p, aim, Math.min(18, spell.range()));
                // A valid looked-at foe gives the burst centre; otherwise the block hit is used,
                // pushed 0.03 off the face so the point is not inside the block.
                if (e != null && foe(p, e, spell.range())) {
                    point = e.position();
                } else if (hit.getType() == HitResult.Type.BLOCK) {
                    point = hit.getLocation().add(hit.getDirection().getUnitVec3().scale(0.03));
                } else {
                    return null;
                }
                if (!ArcaneGeometry.allowed(p, p.getEyePosition(), point) || (spell.condition().equals("open_sky")
                        && !p.level().canSeeSky(BlockPos.containing(point).above()))) {
                    return null;
                }
            }
            case TRAP -> {
                // Only one armed trap per player.
                if (TRAPS.containsKey(p)) {
                    return null;
                }
                BlockHitResult hit = ArcaneGeometry.block(p, aim, 8);
                // Traps go only on the top face of a block within 8 blocks; the point is lifted
                // 0.04 above the surface.
                if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) {
                    return null;
                }
                point = hit.getLocation().add(0, 0.04, 0);
                if (!ArcaneGeometry.allowed(p, p.getEyePosition(), hit.getLocation()) || !p.level()
                        .getBlockState(hit.getBlockPos())
                        .isFaceSturdy(p.level(), hit.getBlockPos(), Direction.UP)) {
                    return null;
                }
            }
            case STANCE -> {
                if (STANCES.containsKey(p)) {
                    return null;
                }
            }
            case BUFF -> {
                // Refuses when the caster already has every listed beneficial effect, since
                // benefit skips effects already present.
                if (spell.effects().stream()
                        .filter(f -> BENEFICIAL.contains(f.id()))
                        .noneMatch(f -> !p.hasEffect(effect(f.id())))) {
                    return null;
                }
            }
            case HEAL -> {
                if (p.getHealth() >= p.getMaxHealth() || spell.heal() <= 0) {
                    return null;
                }
            }
            case CLEANSE -> {
                if (clean().stream().noneMatch(p::hasEffect)) {
                    return null;
                }
            }
            case REPAIR -> {
                // Picks the first damaged item in SLOTS order and keeps both slot and stack, so
                // stillValid can check that the same stack is still there.
                for (net.minecraft.world.entity.EquipmentSlot candidate : SLOTS) {
                    ItemStack item = p.getItemBySlot(candidate);
                    if (item.isDamaged()) {
                        slot = candidate;
                        tool = item;
                        break;
                    }
                }
                if (slot == null) {
                    return null;
                }
            }
            case DASH -> {
                // Horizontal dash of at most 4 blocks. A length under 1 is refused, which happens
                // when the spell range is under 1 or when looking nearly straight up or down
                // flattens the aim to almost nothing; a range of 0.5, for example, gives 0.25.
                Vec3 delta = aim.multiply(1, 0, 1).normalize().scale(Math.min(4, spell.range()));
                if (delta.lengthSqr() < 1) {
                    return null;
                }
                point = p.position().add(delta);
                // The destination must be safe, reachable in line at eye height, allowed by
                // ArcaneGeometry, and neither end may block teleporting.
                if (!RevampSupport.safe(p, point)
                        || !ArcaneGeometry.line(p, p.getEyePosition(), point.add(0, p.getEyeHeight(), 0))
                        || !ArcaneGeometry.allowed(p, p.position(), point)
                        || RevampLaw.teleportBlocked(p, p.position())
                        || RevampLaw.teleportBlocked(p, point)) {
                    return null;
                }
            }
            case GUARD -> {
                // Guard would be wasted while Resistance is already active, because benefit does
                // not override it.
                if (p.hasEffect(MobEffects.RESISTANCE)) {
                    return null;
                }
            }
        }
        return new Plan(spell, aim, e == null ? null : e.getUUID(), point, slot, tool, effect);
    }

    /**
     * Rechecks a prepared plan against the current world. It repeats the target, condition and
     * control-immunity checks and adds stricter checks on the stored point. Forms without a case
     * here always pass.
     */
    public static boolean stillValid(ServerPlayer p, Plan plan) {
        WildBeyonderSpellbook.Spell s = plan.spell;
        LivingEntity e = entity(p, plan.target);
        if (s.self() && !condition(p, p, s)) {
            return false;
        }
        boolean result;
        switch (s.form()) {
            // STEAL is still valid only if the target's current instance is the very object
            // captured in the plan; a refreshed or replaced effect fails.
            case STRIKE, CONTROL, DRAIN, STEAL, MARK ->
                    result = foe(p, e, s.form() == WildBeyonderSpellbook.Form.STRIKE ? 3 : s.range())
                            && condition(p, e, s)
                            && (s.form() != WildBeyonderSpellbook.Form.CONTROL
                            || (controlRank(p, e) && e.getPersistentData()
                            .getLongOr("lotm_wild_power_control_immunity", 0L)
                            <= RevampSupport.now(p)))
                            && (s.form() != WildBeyonderSpellbook.Form.STEAL
                            || (controlRank(p, e) && e.getEffect(plan.effect.getEffect()) == plan.effect));
            // Allows 2 blocks of movement beyond the spell range before a burst is called off.
            case BURST ->
                    result = plan.point != null && p.distanceToSqr(plan.point) <= Math.pow(s.range() + 2, 2)
                            && ArcaneGeometry.line(p, p.getEyePosition(), plan.point.add(0, 0.1, 0));
            // 100 is 10 squared: the caster must stay within 10 blocks of the trap point, which
            // prepare chose within 8.
            case TRAP ->
                    result = plan.point != null && p.distanceToSqr(plan.point) <= 100
                            && ArcaneGeometry.line(p, p.getEyePosition(), plan.point.add(0, 0.1, 0))
                            && supported(p, plan.point);
            case HEAL -> result = p.getHealth() < p.getMaxHealth();
            case CLEANSE -> result = clean().stream().anyMatch(p::hasEffect);
            // Identity comparison: swapping the item, even for an equal copy, cancels the repair.
            case REPAIR -> result = p.getItemBySlot(plan.slot) == plan.tool && plan.tool.isDamaged();
            case DASH ->
                    result = RevampSupport.safe(p, plan.point)
                            && ArcaneGeometry.line(p, p.getEyePosition(), plan.point.add(0, p.getEyeHeight(), 0))
                            && ArcaneGeometry.allowed(p, p.position(), plan.point)
                            && !RevampLaw.teleportBlocked(p, p.position())
                            && !RevampLaw.teleportBlocked(p, plan.point);
            default -> result = true;
        }
        return result;
    }

    /**
     * A trap needs a loaded chunk under its point, permission to use that block, and a sturdy top
     * face; tick drops the trap when this fails.
     */
    private static boolean supported(ServerPlayer p, Vec3 at) {
        BlockPos floor = BlockPos.containing(at).below();
        return p.level().hasChunkAt(floor) && WorldService.mayUse(p, floor)
                && p.level().getBlockState(floor).isFaceSturdy(p.level(), floor, Direction.UP);
    }

    /**
     * Resolves a vanilla effect by bare id; an unknown id throws, so only the fixed id sets reach
     * it.
     */
    private static Holder<MobEffect> effect(String id) {
        return BuiltInRegistries.MOB_EFFECT.get(Identifier.withDefaultNamespace(id)).orElseThrow();
    }

    /**
     * Marker subtype that lets tick and clear know whether the effect on the player is still the
     * one this class granted.
     */
    private static final class GrantedEffect extends MobEffectInstance {
        // Cleared once another source updates the effect, so expiry no longer removes it.
        boolean owned = true;

        GrantedEffect(Holder<MobEffect> type, int duration, int amplifier) {
            // Not ambient and without particles, but with its icon shown.
            super(type, duration, amplifier, false, false, true);
        }

        @Override
        public boolean update(MobEffectInstance incoming) {
            boolean changed = super.update(incoming);
            if (changed) {
                owned = false;
            }
            return changed;
        }
    }

    /**
     * Grants only when the effect is absent, so a stronger or longer effect already present is
     * never overwritten. A Buff is recorded only when the instance now on the player is a
     * GrantedEffect, with its end at now plus duration.
     */
    private static void benefit(ServerPlayer p, Lease lease, Holder<MobEffect> type, int duration, int amplifier) {
        if (p.hasEffect(type)) {
            return;
        }
        p.addEffect(new GrantedEffect(type, duration, amplifier), p);
        MobEffectInstance actual = p.getEffect(type);
        if (actual instanceof GrantedEffect) {
            BUFFS.computeIfAbsent(p, k -> new ArrayList<>())
                    .add(new Buff(lease, actual, RevampSupport.now(p) + duration));
        }
    }

    /**
     * True only while the player still carries this exact instance and no other source has updated
     * it; only then may it be removed on expiry.
     */
    private static boolean ownedBuff(ServerPlayer p, Buff b) {
        return p.getEffect(b.signature.getEffect()) == b.signature && b.signature instanceof GrantedEffect effect
                && effect.owned;
    }

    /**
     * Applies a spell hit and returns the health actually lost. Direct hits use foe with range
     * plus 2; projectile hits skip visibility and range and instead check the target is alive, in
     * the same level, an enemy and in a usable block.
     */
    private static float hit(ServerPlayer p, WildBeyonderSpellbook.Spell spell, LivingEntity e, Snowball body) {
        if ((body == null ? foe(p, e, spell.range() + 2)
                : e != null && e.isAlive() && !e.isRemoved() && e.level() == p.level() && MartialPowers.enemy(p, e)
                && WorldService.mayUse(p, e.blockPosition())) && condition(p, e, spell)) {
            float hp = e.getHealth();
            // Damage is capped at 9 per hit.
            float damage = (float) Math.min(9, spell.damage());
            if (damage > 0) {
                // Projectile hits use a thrown damage source with the snowball as the direct
                // cause; other hits count as a player attack. The call is wrapped so the damage is
                // tagged with the spell id.
                PowerDamage.tagged(spell.id(), () -> e.hurtServer(p.level(), body == null
                        ? p.level().damageSources().playerAttack(p)
                        : p.level().damageSources().thrown(body, p), damage));
            }
            // Loss is measured from health before and after, so absorbed or cancelled damage
            // counts as 0.
            float actual = Math.max(0, hp - e.getHealth());
            // When damage was meant but nothing landed, the hit stops here, so no debuffs go
            // through on a blocked hit.
            if (damage > 0 && actual <= 0) {
                return 0;
            }
            if (actual > 0) {
                SkillFeedback.impact(p, spell.id(), e, actual);
            }
            for (PowerDefinitions.Effect f : spell.effects()) {
                if (java.util.Set.of("weakness", "slowness", "poison", "blindness", "glowing", "wither")
                        .contains(f.id())) {
                    // After the first debuff is applied the immunity deadline lies in the future,
                    // so at most one debuff lands per hit. Durations are capped at 20 for
                    // blindness and 60 otherwise; poison with 100 ticks, for example, lasts 60.
                    if (controlRank(p, e) && e.getPersistentData().getLongOr("lotm_wild_power_control_immunity", 0L)
                            <= RevampSupport.now(p)) {
                        e.addEffect(new MobEffectInstance(effect(f.id()),
                                Math.min(f.id().equals("blindness") ? 20 : 60, f.ticks()), 0), p);
                        e.getPersistentData().putLong("lotm_wild_power_control_immunity",
                                RevampSupport.now(p) + 160);
                    }
                }
            }
            return actual;
        }
        return 0;
    }

    public static void execute(ServerPlayer p, ShepherdArchive.Soul soul, Plan plan) {
        WildBeyonderSpellbook.Spell s = plan.spell;
        // Every lingering result from this cast shares one lease, taken from the soul's source and
        // the context at this moment.
        Lease lease = new Lease(soul.source(), RevampRuntime.Context.capture(p));
        LivingEntity e = entity(p, plan.target);
        switch (s.form()) {
            case SHOT -> {
                // The snowball has no gravity and moves 1.15 blocks per tick along the aim. It is
                // tagged so loaded discards it after a reload, and it is tracked only if the level
                // accepted it.
                Snowball b = EntityTypes.SNOWBALL.create(p.level(), EntitySpawnReason.EVENT);
                if (b == null) {
                    return;
                }
                b.setOwner(p);
                b.setPos(p.getEyePosition().add(plan.aim.scale(0.2)));
                b.setNoGravity(true);
                ItemStack item = new ItemStack(Items.SNOWBALL);
                item.set(net.minecraft.core.component.DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", "shepherd_bolt_" + soul.path()));
                b.setItem(item);
                b.getPersistentData().putBoolean("lotm_shepherd_visual", true);
                b.setDeltaMovement(plan.aim.scale(1.15));
                if (p.level().addFreshEntity(b)) {
                    // Bolts expire 60 after now; tick enforces this along with range and lease.
                    BOLTS.put(b.getUUID(), new Bolt(p, lease, s, b, p.getEyePosition(),
                            RevampSupport.now(p) + 60));
                }
            }
            case BEAM -> {
                Vec3 from = p.getEyePosition();
                Vec3 to = end(p, plan.aim, s.range());
                LivingEntity best = null;
                // Keeps the entity whose slightly inflated box the segment enters first, then
                // shortens the drawn beam to that distance, so only the nearest entity along the
                // beam is hit.
                double d = from.distanceToSqr(to);
                for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, to).inflate(0.3),
                        victim -> victim != p && victim.isAlive() && victim.canBeHitByProjectile())) {
                    java.util.Optional<Vec3> cross = target.getBoundingBox().inflate(0.1).clip(from, to);
                    if (cross.isPresent() && cross.get().distanceToSqr(from) < d) {
                        best = target;
                        d = cross.get().distanceToSqr(from);
                    }
                }
                if (best != null) {
                    to = from.add(plan.aim.scale(Math.sqrt(d)));
                    hit(p, s, best, null);
                }
                SkillActions.start(p, s.id(), ActionVisual.Profile.PROJECTILE, "impact", from, to, 8);
            }
            case STRIKE -> hit(p, s, e, null);
            case CONE -> {
                for (LivingEntity target : cone(p, plan.aim, Math.min(6, s.range()))) {
                    hit(p, s, target, null);
                }
                SkillActions.start(p, s.id(), ActionVisual.Profile.IMPACT, "impact", p.getEyePosition(),
                        p.getEyePosition().add(plan.aim.scale(5)), 8);
            }
            case BURST -> {
                int count = 0;
                for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(plan.point, plan.point).inflate(s.radius()),
                        victim -> foe(p, victim, s.range() + 2)
                                && victim.position().distanceToSqr(plan.point) <= s.radius() * s.radius()
                                && ArcaneGeometry.line(p, plan.point.add(0, 0.1, 0), victim.getEyePosition()))) {
                    // The counter allows six hits: counts 0 to 5 hit, and the seventh candidate,
                    // at count 6, breaks.
                    if (count++ == 6) {
                        break;
                    }
                    hit(p, s, target, null);
                }
                SkillActions.start(p, s.id(), ActionVisual.Profile.IMPACT, "impact", plan.point, plan.point, 12);
            }
            // The trap arms 20 after now and expires at 120; tick carries out the rest.
            case TRAP -> TRAPS.put(p, new Trap(lease, s, plan.point, RevampSupport.now(p) + 20,
                    RevampSupport.now(p) + 120));
            case STANCE -> {
                AttributeInstance attribute = p.getAttribute(Attributes.ATTACK_DAMAGE);
                // Removes any earlier stance modifier first, so adding one with the same id cannot
                // collide.
                attribute.removeModifier(STANCE);
                // Flat attack bonus capped at 4, lasting 120 after now unless the lease fails
                // first.
                attribute.addTransientModifier(new AttributeModifier(STANCE, Math.min(4, s.damage()),
                        AttributeModifier.Operation.ADD_VALUE));
                STANCES.put(p, new Stance(lease, RevampSupport.now(p) + 120));
            }
            case DRAIN -> {
                float damage = hit(p, s, e, null);
                float before = p.getHealth();
                // Heals half the health actually drained, capped at 3; damage of 5 heals 2.5 and
                // damage of 8 heals 3.
                p.heal(Math.min(3, damage * 0.5f));
                if (p.getHealth() > before) {
                    SkillFeedback.healing(p, s.id(), p, p.getHealth() - before);
                }
            }
            case BUFF -> {
                for (PowerDefinitions.Effect f : s.effects()) {
                    if (BENEFICIAL.contains(f.id())) {
                        benefit(p, lease, effect(f.id()), f.ticks(), f.amplifier());
                    }
                }
            }
            case HEAL -> {
                float before = p.getHealth();
                p.heal((float) Math.min(6, s.heal()));
                SkillFeedback.healing(p, s.id(), p, p.getHealth() - before);
            }
            case CONTROL -> {
                hit(p, s, e, null);
                // After the hit, ranked-eligible targets get Slowness II and Weakness for 40, a
                // fresh 160 immunity window and madness.
                if (controlRank(p, e)) {
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), p);
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0), p);
                    e.getPersistentData().putLong("lotm_wild_power_control_immunity", RevampSupport.now(p) + 160);
                    br.com.dalnoren.occult.OccultService.madness(e, s.id(), 10.0);
                }
            }
            case MARK -> e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0), p);
            case STEAL -> {
                // The stolen effect moves to the caster at amplifier 0 for at most 80, tracked as
                // a buff so it ends with the lease.
                e.removeEffect(plan.effect.getEffect());
                benefit(p, lease, plan.effect.getEffect(), Math.min(80, plan.effect.getDuration()), 0);
            }
            case CLEANSE -> {
                for (Holder<MobEffect> type : clean()) {
                    p.removeEffect(type);
                }
            }
            // Restores 24 durability points, never going below 0 damage.
            case REPAIR -> plan.tool.setDamageValue(Math.max(0, plan.tool.getDamageValue() - 24));
            // Absolute teleport: the empty set means no coordinate is relative, and the current
            // rotation is kept.
            case DASH -> p.teleportTo(p.level(), plan.point.x, plan.point.y, plan.point.z, java.util.Set.of(),
                    p.getYRot(), p.getXRot(), false);
            case GUARD -> benefit(p, lease, MobEffects.RESISTANCE, Math.min(120, s.duration()), 0);
        }
    }

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        Bolt b = BOLTS.remove(event.getEntity().getUUID());
        if (b == null) {
            return;
        }
        event.setCanceled(true);
        b.body.discard();
        Vec3 at = event.getRayTraceResult().getLocation();
        if (!b.lease.valid(b.owner) || b.body.getOwner() != b.owner
                || b.origin.distanceToSqr(at) > b.spell.range() * b.spell.range()
                || !ArcaneGeometry.allowed(b.owner, b.origin, at)) {
            return;
        }
        if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof LivingEntity e) {
            hit(b.owner, b.spell, e, b.body);
        }
    }

    /**
     * Per-player upkeep that ends bolts, traps, stances and buffs whose lease fails or whose time
     * runs out. Bolts are checked only for the given player, so every owner must be ticked for
     * their bolts to expire.
     */
    public static void tick(ServerPlayer p) {
        // Iterates over a copy because matching entries are removed while looping.
        for (Bolt b : List.copyOf(BOLTS.values())) {
            if (b.owner == p && (!b.lease.valid(p) || !b.body.isAlive() || b.body.getOwner() != p
                    || RevampSupport.now(p) >= b.ends
                    || b.body.position().distanceToSqr(b.origin) > b.spell.range() * b.spell.range()
                    || !ArcaneGeometry.allowed(p, b.origin, b.body.position()))) {
                BOLTS.remove(b.body.getUUID());
                b.body.discard();
            }
        }
        Trap trap = TRAPS.get(p);
        if (trap != null) {
            if (!trap.lease.valid(p) || RevampSupport.now(p) >= trap.ends || !supported(p, trap.at)
                    || !ArcaneGeometry.allowed(p, p.position(), trap.at)) {
                TRAPS.remove(p);
            } else {
                // Shows the ward visual when now is a multiple of 10.
                if (RevampSupport.now(p) % 10 == 0) {
                    SkillActions.start(p, trap.spell.id(), ActionVisual.Profile.WARD, "ward", trap.at, trap.at, 12);
                }
                if (RevampSupport.now(p) >= trap.arms) {
                    // After arming, the first qualifying foe in the radius with a clear line from
                    // just above the trap takes the hit, and the trap is spent.
                    for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(trap.at, trap.at).inflate(trap.spell.radius()),
                            victim -> foe(p, victim, 18) && ArcaneGeometry.line(p, trap.at.add(0, 0.15, 0),
                                    victim.getEyePosition()))) {
                        hit(p, trap.spell, e, null);
                        TRAPS.remove(p);
                        break;
                    }
                }
            }
        }
        Stance stance = STANCES.get(p);
        if (stance != null && (!stance.lease.valid(p) || RevampSupport.now(p) >= stance.until)) {
            p.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(STANCE);
            STANCES.remove(p);
        }
        List<Buff> buffs = BUFFS.get(p);
        if (buffs != null) {
            // Expired or lease-broken buffs are removed from the player only if still owned. A
            // buff that is no longer owned has been taken over by another source, so only its
            // tracking is dropped and the effect is left alone.
            buffs.removeIf(buff -> {
                if (!buff.lease.valid(p) || RevampSupport.now(p) >= buff.until) {
                    if (ownedBuff(p, buff)) {
                        p.removeEffect(buff.signature.getEffect());
                    }
                    return true;
                }
                return !ownedBuff(p, buff);
            });
            if (buffs.isEmpty()) {
                BUFFS.remove(p);
            }
        }
    }

    /**
     * True while this player has any bolt, trap, stance or tracked buff that tick still has to
     * manage.
     */
    public static boolean sustained(ServerPlayer p) {
        return TRAPS.containsKey(p) || STANCES.containsKey(p) || BUFFS.containsKey(p)
                || BOLTS.values().stream().anyMatch(b -> b.owner == p);
    }

    /**
     * Ends all of this player's state at once. Effects already replaced by other sources are left
     * in place.
     */
    public static void clear(ServerPlayer p) {
        for (Bolt b : List.copyOf(BOLTS.values())) {
            if (b.owner == p) {
                b.body.discard();
                BOLTS.remove(b.body.getUUID());
            }
        }
        TRAPS.remove(p);
        STANCES.remove(p);
        AttributeInstance attribute = p.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute != null) {
            attribute.removeModifier(STANCE);
        }
        List<Buff> buffs = BUFFS.remove(p);
        if (buffs != null) {
            for (Buff b : buffs) {
                if (ownedBuff(p, b)) {
                    p.removeEffect(b.signature.getEffect());
                }
            }
        }
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk() && e.getEntity().getPersistentData()
                .getBooleanOr("lotm_shepherd_visual", false)) {
            e.setCanceled(true);
            e.getEntity().discard();
        }
    }

    private ShepherdTechniques() {
    }
}
