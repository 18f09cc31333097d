// Stand-in for Minecraft's AbstractVillager: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A trader: its offers (made on first use by updateTrades), the player trading, and an 8-slot inventory. */
public abstract class AbstractVillager extends AgeableMob implements Merchant {
    private Player tradingPlayer;
    protected MerchantOffers offers;
    private final SimpleContainer inventory = new SimpleContainer(8);

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    @Override public void setTradingPlayer(Player player) { this.tradingPlayer = player; }
    @Override public Player getTradingPlayer() { return tradingPlayer; }
    public boolean isTrading() { return tradingPlayer != null; }
    /**
     * On the client this returns an empty list, where Minecraft's getOffers throws an
     * IllegalStateException.
     */
    @Override public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel server) updateTrades(server);
        }
        return offers;
    }
    public void setOffers(MerchantOffers offers) { this.offers = offers; }
    @Override public void overrideOffers(MerchantOffers offers) { this.offers = offers; }
    @Override public void overrideXp(int xp) { }
    /** A trade was taken: the offer counts the use, the trader its experience, and NeoForge's TradeWithVillagerEvent fires for a server player. */
    @Override public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        rewardTradeXp(offer);
        // Minecraft also fires the trade advancement trigger for a server player here; this stub
        // only posts the event.
        if (tradingPlayer instanceof net.minecraft.server.level.ServerPlayer)
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent(tradingPlayer, offer, this));
    }
    /**
     * Plays nothing, and getNotifyTradeSound gives null, where Minecraft plays the villager's yes
     * or no sound.
     */
    @Override public void notifyTradeUpdated(ItemStack stack) { }
    @Override public boolean showProgressBar() { return true; }
    @Override public SoundEvent getNotifyTradeSound() { return null; }
    @Override public boolean isClientSide() { return level().isClientSide(); }
    protected abstract void rewardTradeXp(MerchantOffer offer);
    protected abstract void updateTrades(ServerLevel level);
    public SimpleContainer getInventory() { return inventory; }
    protected void stopTrading() { setTradingPlayer(null); }

    /**
     * Unlike Minecraft, the 8-slot inventory is neither saved nor read.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        if (offers != null && !offers.isEmpty()) out.store("Offers", MerchantOffers.CODEC, offers);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        offers = in.read("Offers", MerchantOffers.CODEC).orElse(null);
    }
}
