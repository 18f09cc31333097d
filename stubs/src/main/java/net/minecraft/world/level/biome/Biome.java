// Stand-in for Minecraft's Biome: only what this mod calls.
package net.minecraft.world.level.biome;

/** A biome; the stand-in keeps no climate (it is known by its registry key). */
public final class Biome {
}
