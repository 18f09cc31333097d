// Stand-in for Minecraft's VegetationBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class VegetationBlock {
}
