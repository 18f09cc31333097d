// Stand-in for Minecraft's RandomState: only what this mod calls.
package net.minecraft.world.level.levelgen;

/** The noise state of a world seed (the stand-in generates nothing from it). */
public record RandomState(long seed) {
}
