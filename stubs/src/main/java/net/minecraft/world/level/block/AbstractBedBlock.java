// Stand-in for Minecraft's AbstractBedBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class AbstractBedBlock {
}
