/*
 * Decides whether a living entity counts as a boss, an offensive target, an aura target or an ally
 * for a player. auraEnemy and ally both call enemy, and every positive offensive or ally answer
 * also requires WorldService.mayUse at the target's block.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.revamp.PsychologicalSuggestions;
import br.com.dalnoren.world.WorldService;

import java.util.Collections;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Target primitives shared by active grimoires. Offensive targets are living
 * mobs that are hostile, ecology threats or aimed at the owner or an ally;
 * allies, services, owned or summoned mobs, training dummies and protected
 * claims are excluded. Auras also skip neutrals without a target.
 */
public final class SkillTargets {
    private SkillTargets() {
    }

    /**
     * Compares the type's registry key with three vanilla ids; the set is built anew on each call.
     */
    public static boolean boss(LivingEntity entity) {
        return Set.of("minecraft:warden", "minecraft:wither", "minecraft:ender_dragon")
                .contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }

    /**
     * Only Mob instances can qualify, so players are never enemies. The mob must be alive, not
     * invulnerable, not allied to the owner and carry none of the four lotm tags. It must then be
     * a hostile type, an ecology threat, or targeting the owner or one of the owner's allies, and
     * the owner must be allowed to use its position.
     */
    public static boolean enemy(ServerPlayer owner, LivingEntity target) {
        if (!PsychologicalSuggestions.mayTarget(owner, target)) return false;
        if (target instanceof Mob mob && target.isAlive() && !target.isInvulnerable()
                && !target.isAlliedTo(owner)
                && Collections.disjoint(target.entityTags(), Set.of(
                    "lotm_service_npc", "lotm_owned", "lotm_summoned", "lotm_training"))) {
            LivingEntity active = mob.getTarget();
            return (target instanceof Enemy || WorldService.isEcologyThreat(owner, target)
                    || active == owner || active != null && active.isAlliedTo(owner))
                    && WorldService.mayUse(owner, target.blockPosition());
        }
        return false;
    }

    /**
     * Neutral mobs count only while they hold a target, so a neutral ecology threat is skipped by
     * auras until it picks a target.
     */
    public static boolean auraEnemy(ServerPlayer owner, LivingEntity target) {
        return enemy(owner, target) && (!(target instanceof NeutralMob)
                || target instanceof Mob mob && mob.getTarget() != null);
    }

    /**
     * Operator precedence keeps the lotm_training exclusion on villagers only. Same-team players
     * need a non-null owner team, and anything that counts as an enemy is never an ally, even when
     * it is owned or a villager.
     */
    public static boolean ally(ServerPlayer owner, LivingEntity target) {
        return target != null && target.isAlive() && !target.isSpectator()
                && target.level() == owner.level() && !enemy(owner, target)
                && (target == owner
                || target instanceof ServerPlayer && owner.getTeam() != null && target.getTeam() == owner.getTeam()
                || target instanceof TamableAnimal pet && pet.isOwnedBy(owner)
                || target instanceof Villager
                        && !target.entityTags().contains("lotm_training"))
                && WorldService.mayUse(owner, target.blockPosition());
    }

}
