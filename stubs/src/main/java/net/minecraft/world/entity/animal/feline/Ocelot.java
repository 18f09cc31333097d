// Stand-in for Minecraft's Ocelot: only what this mod calls.
package net.minecraft.world.entity.animal.feline;

public class Ocelot {
}
