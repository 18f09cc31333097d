// Stand-in for Minecraft's Rabbit: only what this mod calls.
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    public Rabbit(EntityType<? extends Rabbit> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() { return Animal.createAnimalAttributes().add(Attributes.MAX_HEALTH, 3.0).add(Attributes.MOVEMENT_SPEED, 0.3); }
    /**
     * Gives null here; Minecraft returns a new baby rabbit.
     */
    @Override public Rabbit getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }
}
