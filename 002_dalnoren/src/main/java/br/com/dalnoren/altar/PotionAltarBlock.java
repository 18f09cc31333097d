package br.com.dalnoren.altar;

import br.com.dalnoren.LotmMod;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Bloco do altar de poções: guarda a preparação em PotionAltarEntity e abre o menu do altar. */
public final class PotionAltarBlock extends BaseEntityBlock {
    public PotionAltarBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new PotionAltarEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Preparation advances only on the server; clients read progress through the menu data.
        return level.isClientSide() ? null : createTickerHelper(type, LotmMod.ALTAR_ENTITY.get(), PotionAltarEntity::tick);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The server opens the altar menu for its block entity; SUCCESS is returned on both sides.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PotionAltarEntity altar) player.openMenu(altar);
        return InteractionResult.SUCCESS;
    }
}
