/*
 * An invisible block with no shape that stores a water level from 0 to 15 and refuses to take in
 * liquid. On each scheduled tick it checks whether TidalArts still reserves its position. If not,
 * it turns into water at the stored level. If so, it schedules another check 20 ticks later.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TidalAirBlock extends Block implements LiquidBlockContainer {
    /**
     * Uses the same 0–15 range as water's level, so the value copies straight into
     * LiquidBlock.LEVEL when the block reverts.
     */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    public TidalAirBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // LEVEL must be registered here before the constructor can set it on the default state.
        builder.add(new Property[]{LEVEL});
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    public boolean canPlaceLiquid(LivingEntity actor, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    // Turns back into water of the same level once the spot is no longer reserved.
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A state with LEVEL 3 becomes water with level 3, so the water's flow height is kept
        // through the swap.
        if (!TidalArts.reserved(level, pos)) {
            level.setBlock(pos, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, state.getValue(LEVEL)), Block.UPDATE_ALL);
        } else {
            level.scheduleTick(pos, this, 20);
        }
    }
}
