// Stand-in for Minecraft's RangedAttackMob: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

public interface RangedAttackMob {
    default void performRangedAttack(LivingEntity target, float power) { }
}
