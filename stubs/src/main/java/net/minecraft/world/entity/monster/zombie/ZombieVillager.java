// Stand-in for Minecraft's ZombieVillager: only what this mod calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Zombie {
    /**
     * Not written to save data here, unlike Minecraft's ZombieVillager.
     */
    private VillagerData villagerData;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) { super(type, level); }

    public VillagerData getVillagerData() { return villagerData; }
    public void setVillagerData(VillagerData data) { this.villagerData = data; }
}
