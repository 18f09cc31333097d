// Stand-in for Minecraft's NoiseBasedChunkGenerator: only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** The normal-world generator kind; the stand-in's generates nothing (see ChunkGenerator). */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
}
