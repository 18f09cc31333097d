// Stand-in for Minecraft's CrafterBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CrafterBlock {
}
