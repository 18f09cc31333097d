// Stand-in for Minecraft's DoubleBlockHalf: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class DoubleBlockHalf {
}
