/*
 * Runs an in-game self-test of the wild Beyonder merchant entity on a live server and returns how
 * many checks passed. It builds a small stone-floored air pocket at a fixed position, adds a fake
 * survival player, and then, for every catalog pathway at sequences 9 to 5, checks identity,
 * armor, power memory and stock through a save/load round trip. It also checks that lightning,
 * zombie conversion, restocking and breeding leave the NPC unchanged. It then drives the guarded
 * merchant menu with real clicks, checks that sessions end on rival relation, range or permission
 * changes, and loads minimal command NBT. Every check goes through require, which bumps the shared
 * static counter, and the finally block restores permission, entities and every recorded block.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.broker.MerchantEconomy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Real native-entity lifecycle proof. These NPCs are ordinary mobs/villagers,
 * not map markers: they must persist NBT, remain complete after native reload,
 * trade through a real shift-click inventory action, and honor protection and
 * range.
 */
public final class WildBeyonderEntitySmoke {
    /**
     * Count of require calls made in the current run; run zeroes it first and returns it on
     * success.
     */
    private static int checks;

    private WildBeyonderEntitySmoke() {
    }

    /**
     * The counter rises before the test, so a failing check is also counted, but the thrown
     * exception means that count is never returned.
     */
    private static void require(boolean value, String label) {
        checks++;
        if (!value) {
            throw new IllegalStateException("Wild Beyonder entity: " + label);
        }
    }

    /**
     * Fake player used as trader and visitor: each instance gets a random UUID, can take damage,
     * plays in survival, and its connection is marked as having a loaded client.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmWildTrade"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Overwrites the player's character state with a fresh state at the given rank, e.g. pathway
     * "fool", sequence 5 gives sequenceId "fool_5", epoch 5, spirituality 100 and history fool_9,
     * fool_8, fool_7, fool_6, fool_5, then saves it through PlayerService.
     */
    private static void acquire(Probe player, String pathway, int sequence) {
        JsonObject json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        JsonArray history = new JsonArray();
        for (int level = 9; level >= sequence; level--) {
            history.add(pathway + "_" + level);
        }
        json.addProperty("sequenceId", pathway + "_" + sequence);
        json.addProperty("epoch", 10 - sequence);
        json.addProperty("spirituality", 100);
        json.add("history", history);
        PlayerService.save(player, CharacterState.fromJson(json.toString()));
    }

    /**
     * Round-trips the entity through native NBT: saves with registry context, checks that the
     * stored type ID resolves back to the wild Beyonder type, then loads into a new instance
     * created with the LOAD reason. The copy is not added to the level, and the original is left
     * as it was.
     */
    private static WildBeyonderEntity reload(ServerLevel world, WildBeyonderEntity original) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                world.registryAccess());
        require(original.save(out), "entity saves with native registry ID");
        ValueInput in = TagValueInput.create(ProblemReporter.DISCARDING,
                world.registryAccess(), out.buildResult());
        require(EntityType.by(in).orElseThrow() == WildBeyonderContent.TYPE.get(),
                "entity registry ID retained");
        WildBeyonderEntity loaded = WildBeyonderContent.TYPE.get().create(world, EntitySpawnReason.LOAD);
        require(loaded != null, "reload factory");
        loaded.load(in);
        return loaded;
    }

    public static int run(MinecraftServer server) {
        // Refuses to run unless the JVM property lotm.smoke is true, because the test rewrites
        // blocks and changes the global permission hook.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("Isolated smoke required");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        List<Entity> spawned = new ArrayList<>();
        // Keeps the prior state of each fixture block in insertion order so the finally block can
        // put back exactly what was there.
        Map<BlockPos, BlockState> original = new LinkedHashMap<>();
        Probe player = null;
        try {
            // Grants every use so stillValid checks pass until the permission test deliberately
            // revokes it.
            WorldService.setUsePermission((user, pos) -> true);
            // The fixture spans x -2..10, y -1..3 and z -2..2 around this point, 13 × 5 × 5 = 325
            // blocks, with stone at y -1 and air above.
            BlockPos base = new BlockPos(4384, 296, 4384);
            for (int x = -2; x <= 10; x++) {
                for (int y = -1; y <= 3; y++) {
                    for (int z = -2; z <= 2; z++) {
                        BlockPos pos = base.offset(x, y, z);
                        // Loads the chunk so the following reads and writes act on real world
                        // data.
                        level.getChunk(pos);
                        // Only block states are saved and restored, so any block entity here would
                        // lose its data; the fixture demands none.
                        require(level.getBlockEntity(pos) == null, "fixture avoids block entities");
                        original.put(pos, level.getBlockState(pos));
                        BlockState state = y == -1 ? Blocks.STONE.defaultBlockState()
                                : Blocks.AIR.defaultBlockState();
                        // Flag 3 notifies neighbours and sends the change to clients.
                        level.setBlock(pos, state, 3);
                    }
                }
            }

            player = new Probe(level);
            player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0f, 0.0f);
            level.addNewPlayer(player);

            // Covers five ranks per pathway, sequence 9 down to 5.
            for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
                for (int sequence = 9; sequence >= 5; sequence--) {
                    // These NPCs are never added to the level; they are listed in spawned so the
                    // finally block still discards them.
                    WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(
                            level, EntitySpawnReason.EVENT);
                    require(npc != null, "native factory");
                    spawned.add(npc);
                    // Deterministic appearance, e.g. sequence 9 with pathway id "fool" gives (9 +
                    // 4) % 8 = 5, and only even sequences are slim.
                    int skin = (sequence + pathway.id().length()) % 8;
                    boolean slim = sequence % 2 == 0;
                    npc.configure(pathway.id(), sequence, skin, slim);
                    npc.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + 0.5, 0.0f, 0.0f);
                    require(npc.pathway().equals(pathway.id()) && npc.sequence() == sequence
                            && npc.skinVariant() == skin && npc.slim() == slim,
                            "configured identity " + pathway.id() + sequence);
                    // Rank decides the chestplate material: 9 leather, 8 chainmail, 7 iron, 6
                    // diamond, anything else (here 5) netherite.
                    Item expectedChest = switch (sequence) {
                        case 9 -> Items.LEATHER_CHESTPLATE;
                        case 8 -> Items.CHAINMAIL_CHESTPLATE;
                        case 7 -> Items.IRON_CHESTPLATE;
                        case 6 -> Items.DIAMOND_CHESTPLATE;
                        default -> Items.NETHERITE_CHESTPLATE;
                    };
                    require(npc.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST)
                            .is(expectedChest), "real equipped rank armor");
                    for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[]{
                            net.minecraft.world.entity.EquipmentSlot.HEAD,
                            net.minecraft.world.entity.EquipmentSlot.CHEST,
                            net.minecraft.world.entity.EquipmentSlot.LEGS,
                            net.minecraft.world.entity.EquipmentSlot.FEET}) {
                        require(!npc.getItemBySlot(slot).isEmpty(), "all four armor pieces equipped");
                        // Drop chance 0 means killing the NPC cannot farm its armor.
                        require(npc.getDropChances().byEquipment(slot) == 0.0f,
                                "equipment drop chance zero");
                    }
                    // Health is lowered by 3 so the reload check compares a non-default value.
                    npc.setHealth(npc.getMaxHealth() - 3.0f);
                    // Starts a cast; the reload must not resume it (checked after the load).
                    npc.castVisual(pathway.id() + "_9_fixture", 30);
                    // Seeds power memory: cast, shot, trap and dash keys must be dropped on load,
                    // while spirituality and the cooldown key must survive unchanged.
                    CompoundTag powerMemory = npc.getPersistentData();
                    powerMemory.putString("lotm_wild_power_cast", pathway.id() + "_9_fixture");
                    powerMemory.putString("lotm_wild_power_shot", pathway.id() + "_9_fixture");
                    powerMemory.putString("lotm_wild_power_trap", pathway.id() + "_9_fixture");
                    powerMemory.putLong("lotm_wild_power_dash_until", level.getGameTime() + 10L);
                    powerMemory.putDouble("lotm_wild_power_sp", 11.0);
                    powerMemory.putLong("lotm_wild_power_cd_fixture", level.getGameTime() + 100L);

                    npc.prepareOffers(player);
                    // Offer count must equal the stock MerchantEconomy derives from pathway,
                    // sequence, this NPC's UUID and the current day.
                    require(npc.getOffers().size() == MerchantEconomy.stock(pathway.id(), sequence,
                            npc.getUUID(), MerchantEconomy.day(level)).size(),
                            "ordinary visitor sees rank-scaled individual stock");
                    // Records one trade on the first offer; the check assumes that offer is the
                    // pathway's sequence 9 formula.
                    npc.notifyTrade(npc.getOffers().getFirst());
                    require(npc.usedStock("formula:" + pathway.id() + "_9") == 1,
                            "per NPC stock use recorded");

                    WildBeyonderEntity loaded = reload(level, npc);
                    spawned.add(loaded);
                    require(loaded.getUUID().equals(npc.getUUID()) && loaded.pathway().equals(pathway.id())
                            && loaded.sequence() == sequence && loaded.skinVariant() == skin
                            && loaded.slim() == slim, "identity does not reroll on load");
                    require(loaded.getHealth() == npc.getHealth() && loaded.getItemBySlot(
                            net.minecraft.world.entity.EquipmentSlot.CHEST).is(expectedChest),
                            "health and real armor survive load");
                    require(loaded.currentAbility().isEmpty() && loaded.castTicks() == 0,
                            "interrupted cast not replayed after load");
                    CompoundTag loadedPowerMemory = loaded.getPersistentData();
                    require(!loadedPowerMemory.contains("lotm_wild_power_cast")
                            && !loadedPowerMemory.contains("lotm_wild_power_shot")
                            && !loadedPowerMemory.contains("lotm_wild_power_trap")
                            && !loadedPowerMemory.contains("lotm_wild_power_dash_until"),
                            "saved attacks traps and dash cannot resume without warning");
                    require(loadedPowerMemory.getDoubleOr("lotm_wild_power_sp", 0.0) == 11.0
                            && loadedPowerMemory.getLongOr("lotm_wild_power_cd_fixture", 0L)
                            == level.getGameTime() + 100L,
                            "reload retains paid spirituality and cooldown");
                    // Reopening offers after load must rebuild them from the saved per-NPC stock,
                    // so the first offer still shows one use.
                    loaded.prepareOffers(player);
                    require(loaded.getOffers().getFirst().getUses() == 1
                            && loaded.usedStock("formula:" + pathway.id() + "_9") == 1,
                            "limited stock survives load and reopening");
                    require(!loaded.canRestock() && !loaded.shouldRestock(level),
                            "no vanilla restocking");
                    // Even after an explicit restock and a fresh offer rebuild, the used count
                    // must stay at 1.
                    loaded.restock();
                    loaded.prepareOffers(player);
                    require(loaded.usedStock("formula:" + pathway.id() + "_9") == 1,
                            "workstation cannot reset stock");
                    require(!loaded.canBreed() && loaded.getBreedOffspring(level, npc) == null
                            && !loaded.wantsToPickUp(level, new ItemStack(Items.BREAD)),
                            "no breeding or food pickup");

                    // Native-only edge cases: real lightning and a real zombie
                    // must not alter identity, and visitor progression must not
                    // reroll the merchant's stock.
                    LightningBolt lightning = EntityTypes.LIGHTNING_BOLT.create(
                            level, EntitySpawnReason.EVENT);
                    // A vanilla villager struck by lightning is replaced by a witch; this merchant
                    // must stay in place.
                    loaded.thunderHit(level, lightning);
                    require(!loaded.isRemoved(), "lightning cannot transform identity");
                    Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
                    require(!zombie.convertVillagerToZombieVillager(level, loaded)
                            && !loaded.isRemoved(), "zombie cannot convert merchant into vanilla entity");
                    // Neither helper entity was added to the level, so discarding them only clears
                    // the instances.
                    zombie.discard();
                    lightning.discard();
                    // Promotes the visitor to sequence 5 of the same pathway; formula books
                    // offered must still match the count from the NPC's offers built before the
                    // reload.
                    acquire(player, pathway.id(), 5);
                    loaded.prepareOffers(player);
                    // Counts offers whose result item's registry path names a formula book known
                    // to the catalog.
                    int expectedBooks = (int) npc.getOffers().stream()
                            .filter(offer -> Catalog.INSTANCE.recipeForBook(
                                    BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()).getPath())
                                    != null)
                            .count();
                    int visibleBooks = (int) loaded.getOffers().stream()
                            .filter(offer -> Catalog.INSTANCE.recipeForBook(
                                    BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()).getPath())
                                    != null)
                            .count();
                    require(visibleBooks == expectedBooks,
                            "visitor progression does not reroll merchant stock");
                    // Resets the visitor to a fresh state so the next iteration starts with an
                    // ordinary player.
                    PlayerService.save(player, CharacterState.newState());
                    npc.discard();
                    loaded.discard();
                }
            }

            // Unlike the loop NPCs, this fool sequence 7 merchant is added to the level so menu
            // and range checks run against a live entity.
            WildBeyonderEntity shop = WildBeyonderContent.TYPE.get().create(
                    level, EntitySpawnReason.EVENT);
            spawned.add(shop);
            shop.configure("fool", 7, 3, true);
            shop.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + 0.5, 0.0f, 0.0f);
            require(level.addFreshEntity(shop), "native merchant loaded");
            shop.prepareOffers(player);
            shop.setTradingPlayer(player);
            require(shop.canOpenTrade(player), "ordinary human can trade");
            // Container id 42; slot 0 is the payment slot and slot 2 the result slot in the
            // merchant menu used here.
            WildBeyonderEntity.GuardedMerchantMenu menu =
                    new WildBeyonderEntity.GuardedMerchantMenu(42, player.getInventory(), shop);
            // The player's open menu must be this one for click handling to act on it.
            player.containerMenu = menu;
            // Selects the first offer and pays 32 pennies; updateSellItem fills the result slot
            // from that payment.
            menu.setSelectionHint(0);
            menu.getSlot(0).set(new ItemStack(BrokerContent.PENNY.get(), 32));
            menu.updateSellItem();
            require(menu.getSlot(2).getItem().is(
                    LotmMod.item("formula_book_fool_9")), "native recipe produces real formula");
            // A plain pickup click moves the formula to the cursor and must consume all 32 pennies
            // and one unit of stock.
            menu.clicked(2, 0, ContainerInput.PICKUP, player);
            require(menu.getCarried().is(LotmMod.item("formula_book_fool_9"))
                    && menu.getSlot(0).getItem().isEmpty()
                    && shop.usedStock("formula:fool_9") == 1,
                    "actual native click consumes 32 pennies and one formula stock");
            // Clears the cursor so the held book does not affect later clicks.
            menu.setCarried(ItemStack.EMPTY);

            List<MerchantEconomy.Stock> pathwayStock = MerchantEconomy.stock(
                    "fool", 7, shop.getUUID(), MerchantEconomy.day(level));
            int materialOffer = 0;
            // Scans for the first material offer; if the stock has none, get throws
            // IndexOutOfBoundsException and the run fails.
            while (!pathwayStock.get(materialOffer).key().startsWith("material:")) {
                materialOffer++;
            }
            // Turns the listed penny price into the coin item and count to place in the payment
            // slot.
            ItemCost materialCost = MerchantEconomy.cost(
                    pathwayStock.get(materialOffer).pennies());
            menu.setSelectionHint(materialOffer);
            menu.getSlot(0).set(new ItemStack(materialCost.item(), materialCost.count()));
            menu.updateSellItem();
            // Copied before the click, because taking the result empties that slot's stack.
            ItemStack material = menu.getSlot(2).getItem().copy();
            require(!material.isEmpty(), "real pathway material output exists");
            // Shift-click moves the bought material straight into the inventory; exactly one must
            // arrive and the payment slot must empty.
            menu.clicked(2, 0, ContainerInput.QUICK_MOVE, player);
            require(player.getInventory().countItem(material.getItem()) == 1
                    && menu.getSlot(0).getItem().isEmpty(),
                    "native shift click debits the listed mod coins and gives one material");

            // Loads another valid payment for the formula, then switches the player to the tyrant
            // pathway while the menu stays open.
            menu.setSelectionHint(0);
            menu.getSlot(0).set(new ItemStack(BrokerContent.PENNY.get(), 32));
            menu.updateSellItem();
            acquire(player, "tyrant", 9);
            require(!shop.stillValid(player), "changed relation invalidates existing merchant session");
            // A shift-click on the stale session must return nothing, leave stock at 1 and keep
            // all 32 pennies in place.
            require(menu.quickMoveStack(player, 2).isEmpty()
                    && shop.usedStock("formula:fool_9") == 1
                    && menu.getSlot(0).getItem().getCount() == 32,
                    "stale rival shift click cannot buy or consume money");
            PlayerService.save(player, CharacterState.newState());

            // Puts the player 7 blocks from the shop along x, which must end the session.
            player.snapTo(base.getX() + 9.5, base.getY(), base.getZ() + 0.5, 0.0f, 0.0f);
            require(!shop.stillValid(player), "merchant refuses out of range transaction");
            player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0f, 0.0f);
            // Revoking use permission alone must also end the session; permission is granted again
            // right after.
            WorldService.setUsePermission((user, pos) -> false);
            require(!shop.stillValid(player), "merchant respects protection changes");
            WorldService.setUsePermission((user, pos) -> true);
            // Closes the menu properly and points the player back at its inventory so the finally
            // block has nothing left to close.
            menu.removed(player);
            player.containerMenu = player.inventoryMenu;

            // Load the post-trade instance, not the original one, proving the
            // purchased stock is part of persistent NPC state.
            WildBeyonderEntity tradedCopy = reload(level, shop);
            spawned.add(tradedCopy);
            tradedCopy.prepareOffers(player);
            // The copy is loaded from the shop after the real click, so its first offer must still
            // show the purchase.
            require(tradedCopy.getOffers().getFirst().getUses() == 1,
                    "actual purchased stock remains consumed after real reload");

            boolean refused = false;
            try {
                // Configuring an already configured merchant must throw; otherwise it could be
                // reset to a fresh stock.
                tradedCopy.configure("door", 9, 0, false);
            } catch (IllegalStateException expected) {
                refused = true;
            }
            require(refused, "configured identity cannot be reset to refill stock");

            // A minimal command-entity NBT file still initializes identity and
            // equipment. Finishing the save-load cycle afterwards proves the
            // exact native worn/damaged items really survive persistence.
            for (int sequence = 9; sequence >= 5; sequence--) {
                WildBeyonderEntity commanded = WildBeyonderContent.TYPE.get().create(
                        level, EntitySpawnReason.COMMAND);
                spawned.add(commanded);
                CompoundTag data = new CompoundTag();
                data.putString("LotmWildPath", "fool");
                data.putInt("LotmWildSequence", sequence);
                data.putInt("LotmWildSkin", 6);
                data.putBoolean("LotmWildSlim", true);
                commanded.load(TagValueInput.create(ProblemReporter.DISCARDING,
                        level.registryAccess(), data));
                Item expectedCommandChest = switch (sequence) {
                    case 9 -> Items.LEATHER_CHESTPLATE;
                    case 8 -> Items.CHAINMAIL_CHESTPLATE;
                    case 7 -> Items.IRON_CHESTPLATE;
                    case 6 -> Items.DIAMOND_CHESTPLATE;
                    default -> Items.NETHERITE_CHESTPLATE;
                };
                require(commanded.configured() && commanded.sequence() == sequence
                        && commanded.skinVariant() == 6 && commanded.slim(),
                        "minimal summon NBT initializes requested identity");
                require(commanded.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST)
                        .is(expectedCommandChest)
                        && commanded.getHealth() == SequenceVitals.healthForLevel(sequence),
                        "minimal summon receives real matching armor and full rank health");
                // Wears the chestplate to damage 11 and lowers health by 5 so the round trip must
                // keep both changed values.
                commanded.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST)
                        .setDamageValue(11);
                commanded.setHealth(commanded.getMaxHealth() - 5.0f);
                WildBeyonderEntity commandedLoaded = reload(level, commanded);
                spawned.add(commandedLoaded);
                require(commandedLoaded.getItemBySlot(
                        net.minecraft.world.entity.EquipmentSlot.CHEST).getDamageValue() == 11
                        && commandedLoaded.getHealth() == commanded.getHealth(),
                        "complete native save preserves worn equipment and health");
                // Expects no ambient sound, player hurt and death sounds, and a page-turn sound on
                // trade.
                require(commandedLoaded.getAmbientSound() == null
                        && commandedLoaded.getHurtSound(level.damageSources().generic())
                        == SoundEvents.PLAYER_HURT
                        && commandedLoaded.getDeathSound() == SoundEvents.PLAYER_DEATH
                        && commandedLoaded.getNotifyTradeSound()
                        == SoundEvents.BOOK_PAGE_TURN,
                        "human voice cues and quiet merchant ambience");
            }

            return checks;
        } finally {
            // Runs even after a failed check: restores permission, closes any open menu, removes
            // the fake player, discards every created entity and restores each recorded block.
            WorldService.setUsePermission((user, pos) -> true);
            if (player != null) {
                if (player.containerMenu != player.inventoryMenu) {
                    player.closeContainer();
                }
                level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            }
            for (Entity entity : spawned) {
                entity.discard();
            }
            for (Map.Entry<BlockPos, BlockState> entry : original.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 3);
            }
        }
    }
}
