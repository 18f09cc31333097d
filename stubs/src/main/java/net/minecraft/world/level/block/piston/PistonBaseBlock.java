// Stand-in for Minecraft's PistonBaseBlock: only what this mod calls.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock {
}
