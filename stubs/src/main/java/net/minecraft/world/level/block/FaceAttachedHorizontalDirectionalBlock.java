// Stand-in for Minecraft's FaceAttachedHorizontalDirectionalBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class FaceAttachedHorizontalDirectionalBlock {
}
