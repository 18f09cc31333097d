package br.com.dalnoren.world.expansion;

import br.com.dalnoren.world.SourceHarvest;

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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Bloco de fonte natural da expansão; o estágio 3 de GROWTH é a fonte madura. */
public final class ExpansionSourceBlock extends BaseEntityBlock {
    public static final IntegerProperty GROWTH = IntegerProperty.create("growth", 0, 3);
    public final ExpansionWorldCatalog.Source source;

    public ExpansionSourceBlock(ExpansionWorldCatalog.Source source, BlockBehaviour.Properties properties) {
        super(properties);
        this.source = source;
        // A newly placed source starts depleted, at stage 0.
        registerDefaultState(stateDefinition.any().setValue(GROWTH, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GROWTH);
    }

    @Override public BlockEntity newBlockEntity(BlockPos position, BlockState state) { return new ExpansionSourceEntity(position, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Growth runs only on the server.
        return level.isClientSide() ? null : createTickerHelper(type, ExpansionContent.SOURCE_ENTITY.get(), ExpansionSourceEntity::tick);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        // A right-click with any item harvests in place and keeps the block; the entity checks
        // protection, reservation and renewal. SUCCESS is returned on both sides.
        if (player instanceof ServerPlayer sender && SourceHarvest.visible(sender, position)
                && level.getBlockEntity(position) instanceof ExpansionSourceEntity node) node.harvestNow(sender, InteractionHand.MAIN_HAND);
        return InteractionResult.SUCCESS;
    }
}
