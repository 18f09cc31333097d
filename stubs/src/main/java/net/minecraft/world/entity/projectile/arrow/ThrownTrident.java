// Stand-in for Minecraft's ThrownTrident: only what this mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * There is no loyalty return and no channeling lightning here, unlike Minecraft's ThrownTrident.
 */
public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }
    public ThrownTrident(Level level, LivingEntity owner, ItemStack stack) { super(EntityTypes.TRIDENT, owner, level, stack, stack); }
    public ThrownTrident(Level level, double x, double y, double z, ItemStack stack) { super(EntityTypes.TRIDENT, x, y, z, level, stack, stack); }

    @Override protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.TRIDENT); }
}
