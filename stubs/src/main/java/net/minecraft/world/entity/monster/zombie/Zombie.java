// Stand-in for Minecraft's Zombie: only what this mod calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }
    public Zombie(Level level) { this(net.minecraft.world.entity.EntityTypes.ZOMBIE, level); }

    public static AttributeSupplier.Builder createAttributes() { return Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0); }
    @Override public boolean isInvertedHealAndHarm() { return true; }
    /** Turns the villager into a zombie villager; false when the villager refuses to convert. */
    public boolean convertVillagerToZombieVillager(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.npc.villager.Villager villager) {
        // Only the villager data is carried over, where Minecraft also copies gossip, trade offers
        // and experience and calls finalizeSpawn.
        ZombieVillager converted = villager.convertTo(net.minecraft.world.entity.EntityTypes.ZOMBIE_VILLAGER,
                net.minecraft.world.entity.ConversionParams.single(villager, true, true), z -> z.setVillagerData(villager.getVillagerData()));
        return converted != null;
    }
}
