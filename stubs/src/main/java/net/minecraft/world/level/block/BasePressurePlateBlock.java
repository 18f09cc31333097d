// Stand-in for Minecraft's BasePressurePlateBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BasePressurePlateBlock {
}
