// Stand-in for Minecraft's BlockTags: only what this mod calls.
package net.minecraft.tags;

public class BlockTags {
}
