// Stand-in for Minecraft's Animal: only what this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAnimalAttributes() {
        return net.minecraft.world.entity.Mob.createMobAttributes();
    }

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); xpReward = 1 + random.nextInt(3); }

    /**
     * False for every stack here, whereas Minecraft leaves this abstract for each animal to
     * define.
     */
    public boolean isFood(ItemStack stack) { return false; }
    @Override public boolean canBreed() { return true; }
}
