// Stand-in for Minecraft's BlockTintSources: only what this mod calls.
package net.minecraft.client.color.block;

public final class BlockTintSources {
    private static final int GRASS = 0xFF91BD59;

    private BlockTintSources() {}

    public static BlockTintSource grass() { return (state, level, pos) -> GRASS; }
}
