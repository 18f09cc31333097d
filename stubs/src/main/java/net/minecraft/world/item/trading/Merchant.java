// Stand-in for Minecraft's Merchant: only what this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

/** Something that trades: it holds offers and the player trading with it. */
public interface Merchant {
    void setTradingPlayer(Player player);

    Player getTradingPlayer();

    MerchantOffers getOffers();

    void notifyTrade(MerchantOffer offer);

    default void overrideOffers(MerchantOffers offers) { }

    default void notifyTradeUpdated(ItemStack stack) { }

    default int getVillagerXp() { return 0; }

    default void overrideXp(int xp) { }

    default boolean showProgressBar() { return true; }

    default SoundEvent getNotifyTradeSound() { return null; }

    default boolean canRestock() { return false; }

    default boolean isClientSide() { return false; }

    default boolean stillValid(Player player) { return getTradingPlayer() == player; }

    /** Opens the merchant screen on the player; the menu is tied to this merchant. */
    default void openTradingScreen(Player player, Component title, int level) {
        player.openMenu(new SimpleMenuProvider((id, inventory, viewer) -> new MerchantMenu(id, inventory, this), title));
    }
}
