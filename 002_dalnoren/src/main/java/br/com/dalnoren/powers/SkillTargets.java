/*
 * Classifies living entities relative to a casting player: vanilla bosses, hostile targets with a
 * stricter variant for auras, and allies. enemy is the base test; auraEnemy narrows it, and ally
 * requires it to fail. Both enemy and ally also require WorldService.mayUse at the target's block
 * position.
 */
package br.com.dalnoren.powers;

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

public final class SkillTargets {
    /**
     * Matches by registry id string, so only the warden, wither and ender dragon count.
     */
    public static boolean boss(LivingEntity target) {
        return Set.of("minecraft:warden", "minecraft:wither", "minecraft:ender_dragon")
                .contains(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString());
    }
    /**
     * Only living, vulnerable mobs not allied to the owner and carrying none of the four lotm tags
     * qualify; players are never enemies here because they are not Mob.
     */
    public static boolean enemy(ServerPlayer owner, LivingEntity target) {
        if (!(target instanceof Mob mob) || !target.isAlive() || target.isInvulnerable()
                || target.isAlliedTo(owner) || !Collections.disjoint(target.entityTags(), Set.of(
                "lotm_service_npc", "lotm_owned", "lotm_summoned", "lotm_training"))) return false;
        var victim = mob.getTarget();
        // A qualifying mob is an enemy if it is hostile by type, an ecology threat, or targeting
        // the owner or one of the owner's allies.
        return (target instanceof Enemy || WorldService.isEcologyThreat(owner, target)
                || victim == owner || victim != null && victim.isAlliedTo(owner))
                && WorldService.mayUse(owner, target.blockPosition());
    }
    /**
     * Neutral mobs count for auras only while they have a target, so an idle neutral mob is
     * skipped.
     */
    public static boolean auraEnemy(ServerPlayer owner, LivingEntity target) {
        return enemy(owner, target) && (!(target instanceof NeutralMob)
                || target instanceof Mob mob && mob.getTarget() != null);
    }
    /**
     * The owner.getTeam() != null test keeps two teamless players from matching through null ==
     * null; villagers count unless tagged lotm_training.
     */
    public static boolean ally(ServerPlayer owner, LivingEntity target) {
        return target != null && target.isAlive() && !target.isSpectator()
                && target.level() == owner.level() && !enemy(owner, target)
                && (target == owner
                || target instanceof ServerPlayer && owner.getTeam() != null && target.getTeam() == owner.getTeam()
                || target instanceof TamableAnimal pet && pet.isOwnedBy(owner)
                || target instanceof Villager && !target.entityTags().contains("lotm_training"))
                && WorldService.mayUse(owner, target.blockPosition());
    }
    private SkillTargets() {}
}
