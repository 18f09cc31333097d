/*
 * Turns a villager into a stationary commission broker whose trades come from BrokerMarket's
 * rotating demand board instead of professions. A main-hand click opens the BrokerQuests dialogue.
 * openTrade then rebuilds offers through prepareOffers and shows a GuardedMenu that rechecks
 * canOpenTrade on each click. Used counts are kept per offer key in stock. syncUses folds them in
 * from the live offers after trades and before saves, and they are cleared when the market epoch
 * advances. Skin, slim flag and gesture are synced entity data, exposed to HumanNpcPresentation
 * through the Actor accessors.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.L10n;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueOutput;

/** Commission broker NPC with a rotating trade board; villager AI, breeding and restocking are disabled. */
public final class BrokerEntity extends Villager implements br.com.dalnoren.world.npc.HumanNpcPresentation.Actor {
    /**
     * Gesture value read and written by HumanNpcPresentation through the Actor getter and setter
     * below.
     */
    private static final EntityDataAccessor<Long> HUMAN_GESTURE =
            SynchedEntityData.defineId(BrokerEntity.class, EntityDataSerializers.LONG);
    @Override public long humanGesture() { return entityData.get(HUMAN_GESTURE); }
    @Override public void humanGesture(long value) { entityData.set(HUMAN_GESTURE, value); }
    private static final EntityDataAccessor<Integer> SKIN =
            SynchedEntityData.defineId(BrokerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SLIM =
            SynchedEntityData.defineId(BrokerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Epoch of the board in use. -1 means no board has been built yet, which prepareOffers and
     * ticksUntilRotation treat as the current epoch.
     */
    private long marketEpoch = -1;
    private BlockPos home;
    /**
     * Used count per offer key such as buy_ or sell_ plus an item id. Counts only grow until
     * prepareOffers sees a new epoch and clears the map.
     */
    private final Map<String, Integer> stock = new LinkedHashMap<>();
    /**
     * Keys of the last built offers in the same order as the offers list, since syncUses pairs
     * them by index.
     */
    private final List<String> visibleKeys = new ArrayList<>();

    public BrokerEntity(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        setNoAi(true);
        setCanPickUpLoot(false);
        setPersistenceRequired();
        setAge(0);
        this.xpReward = 0;
        entityTags().add("lotm_commission_broker");
        setCustomName(L10n.component("Corretor de Encomendas"));
        setCustomNameVisible(false);
        // Skin is the UUID hash folded into 0..7 and the slim model is the UUID's lowest bit.
        // readAdditionalSaveData replaces both with saved values.
        entityData.set(SKIN, Math.floorMod(getUUID().hashCode(), 8));
        entityData.set(SLIM, (getUUID().getLeastSignificantBits() & 1L) != 0);
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(HUMAN_GESTURE, 0L); builder.define(SKIN, 0); builder.define(SLIM, false);
    }
    public int skinVariant() { return entityData.get(SKIN); }
    public boolean slim() { return entityData.get(SLIM); }
    /**
     * Only the first position is kept, so later calls cannot move an assigned home.
     */
    public void configureHome(BlockPos at) { if (home == null) home = at.immutable(); }
    public BlockPos home() { return home == null ? blockPosition() : home; }
    public long marketEpoch() { return marketEpoch; }
    /**
     * Ticks until the next board starts. Example: with 48000-tick epochs, game time 50000 and
     * epoch 1 give (1+1)*48000-50000 = 46000. A stored epoch older than the current one would go
     * negative and is clamped to 0.
     */
    public long ticksUntilRotation() {
        long now = level().getGameTime();
        long current = marketEpoch < 0 ? BrokerMarket.epoch(now) : marketEpoch;
        return Math.max(0, (current + 1) * BrokerMarket.ROTATION_TICKS - now);
    }

    @Override public void tick() {
        super.tick();
        br.com.dalnoren.world.npc.HumanNpcPresentation.tick(this);
        if (!(level() instanceof ServerLevel) || !isAlive()) return;
        // A broker never given a home adopts the block it first ticks on.
        if (home == null) configureHome(blockPosition());
        if (getTradingPlayer() instanceof ServerPlayer player) {
            // A trader who stops meeting canOpenTrade is closed out and cleared. Otherwise the
            // head turns toward them, with the look control ticked here because the AI is off.
            if (!stillValid(player)) { player.closeContainer(); setTradingPlayer(null); }
            else { getLookControl().setLookAt(player, 30, 30); getLookControl().tick(); }
        }
    }

    /**
     * Both must be alive, the player not a spectator, in the same level within 6 blocks (36 is the
     * squared distance) and in line of sight. WorldService must permit use at both the broker's
     * and the player's block.
     */
    public boolean canOpenTrade(ServerPlayer player) {
        return isAlive() && player.isAlive() && !player.isSpectator()
                && level() == player.level() && distanceToSqr(player) <= 36.0
                && hasLineOfSight(player)
                && WorldService.mayUse(player, blockPosition()) && WorldService.mayUse(player, player.blockPosition());
    }

    public net.minecraft.world.InteractionResult mobInteract(Player player,
            net.minecraft.world.InteractionHand hand) {
        // Off-hand calls pass. The main hand always returns SUCCESS without reaching the villager
        // handler, so a click never opens the vanilla trade screen. The dialogue opens only
        // server-side and only when canOpenTrade holds.
        if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return net.minecraft.world.InteractionResult.PASS;
        if (player instanceof ServerPlayer server && canOpenTrade(server)) {
            br.com.dalnoren.world.npc.HumanNpcPresentation.talk(this);
            BrokerQuests.open(server, this);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    public void openTrade(ServerPlayer player) {
        if (!canOpenTrade(player)) return;
        // Only one trader at a time; a second player gets an overlay message instead.
        if (isTrading() && getTradingPlayer() != player) {
            player.sendSystemMessage(L10n.component("O corretor já está atendendo outro aventureiro."), true);
            return;
        }
        // The same player reopening has their current screen closed before offers are rebuilt and
        // the menu reopened.
        if (getTradingPlayer() == player) player.closeContainer();
        prepareOffers();
        setTradingPlayer(player);
        openTradingScreen(player, L10n.component("Corretor · Compra e venda"), 1);
    }

    public boolean stillValid(Player player) {
        return player instanceof ServerPlayer server && getTradingPlayer() == server && canOpenTrade(server);
    }

    public void prepareOffers() {
        // Offers are never rebuilt while a trade is open, so the list under an open menu does not
        // shift.
        if (isTrading()) return;
        // Uses of the previous offers are saved into stock before the list is replaced. A new
        // epoch then discards them all.
        syncUses();
        long next = BrokerMarket.epoch(level().getGameTime());
        if (marketEpoch < 0 || next > marketEpoch) { marketEpoch = Math.max(0, next); stock.clear(); }
        // demands holds 8 materials then 4 formulas. Each becomes a buy offer paying pennies for
        // one item, and the materials at 0 and 1 and formulas at 8 and 9 also get sell offers.
        // That gives 16 offers in the same order as visibleKeys.
        MerchantOffers result = new MerchantOffers(); visibleKeys.clear();
        List<BrokerMarket.Demand> demands = BrokerMarket.demands(getUUID(), marketEpoch);
        for (BrokerMarket.Demand demand : demands) add(result, "buy_" + demand.itemId(),
                new ItemCost(br.com.dalnoren.LotmMod.item(demand.itemId()), 1),
                new ItemStack(BrokerContent.PENNY.get(), demand.purchasePennies()), demand.maximumUses());
        for (int i : new int[] {0, 1}) {
            BrokerMarket.Demand material = demands.get(i);
            // A material sells for twice its purchase price plus 2. Example: a sequence 9 material
            // bought for 3 pennies sells for 8, with 4 uses.
            add(result, "sell_" + material.itemId(), new ItemCost(BrokerContent.PENNY.get(),
                    material.purchasePennies() * 2 + 2), new ItemStack(br.com.dalnoren.LotmMod.item(material.itemId())), 4);
        }
        for (int i : new int[] {8, 9}) {
            BrokerMarket.Demand formula = demands.get(i);
            // Formulas cost 1 + (9 - sequence)/2 soli with integer division: sequence 9 or 8 costs
            // 1, sequence 5 costs 3, one use each.
            add(result, "sell_" + formula.itemId(), new ItemCost(BrokerContent.SOLI.get(),
                    1 + (9 - formula.sequence()) / 2), new ItemStack(br.com.dalnoren.LotmMod.item(formula.itemId())), 1);
        }
        setOffers(result);
    }

    /**
     * Records the key at the same index as its offer and seeds uses from stock, so a board rebuilt
     * within an epoch keeps earlier uses. There is no second cost, and XP and price multiplier are
     * 0.
     */
    private void add(MerchantOffers list, String key, ItemCost payment, ItemStack result, int maximum) {
        visibleKeys.add(key);
        list.add(new MerchantOffer(payment, Optional.empty(), result,
                stock.getOrDefault(key, 0), maximum, 0, 0));
    }

    /**
     * Folds each offer's uses into stock under the key at the same index, keeping the larger value
     * so counts never fall. Example: stock 3 and offer uses 5 give 5. Stops at the shorter list.
     */
    private void syncUses() {
        if (offers == null) return; for (int i = 0; i < Math.min(visibleKeys.size(), offers.size()); i++)
            stock.merge(visibleKeys.get(i), offers.get(i).getUses(), Math::max);
    }
    /**
     * Syncs first so trades since the last rebuild are counted.
     */
    public int usedStock(String key) { syncUses(); return stock.getOrDefault(key, 0); }
    /**
     * Runs after each completed trade, so stock is current before the next save or rebuild.
     */
    @Override public void notifyTrade(MerchantOffer offer) { super.notifyTrade(offer); syncUses(); }

    /** Opens a guarded merchant menu that re-validates every click server-side and
     *  closes the screen once the trading conditions no longer hold. */
    @Override public void openTradingScreen(Player player, Component title, int level) {
        if (player instanceof ServerPlayer server && stillValid(player)) {
            var window = server.openMenu(new SimpleMenuProvider((id, inventory, unused) ->
                    new GuardedMenu(id, inventory, this), title));
            // Sends level 1 with no XP, progress bar or restock flag. If no window opened, the
            // trader is cleared so the broker is not left busy.
            if (window.isPresent()) server.sendMerchantOffers(window.getAsInt(), getOffers(), 1, 0, false, false);
            else setTradingPlayer(null);
        }
    }

    static final class GuardedMenu extends MerchantMenu {
        private final BrokerEntity broker;
        GuardedMenu(int id, Inventory inventory, BrokerEntity broker) { super(id, inventory, broker); this.broker = broker; }
        @Override public void clicked(int slot, int button, ContainerInput input, Player player) {
            if (!broker.stillValid(player)) { if (player instanceof ServerPlayer server) server.closeContainer(); return; }
            super.clicked(slot, button, input, player);
        }
        @Override public ItemStack quickMoveStack(Player player, int slot) {
            // An invalid shift-click moves nothing.
            return broker.stillValid(player) ? super.quickMoveStack(player, slot) : ItemStack.EMPTY;
        }
        /**
         * With no player argument, this checks the broker's current trader and skips the move when
         * there is none.
         */
        @Override public void tryMoveItems(int selected) {
            if (broker.getTradingPlayer() != null && broker.stillValid(broker.getTradingPlayer())) super.tryMoveItems(selected);
        }
    }

    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput out) {
        // Synced before writing so saved stock includes trades made in an open menu.
        syncUses(); super.addAdditionalSaveData(out);
        out.putLong("LotmBrokerEpoch", marketEpoch); out.putInt("LotmBrokerSkin", skinVariant());
        out.putBoolean("LotmBrokerSlim", slim());
        if (home != null) out.putLong("LotmBrokerHome", home.asLong());
        ValueOutput.ValueOutputList rows = out.childrenList("LotmBrokerStock");
        // Stock is written as rows of key and used count.
        for (var entry : stock.entrySet()) { var row = rows.addChild(); row.putString("key", entry.getKey()); row.putInt("used", entry.getValue()); }
    }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput in) {
        // Loaded values are bounded: epoch at least -1 and skin within 0..7. Missing values keep
        // the current ones.
        super.readAdditionalSaveData(in); marketEpoch = Math.max(-1, in.getLongOr("LotmBrokerEpoch", -1)); entityData.set(SKIN, Math.max(0, Math.min(7, in.getIntOr("LotmBrokerSkin", skinVariant()))));
        entityData.set(SLIM, in.getBooleanOr("LotmBrokerSlim", slim()));
        // A missing home becomes null. Offers and visibleKeys both start empty, so no loaded offer
        // is paired with a key, and the next prepareOffers builds the board.
        home = in.getLong("LotmBrokerHome").map(BlockPos::of).orElse(null); stock.clear(); visibleKeys.clear(); offers = new MerchantOffers();
        for (var row : in.childrenListOrEmpty("LotmBrokerStock")) {
            String key = row.getStringOr("key", ""); int used = row.getIntOr("used", 0);
            // Accepts up to 32 rows, each with a buy_ or sell_ key of at most 160 characters and a
            // positive count. Counts are capped at 16, the largest maximumUses on the board.
            if (stock.size() < 32 && key.length() <= 160 && (key.startsWith("buy_") || key.startsWith("sell_")) && used > 0)
                stock.put(key, Math.min(16, used));
        }
        // Reapplies the constructor's settings and clears any trader after loading.
        setTradingPlayer(null); setNoAi(true); setCanPickUpLoot(false); setAge(0); setCustomName(L10n.component("Corretor de Encomendas"));
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0);
    }

    // Hard closure of all villager systems except vanilla's validated merchant screen.
    public boolean canRestock() { return false; }
    public boolean shouldRestock(ServerLevel level) { return false; }
    @Override public void restock() {}
    /**
     * Keeps offers non-null without generating profession trades.
     */
    protected void updateTrades(ServerLevel level) { if (offers == null) offers = new MerchantOffers(); }
    protected void rewardTradeXp(MerchantOffer offer) {}
    public boolean showProgressBar() { return false; }
    protected net.minecraft.sounds.SoundEvent getAmbientSound() { return null; }
    /**
     * Hurt and death use player sounds, and a trade plays a page turn.
     */
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource damageSource) { return SoundEvents.PLAYER_HURT; }
    protected net.minecraft.sounds.SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }
    public net.minecraft.sounds.SoundEvent getNotifyTradeSound() { return SoundEvents.BOOK_PAGE_TURN; }
    public void notifyTradeUpdated(ItemStack stack) {}
    public void playCelebrateSound() {}
    public void playWorkSound() {}
    protected void customServerAiStep(ServerLevel level) {}
    public void refreshBrain(ServerLevel level) {}
    public boolean canBreed() { return false; }
    @Override public Villager getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) { return false; }
    @Override public void thunderHit(ServerLevel level, LightningBolt lightning) {}
    /**
     * Both conversion paths return null instead of a new mob.
     */
    public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, EntitySpawnReason reason, ConversionParams.AfterConversion<T> after) { return null; }
    public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, ConversionParams.AfterConversion<T> after) { return null; }
    protected void dropEquipment(ServerLevel level) {}
    protected boolean canDispenserEquipIntoSlot(EquipmentSlot slot) { return false; }
    protected boolean canShearEquipment(Player player) { return false; }
    public boolean canBeLeashed() { return false; }
}
