/*
 * Potion item tied to one sequence id. On the server, use refuses the drink when
 * PlayerService.canConsume says no; otherwise it sends at most one warning and starts a 60-tick
 * drink. finishUsingItem then asks PlayerService.consume and removes one potion only if that
 * succeeds. The tooltip reflects the stack's unguided flag and its identity component.
 */
package br.com.dalnoren.item;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.server.PlayerService;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Potion that advances its drinker to the given sequence after a drinking animation. */
public final class BeyonderPotionItem extends Item {

	/**
	 * Sequence id handed to PlayerService for the consume check, the risk and the consumption
	 * itself.
	 */
	private final String sequenceId;

	public BeyonderPotionItem(Properties properties, String sequenceId) {
		super(properties);
		this.sequenceId = sequenceId;
	}

	public String sequenceId() {
		return sequenceId;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Only the server checks and warns; on the client, use goes straight to the drinking
		// animation.
		if (player instanceof ServerPlayer serverPlayer) {
			// Refuse immediately when the sequence cannot be consumed.
			if (!PlayerService.canConsume(serverPlayer, sequenceId, true))
				return InteractionResult.FAIL;
			// Warnings are exclusive, highest first: a risk of 100 or more, then the unguided
			// flag, then any positive risk. The risk is printed with one decimal under
			// Locale.ROOT, so 12.34 shows as 12.3 whatever the player's locale.
			double risk = PlayerService.potionRisk(serverPlayer, sequenceId);
			// Risk only produces a warning here; drinking still starts.
			if (risk >= 100)
				serverPlayer.sendSystemMessage(Component.translatable("lotm.mind.unsafe_warning"));
			else if (player.getItemInHand(hand).getOrDefault(LotmMod.POTION_UNGUIDED, false))
				serverPlayer.sendSystemMessage(Component.translatable("lotm.potion.unguided_warning"));
			else if (risk > 0)
				serverPlayer.sendSystemMessage(Component.translatable("lotm.mind.advance_warning",
						String.format(Locale.ROOT, "%.1f", risk)));
		}
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// 60 ticks is three seconds at the normal 20 ticks per second.
		return 60;
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.DRINK;
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
		// The potion is removed only when consume reports success; a failed consume returns the
		// stack unchanged.
		if (user instanceof ServerPlayer serverPlayer && PlayerService.consume(serverPlayer, sequenceId, stack))
			stack.shrink(1);
		return stack;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> out, TooltipFlag flag) {
		// The policy line always shows, while the catalogue note appears only on stacks without a
		// POTION_IDENTITY component.
		out.accept(Component.translatable("lotm.mind.policy"));
		if (stack.getOrDefault(LotmMod.POTION_UNGUIDED, false))
			out.accept(Component.translatable("lotm.potion.unguided_warning"));
		if (!stack.has(LotmMod.POTION_IDENTITY))
			out.accept(Component.translatable("tooltip.lotm.potion.catalogue"));
	}
}
