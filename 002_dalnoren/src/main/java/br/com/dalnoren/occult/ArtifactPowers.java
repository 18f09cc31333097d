/*
 * Handles the use of an artifact item by a player on the server. Stacks whose custom data has the
 * v2 key go straight to ArtifactData and ArtifactCombat. Any other stack resolves a technique from
 * the catalog for the given sequence and picks a target, either the player or the entity looked
 * at. It then runs checks on hostility, environment and form, pays the cost, and applies one
 * effect chosen by the spell's form. A successful use sets a 200-tick artifact lock in the saved
 * OccultState, adds strain, and puts the item on a 200-tick cooldown.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.L10n;
import br.com.dalnoren.artifact.ArtifactCombat;
import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/** Sequence techniques used through artifacts. */
public final class ArtifactPowers {
    /**
     * Returns null when the catalog has no such sequence or when no spell for that pathway and
     * level has a sequence equal to the level; otherwise the first spell that matches.
     */
    public static WildBeyonderSpellbook.Spell technique(String sequenceId) {
        Catalog.Sequence sequence = Catalog.INSTANCE.sequence(sequenceId);
        return sequence == null ? null : WildBeyonderSpellbook.spells(sequence.pathwayId(), sequence.level()).stream()
                .filter(candidate -> candidate.sequence() == sequence.level()).findFirst().orElse(null);
    }

    /**
     * Returns true only after the cost was paid and the effect applied, or with the v2 path's own
     * result; every refusal returns false.
     */
    public static boolean use(ServerPlayer player, ItemStack stack, String sequence) {
        var custom = stack.get(DataComponents.CUSTOM_DATA);
        // Tagged stacks bypass every check below, including the artifact lock and the menu and
        // world checks; a tagged stack that ArtifactData cannot read reports "invalid".
        if (custom != null && custom.copyTag().contains("lotm_artifact_v2")) {
            ArtifactData data = ArtifactData.read(stack);
            if (data == null) {
                ArtifactCombat.tell(player, "invalid");
                return false;
            }
            return ArtifactCombat.use(player, stack, data);
        }
        OccultState state = OccultService.state(player);
        // These refusals send no message: spectators, any open container other than the player's
        // own inventory, an uncontrolled state, a still-running artifact lock, or a position where
        // the world forbids use.
        if (player.isSpectator() || player.containerMenu != player.inventoryMenu || state.uncontrolled()
                || OccultService.now(player) < state.artifactUntil
                || !WorldService.mayUse(player, player.blockPosition()))
            return false;
        WildBeyonderSpellbook.Spell spell = technique(sequence);
        if (spell == null)
            return false;
        // Look range is clamped to 3..16 blocks, so a spell range of 20 searches 16 blocks and a
        // range of 1 searches 3.
        LivingEntity target = spell.self() ? player
                : OccultService.looked(player, Math.max(3, Math.min(16, spell.range())));
        // Self spells skip the hostility test; any other target must pass hostile().
        if (target == null || !spell.self() && !hostile(player, target)) {
            OccultService.tell(player, "artifact.target");
            return false;
        }
        if (!condition(player, target, spell)) {
            OccultService.tell(player, "not_ready");
            return false;
        }
        // Found before the form checks so that the STEAL check and the later transfer use the same
        // effect instance.
        var positive = target.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().isBeneficial())
                .findFirst().orElse(null);
        // The first damaged item in slot order; REPAIR restores only this one stack.
        ItemStack damaged = ItemStack.EMPTY;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack candidate = player.getInventory().getItem(i);
            if (candidate.isDamaged()) {
                damaged = candidate;
                break;
            }
        }
        // Form-specific checks run before pay(), so no cost is spent on a use that would do
        // nothing.
        switch (spell.form()) {
            case HEAL -> {
                if (player.getHealth() >= player.getMaxHealth()) {
                    OccultService.tell(player, "not_ready");
                    return false;
                }
            }
            case CLEANSE -> {
                // CLEANSE needs at least one non-beneficial effect on the player.
                if (player.getActiveEffects().stream().noneMatch(effect -> !effect.getEffect().value().isBeneficial())) {
                    OccultService.tell(player, "not_ready");
                    return false;
                }
            }
            case REPAIR -> {
                if (damaged.isEmpty()) {
                    OccultService.tell(player, "not_ready");
                    return false;
                }
            }
            case STEAL -> {
                if (positive == null) {
                    OccultService.tell(player, "not_ready");
                    return false;
                }
            }
            // The dash is horizontal along the look direction, 1..4 blocks long (a range of 10
            // gives 4). Eight points are sampled along it, every half block for a 4-block dash,
            // and each one must be free of collisions and allowed by the world.
            case DASH -> {
                Vec3 step = player.getLookAngle().multiply(1, 0, 1).normalize()
                        .scale(Math.min(4, Math.max(1, spell.range())));
                for (int i = 1; i <= 8; i++)
                    if (!player.level().noCollision(player, player.getBoundingBox().move(step.scale(i / 8.0)))
                            || !WorldService.mayUse(player, BlockPos.containing(player.position().add(step.scale(i / 8.0))))) {
                        OccultService.tell(player, "not_ready");
                        return false;
                    }
            }
            default -> {
            }
        }
        // The cost is at least 1; if payment fails, nothing is applied and no lock or cooldown is
        // set.
        if (!OccultService.pay(player, Math.max(1, spell.cost())))
            return false;
        switch (spell.form()) {
            // Heals between 2 and 8 health, whatever the spell's heal value is.
            case HEAL -> player.heal((float) Math.max(2, Math.min(8, spell.heal())));
            case CLEANSE -> {
                // Iterates over a copy because removeEffect changes the player's effect
                // collection.
                for (var effect : new ArrayList<>(player.getActiveEffects()))
                    if (!effect.getEffect().value().isBeneficial())
                        player.removeEffect(effect.getEffect());
            }
            // Removes 24 points of damage, never going below 0; a stack with 10 damage becomes 0.
            case REPAIR -> damaged.setDamageValue(Math.max(0, damaged.getDamageValue() - 24));
            case STEAL -> {
                // The target loses the effect entirely; the player receives it for at most 100
                // ticks at amplifier at most 1. Example: amplifier 2 for 600 ticks becomes
                // amplifier 1 for 100 ticks.
                target.removeEffect(positive.getEffect());
                player.addEffect(new MobEffectInstance(positive.getEffect(),
                        Math.min(100, positive.getDuration()), Math.min(1, positive.getAmplifier())));
            }
            case DASH -> {
                // Recomputes the same step that was validated above; the teleport keeps the
                // current height and rotation.
                Vec3 step = player.getLookAngle().multiply(1, 0, 1).normalize()
                        .scale(Math.min(4, Math.max(1, spell.range())));
                Vec3 destination = player.position().add(step);
                player.connection.teleport(destination.x, destination.y, destination.z,
                        player.getYRot(), player.getXRot());
            }
            // The spell duration is clamped to 40..160 ticks.
            case GUARD -> player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
                    Math.clamp(spell.duration(), 40, 160), 0));
            case STANCE -> player.addEffect(
                    new MobEffectInstance(MobEffects.STRENGTH, 100, 0));
            case BUFF -> {
                // Falls back to 100 ticks of Absorption when the spell lists no effects. Otherwise
                // each id is resolved in the default namespace and unknown ids are skipped;
                // durations are clamped to 20..160 ticks and amplifiers capped at 1.
                if (spell.effects().isEmpty())
                    player.addEffect(
                            new MobEffectInstance(MobEffects.ABSORPTION, 100, 0));
                else
                    for (var effect : spell.effects())
                        BuiltInRegistries.MOB_EFFECT.get(Identifier.withDefaultNamespace(effect.id()))
                                .ifPresent(entry -> player.addEffect(new MobEffectInstance(entry,
                                        Math.clamp(effect.ticks(), 20, 160),
                                        Math.min(1, effect.amplifier()))));
            }
            case MARK -> target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 160, 0));
            case CONTROL -> {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                // CONTROL adds a fixed madness amount of 8 under the spell's id.
                OccultService.madness(target, spell.id(), 8);
            }
            default -> {
                // Deals damage only when it is positive, capped at 10. Target effects use a
                // shorter range than BUFF: 20..100 ticks, amplifier at most 1.
                if (spell.damage() > 0)
                    PowerDamage.hurt(player, spell.id(), target, (float) Math.min(10, spell.damage()));
                for (var effect : spell.effects())
                    BuiltInRegistries.MOB_EFFECT.get(Identifier.withDefaultNamespace(effect.id()))
                            .ifPresent(entry -> target.addEffect(new MobEffectInstance(entry,
                                    Math.clamp(effect.ticks(), 20, 100),
                                    Math.min(1, effect.amplifier()))));
            }
        }
        // State is read again after paying and applying, so the lock and strain are written to the
        // latest state. The 200-tick artifactUntil here is the value checked at the top.
        state = OccultService.state(player);
        state.artifactUntil = OccultService.now(player) + 200;
        state.strain(2, OccultService.now(player));
        OccultService.save(player, state);
        player.getCooldowns().addCooldown(stack, 200);
        OccultService.tell(player, "artifact.used", L10n.component(spell.name()), 2);
        return true;
    }

    /**
     * Any condition string not listed, including unknown ones, passes. "night" means clock mod
     * 24000 in [13000, 23000); a time of 37000 gives 13000, which counts as night. "shadow" tests
     * the player's block below light 8, while "break_in_light" tests the target's block below 12.
     * "out_of_combat" needs 200 ticks since the player was last hurt by a mob.
     */
    private static boolean condition(ServerPlayer player, LivingEntity target, WildBeyonderSpellbook.Spell spell) {
        return switch (spell.condition()) {
            case "night" -> Math.floorMod(player.level().getOverworldClockTime(), 24000) >= 13000
                    && Math.floorMod(player.level().getOverworldClockTime(), 24000) < 23000;
            case "shadow" -> player.level().getMaxLocalRawBrightness(player.blockPosition()) < 8;
            case "open_sky" -> player.level().canSeeSky(target.blockPosition().above());
            case "wet_primary" -> target.isInWaterOrRain();
            case "undead_only" -> target.typeHolder().is(EntityTypeTags.UNDEAD);
            case "weakened" -> target.hasEffect(MobEffects.WEAKNESS);
            case "wounded" -> target.getHealth() < target.getMaxHealth();
            case "grounded" -> target.onGround();
            case "break_in_light" -> player.level().getMaxLocalRawBrightness(target.blockPosition()) < 12;
            case "out_of_combat" -> player.tickCount - player.getLastHurtByMobTimestamp() >= 200;
            default -> true;
        };
    }

    /**
     * Rejects the player itself, dead, invulnerable or allied entities, and entities in positions
     * where use is forbidden. Players count only when PvP is on, canHarmPlayer allows it and they
     * are neither creative nor spectator. Other entities must be Enemy instances or ecology
     * threats.
     */
    private static boolean hostile(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.isAlive() || target.isInvulnerable() || target.isAlliedTo(player)
                || !WorldService.mayUse(player, target.blockPosition()))
            return false;
        if (target instanceof ServerPlayer other)
            return player.level().getGameRules().get(GameRules.PVP) && player.canHarmPlayer(other)
                    && !other.isCreative() && !other.isSpectator();
        return target instanceof Enemy || WorldService.isEcologyThreat(player, target);
    }

    private ArtifactPowers() {
    }
}
