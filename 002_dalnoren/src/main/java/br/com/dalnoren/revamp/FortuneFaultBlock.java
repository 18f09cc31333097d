/*
 * Provides an invisible block that takes the place of one of five natural blocks for a limited
 * time. MATERIAL records which block it replaced, using the index from material. Whoever places it
 * also schedules the first tick. Each tick lowers LIFE and reschedules 20 ticks later until LIFE
 * reaches 1, and then the original block's default state is put back.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FortuneFaultBlock extends Block {
	/**
	 * An index into ORIGINAL. The range 0–4 must match the array's length.
	 */
	public static final IntegerProperty MATERIAL = IntegerProperty.create("material", 0, 4);
	/**
	 * Starting at 10, ticks at LIFE 10 through 2 count down and the tick at 1 restores the block.
	 * That is ten ticks 20 apart, so the block comes back 200 ticks after placement.
	 */
	public static final IntegerProperty LIFE = IntegerProperty.create("life", 0, 10);
	private static final Block[] ORIGINAL = { Blocks.STONE, Blocks.DIRT, Blocks.GRASS_BLOCK,
			Blocks.COBBLESTONE, Blocks.DEEPSLATE };

	public FortuneFaultBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(MATERIAL, 0).setValue(LIFE, 10));
	}

	/**
	 * Matches only exact default states; any other state of a listed block, or any other block,
	 * gives −1.
	 */
	public static int material(BlockState state) {
		for (int i = 0; i < ORIGINAL.length; i++)
			if (state.equals(ORIGINAL[i].defaultBlockState()))
				return i;
		return -1;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(MATERIAL, LIFE);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// An empty outline shape leaves nothing to target or outline.
		return Shapes.empty();
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		int life = state.getValue(LIFE);
		if (life <= 1) {
			level.setBlock(pos, ORIGINAL[state.getValue(MATERIAL)].defaultBlockState(), Block.UPDATE_ALL);
		} else {
			// The countdown only notifies clients. The final restore uses UPDATE_ALL so
			// neighbouring blocks react.
			level.setBlock(pos, state.setValue(LIFE, life - 1), Block.UPDATE_CLIENTS);
			level.scheduleTick(pos, this, 20);
		}
	}
}
