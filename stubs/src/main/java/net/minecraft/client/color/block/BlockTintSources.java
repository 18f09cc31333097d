// Stand-in for Minecraft's BlockTintSources: only what this mod calls.
package net.minecraft.client.color.block;

public class BlockTintSources {
}
