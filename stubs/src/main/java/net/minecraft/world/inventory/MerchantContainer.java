// Stand-in for Minecraft's MerchantContainer: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** A merchant screen's slots: two payments and the result of the offer they pay. */
public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(3, ItemStack.EMPTY);
    private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) { this.merchant = merchant; }

    @Override public int getContainerSize() { return itemStacks.size(); }
    @Override public boolean isEmpty() { return itemStacks.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return itemStacks.get(slot); }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = itemStacks.get(slot);
        if (slot == 2 && !stack.isEmpty()) return ContainerHelper.removeItem(itemStacks, slot, stack.getCount());
        ItemStack removed = ContainerHelper.removeItem(itemStacks, slot, amount);
        if (!removed.isEmpty() && isPaymentSlot(slot)) updateSellItem();
        return removed;
    }

    private boolean isPaymentSlot(int slot) { return slot == 0 || slot == 1; }

    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(itemStacks, slot); }

    @Override public void setItem(int slot, ItemStack stack) {
        itemStacks.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        if (isPaymentSlot(slot)) updateSellItem();
    }

    @Override public boolean stillValid(Player player) { return merchant.getTradingPlayer() == player; }

    @Override public void setChanged() { updateSellItem(); }

    /** Finds the offer the payment slots pay (the hinted one first) and shows its result. */
    public void updateSellItem() {
        activeOffer = null;
        ItemStack a = itemStacks.get(0).isEmpty() ? itemStacks.get(1) : itemStacks.get(0);
        ItemStack b = itemStacks.get(0).isEmpty() ? ItemStack.EMPTY : itemStacks.get(1);
        if (a.isEmpty()) {
            itemStacks.set(2, ItemStack.EMPTY);
        } else {
            MerchantOffers offers = merchant.getOffers();
            if (!offers.isEmpty()) {
                MerchantOffer offer = offers.getRecipeFor(a, b, selectionHint);
                if (offer == null || offer.isOutOfStock()) {
                    activeOffer = offer;
                    offer = offers.getRecipeFor(b, a, selectionHint);
                }
                // Minecraft also stores the chosen offer's XP as the future XP, or zero when there
                // is none; this stub tracks no XP.
                if (offer != null && !offer.isOutOfStock()) {
                    activeOffer = offer;
                    itemStacks.set(2, offer.assemble());
                } else {
                    itemStacks.set(2, ItemStack.EMPTY);
                }
            }
        }
        merchant.notifyTradeUpdated(getItem(2));
    }

    public MerchantOffer getActiveOffer() { return activeOffer; }

    public void setSelectionHint(int hint) {
        selectionHint = hint;
        updateSellItem();
    }

    @Override public void clearContent() { itemStacks.clear(); }
}
