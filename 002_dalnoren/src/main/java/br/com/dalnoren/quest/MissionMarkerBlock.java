/*
 * A block backed by a MissionMarkerEntity that hands its server-side work to FoolMissions. Each
 * server tick, FoolMissions.pruneMarker receives the marker. A server player's empty-hand use
 * forwards to FoolMissions.interact.
 */
package br.com.dalnoren.quest;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.server.FoolMissions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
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

public final class MissionMarkerBlock extends BaseEntityBlock {
    public MissionMarkerBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MissionMarkerEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client, so pruning runs only on the server; createTickerHelper
        // binds it only when the type matches the registered marker entity type.
        return level.isClientSide() ? null : createTickerHelper(type, LotmMod.MISSION_MARKER_ENTITY.get(), (tickedLevel, pos, tickedState, marker) -> FoolMissions.pruneMarker(tickedLevel, pos, tickedState, marker));
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // If the user is not a ServerPlayer or no marker entity exists, nothing is forwarded, yet
        // SUCCESS is still returned.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof MissionMarkerEntity marker) FoolMissions.interact(sp, marker);
        return InteractionResult.SUCCESS;
    }
}
