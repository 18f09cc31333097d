// Stand-in for Minecraft's Monster: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Monster {
}
