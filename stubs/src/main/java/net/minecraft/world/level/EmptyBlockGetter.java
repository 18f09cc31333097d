// Stand-in for Minecraft's EmptyBlockGetter: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Inherits the default minimum Y of -64 and height of 384; Minecraft's reports zero for both.
 */
public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    @Override public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
}
