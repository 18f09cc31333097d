/*
 * Makes taking a coin compression result remove 64 pennies from each crafting slot instead of the
 * usual amount. At the start of onTake it decides whether the current grid is a compression, on
 * the server through matchedCompression and otherwise through the COMPRESS recipe's matches. Every
 * removeItem call inside onTake is then redirected to take 64 while that flag is set, and the flag
 * is cleared at the end so later takes use the normal count.
 */
package br.com.dalnoren.world.broker.mixin;

import br.com.dalnoren.world.broker.CoinConversionRecipe;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Compression normally consumes one ingredient but must consume the full 64-penny recipe. */
@Mixin(ResultSlot.class)
public abstract class CoinResultSlotMixin {
    @Shadow @Final private net.minecraft.world.entity.player.Player player;
    @Shadow @Final private CraftingContainer craftSlots;
    /**
     * Set only between the head and tail hooks of one onTake call.
     */
    @Unique private boolean lotm$compressing;

    @Inject(method = "onTake", at = @At("HEAD"))
    private void lotm$beginCoinDebit(net.minecraft.world.entity.player.Player viewer, ItemStack result, CallbackInfo callback) {
        CraftingInput input = this.craftSlots.asCraftInput();
        this.lotm$compressing = this.player.level() instanceof ServerLevel
                ? CoinConversionRecipe.matchedCompression(input, this.player.level())
                : CoinConversionRecipe.COMPRESS.matches(input, this.player.level());
    }

    @Redirect(method = "onTake", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/inventory/CraftingContainer;removeItem(II)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack lotm$debitFullPennyStack(CraftingContainer container, int slot, int count) {
        // Applies to every removeItem call onTake makes, not just the first slot.
        return container.removeItem(slot, this.lotm$compressing ? 64 : count);
    }

    @Inject(method = "onTake", at = @At("TAIL"))
    private void lotm$endCoinDebit(net.minecraft.world.entity.player.Player viewer, ItemStack result, CallbackInfo callback) {
        this.lotm$compressing = false;
    }
}
