// Stand-in for Minecraft's Mob: only what this mod calls.
package net.minecraft.world.entity;

public class Mob {
}
