// Stand-in for Minecraft's FarmlandBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class FarmlandBlock {
}
