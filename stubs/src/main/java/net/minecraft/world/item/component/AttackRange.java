// Stand-in for Minecraft's AttackRange: only what this mod calls.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** How near and how far a melee hit reaches, measured from the attacker's eyes to the target's box. */
public record AttackRange(float minRange, float maxRange) {
    public boolean isInRange(LivingEntity attacker, AABB target, double extra) {
        double d = Math.sqrt(target.distanceToSqr(attacker.getEyePosition()));
        return d >= minRange && d <= maxRange + extra;
    }

    /** The farthest this range reaches for the attacker. */
    public float effectiveMaxRange(LivingEntity attacker) { return maxRange; }
}
