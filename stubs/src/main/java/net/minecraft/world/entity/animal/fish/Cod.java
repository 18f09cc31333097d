// Stand-in for Minecraft's Cod: only what this mod calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Extends PathfinderMob directly; Minecraft's cod is a schooling fish and water animal.
 */
public class Cod extends PathfinderMob {
    public Cod(EntityType<? extends Cod> type, Level level) { super(type, level); xpReward = 1 + random.nextInt(3); }

    public static AttributeSupplier.Builder createAttributes() { return net.minecraft.world.entity.Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 3.0); }
}
