// Stand-in for Minecraft's AbstractCauldronBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class AbstractCauldronBlock {
}
