/*
 * Defines a consumable medicine item whose behaviour is chosen by an integer formula. Formula 2 is
 * thrown through ApothecaryArts.throwDose; the other formulas are either drunk over a 24-tick
 * drink animation, with the dose applied to the user in finishUsingItem, or applied directly to a
 * clicked living entity. Dose checks and effects run in ApothecaryArts and only for server-side
 * players, and a successful dose shrinks the stack and gives back a glass bottle.
 */
package br.com.dalnoren.revamp;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Apothecary medicine item; formula 2 is thrown, the other formulas are drunk or applied to a target. */
public final class ApothecaryMedicine extends Item {
	public final int formula;
	public ApothecaryMedicine(Properties properties, int formula) {
		super(properties);
		this.formula = formula;
	}
	@Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Only server-side players are checked, and a refused dose fails before any throw or drink
		// animation starts.
		if (player instanceof ServerPlayer sp && !ApothecaryArts.canDose(sp, formula, sp)) return InteractionResult.FAIL;
		if (formula == 2) {
			if (player instanceof ServerPlayer sp) ApothecaryArts.throwDose(sp, player.getItemInHand(hand));
			return InteractionResult.SUCCESS;
		}
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}
	@Override public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
			InteractionHand hand) {
		// The thrown formula passes on entity clicks instead of acting on them.
		if (formula == 2) return InteractionResult.PASS;
		// A client-side player or a refused dose falls through to FAIL and leaves the stack
		// untouched.
		if (player instanceof ServerPlayer sp && ApothecaryArts.applyDose(sp, formula, target)) {
			consume(stack, sp, true);
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.FAIL;
	}
	@Override public int getUseDuration(ItemStack s, LivingEntity user) { return 24; }
	@Override public ItemUseAnimation getUseAnimation(ItemStack s) { return ItemUseAnimation.DRINK; }
	@Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
		if (user instanceof ServerPlayer sp && ApothecaryArts.applyDose(sp, formula, sp)) {
			stack.shrink(1);
			// When the last dose is drunk, the emptied slot becomes the bottle; otherwise bottle
			// adds a separate one.
			if (stack.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
			bottle(sp);
		}
		return stack;
	}
	static void bottle(ServerPlayer player) {
		ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
		// If the inventory has no room, the bottle is dropped into the world instead.
		if (!player.getInventory().add(bottle)) player.drop(bottle, false, Prediction.SERVER_ONLY);
	}
	static void consume(ItemStack stack, ServerPlayer player, boolean returnsBottle) {
		stack.shrink(1);
		if (returnsBottle) bottle(player);
		// Sends the changed slots to the listeners of the player's open container menu.
		player.containerMenu.broadcastChanges();
	}
	@Override public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> out, TooltipFlag flag) {
		out.accept(Component.translatable("lotm.apothecary.dose." + formula));
		out.accept(Component.translatable("lotm.apothecary.item_help"));
	}
}
