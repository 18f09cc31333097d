/*
 * Turns four legacy talents into automatic passives and adjusts cultivation's data so it stays
 * active with a legacy description. Catalogue entries and power definitions pass through catalogue
 * and definition, which rebuild only the listed ids. Runtime behaviour comes from three entry
 * points: tick for the water effects, strike for bonus damage and victory for fortune. Each effect
 * first passes has, which checks availability, blocks and world permission. It then passes ready,
 * which keeps a per-effect cooldown deadline in the player's persistent data.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Converts retained damage, water, and fortune talents into automatic passives
 * that never enter the active catalogue or hotbar; cultivation keeps its active
 * definition with a legacy description.
 */
public final class LegacyPracticalPassives {
    public static final String DAWN = "twilight_giant_5_verdade_da_aurora";
    public static final String SEAMANSHIP = "tyrant_9_manejo_de_embarcacao";
    public static final String CURRENT = "tyrant_7_r2_trilha_de_corrente";
    public static final String FORTUNE = "wheel_of_fortune_7_fortuna_oscilante";
    public static final String CULTIVATION = "mother_9_cultivo_espiritual";
    /**
     * CULTIVATION is deliberately left out, so contains is false for it and it keeps its active
     * catalogue role and tuning.
     */
    private static final Set<String> IDS = Set.of(DAWN, SEAMANSHIP, CURRENT, FORTUNE);

    public static Set<String> ids() { return IDS; }
    public static boolean contains(String id) { return IDS.contains(id); }

    public static String description(String id) {
        // Gives a translation key for the four passives and for cultivation, and null for any
        // other id; id must not be null because equals is called on it.
        return (contains(id) || id.equals(CULTIVATION)) ? "lotm.usability.legacy." + id : null;
    }

    public static Catalog.Ability catalogue(Catalog.Ability ability) {
        // Only the four passive ids are rewritten, so cultivation's catalogue entry comes back
        // unchanged.
        if (!contains(ability.id())) return ability;
        // Copies the entry but forces the role to "passive", cost to 0, cooldown to 0 and the two
        // string fields to "0".
        return new Catalog.Ability(ability.id(), ability.name(), ability.description(), "passive",
                ability.sequenceId(), ability.familyId(), 0.0D, 0L, ability.rangeBlocks(), "0", "0",
                ability.activationRole(), ability.relation(), ability.upgradeOf(), ability.replaces(), ability.status());
    }

    public static PowerDefinitions.Definition definition(PowerDefinitions.Definition definition) {
        // Unrelated definitions are returned as the same object.
        if (!contains(definition.id()) && !definition.id().equals(CULTIVATION)) return definition;
        boolean passive = contains(definition.id());
        // Passives get zero cost, cooldown and channel ticks and lose active adaptation;
        // cultivation keeps its own cost, cooldown and channel time. Both get the legacy
        // description, a blank fourth field and an empty list in place of the one after effects.
        return new PowerDefinitions.Definition(definition.id(), definition.mechanic(), description(definition.id()),
                "", definition.adaptationComplete(), definition.sourceMechanic(),
                passive ? 0.0D : definition.cost(), passive ? 0L : definition.cooldownTicks(),
                passive ? 0 : definition.channelTicks(), definition.range(), definition.durationTicks(),
                definition.damage(), definition.heal(), definition.radius(), definition.targetCap(),
                definition.speed(), definition.knockback(), definition.effects(), List.of(),
                definition.condition(), definition.inspection(), definition.operation(),
                !passive && definition.activeAdaptation());
    }

    private static boolean has(ServerPlayer p, String id) {
        // All five gates must hold; world permission is checked at the player's own block
        // position.
        return RevampSupport.usable(p) && PlayerService.state(p).availableAbilityIds().contains(id)
                && !RevampLaw.blocks(p, id) && !RevampTransfers.blocked(p, id)
                && WorldService.mayUse(p, p.blockPosition());
    }

    /**
     * Check-and-arm cooldown that returns true at most once per window. A missing key reads as 0,
     * so the first call passes. Example: armed at time 1000 with 600 ticks, it stores 1600 and
     * passes again once now reaches 1600.
     */
    private static boolean ready(ServerPlayer p, String key, int ticks) {
        long until = p.getPersistentData().getLongOr(key, 0L);
        if (until > RevampSupport.now(p)) return false;
        p.getPersistentData().putLong(key, RevampSupport.now(p) + ticks);
        return true;
    }

    /**
     * A fixed id lets addOrUpdateTransientModifier replace rather than stack the bonus, and lets
     * removeModifier find it again.
     */
    private static final Identifier CURRENT_SPEED =
            Identifier.fromNamespaceAndPath("lotm", "legacy_current_speed");

    public static void tick(ServerPlayer p) {
        // Runs only when game time is a multiple of 20, so the swim bonus can lag up to 19 ticks
        // behind entering or leaving water.
        if (RevampSupport.now(p) % 20L != 0L) return;
        AttributeInstance swim = p.getAttribute(NeoForgeMod.SWIM_SPEED);
        if (swim != null) {
            // Adds 20% of the total swim speed while in water with CURRENT usable; any failed
            // check, including leaving water, removes it.
            if (p.isInWater() && has(p, CURRENT)) {
                swim.addOrUpdateTransientModifier(new AttributeModifier(CURRENT_SPEED,
                        0.20D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else swim.removeModifier(CURRENT_SPEED);
        }
        // ready is checked last, so the 600-tick cooldown is armed only when the player is
        // underwater, holds SEAMANSHIP and has at most 20 air.
        if (p.isInWater() && has(p, SEAMANSHIP) && p.getAirSupply() <= 20
                && ready(p, "lotm_legacy_air_after", 600)) {
            // Example: air 10 becomes 50, capped at the maximum air supply.
            p.setAirSupply(Math.min(p.getMaxAirSupply(), p.getAirSupply() + 40));
        }
    }

    @SubscribeEvent
    public static void strike(LivingIncomingDamageEvent event) {
        // The attacker must be both the source and the direct entity, so hits through another
        // entity don't qualify. Scripted power damage and non-positive amounts are skipped. The
        // 100-tick cooldown is armed only after all other checks pass.
        if (event.isCanceled() || event.getAmount() <= 0.0F || PowerDamage.scripted()
                || !(event.getSource().getEntity() instanceof ServerPlayer p)
                || event.getSource().getDirectEntity() != p || !has(p, DAWN)
                || !ArcaneGeometry.enemy(p, event.getEntity(), 6.0D)
                || !ready(p, "lotm_legacy_dawn_after", 100)) return;
        boolean spiritual = event.getEntity().getType().builtInRegistryHolder()
                .is(EntityTypeTags.UNDEAD) || OccultService.spiritual(event.getEntity());
        // Flat bonus: an 8-point hit becomes 11 against undead or spiritual targets and 10
        // otherwise.
        event.setAmount(event.getAmount() + (spiritual ? 3.0F : 2.0F));
    }

    @SubscribeEvent
    public static void victory(LivingDeathEvent event) {
        // The kill must be the player's, on an Enemy that passes ordinaryTarget and world
        // permission, and not be a summoned or combat-actor entity. The 800-tick cooldown is armed
        // last.
        if (event.isCanceled() || !(event.getSource().getEntity() instanceof ServerPlayer p)
                || !has(p, FORTUNE) || !(event.getEntity() instanceof Enemy)
                || !ArcaneGeometry.ordinaryTarget(p, event.getEntity())
                || !WorldService.mayUse(p, event.getEntity().blockPosition())
                || event.getEntity().entityTags().contains("lotm_summoned")
                || event.getEntity().getPersistentData().getBooleanOr("lotm_combat_actor", false)
                || !ready(p, "lotm_legacy_fortune_after", 800)) return;
        // Capped at 3: at 3 the value stays 3, but the cooldown is still consumed.
        p.getPersistentData().putInt("lotm_fortune",
                Math.min(3, p.getPersistentData().getIntOr("lotm_fortune", 0) + 1));
        // Called even when the charge was already at the cap.
        FortuneInsight.coincidence(p);
    }

    private LegacyPracticalPassives() {}
}
