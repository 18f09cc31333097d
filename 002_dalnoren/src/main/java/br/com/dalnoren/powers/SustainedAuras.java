/*
 * Runs at most two sustained auras per player UUID, in activation order, driven from the
 * per-player tick. activate stores the aura, pulses it once without charging upkeep, and starts
 * its visual. tick charges upkeep through OccultService whenever overworld game time reaches the
 * aura's next pulse, pulsing again on success and refreshing the visual every fourth tick. An aura
 * ends when its owner dies, spectates, sleeps, changes epoch or dimension, loses the ability or
 * use permission, or cannot pay. Each pulse works outward from the caster over nearby bodies,
 * treating enemies and allies separately, each group capped by the aura's targetCap.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Server-side sustained auras that pulse every 20 ticks while their upkeep is paid. */
public final class SustainedAuras {
    private static final class Active {
        final ServerPlayer owner;
        final AuraDefinitions.Aura aura;
        final long epoch;
        final String dimension;
        long nextPulse, visual;
        Active(ServerPlayer p, AuraDefinitions.Aura a) {
            owner = p;
            aura = a;
            epoch = PlayerService.state(p).epoch();
            dimension = p.level().dimension().identifier().toString();
            // The first due pulse is 20 ticks out because activate has already pulsed once. visual
            // stays 0 until the first visual call starts one.
            nextPulse = now(p) + 20;
        }
    }

    /**
     * The outer key is the player UUID. The inner map goes from ability id to its running aura in
     * activation order, and tick compares owner with the current player object.
     */
    private static final Map<UUID, LinkedHashMap<String, Active>> ACTIVE = new HashMap<>();

    /**
     * All timing uses overworld game time as a single clock, regardless of the owner's dimension.
     */
    private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    /**
     * The default empty map is only a read fallback and is never stored.
     */
    public static boolean active(ServerPlayer p, String id) { return ACTIVE.getOrDefault(p.getUUID(), new LinkedHashMap<>()).containsKey(id); }
    public static boolean any(ServerPlayer p) { return !ACTIVE.getOrDefault(p.getUUID(), new LinkedHashMap<>()).isEmpty(); }

    public static String prepare(ServerPlayer p, String id) {
        // Returns a translation key describing the refusal, or null when the aura may start.
        if (AuraDefinitions.get(id) == null || !ExpansionPowers.canAct(p) || !PlayerService.state(p).availableAbilityIds().contains(id)) return "lotm.skills.unavailable";
        // The limit counts auras already running, so with two active every activation is refused,
        // even one for an id that is already running.
        if (ACTIVE.getOrDefault(p.getUUID(), new LinkedHashMap<>()).size() >= 2) return "lotm.skills.aura_limit";
        return null;
    }

    public static void activate(ServerPlayer p, String id) {
        AuraDefinitions.Aura definition = AuraDefinitions.get(id);
        // Repeating the prepare check keeps activate correct even when it is called without a
        // prior prepare.
        if (definition == null || prepare(p, id) != null) return;
        Active active = new Active(p, definition);
        // The aura is stored before its first pulse runs, so active reports it during that pulse.
        ACTIVE.computeIfAbsent(p.getUUID(), k -> new LinkedHashMap<>()).put(id, active);
        pulse(active);
        visual(active);
        p.sendSystemMessage(Component.translatable("lotm.skills.aura_on", L10n.component(Catalog.INSTANCE.ability(id).name()), definition.upkeep()));
        SkillFeedback.success(p, id, p.position());
    }

    public static boolean stopIfActive(ServerPlayer p, String id) {
        LinkedHashMap<String, Active> entries = ACTIVE.get(p.getUUID());
        // Removing the entry both finds and drops it. An inner map left empty here stays until the
        // owner's next tick removes it.
        Active active = entries == null ? null : entries.remove(id);
        if (active == null) return false;
        SkillActions.end(p, active.visual);
        p.sendSystemMessage(Component.translatable("lotm.skills.aura_off", L10n.component(Catalog.INSTANCE.ability(id).name())));
        PlayerService.sync(p, "");
        return true;
    }

    public static void clear(UUID id) {
        LinkedHashMap<String, Active> entries = ACTIVE.remove(id);
        // Only visuals are ended here; no message is sent and nothing is saved.
        if (entries != null) entries.values().forEach(a -> SkillActions.end(a.owner, a.visual));
    }

    public static void tick(ServerPlayer p) {
        LinkedHashMap<String, Active> entries = ACTIVE.get(p.getUUID());
        if (entries == null) return;
        long t = now(p);
        for (Iterator<Active> it = entries.values().iterator(); it.hasNext();) {
            Active a = it.next();
            CharacterState state = PlayerService.state(p);
            // a.owner == p fails when the UUID now belongs to a different player object, which
            // ends the aura.
            boolean valid = a.owner == p && p.isAlive() && !p.isSpectator() && !p.isSleeping()
                    && state.epoch() == a.epoch && a.dimension.equals(p.level().dimension().identifier().toString())
                    && state.availableAbilityIds().contains(a.aura.id()) && WorldService.mayUse(p, p.blockPosition());
            if (valid && t >= a.nextPulse) {
                // Upkeep is charged only when a pulse is due. A refused spend ends the aura
                // without pulsing, and state is saved only after a successful spend.
                if (!OccultService.spend(p, state, a.aura.upkeep()).allowed()) valid = false;
                else {
                    PlayerService.save(p, state);
                    // The next pulse counts from the current time rather than the old schedule, so
                    // a late tick never triggers catch-up pulses.
                    a.nextPulse = t + 20;
                    pulse(a);
                }
            }
            if (!valid) {
                SkillActions.end(p, a.visual);
                it.remove();
                p.sendSystemMessage(Component.translatable("lotm.skills.aura_ended"));
            } else if (t % 4 == 0) visual(a);
        }
        if (entries.isEmpty()) ACTIVE.remove(p.getUUID());
    }

    private static void visual(Active a) {
        // A halo sits just above the owner's head; every other shape is drawn at a fixed 0.8 above
        // the feet.
        Vec3 at = a.owner.position().add(0, a.aura.shape().equals("halo") ? a.owner.getBbHeight() + 0.28 : 0.8, 0);
        if (a.visual == 0) a.visual = SkillActions.start(a.owner, a.aura.id(), ActionVisual.Profile.WARD, "ward", at, at, 8);
        else SkillActions.update(a.owner, a.visual, "ward", at, at, 8);
    }

    private static void pulse(Active active) {
        ServerPlayer p = active.owner;
        AuraDefinitions.Aura a = active.aura;
        // The box only gathers candidates. The filter enforces a true sphere of the aura's radius,
        // line of sight, the line rule, and use permission at each target. The caster is not
        // excluded here and is left to SkillTargets to classify.
        List<LivingEntity> nearby = p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(a.radius()),
                e -> e.isAlive() && !e.isSpectator() && p.distanceToSqr(e) <= a.radius() * a.radius()
                        && p.hasLineOfSight(e) && ExpansionPowers.lineAllowed(p, p.getEyePosition(), e.getEyePosition())
                        && WorldService.mayUse(p, e.blockPosition()));
        // Nearest first, so the caps and the healing pool favour closer targets.
        nearby.sort(Comparator.comparingDouble(p::distanceToSqr));
        int enemies = 0, allies = 0;
        double remainingHealing = a.healing();
        for (LivingEntity target : nearby) {
            if (SkillTargets.auraEnemy(p, target)) {
                // The post-increment counts every enemy seen, so with cap 3 the counts 0, 1 and 2
                // pass and the fourth-nearest enemy onward is skipped.
                if (enemies++ >= a.targetCap()) continue;
                for (AuraDefinitions.Effect effect : a.enemies()) apply(target, effect);
                // The storm trait adds 2 against targets in water or rain, so even an aura with
                // base damage 0 then deals 2.
                double damage = a.damage() + (a.trait().equals("storm") && target.isInWaterOrRain() ? 2 : 0);
                if (damage > 0) PowerDamage.hurt(p, a.id(), target, (float) damage);
                switch (a.trait()) {
                    case "fire" -> { if (!target.isInWaterOrRain()) target.igniteForSeconds(2); }
                    // Stamps a silence deadline 25 ticks past the current time into the target's
                    // persistent data.
                    case "silence" -> target.getPersistentData().putLong("lotm_spell_silence_until", now(p) + 25);
                    case "gravity" -> {
                        if (!SkillTargets.boss(target)) {
                            // A horizontal-only pull of 0.10 toward the caster per pulse; bosses
                            // are exempt.
                            Vec3 toward = p.position().subtract(target.position()).multiply(1, 0, 1).normalize().scale(0.10);
                            target.setDeltaMovement(target.getDeltaMovement().add(toward));
                            target.syncVelocity = true;
                        }
                    }
                    default -> {}
                }
            } else if (SkillTargets.ally(p, target) && allies++ < a.targetCap()) {
                for (AuraDefinitions.Effect effect : a.allies()) apply(target, effect);
                if (a.cleanse()) {
                    target.removeEffect(MobEffects.POISON);
                    target.removeEffect(MobEffects.NAUSEA);
                }
                // Healing is one pool per pulse. Each ally gets at most the remaining pool and its
                // missing health, and only health actually gained is subtracted. For example, a
                // pool of 6 with allies missing 4 and 5 heals 4, then 2.
                if (remainingHealing > 0 && target.getHealth() < target.getMaxHealth()) {
                    float before = target.getHealth();
                    target.heal((float) Math.min(remainingHealing, target.getMaxHealth() - before));
                    // Measuring the gain, clamped at 0, means only real healing is deducted from
                    // the pool and reported.
                    float actual = Math.max(0, target.getHealth() - before);
                    remainingHealing -= actual;
                    SkillFeedback.healing(p, a.id(), target, actual);
                }
            }
        }
    }

    private static void apply(LivingEntity target, AuraDefinitions.Effect effect) {
        // Effect ids resolve in the default namespace, and an unknown id throws from orElseThrow.
        Holder.Reference<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.get(Identifier.withDefaultNamespace(effect.id())).orElseThrow();
        // The 30-tick duration outlasts the 20-tick pulse, so the effect stays on between pulses.
        // It is ambient, with no particles and with an icon.
        target.addEffect(new MobEffectInstance(holder, 30, effect.amplifier(), true, false, true));
    }

    private SustainedAuras() {
    }
}
