// Stand-in for Minecraft's LargeFireball: only what this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * This stub does not explode on impact, unlike Minecraft's LargeFireball, which uses
 * explosionPower for its blast.
 */
public class LargeFireball extends AbstractHurtingProjectile {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) { super(type, level); }
    public int explosionPower = 1;

    public LargeFireball(Level level, LivingEntity owner, Vec3 movement, int explosionPower) {
        super(EntityTypes.FIREBALL, owner, movement, level);
        this.explosionPower = explosionPower;
    }
}
