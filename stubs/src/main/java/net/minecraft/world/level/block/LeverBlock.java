// Stand-in for Minecraft's LeverBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class LeverBlock {
}
