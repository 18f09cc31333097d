/*
 * Runs a one-shot, in-world check of the broker economy on a live server and returns how many
 * assertions passed. It saves and clears a block volume, then spawns a survival fake player. It
 * then drives real crafting menus, a crafter block, currency payment, a broker's merchant menu
 * across market epochs, save and reload, and market rotation coverage. Every assertion goes
 * through require, which counts it and throws on the first failure. The finally block restores
 * game time, the use permission, entities and the saved blocks whether the run passes or fails.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

/** Runtime proof for broker currency, deterministic demand, local trading and money custody. */
public final class BrokerTradeSmoke {
    /**
     * Reset at the start of each run and incremented by require, so the returned total counts
     * every assertion made in that run.
     */
    private static int checks;

    /**
     * The counter is bumped before the test, so a failing check is counted too. The throw aborts
     * run, and the count is then never returned.
     */
    private static void require(boolean value, String message) {
        checks++;
        if (!value) throw new IllegalStateException("Broker trade: " + message);
    }

    /** Survival fake player used as the trading probe. */
    private static final class Probe extends net.neoforged.neoforge.common.util.FakePlayer {
        /**
         * Each probe gets a random UUID, is made damageable and set to survival mode, and has its
         * connection marked client-loaded before it is added to the level.
         */
        Probe(ServerLevel level) {
            super(level, new com.mojang.authlib.GameProfile(UUID.randomUUID(), "LotmBrokerTrade"));
            setPermanentlyInvulnerable(false);
            setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Refuses to run unless the JVM system property lotm.smoke is true, before any block or clock
     * is touched.
     */
    public static int run(MinecraftServer server) {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke required");
        checks = 0;
        ServerLevel level = server.overworld();
        // Kept so the finally block can undo the later clock jumps to 96000, 144000 and 48000.
        long originalTime = level.getGameTime();
        net.minecraft.world.level.storage.ServerLevelData levelData =
                (net.minecraft.world.level.storage.ServerLevelData) level.getLevelData();
        // Insertion order is kept, so the finally block restores blocks in the same order they
        // were cleared.
        Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
        List<Entity> entities = new ArrayList<>();
        Probe player = null;
        // The fixture spans x -2..16, y -1..3 and z -3..3 around this point, 19 × 5 × 7 = 665
        // positions.
        BlockPos origin = new BlockPos(4560, 296, 4560);
        try {
            // Every use is allowed during setup; the merchant section later switches this to deny
            // and back.
            WorldService.setUsePermission((user, pos) -> true);
            // The chunk is loaded before reading. Only block states are saved, so any block entity
            // would lose its contents on restore; hence the check that none is present. Layer y =
            // -1 becomes stone and the rest becomes air.
            for (int x = -2; x <= 16; x++) for (int y = -1; y <= 3; y++) for (int z = -3; z <= 3; z++) {
                BlockPos at = origin.offset(x, y, z);
                level.getChunk(at);
                require(level.getBlockEntity(at) == null, "fixture avoids original block entity");
                saved.put(at, level.getBlockState(at));
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);
            }
            // The probe stands on the stone floor at the centre of the origin block.
            player = new Probe(level);
            player.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 0.0f, 0.0f);
            level.addNewPlayer(player);

            // The crafting table sits inside the fixture volume, so the finally block replaces it
            // with the saved state.
            BlockPos benchAt = origin.south(2);
            level.setBlock(benchAt, Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);

            require(BrokerContent.PENNY.get() != BrokerContent.SOLI.get(), "registered denominations differ");
            // A single penny stack in the 2x2 grid is tried at every size from 1 to 64, and only
            // the size-64 case may match.
            for (int count = 1; count <= 64; count++) {
                CraftingInput input = CraftingInput.of(2, 2, List.of(
                        new ItemStack(BrokerContent.PENNY.get(), count), ItemStack.EMPTY,
                        ItemStack.EMPTY, ItemStack.EMPTY));
                require(CoinConversionRecipe.COMPRESS.matches(input, level) == (count == 64),
                        "only exactly64 pennies accepted " + count);
            }

            // The real recipe access/previews, real ingredient consumption and real result transfer.
            for (boolean bench : new boolean[]{false, true}) {
                // Four passes: 2x2 inventory grid or 3x3 table, each with a plain pickup or a
                // shift-click of the result.
                for (boolean shift : new boolean[]{false, true}) {
                    // Cleared so the later inventory counts start from zero.
                    player.getInventory().clearContent();
                    // Container id 32 for the table; the 2x2 case reuses the player's own
                    // inventory menu.
                    net.minecraft.world.inventory.AbstractContainerMenu menu = bench
                            ? new CraftingMenu(32, player.getInventory(), ContainerLevelAccess.create(level, benchAt))
                            : player.inventoryMenu;
                    // Clicks and result transfers are routed through the player's current
                    // container menu.
                    player.containerMenu = menu;
                    // Slot 0 is the result in both menus; 9 is the last cell of the 3x3 grid
                    // (slots 1–9) and 4 the last cell of the 2x2 grid (slots 1–4).
                    int inputSlot = bench ? 9 : 4;
                    ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(inputSlot)
                            .set(new ItemStack(BrokerContent.PENNY.get(), 63));
                    // One short of 64 must leave the result slot empty.
                    require(((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(0).getItem().isEmpty(),
                            "63 pennies produce no preview in " + (bench ? "3x3" : "2x2"));
                    ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(inputSlot)
                            .set(new ItemStack(BrokerContent.PENNY.get(), 64));
                    // The preview must be exactly one soli.
                    require(((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(0).getItem()
                            .is(BrokerContent.SOLI.get()) && ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(0).getItem().getCount() == 1,
                            "native preview1soli bench=" + bench + " shift=" + shift);
                    ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).clicked(0, 0,
                            shift ? net.minecraft.world.inventory.ContainerInput.QUICK_MOVE
                                    : net.minecraft.world.inventory.ContainerInput.PICKUP, player);
                    // An empty input slot after the click shows that the whole 64-penny stack was
                    // taken.
                    require(((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(inputSlot).getItem().isEmpty(),
                            "native " + (shift ? "shift" : "normal") + " consumes all64 pennies in "
                            + (bench ? "3x3" : "2x2"));
                    // A shift-click moves the soli into the inventory, while a pickup leaves it on
                    // the cursor.
                    require(shift ? player.getInventory().countItem(BrokerContent.SOLI.get()) == 1
                                    : ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getCarried().is(BrokerContent.SOLI.get())
                                            && ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getCarried().getCount() == 1,
                            "exact1soli received");
                    ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).setCarried(ItemStack.EMPTY);
                    // The cursor was emptied just above, and the inventory is cleared so the penny
                    // count below starts at zero.
                    player.getInventory().clearContent();
                    ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(inputSlot)
                            .set(new ItemStack(BrokerContent.SOLI.get(), 2));
                    // The expand direction previews 64 pennies from the two soli.
                    require(((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(0).getItem()
                            .is(BrokerContent.PENNY.get()) && ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(0).getItem().getCount() == 64,
                            "native reverse preview64penny");
                    ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).clicked(0, 0,
                            shift ? net.minecraft.world.inventory.ContainerInput.QUICK_MOVE
                                    : net.minecraft.world.inventory.ContainerInput.PICKUP, player);
                    // Shift-click repeats the craft until the input runs out: 2 soli give 128
                    // pennies and an empty slot. A pickup crafts once: 64 pennies carried and 1
                    // soli left.
                    require(shift
                                    ? player.getInventory().countItem(BrokerContent.PENNY.get()) == 128
                                            && ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(inputSlot).getItem().isEmpty()
                                    : ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getCarried().is(BrokerContent.PENNY.get())
                                            && ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getCarried().getCount() == 64
                                            && ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(inputSlot).getItem().getCount() == 1,
                            "reverse consumes1soli per64 pennies including repeated shift crafts");
                    ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).setCarried(ItemStack.EMPTY);
                    ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).getSlot(inputSlot).set(ItemStack.EMPTY);
                    ((net.minecraft.world.inventory.AbstractCraftingMenu) menu).removed(player);
                    // After removed, the player is pointed back to its inventory menu before the
                    // next pass builds a new one.
                    player.containerMenu = player.inventoryMenu;
                }
            }

            // A full inventory must fail before consuming currency.
            player.getInventory().clearContent();
            // All 36 main inventory slots hold full cobblestone stacks, so a shift-click has
            // nowhere to put the soli.
            for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            // Id 33; slot 1 is the first grid cell of the table.
            CraftingMenu fullMenu = new CraftingMenu(33, player.getInventory(), ContainerLevelAccess.create(level, benchAt));
            player.containerMenu = fullMenu;
            fullMenu.getSlot(1).set(new ItemStack(BrokerContent.PENNY.get(), 64));
            fullMenu.clicked(0, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE, player);
            // The 64 pennies must still be in the grid, with no soli anywhere in the inventory.
            require(fullMenu.getSlot(1).getItem().getCount() == 64
                    && player.getInventory().countItem(BrokerContent.SOLI.get()) == 0,
                    "full inventory cannot consume currency on failed shift transfer");
            fullMenu.getSlot(1).set(ItemStack.EMPTY);
            fullMenu.removed(player);
            player.containerMenu = player.inventoryMenu;

            // Normal vanilla crafting remains unaffected.
            player.getInventory().clearContent();
            // Planks in slots 1 and 4 form a vertical pair in the left column, the stick recipe.
            CraftingMenu sticks = new CraftingMenu(34, player.getInventory(), ContainerLevelAccess.create(level, benchAt));
            player.containerMenu = sticks;
            sticks.getSlot(1).set(new ItemStack(Items.OAK_PLANKS, 64));
            sticks.getSlot(4).set(new ItemStack(Items.OAK_PLANKS, 64));
            require(sticks.getSlot(0).getItem().is(Items.STICK), "unrelated vanilla recipe exists");
            sticks.clicked(0, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, player);
            // One pickup takes one plank from each stack, so 64 becomes 63 in both.
            require(sticks.getSlot(1).getItem().getCount() == 63
                    && sticks.getSlot(4).getItem().getCount() == 63, "vanilla recipe consumption unaffected");
            sticks.setCarried(ItemStack.EMPTY);
            sticks.getSlot(1).set(ItemStack.EMPTY);
            sticks.getSlot(4).set(ItemStack.EMPTY);
            sticks.removed(player);
            player.containerMenu = player.inventoryMenu;

            // The real automatic crafter dispenses only output derived from its input and never creates value.
            BlockPos crafterAt = origin.offset(13, 0, 0);
            // Offset 13 is inside the saved x range, so the crafter is reverted by the finally
            // block.
            level.setBlock(crafterAt, Blocks.CRAFTER.defaultBlockState(), Block.UPDATE_ALL);
            CrafterBlockEntity crafter = (CrafterBlockEntity) level.getBlockEntity(crafterAt);
            require(crafter != null, "real crafter block entity");
            // dispenseFrom is looked up as a declared method and opened with setAccessible; any
            // reflection failure ends in the catch below.
            java.lang.reflect.Method dispense = CrafterBlock.class.getDeclaredMethod(
                    "dispenseFrom", BlockState.class, ServerLevel.class, BlockPos.class);
            dispense.setAccessible(true);
            // Dropped items are collected within three blocks of the crafter.
            AABB area = new AABB(crafterAt).inflate(3.0);
            for (boolean compress : new boolean[]{true, false}) {
                // Leftover drops from the previous pass are discarded so the sum counts only this
                // dispense.
                for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, area)) item.discard();
                // Slot 8 is the last of the crafter's nine slots. The compress pass loads 64
                // pennies, the expand pass 1 soli.
                crafter.setItem(8, new ItemStack(compress ? BrokerContent.PENNY.get() : BrokerContent.SOLI.get(),
                        compress ? 64 : 1));
                dispense.invoke(Blocks.CRAFTER, level.getBlockState(crafterAt), level, crafterAt);
                require(crafter.getItem(8).isEmpty(), "automatic crafter pays exact input " + compress);
                List<ItemEntity> output = level.getEntitiesOfClass(ItemEntity.class, area);
                // Recorded so the finally block discards these drops.
                entities.addAll(output);
                int count = output.stream()
                        .filter(drop -> drop.getItem().is(compress ? BrokerContent.SOLI.get() : BrokerContent.PENNY.get()))
                        .mapToInt(drop -> drop.getItem().getCount()).sum();
                // Compress must drop exactly 1 soli, and expand exactly 64 pennies.
                require(count == (compress ? 1 : 64), "automatic crafter actual physical output " + compress);
            }

            // 130 pennies = 2 soli + 2 pennies, so the inventory must hold two soli while
            // countPennies reports the total value of 130.
            BrokerCurrency.give(player, 130);
            require(BrokerCurrency.countPennies(player) == 130
                    && player.getInventory().countItem(BrokerContent.SOLI.get()) == 2, "real reward denominations");
            // Paying 67 from 130 leaves 63, which needs a soli broken into change.
            require(BrokerCurrency.pay(player, 67) && BrokerCurrency.countPennies(player) == 63, "payment makes exact physical change");
            // 64 exceeds the 63 left, so pay must fail and leave the balance as it was.
            require(!BrokerCurrency.pay(player, 64) && BrokerCurrency.countPennies(player) == 63, "insufficient balance unchanged");
            player.getInventory().clearContent();

            // The test expects market epoch 2 at this clock value.
            levelData.setGameTime(96000L);
            // Recorded in entities as soon as it is known to be non-null, so it is discarded even
            // if spawning fails.
            BrokerEntity broker = (BrokerEntity) BrokerContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
            require(broker != null, "native broker registered");
            entities.add(broker);
            broker.snapTo(origin.getX() + 2.5, origin.getY(), origin.getZ() + 0.5, 0.0f, 0.0f);
            // The home is anchored to the block the broker was placed on; reload is later required
            // to keep it.
            broker.configureHome(broker.blockPosition());
            require(level.addFreshEntity(broker), "native broker spawned");
            // 16 offers are expected at epoch 2.
            broker.prepareOffers();
            require(broker.marketEpoch() == 2 && broker.getOffers().size() == 16,
                    "12 buying and4 useful selling offers");
            // The reference is kept to prove later that prepareOffers did not swap the list
            // mid-trade.
            MerchantOffers offersBefore = broker.getOffers();
            MerchantOffer first = offersBefore.getFirst();
            // The first offer buys this item; its result count is the penny payout.
            Item sellingItem = first.getItemCostA().item().value();
            int reward = first.getResult().getCount();

            // Marks an active trade, which the epoch check at 144000 must respect.
            broker.setTradingPlayer(player);
            // Id 35; slot 0 is the payment input and slot 2 the result.
            BrokerEntity.GuardedMenu merchant = new BrokerEntity.GuardedMenu(35, player.getInventory(), broker);
            player.containerMenu = merchant;
            merchant.setSelectionHint(0);
            // Two items allow two sales; after the first, one item must remain.
            merchant.getSlot(0).set(new ItemStack(sellingItem, 2));
            merchant.updateSellItem();
            require(merchant.getSlot(2).getItem().is(BrokerContent.PENNY.get()),
                    "native merchant buys item for real pennies");
            // Pickup puts the payout on the cursor and counts one use.
            merchant.clicked(2, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, player);
            require(merchant.getCarried().is(BrokerContent.PENNY.get())
                            && merchant.getCarried().getCount() == reward
                            && merchant.getSlot(0).getItem().getCount() == 1 && first.getUses() == 1,
                    "actual click pays once and removes sold material: carried=" + merchant.getCarried()
                            + " reward=" + reward + " input=" + merchant.getSlot(0).getItem()
                            + " uses=" + first.getUses() + " access=" + broker.stillValid(player));
            merchant.setCarried(ItemStack.EMPTY);
            // Shift-click sells the last item straight into the inventory, raising uses to 2.
            merchant.clicked(2, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE, player);
            require(player.getInventory().countItem(BrokerContent.PENNY.get()) == reward
                            && merchant.getSlot(0).getItem().isEmpty() && first.getUses() == 2,
                    "shift sell pays exact amount and consumes stock");
            // The clock passes the next epoch boundary while the trade is still open.
            levelData.setGameTime(144000L);
            broker.prepareOffers();
            // The same list instance, epoch 2 and uses 2 must survive.
            require(broker.getOffers() == offersBefore && broker.marketEpoch() == 2 && first.getUses() == 2,
                    "epoch boundary cannot replace active transaction");
            // A session changes to protected space after opening; once it reaches the same backend boundary
            // checked by vanilla click processing, the held material is retained rather than either lost or
            // resolved from the old positive-authorization result.
            merchant.getSlot(0).set(new ItemStack(sellingItem));
            // The result slot is filled while use is still allowed; denial comes only afterwards.
            merchant.updateSellItem();
            WorldService.setUsePermission((user, pos) -> false);
            // The quick move must return empty, keep the one input item and leave uses at 2.
            require(merchant.quickMoveStack(player, 2).isEmpty()
                            && merchant.getSlot(0).getItem().getCount() == 1
                            && first.getUses() == 2,
                    "protection blocks stale result click without losing input");
            // Use is allowed again before closing the menu.
            WorldService.setUsePermission((user, pos) -> true);
            merchant.getSlot(0).set(ItemStack.EMPTY);
            merchant.removed(player);
            player.containerMenu = player.inventoryMenu;

            // Clearing the trading player lets the next prepareOffers move to epoch 3, with every
            // offer at zero uses.
            broker.setTradingPlayer(null);
            broker.prepareOffers();
            require(broker.marketEpoch() == 3 && broker.getOffers().stream().allMatch(offer -> offer.getUses() == 0),
                    "idle new epoch rotates and restocks");
            require(!broker.getOffers().getFirst().getItemCostA().equals(first.getItemCostA()),
                    "new epoch changes material demand");

            // One use is recorded on the new first offer so the save carries used stock.
            broker.notifyTrade(broker.getOffers().getFirst());
            // Problems found while writing are discarded rather than reported.
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            require(broker.save(out), "broker real native save");
            // Created with the load reason but never added to the level; it is still listed for
            // discard.
            BrokerEntity restored = (BrokerEntity) BrokerContent.TYPE.get().create(level, EntitySpawnReason.LOAD);
            entities.add(restored);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()));
            restored.prepareOffers();
            // UUID, epoch 3 and the single use must come back from the saved tag.
            require(restored.getUUID().equals(broker.getUUID()) && restored.marketEpoch() == 3
                            && restored.getOffers().getFirst().getUses() == 1,
                    "reload preserves demand and used stock");
            require(restored.home().equals(broker.home())
                            && restored.skinVariant() == broker.skinVariant()
                            && restored.slim() == broker.slim(),
                    "reload preserves anchored home and human appearance");
            // Rewinding the clock to 48000 must not lower the epoch or reset uses.
            levelData.setGameTime(48000L);
            restored.prepareOffers();
            require(restored.marketEpoch() == 3 && restored.getOffers().getFirst().getUses() == 1,
                    "clock rewind cannot refill stock");
            // The broker may not breed or restock the vanilla way, and has no ambient sound.
            require(!restored.canBreed() && !restored.canRestock() && restored.getAmbientSound() == null,
                    "broker does not breed or vanilla restock or grunt");

            HashSet<String> seen = new HashSet<>();
            // A fixed id makes the demand rotation repeatable across runs.
            UUID id = UUID.fromString("00000000-0000-0000-0000-000000000001");
            // The union of 110 epochs of demand rows must include every material and formula item
            // id.
            for (int epoch = 0; epoch < 110; epoch++) {
                for (BrokerMarket.Demand row : BrokerMarket.demands(id, epoch)) seen.add(row.itemId());
            }
            require(seen.containsAll(BrokerMarket.materials().stream().map(BrokerMarket.Demand::itemId).toList())
                            && seen.containsAll(BrokerMarket.formulas().stream().map(BrokerMarket.Demand::itemId).toList()),
                    "rotation eventually covers every playable ingredient and formula");
            for (BrokerMarket.Demand row : BrokerMarket.materials()) {
                // Material sequence must be 5..9 and price positive with 2·price + 2 ≤ 64, so
                // price is at most 31.
                require(row.sequence() >= 5 && row.sequence() <= 9
                        && row.purchasePennies() > 0 && row.purchasePennies() * 2 + 2 <= 64,
                        "material bounded pricing " + row.itemId());
            }
            for (BrokerMarket.Demand row : BrokerMarket.formulas()) {
                // Integer division sets the cap: sequence 9 gives 64, 7 gives 128 and 5 gives 192
                // pennies, exclusive.
                require(row.sequence() >= 5 && row.sequence() <= 9
                                && row.purchasePennies() < (1 + (9 - row.sequence()) / 2) * 64,
                        "no formula buyback arbitrage " + row.itemId());
            }
            // Only reached when every require passed.
            return checks;
        } catch (ReflectiveOperationException e) {
            // Wraps failures from looking up or invoking dispenseFrom.
            throw new IllegalStateException("Native crafter fixture failed", e);
        } finally {
            // Cleanup runs on success or failure: clock first, then permission, player, entities
            // and blocks.
            levelData.setGameTime(originalTime);
            WorldService.setUsePermission((user, pos) -> true);
            if (player != null) {
                // Closes any menu still open before the probe is removed.
                if (player.containerMenu != player.inventoryMenu) player.closeContainer();
                level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            }
            // The null test covers the restored broker, which is added to the list unchecked.
            for (Entity entity : entities) if (entity != null) entity.discard();
            for (Map.Entry<BlockPos, BlockState> entry : saved.entrySet()) {
                // Every cleared position gets its saved state back with full block updates.
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Static-only entry point; no instances.
     */
    private BrokerTradeSmoke() {}
}
