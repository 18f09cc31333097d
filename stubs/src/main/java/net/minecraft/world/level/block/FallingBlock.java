// Stand-in for Minecraft's FallingBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class FallingBlock {
}
