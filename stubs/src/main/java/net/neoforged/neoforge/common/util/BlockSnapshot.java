// Stand-in for NeoForge's BlockSnapshot: the state of one block position, kept so it can be put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike NeoForge's BlockSnapshot, which also saves the block entity's data and writes it back on
 * restore, this stub keeps and restores only the block state.
 */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final int flags;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) { return create(dim, level, pos, 3); }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flags) {
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos), flags);
    }

    public ResourceKey<Level> getDimension() { return dim; }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }

    public int getFlags() { return flags; }

    /** The block at the position now. */
    public BlockState getCurrentState() { return level.getBlockState(pos); }

    /** Puts the recorded block back. */
    public boolean restore() { return restore(flags); }

    public boolean restore(int flags) {
        if (getCurrentState() == state) return true;
        return level.setBlock(pos, state, flags);
    }
}
