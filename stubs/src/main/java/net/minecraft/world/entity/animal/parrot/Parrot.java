// Stand-in for Minecraft's Parrot: only what this mod calls.
package net.minecraft.world.entity.animal.parrot;

public class Parrot {
}
