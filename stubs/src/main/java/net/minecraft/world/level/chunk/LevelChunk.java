// Stand-in for Minecraft's LevelChunk: only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of a level (see ChunkAccess); the level places blocks and block entities through it. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(pos, level.getMinY(), level.getHeight(), biome);
        this.level = level;
    }

    public Level getLevel() { return level; }

    /** Stores the state and answers the one it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) { return putBlockState(pos.immutable(), state); }

    public void setBlockEntity(BlockEntity entity) { blockEntities.put(entity.getBlockPos(), entity); }
    public BlockEntity removeBlockEntity(BlockPos pos) { return blockEntities.remove(pos); }
}
