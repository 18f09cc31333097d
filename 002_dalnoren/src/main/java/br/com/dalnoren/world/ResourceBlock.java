package br.com.dalnoren.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Renewable source block. Its ResourceEntity keeps identity, cycle and age; the block state only
 * shows maturity and the growth stage (0 to 3) that ResourceEntity writes.
 */
public final class ResourceBlock extends BaseEntityBlock {
    public static final BooleanProperty MATURE = BooleanProperty.create("mature");
    public static final IntegerProperty GROWTH = IntegerProperty.create("growth", 0, 3);
    public final WorldContent.Source source;

    public ResourceBlock(WorldContent.Source source, BlockBehaviour.Properties properties) {
        super(properties);
        this.source = source;
        // A newly placed source starts immature, at stage 0.
        registerDefaultState(stateDefinition.any().setValue(MATURE, false).setValue(GROWTH, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MATURE, GROWTH);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ResourceEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Growth runs only on the server.
        return level.isClientSide() ? null : createTickerHelper(type, WorldContent.RESOURCE_ENTITY.get(), ResourceEntity::tick);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A right-click with any item harvests in place and keeps the block; the entity checks
        // permission, ownership and renewal. SUCCESS is returned on both sides.
        if (player instanceof ServerPlayer sp && SourceHarvest.visible(sp, pos)
                && level.getBlockEntity(pos) instanceof ResourceEntity node) node.harvestNow(sp, InteractionHand.MAIN_HAND);
        return InteractionResult.SUCCESS;
    }
}
