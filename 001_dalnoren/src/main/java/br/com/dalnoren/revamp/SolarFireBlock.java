package br.com.dalnoren.revamp;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Luminous fire left by a Mini Sun. It keeps itself only while a live sun still maintains it, so
 * orphaned fire, such as fire reloaded after its sun ended, goes out on its next scheduled tick.
 */
public final class SolarFireBlock extends Block {
    public SolarFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (MiniSun.maintainsFire(level, pos)) {
            // Same 40-tick period MiniSun uses when it places the fire.
            level.scheduleTick(pos, this, 40);
        } else {
            // The block has no loot table, so this removal drops nothing.
            level.removeBlock(pos, false);
        }
    }
}
