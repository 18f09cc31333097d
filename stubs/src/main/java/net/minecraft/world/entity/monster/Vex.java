// Stand-in for Minecraft's Vex: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Vex {
}
