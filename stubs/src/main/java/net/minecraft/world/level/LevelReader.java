// Stand-in for Minecraft's LevelReader: only what this mod calls.
package net.minecraft.world.level;

public class LevelReader {
}
