/*
 * Item for a laboratory dose whose behaviour is chosen by an integer formula fixed at
 * construction. Formula 3 or above is refused on use with a message and passes on entity
 * interaction. On a server player, formula 0 is either applied to the user (shift) or thrown,
 * while formulas 1 and 2 are checked first and then drunk over 24 ticks, taking effect in
 * finishUsingItem. Effects are delegated to LaboratoryArts and stack consumption to
 * ApothecaryMedicine.
 */
package br.com.dalnoren.revamp;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class LaboratoryMedicine extends Item {
    public final int formula;

    public LaboratoryMedicine(Properties properties, int formula) {
        super(properties);
        this.formula = formula;
    }

    @Override
    public InteractionResult use(Level level, Player user, InteractionHand hand) {
        // The message is sent only on the server, but FAIL is returned on both sides.
        if (formula >= 3) {
            if (user instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.translatable("lotm.laboratory.perfume_item"));
            }
            return InteractionResult.FAIL;
        }
        if (user instanceof ServerPlayer player) {
            if (formula == 0 && player.isShiftKeyDown()) {
                if (!LaboratoryArts.applyPhysical(player, 0, player, true)) return InteractionResult.FAIL;
                ApothecaryMedicine.consume(player.getItemInHand(hand), player, true);
                return InteractionResult.SUCCESS;
            }
            if (formula == 0) {
                return LaboratoryArts.throwPhysical(player, player.getItemInHand(hand))
                        ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            }
            // Formulas 1 and 2 must pass both the treatment check and the dose-readiness check
            // before the drink starts. On the client these checks are skipped and the drink
            // animation starts.
            if (!LaboratoryArts.canTreat(player, formula, player, true)
                    || !LaboratoryArts.doseReady(player)) return InteractionResult.FAIL;
        }
        // Only reached by a non-server player with formula 0, because every server-side formula 0
        // path has already returned.
        if (formula == 0) return InteractionResult.SUCCESS;
        user.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player user,
            LivingEntity target, InteractionHand hand) {
        if (formula >= 3) return InteractionResult.PASS;
        // Shift is passed through to applyPhysical, and the stack is consumed only when the
        // application succeeds. Non-server players always get FAIL.
        if (user instanceof ServerPlayer player
                && LaboratoryArts.applyPhysical(player, formula, target, player.isShiftKeyDown())) {
            ApothecaryMedicine.consume(stack, player, true);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.FAIL;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 24;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.DRINK;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The effect is applied again at the end of the drink. If it fails, the stack is returned
        // unchanged. If the last item is used up, a glass bottle replaces the stack; otherwise
        // ApothecaryMedicine.bottle is called for the player.
        if (entity instanceof ServerPlayer player && formula > 0 && formula < 3
                && LaboratoryArts.applyPhysical(player, formula, player, true)) {
            stack.shrink(1);
            if (stack.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
            ApothecaryMedicine.bottle(player);
        }
        return stack;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context,
            TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        // The first tooltip line's translation key is built from the formula number, for example
        // lotm.laboratory.dose.2.
        out.accept(Component.translatable("lotm.laboratory.dose." + formula));
        out.accept(Component.translatable("lotm.laboratory.item_help"));
    }
}
