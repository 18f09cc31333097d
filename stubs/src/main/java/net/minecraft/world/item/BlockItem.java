// Stand-in for Minecraft's BlockItem: only what this mod calls.
package net.minecraft.world.item;

public class BlockItem {
}
