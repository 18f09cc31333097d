// Stand-in for Minecraft's Difficulty: only what this mod calls.
package net.minecraft.world;

public class Difficulty {
}
