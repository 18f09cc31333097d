// Stand-in for Minecraft's BellBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BellBlock {
}
