// Stand-in for Minecraft's MovingPistonBlock: only what this mod calls.
package net.minecraft.world.level.block.piston;

public class MovingPistonBlock {
}
