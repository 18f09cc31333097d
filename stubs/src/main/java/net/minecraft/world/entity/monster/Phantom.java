// Stand-in for Minecraft's Phantom: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Phantom extends Mob implements Enemy {
    public Phantom(EntityType<? extends Phantom> type, Level level) { super(type, level); xpReward = 5; }

    @Override public boolean isInvertedHealAndHarm() { return true; }
}
