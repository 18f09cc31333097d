// Stand-in for Minecraft's CandleCakeBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CandleCakeBlock {
}
