// Stand-in for Minecraft's LevelChunkSection: only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** A 16-block-high slice of a chunk; the stand-in keeps its biomes here, one per 4x4x4 cell. */
public class LevelChunkSection {
    private final Holder<Biome>[] biomes;

    @SuppressWarnings("unchecked")
    public LevelChunkSection(Holder<Biome> fill) {
        biomes = new Holder[64];
        java.util.Arrays.fill(biomes, fill);
    }
    private LevelChunkSection(Holder<Biome>[] biomes) { this.biomes = biomes; }

    private static int index(int x, int y, int z) { return (y & 3) << 4 | (z & 3) << 2 | (x & 3); }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes[index(x, y, z)]; }
    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) { biomes[index(x, y, z)] = biome; }
    public LevelChunkSection copy() { return new LevelChunkSection(biomes.clone()); }
}
