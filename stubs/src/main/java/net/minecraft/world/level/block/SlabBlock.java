// Stand-in for Minecraft's SlabBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class SlabBlock {
}
