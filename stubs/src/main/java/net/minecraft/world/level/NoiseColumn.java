// Stand-in for Minecraft's NoiseColumn: only what this mod calls.
package net.minecraft.world.level;

public class NoiseColumn {
}
