/*
 * Runs live-server assertions against the overworld: wild formula drops, every archive dungeon
 * blueprint with its chests and guards, and a settlement whose residents trade, train, advance,
 * persist and sell formula books. run clears a block volume after recording its original states
 * and adds a fake player. It then runs the scenarios in order; the settlement steps share one town
 * and its villagers. Each assertion goes through check, which counts and throws on the first
 * failure. The finally block restores rules, difficulty, permissions, entities, saved data and
 * blocks whether run passes or fails.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderRelations;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.SettlementLife;
import br.com.dalnoren.world.structures.ArchiveDungeons;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Real server checks for formulas, downloaded dungeons, and native settlements. */
public final class WorldSystemsSmoke {
    /**
     * Shared assertion counter; run zeroes it on entry, and its final value is both the return
     * value and the report's "checks" field.
     */
    private static int checks;
    /**
     * The counter is incremented before the test, so a failing assertion is included in the count.
     * The thrown message is the reason prefixed with "world130_".
     */
    private static void check(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("world130_" + why); }
    /**
     * Fake player in survival mode and not invulnerable, so damage attribution and the hostility
     * and trade relations treat it as an ordinary player.
     */
    private static final class Probe extends FakePlayer {
        /**
         * Each probe gets a random profile UUID. markClientLoaded lets the server treat this
         * connectionless player as having finished loading.
         */
        Probe(ServerLevel l) { super(l, new GameProfile(UUID.randomUUID(), "LotmFormula")); connection.markClientLoaded(); setGameMode(GameType.SURVIVAL); setPermanentlyInvulnerable(false); }
        /**
         * Builds the menu directly and installs it as containerMenu under the fixed id 43, which
         * is the same id the formula menu purchase below is created with.
         */
        @Override public OptionalInt openMenu(MenuProvider p) { containerMenu = p.createMenu(43, getInventory(), this); return OptionalInt.of(43); }
    }
    /**
     * Returns the number of checks performed; any failed check or other exception propagates after
     * the finally block has cleaned up.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean is true only when the JVM system property lotm.smoke is set to "true"
        // (case-insensitive), so normal servers are refused.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0; ServerLevel level = server.overworld(); BlockPos base = new BlockPos(6176, 280, 6176);
        // before maps every touched position to its original state for restoration; actors
        // collects every spawned or dropped entity so the finally block can remove it.
        LinkedHashMap<BlockPos, BlockState> before = new LinkedHashMap<>(); List<Entity> actors = new ArrayList<>();
        String key = "fixture:community130"; Probe p = new Probe(level);
        // Captured so the guard scenario and the finally block can put both settings back.
        Difficulty priorDifficulty = level.getDifficulty(); boolean priorSpawn = level.getGameRules().get(GameRules.SPAWN_MOBS);
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
            // Leftover citizens or residents tagged with this town key are discarded, so the
            // resident count and idempotence checks start from nothing. The entity list is copied
            // with toList before discarding.
            level.waitForEntities(ChunkPos.containing(base), 1); StreamSupport.stream(level.getAllEntities().spliterator(), false).filter(Objects::nonNull).toList().forEach(e -> { if (e.getPersistentData().getStringOr("lotm_citizen", "").equals(key) || e.getPersistentData().getStringOr("lotm_resident", "").equals(key)) e.discard(); });
            WorldService.setPlacementPermission((l, pos) -> true); WorldService.setUsePermission((player, pos) -> true);
            // Clears a 52 by 52 by 11 volume (x and z from -20 to 31, y from -1 to 9): stone at y
            // -1 as a floor, air above. Flag 18 combines the client-update (2) and known-shape
            // (16) flags, so neighbours are not notified.
            for (int x = -20; x <= 31; x++) for (int z = -20; z <= 31; z++) for (int y = -1; y <= 9; y++) { BlockPos at = base.offset(x, y, z); before.put(at, level.getBlockState(at)); level.setBlock(at, y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18); }
            // The probe stands near the volume's corner, away from the victim and the room sites.
            p.snapTo(base.getX() - 18, base.getY(), base.getZ() - 18, 0, 0); level.addNewPlayer(p); actors.add(p); loaded.ensureVisible();
            // For every pathway and ranks 8 down to 5, 500 fixed UUIDs with no looting are rolled.
            // Each book must be that pathway and rank's formula, and the drop count must be
            // strictly between 100 and 250, that is between 20% and 50% of the rolls.
            for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) for (int rank = 8; rank >= 5; rank--) { int dropped = 0; for (int i = 0; i < 500; i++) { String book = FormulaAcquisition.wildBook(path.id(), rank, new UUID(130, i), 0); if (!book.isEmpty()) { dropped++; check(Catalog.INSTANCE.recipeForBook(book).sequenceId().equals(path.id() + "_" + rank), "correct_death_formula"); } } check(dropped > 100 && dropped < 250, "formula_drop_distribution"); }
            // Rank 9 never yields a book here even with looting 3, and looting 3 must give exactly
            // 0.50.
            check(FormulaAcquisition.wildBook("fool", 9, new UUID(0, 0), 3).isEmpty() && FormulaAcquisition.dropChance(3) == 0.50D, "rank_and_looting_limits");
            // The roll is a function of the victim's UUID, so the search finds the first index
            // whose UUID drops a fool rank 7 book. The victim is then spawned with exactly that
            // UUID.
            int positive = 0; while (FormulaAcquisition.wildBook("fool", 7, new UUID(130, positive), 0).isEmpty()) positive++; WildBeyonderEntity victim = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT); victim.configure("fool", 7, 0, false); victim.setUUID(new UUID(130, positive)); victim.snapTo(base.getX() + 18, base.getY(), base.getZ() + 18, 0, 0); level.addFreshEntity(victim); actors.add(victim); loaded.ensureVisible();
            // Overkill damage attributed to the probe must leave exactly one fool_7 book within 4
            // blocks of the death area. All drops and experience orbs there are queued for
            // cleanup.
            victim.hurtServer(level, level.damageSources().playerAttack(p), 10000.0F); loaded.ensureVisible(); List<ItemEntity> physical = level.getEntitiesOfClass(ItemEntity.class, new AABB(base.offset(16, 0, 16)).inflate(4), e -> e.getItem().is(LotmMod.item("formula_book_fool_7"))); check(!victim.isAlive() && physical.size() == 1, "actual_death_formula_item"); actors.addAll(level.getEntitiesOfClass(ItemEntity.class, new AABB(base.offset(16, 0, 16)).inflate(4), e -> true)); actors.addAll(level.getEntitiesOfClass(net.minecraft.world.entity.ExperienceOrb.class, new AABB(base.offset(16, 0, 16)).inflate(4), e -> true));
            // For each dungeon: denied placement must return false, and allowed placement must
            // record a site and match every non-chest cell. Sorted chest contents must differ from
            // chest to chest, and the room must hold exactly one book for the site's path and
            // rank. After the chests are emptied, placing again must return false. The site and
            // blocks are then removed.
            for (String id : ArchiveDungeons.IDS) { ArchiveDungeons.Blueprint bp = ArchiveDungeons.blueprint(id); String dungeon = "fixture130:" + id; WorldService.setPlacementPermission((l, pos) -> false); check(!ArchiveDungeons.place(level, id, base, dungeon, false), "denied_room_writes_nothing"); WorldService.setPlacementPermission((l, pos) -> true); check(ArchiveDungeons.place(level, id, base, dungeon, false), "downloaded_room_places_" + id); ArchiveDungeons.Site site = ArchiveDungeons.State.get(level).sites.get(dungeon); check(site != null, "dungeon_receipt"); for (ArchiveDungeons.Cell c : bp.cells()) if (!bp.chests().contains(c.at())) check(level.getBlockState(base.offset(c.at())).equals(c.state()), "full_room_geometry_" + id); int formulas = 0; HashSet<String> inventories = new HashSet<>(); for (BlockPos chestPos : bp.chests()) { check(level.getBlockEntity(base.offset(chestPos)) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity, "physical_cache"); net.minecraft.world.level.block.entity.ChestBlockEntity chest = (net.minecraft.world.level.block.entity.ChestBlockEntity) level.getBlockEntity(base.offset(chestPos)); ArrayList<String> contents = new ArrayList<>(); for (int slot = 0; slot < chest.getContainerSize(); slot++) { ItemStack stack = chest.getItem(slot); if (stack.is(LotmMod.item(Catalog.INSTANCE.recipe("potion_" + site.path() + "_" + site.rank()).bookItemId()))) formulas += stack.getCount(); if (!stack.isEmpty()) contents.add(stack.toString()); } java.util.Collections.sort(contents); check(inventories.add(contents.toString()), "complementary_cache_contents"); chest.clearContent(); } check(formulas == 1, "one_physical_advanced_formula"); check(!ArchiveDungeons.place(level, id, base, dungeon, false), "cache_does_not_refill"); ArchiveDungeons.State.get(level).sites.remove(dungeon); clearDungeon(level, base, bp); }
            // Guards are only expected with NORMAL difficulty and mob spawning on. The tagged
            // guards found within 40 blocks must match the blueprint's guard count and the site's
            // path and rank. The first must be hostile to the probe and refuse trade. Settings are
            // restored immediately afterwards.
            server.setDifficulty(Difficulty.NORMAL, true); level.getGameRules().set(GameRules.SPAWN_MOBS, true, server); String guardKey = "fixture130:guard"; check(ArchiveDungeons.place(level, "deep", base, guardKey, true), "guarded_dungeon_places"); loaded.ensureVisible(); ArchiveDungeons.Site guardSite = ArchiveDungeons.State.get(level).sites.get(guardKey); List<WildBeyonderEntity> guards = level.getEntitiesOfClass(WildBeyonderEntity.class, new AABB(base).inflate(40), e -> e.getPersistentData().getStringOr("lotm_dungeon_guard", "").equals(guardKey)); actors.addAll(guards); check(guards.size() == ArchiveDungeons.blueprint("deep").guards().size() && guards.stream().allMatch(g -> g.sequence() == guardSite.rank() && g.pathway().equals(guardSite.path())), "native_guard_matches_treasure"); check(!guards.isEmpty() && WildBeyonderRelations.isHostile(guards.get(0), p) && !WildBeyonderRelations.canTrade(guards.get(0), p), "guard_is_hostile_to_ordinary_player"); guards.forEach(Entity::discard); ArchiveDungeons.State.get(level).sites.remove(guardKey); clearDungeon(level, base, ArchiveDungeons.blueprint("deep")); level.getGameRules().set(GameRules.SPAWN_MOBS, priorSpawn, server); server.setDifficulty(priorDifficulty, true);
            // A candle must be able to stand on top of an iron chain; the chain is removed again
            // afterwards.
            BlockPos chain = base.offset(-12, 0, 0); level.setBlock(chain, Blocks.IRON_CHAIN.defaultBlockState(), 18); check(Blocks.CANDLE.defaultBlockState().canSurvive(level, chain.above()), "native_chain_supports_candle"); level.setBlock(chain, Blocks.AIR.defaultBlockState(), 18);
            // The failure message embeds the resident count, archive flag and chunk load state.
            // The first two residents in value order are used as farmer and librarian. One
            // exchange leaves each with two of the other's item while totals stay equal, and a
            // second exchange that day is refused. Training needs town.active time: 24000 ticks
            // gives one rank 9 civilian initiate. Another 48000 advances it once to rank 8 with
            // chainmail, and a repeated advance changes nothing. The town must survive a codec
            // round trip.
            SettlementLife.Town town = SettlementLife.ensure(level, key, base, "fool", new AABB(base).inflate(20), true); loaded.ensureVisible(); check(town != null && town.residents.size() == 4 && town.archive, "four_native_residents_and_archive_" + (town == null ? "null" : town.residents.size() + "_" + town.archive) + "_loaded_" + level.areEntitiesLoaded(ChunkPos.containing(base).pack())); check(town.meetingReady && level.getBlockState(BlockPos.of(town.meeting)).is(Blocks.BELL), "real_meeting_bell"); ArrayList<Villager> villagers = new ArrayList<>(); for (String uuid : town.residents.values()) { Villager v = (Villager) level.getEntity(UUID.fromString(uuid)); actors.add(v); villagers.add(v); check(v != null && !v.isNoAi() && v.getBrain().hasMemoryValue(MemoryModuleType.HOME) && v.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE), "native_brain_home_job"); BlockPos home = v.getBrain().getMemory(MemoryModuleType.HOME).orElseThrow().pos(); check(level.getBlockState(home).getBlock() instanceof BedBlock, "real_bed"); } HashSet<String> originalIds = new HashSet<>(town.residents.values()); SettlementLife.ensure(level, key, base, "fool", new AABB(base).inflate(20), true); check(originalIds.equals(new HashSet<>(town.residents.values())), "resident_idempotence"); Villager farmer = villagers.get(0), librarian = villagers.get(1); farmer.snapTo(base.getX()+12,base.getY(),base.getZ()+12,0,0); librarian.snapTo(base.getX()+13,base.getY(),base.getZ()+12,0,0); int bread = farmer.getInventory().countItem(Items.BREAD)+librarian.getInventory().countItem(Items.BREAD), paper=farmer.getInventory().countItem(Items.PAPER)+librarian.getInventory().countItem(Items.PAPER); check(SettlementLife.exchange(level, town, List.of(farmer, librarian)), "physical_social_trade"); check(farmer.getInventory().countItem(Items.PAPER)==2 && librarian.getInventory().countItem(Items.BREAD)==2, "both_receive_items"); check(bread==farmer.getInventory().countItem(Items.BREAD)+librarian.getInventory().countItem(Items.BREAD) && paper==farmer.getInventory().countItem(Items.PAPER)+librarian.getInventory().countItem(Items.PAPER), "trade_conserves_items"); check(!SettlementLife.exchange(level, town, List.of(farmer, librarian)), "daily_trade_limit"); check(!SettlementLife.train(level, key, town, villagers), "no_instant_initiation"); town.active = 24_000L; check(SettlementLife.train(level, key, town, villagers) && town.initiates.size()==1, "loaded_time_apprenticeship"); WildBeyonderEntity initiate=(WildBeyonderEntity)level.getEntity(UUID.fromString(town.initiates.get(0))); actors.add(initiate); check(initiate.sequence()==9 && !WildBeyonderRelations.isHostile(initiate,p), "civilian_initiate"); town.active += 48_000L; SettlementLife.advance(level, town); check(initiate.sequence()==8 && initiate.getItemBySlot(EquipmentSlot.CHEST).is(Items.CHAINMAIL_CHESTPLATE), "resident_sequence_and_armor_advance"); SettlementLife.advance(level, town); check(initiate.sequence()==8, "no_repeat_upgrade"); JsonElement encoded=SettlementLife.State.TYPE.codec().encodeStart(JsonOps.INSTANCE,SettlementLife.State.get(level)).getOrThrow(); SettlementLife.State saved=SettlementLife.State.TYPE.codec().parse(JsonOps.INSTANCE,encoded).getOrThrow(); check(saved.towns.get(key).residents.equals(town.residents)&&saved.towns.get(key).active==town.active&&saved.towns.get(key).trades==town.trades&&saved.towns.get(key).initiates.equals(town.initiates),"native_saved_data_codec_roundtrip");
            // A level 5 librarian must offer exactly four formula books, each limited to 2 uses
            // and costing SOLI. The purchase runs through FormulaMenu: 2 SOLI go in slot 0, the
            // book appears in slot 2, and picking it up empties the payment slot. After restock
            // and prepare, the offer's use count must still be at least 1.
            librarian.setVillagerData(librarian.getVillagerData().withLevel(5)); FormulaAcquisition.prepare(librarian); List<MerchantOffer> formulaOffers=librarian.getOffers().stream().filter(o->net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(o.getResult().getItem()).getPath().startsWith("formula_book_")).toList(); check(formulaOffers.size()==4, "librarian_all_advanced_tiers"); for (MerchantOffer o:formulaOffers) check(o.getMaxUses()==2&&o.getItemCostA().item().value()==BrokerContent.SOLI.get(),"bounded_coin_trade"); p.snapTo(librarian.getX()+1,librarian.getY(),librarian.getZ(),0,0); librarian.setTradingPlayer(p); FormulaAcquisition.FormulaMenu menu=new FormulaAcquisition.FormulaMenu(43,p.getInventory(),librarian); p.containerMenu=menu; int offerIndex=librarian.getOffers().indexOf(formulaOffers.getFirst()); menu.setSelectionHint(offerIndex); menu.getSlot(0).set(new ItemStack(BrokerContent.SOLI.get(),2)); menu.slotsChanged(menu.getSlot(0).container); check(menu.getSlot(2).getItem().is(formulaOffers.getFirst().getResult().getItem()),"native_result"); menu.clicked(2,0,ContainerInput.PICKUP,p); check(menu.getCarried().is(formulaOffers.getFirst().getResult().getItem())&&menu.getSlot(0).getItem().isEmpty(),"native_payment_and_book"); menu.setCarried(ItemStack.EMPTY); p.closeContainer(); librarian.setTradingPlayer(null); librarian.restock(); FormulaAcquisition.prepare(librarian); check(librarian.getOffers().stream().filter(o->o.getResult().is(formulaOffers.getFirst().getResult().getItem())).findFirst().orElseThrow().getUses()>=1,"stock_survives_native_restock");
            // Apart from checks, the report fields are fixed literals; the parent directory is
            // created before the pretty-printed JSON is written.
            JsonObject report=new JsonObject(); report.addProperty("status","PASS"); report.addProperty("checks",checks); report.addProperty("dungeonVariants",6); report.addProperty("ordinaryVillagers",4); report.addProperty("nativeCoinPurchase",true); report.addProperty("finiteNpcExchange",true); report.addProperty("loadedTimeInitiation",true); report.addProperty("connectedClient",false); Path out=Path.of("../../build-reports/0130/world-systems-server.json"); Files.createDirectories(out.getParent()); Files.writeString(out,new GsonBuilder().setPrettyPrinting().create().toJson(report)); return checks;
        } finally {
            // Runs on pass or failure: rules and difficulty go back, any open menu on the probe is
            // closed, and both permission hooks are reset to allow everything.
            level.getGameRules().set(GameRules.SPAWN_MOBS, priorSpawn, server); server.setDifficulty(priorDifficulty, true); if (p.containerMenu != p.inventoryMenu) p.closeContainer(); WorldService.setPlacementPermission((l, pos) -> true); WorldService.setUsePermission((player, pos) -> true);
            // Players are removed through removePlayerImmediately; every other collected entity is
            // discarded, and null entries are skipped.
            for (Entity actor : actors) if (actor != null) { if (actor instanceof ServerPlayer sp) level.removePlayerImmediately(sp, Entity.RemovalReason.DISCARDED); else actor.discard(); }
            // Only this run's town key and sites prefixed "fixture130:" are removed, and both
            // saved-data objects are marked dirty so the removals persist.
            SettlementLife.State.get(level).towns.remove(key); SettlementLife.State.get(level).setDirty(); ArchiveDungeons.State.get(level).sites.keySet().removeIf(k -> k.startsWith("fixture130:")); ArchiveDungeons.State.get(level).setDirty();
            // Recorded positions are replayed from the highest layer down to the floor layer at y
            // -1.
            ArrayList<Map.Entry<BlockPos, BlockState>> rows = new ArrayList<>(before.entrySet()); rows.sort(Comparator.<Map.Entry<BlockPos, BlockState>>comparingInt(e -> e.getKey().getY()).reversed());
            // Block entities are removed first, so chests or other entities left by the scenarios
            // do not outlive the restored state.
            for (Map.Entry<BlockPos, BlockState> e : rows) { level.removeBlockEntity(e.getKey()); level.setBlock(e.getKey(), e.getValue(), 18); }
        }
    }
    /**
     * Clears a margin around the blueprint footprint. For a 10 by 5 by 8 size this covers x
     * -2..11, z -4..9 and y 0..5, with block entities removed before each cell is set to air.
     */
    private static void clearDungeon(ServerLevel level, BlockPos base, ArchiveDungeons.Blueprint bp) {
        for (int x=-2;x<bp.size().getX()+2;x++) for (int z=-4;z<bp.size().getZ()+2;z++) for (int y=0;y<bp.size().getY()+1;y++) { BlockPos at=base.offset(x,y,z); level.removeBlockEntity(at); level.setBlock(at,Blocks.AIR.defaultBlockState(),18); }
    }
    /**
     * Static-only holder; never instantiated.
     */
    private WorldSystemsSmoke() {}
}
