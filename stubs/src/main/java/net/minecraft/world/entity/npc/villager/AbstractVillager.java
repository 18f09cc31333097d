// Stand-in for Minecraft's AbstractVillager: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

public class AbstractVillager {
}
