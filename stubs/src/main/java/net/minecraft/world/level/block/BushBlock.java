// Stand-in for Minecraft's BushBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BushBlock {
}
