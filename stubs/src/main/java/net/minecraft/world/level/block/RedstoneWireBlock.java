// Stand-in for Minecraft's RedstoneWireBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class RedstoneWireBlock {
}
