// Stand-in for Minecraft's NoiseBasedChunkGenerator: only what this mod calls.
package net.minecraft.world.level.levelgen;

public class NoiseBasedChunkGenerator {
}
