// Stand-in for Minecraft's BiomeResolver: only what this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Answers the biome of a 4x4x4 cell, by quart coordinates. */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
