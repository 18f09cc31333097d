// Stand-in for Minecraft's LecternBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class LecternBlock {
}
