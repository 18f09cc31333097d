// Stand-in for Minecraft's RandomSpreadStructurePlacement: only what this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/** One candidate chunk per square region of {@code spacing} chunks, offset at random (from seed, region and salt). */
public class RandomSpreadStructurePlacement {
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        if (spacing <= separation) throw new IllegalArgumentException("Spacing must be larger than separation");
        this.spacing = spacing; this.separation = separation; this.spreadType = spreadType; this.salt = salt;
    }

    public int spacing() { return spacing; }
    public int separation() { return separation; }
    public RandomSpreadType spreadType() { return spreadType; }

    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing), regionZ = Math.floorDiv(chunkZ, spacing);
        // This stub mixes seed, region and salt with XOR, which differs from how Minecraft seeds
        // this random, so the chunks it picks do not match the game's.
        long mixed = seed ^ (regionX * 341873128712L) ^ (regionZ * 132897987541L) ^ (salt * 0x5DEECE66DL);
        RandomSource random = RandomSource.create(mixed);
        int limit = spacing - separation;
        return new ChunkPos(regionX * spacing + spreadType.evaluate(random, limit), regionZ * spacing + spreadType.evaluate(random, limit));
    }
}
