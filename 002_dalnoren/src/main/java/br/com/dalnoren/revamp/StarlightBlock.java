/*
 * Adds a light block (level 10, no loot, popped when pushed) whose block entity holds a lease
 * token and an expiry tick. On the server, each tick compares overworld game time with the expiry
 * and asks StellarArts.retains whether the token still holds at this position. If either check
 * fails, the block removes itself. configure should follow placement: a lease left unconfigured
 * expires at 0 and disappears on its first tick.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Luz temporária; some quando a concessão expira ou deixa de ser mantida. */
public final class StarlightBlock extends BaseEntityBlock {
	public StarlightBlock(BlockBehaviour.Properties properties) {
		super(properties.strength(0.35F, 1F)
				.noLootTable()
				.lightLevel(state -> 10)
				.noOcclusion()
				.pushReaction(PushReaction.POPPED));
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new Lease(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
			Level level,
			BlockState state,
			BlockEntityType<T> type) {
		// The ticker exists only on the server. createTickerHelper gives null when the type is not
		// STARLIGHT_ENTITY.
		return level.isClientSide() ? null :
				createTickerHelper(type, LotmMod.STARLIGHT_ENTITY.get(),
						(world, pos, blockState, entity) ->
								Lease.tick(world, pos, blockState, (Lease) entity));
	}

	public static final class Lease extends BlockEntity {
		private String token = "";
		/**
		 * The expiry is measured in overworld game time, not in this level's own time.
		 */
		private long expires;

		public Lease(BlockPos pos, BlockState state) {
			super(LotmMod.STARLIGHT_ENTITY.get(), pos, state);
		}

		/**
		 * setChanged marks the chunk dirty so the new token and expiry get saved.
		 */
		public void configure(String token, long until) {
			this.token = token;
			this.expires = until;
			setChanged();
		}

		public String token() { return token; }

		@Override
		protected void saveAdditional(ValueOutput output) {
			super.saveAdditional(output);
			output.putString("lease", token);
			output.putLong("expires", expires);
		}

		@Override
		protected void loadAdditional(ValueInput input) {
			super.loadAdditional(input);
			// If the keys are missing, the token falls back to its default and the expiry to 0, so
			// the block is removed on the next tick.
			token = input.getStringOr("lease", "");
			expires = input.getLongOr("expires", 0L);
		}

		public static void tick(Level level, BlockPos pos, BlockState state, Lease lease) {
			// Only a server level goes on.
			if (!(level instanceof ServerLevel serverLevel)) return;
			// Either condition removes the block. For example, with expires 1000, the block goes
			// at overworld time 1000 even if the lease is still retained.
			if (serverLevel.getServer().overworld().getGameTime() >= lease.expires
					|| !StellarArts.retains(serverLevel, pos, lease.token)) {
				serverLevel.removeBlock(pos, false);
			}
		}
	}
}
