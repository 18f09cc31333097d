// Stand-in for Minecraft's SpectralArrow: only what this mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * This stub gives a hit target no Glowing effect, unlike Minecraft's SpectralArrow.
 */
public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) { super(type, level); }
    public SpectralArrow(Level level, double x, double y, double z, ItemStack pickupItem, ItemStack weapon) { super(EntityTypes.SPECTRAL_ARROW, x, y, z, level, pickupItem, weapon); }
    public SpectralArrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack weapon) { super(EntityTypes.SPECTRAL_ARROW, owner, level, pickupItem, weapon); }

    @Override protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.SPECTRAL_ARROW); }
}
