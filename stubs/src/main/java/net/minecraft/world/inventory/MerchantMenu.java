// Stand-in for Minecraft's MerchantMenu: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** The trading screen: slots 0-1 payment, 2 result, 3-29 inventory, 30-38 hotbar. */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    public MerchantMenu(int containerId, Inventory inventory) { this(containerId, inventory, new LocalMerchant(inventory.player)); }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(inventory.player, trader, tradeContainer, 2, 220, 37));
        addStandardInventorySlots(inventory, 108, 84);
    }

    @Override public void slotsChanged(Container container) {
        tradeContainer.updateSellItem();
        super.slotsChanged(container);
    }

    public void updateSellItem() { tradeContainer.updateSellItem(); }

    public void setSelectionHint(int hint) { tradeContainer.setSelectionHint(hint); }

    @Override public boolean stillValid(Player player) { return trader.stillValid(player); }

    public int getTraderXp() { return trader.getVillagerXp(); }

    /**
     * Minecraft's menu returns flags set by setShowProgressBar and setCanRestock rather than
     * asking the trader, as this method and canRestock do here.
     */
    public boolean showProgressBar() { return trader.showProgressBar(); }

    public boolean canRestock() { return trader.canRestock(); }

    public MerchantOffers getOffers() { return trader.getOffers(); }

    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        if (index == 2) {
            if (!moveItemStackTo(stack, 3, 39, true)) return ItemStack.EMPTY;
            // Minecraft also plays the trade sound after this move; this stub does not.
            slot.onQuickCraft(stack, moved);
        } else if (index != 0 && index != 1) {
            if (index < 30) {
                if (!moveItemStackTo(stack, 30, 39, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(stack, 3, 30, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 3, 39, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        if (stack.getCount() == moved.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return moved;
    }

    /** Closing gives the payment slots back and frees the merchant. */
    @Override public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        if (trader.isClientSide()) return;
        // Minecraft drops the payment items if the player is dead or disconnected and puts them
        // back otherwise; here they always go back.
        for (int i = 0; i < 2; i++) {
            ItemStack stack = tradeContainer.removeItemNoUpdate(i);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
    }

    /** Puts the payment slots back into the inventory, then fills them from it for the chosen offer. */
    public void tryMoveItems(int selected) {
        if (selected < 0 || selected >= getOffers().size()) return;
        for (int i = 0; i < 2; i++) {
            ItemStack payment = tradeContainer.getItem(i);
            if (!payment.isEmpty()) {
                if (!moveItemStackTo(payment, 3, 39, true)) return;
                tradeContainer.setItem(i, payment);
            }
        }
        if (tradeContainer.getItem(0).isEmpty() && tradeContainer.getItem(1).isEmpty()) {
            MerchantOffer offer = getOffers().get(selected);
            moveFromInventoryToPaymentSlot(0, offer.getItemCostA());
            offer.getItemCostB().ifPresent(cost -> moveFromInventoryToPaymentSlot(1, cost));
        }
    }

    private void moveFromInventoryToPaymentSlot(int paymentSlot, ItemCost cost) {
        for (int i = 3; i < 39; i++) {
            ItemStack stack = slots.get(i).getItem();
            if (stack.isEmpty() || !cost.test(stack)) continue;
            ItemStack current = tradeContainer.getItem(paymentSlot);
            if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(stack, current)) continue;
            int max = stack.getMaxStackSize();
            int n = Math.min(max - current.getCount(), stack.getCount());
            ItemStack moved = stack.copyWithCount(current.getCount() + n);
            stack.shrink(n);
            tradeContainer.setItem(paymentSlot, moved);
            if (moved.getCount() >= max) break;
        }
    }

    /** The merchant a client-side menu trades with: it holds the offers the server sent. */
    private static final class LocalMerchant implements Merchant {
        private final Player player;
        private MerchantOffers offers = new MerchantOffers();

        LocalMerchant(Player player) { this.player = player; }

        @Override public void setTradingPlayer(Player tradingPlayer) { }
        @Override public Player getTradingPlayer() { return player; }
        @Override public MerchantOffers getOffers() { return offers; }
        @Override public void overrideOffers(MerchantOffers offers) { this.offers = offers; }
        @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
        @Override public boolean isClientSide() { return true; }
    }
}
