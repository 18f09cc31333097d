// Stand-in for Minecraft's MerchantResultSlot: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/** A trade's result: taking it pays the active offer from the payment slots and tells the merchant (which counts the use). */
public class MerchantResultSlot extends Slot {
    private final MerchantContainer slots;
    private final Player player;
    private final Merchant merchant;

    public MerchantResultSlot(Player player, Merchant merchant, MerchantContainer slots, int slot, int x, int y) {
        super(slots, slot, x, y);
        this.player = player;
        this.merchant = merchant;
        this.slots = slots;
    }

    @Override public boolean mayPlace(ItemStack stack) { return false; }

    @Override public void onTake(Player taker, ItemStack stack) {
        MerchantOffer offer = slots.getActiveOffer();
        if (offer == null) return;
        ItemStack a = slots.getItem(0);
        ItemStack b = slots.getItem(1);
        if (offer.take(a, b) || offer.take(b, a)) {
            merchant.notifyTrade(offer);
            slots.setItem(0, a);
            slots.setItem(1, b);
        }
        merchant.overrideXp(merchant.getVillagerXp() + offer.getXp());
    }
}
