// Stand-in for Minecraft's LevelAccessor: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;

/** Reads and changes a level. */
public interface LevelAccessor extends LevelReader, EntityGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);
    boolean removeBlock(BlockPos pos, boolean movedByPiston);
    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft);
    boolean addFreshEntity(Entity entity);
    LevelData getLevelData();
    MinecraftServer getServer();
    RandomSource getRandom();
    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
    void scheduleTick(BlockPos pos, Block block, int delay);
    long getGameTime();
    long getDayTime();

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) { return destroyBlock(pos, dropBlock, breaker, 512); }
    default Difficulty getDifficulty() { return getLevelData().getDifficulty(); }
    /**
     * The body is empty in this stub, so nothing is notified; Minecraft's levels tell the
     * neighbouring blocks about the change here.
     */
    default void blockUpdated(BlockPos pos, Block block) {}
}
