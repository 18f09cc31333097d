// Stand-in for Minecraft's ThrownEgg: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * This stub hatches no chicks and is not removed on impact, unlike Minecraft's ThrownEgg.
 */
public class ThrownEgg extends ThrowableItemProjectile {
    public ThrownEgg(EntityType<? extends ThrownEgg> type, Level level) { super(type, level); }
    public ThrownEgg(Level level, LivingEntity owner, ItemStack stack) { super(EntityTypes.EGG, owner, level, stack); }
    public ThrownEgg(Level level, double x, double y, double z, ItemStack stack) { super(EntityTypes.EGG, x, y, z, level, stack); }

    @Override protected Item getDefaultItem() { return Items.EGG; }
}
