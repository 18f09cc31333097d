// Stand-in for Minecraft's SmallFireball: only what this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * This stub sets no fire to the block or entity it hits, unlike Minecraft's SmallFireball.
 */
public class SmallFireball extends AbstractHurtingProjectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }
    public SmallFireball(Level level, LivingEntity owner, Vec3 movement) { super(EntityTypes.SMALL_FIREBALL, owner, movement, level); }
    public SmallFireball(Level level, double x, double y, double z, Vec3 movement) { super(EntityTypes.SMALL_FIREBALL, x, y, z, movement, level); }
}
