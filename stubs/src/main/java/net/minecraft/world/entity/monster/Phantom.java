// Stand-in for Minecraft's Phantom: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Phantom {
}
