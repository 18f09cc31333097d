// Stand-in for Minecraft's Snowball: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * This stub adds no damage on an entity hit, while Minecraft's Snowball deals 3 to a blaze.
 */
public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }
    public Snowball(Level level, LivingEntity owner, ItemStack stack) { super(EntityTypes.SNOWBALL, owner, level, stack); }
    public Snowball(Level level, double x, double y, double z, ItemStack stack) { super(EntityTypes.SNOWBALL, x, y, z, level, stack); }

    @Override protected Item getDefaultItem() { return Items.SNOWBALL; }
    /** A snowball breaks on whatever it hits. */
    @Override protected void onHit(net.minecraft.world.phys.HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide()) discard();
    }
}
