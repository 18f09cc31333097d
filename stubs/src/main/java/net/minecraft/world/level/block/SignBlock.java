// Stand-in for Minecraft's SignBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class SignBlock {
}
