/*
 * Exercises a city quarter end to end on live server state, but only when the `lotm.smoke` system
 * property is true. `run` builds a cleared, stone-floored area at fixed overworld coordinates and
 * adds a fake player. It then drives the landmark, quarter, merchant, source-hint, broker and NPC
 * routines, asserting each outcome through `check`, and writes a JSON report. `placed` applies a
 * shorter route audit to a landmark actually placed in the world. Both end by calling `cleanup`,
 * which discards the key's entities and saved-state entries; `run` also restores blocks, clocks
 * and trade data it snapshotted before changing anything.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderRelations;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.broker.BrokerEntity;
import br.com.dalnoren.world.broker.BrokerQuests;
import br.com.dalnoren.world.broker.BrokerService;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.MonumentalStructures;
import br.com.dalnoren.world.structures.OrganizationStructureState;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class CityQuarterSmoke {
  /**
   * Counts assertions passed in the current run; `run` resets it to zero and returns it, and it is
   * also written into the report.
   */
  private static int checks;
  /**
   * Every assertion goes through here, so a failure surfaces as an `IllegalStateException` whose
   * message is `city_fixture_` plus the check name.
   */
  private static void check(boolean value, String name) { checks++; if (!value) throw new IllegalStateException("city_fixture_" + name); }
  /**
   * Resolves the report path against the process working directory, creates missing parent
   * folders, then overwrites the file with pretty-printed JSON.
   */
  private static void report(String file, JsonObject json) throws Exception { Path output = Path.of("../../build-reports/0110/" + file); Files.createDirectories(output.getParent()); Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(json)); }
  /**
   * Fake player with a random UUID that can take damage; `openMenu` builds the menu directly with
   * container id 41 and stores it in `containerMenu`, so code that opens a merchant screen leaves
   * the menu inspectable with no client round trip.
   */
  private static final class Probe extends FakePlayer { Probe(ServerLevel level) { super(level, new GameProfile(UUID.randomUUID(), "LotmExchange")); setGameMode(GameType.SURVIVAL); setPermanentlyInvulnerable(false); connection.markClientLoaded(); } @Override public OptionalInt openMenu(MenuProvider menu) { containerMenu = menu.createMenu(41, getInventory(), this); return OptionalInt.of(41); } }
  // Places the player on the nearest free walkable cell next to the npc that has line of sight to it.
  private static void approach(ServerPlayer player, Entity npc, Map<BlockPos, BlockPos> graph) {
    // Candidates are street-graph cells whose squared distance to the NPC's block is from 2 to 9
    // (roughly 1.4 to 3 blocks), tried nearest first; a cell right beside or on the NPC is
    // excluded by the lower bound.
    for (BlockPos candidate : graph.keySet().stream().filter(position -> position.distSqr(npc.blockPosition()) >= 2.0D && position.distSqr(npc.blockPosition()) <= 9.0D).sorted(Comparator.comparingDouble(position -> position.distSqr(npc.blockPosition()))).toList()) {
      // Player-sized box, 0.6 wide and 1.8 tall, centred in the candidate cell, used to test the
      // spot before moving there.
      AABB body = new AABB(candidate.getX() + .2D, candidate.getY(), candidate.getZ() + .2D, candidate.getX() + .8D, candidate.getY() + 1.8D, candidate.getZ() + .8D);
      // A cell is rejected if blocks collide with the box or any other living entity still alive
      // overlaps it.
      if (!player.level().noCollision(player, body) || !player.level().getEntitiesOfClass(LivingEntity.class, body, living -> living != player && living.isAlive()).isEmpty()) continue;
      // The player is moved before the sight test because `hasLineOfSight` is measured from the
      // player's current eyes; a failed cell just leaves the player there for the next try.
      player.snapTo(candidate.getX() + .5D, candidate.getY(), candidate.getZ() + .5D, 0F, 0F); if (player.hasLineOfSight(npc)) return;
    }
    // Reached only when every candidate was blocked or lacked sight of the NPC.
    throw new IllegalStateException("city_fixture_no_walkable_trade_approach");
  }
  /**
   * Runs every check in order, each step depending on world state left by the earlier ones;
   * returns the number of checks passed, or throws on the first failure.
   */
  public static int run(MinecraftServer server) throws Exception {
    // Refuses to touch the world unless the JVM was started with `lotm.smoke=true`.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only"); checks = 0;
    // The key names this landmark's branch; contacts belonging to it use this key or the key
    // followed by `:` and a suffix.
    ServerLevel level = server.overworld(); BlockPos center = new BlockPos(7200, 288, 7200); String key = "landmark08:fantasy_town:fixture:p10";
    MonumentalStructureCatalog.Definition definition = MonumentalStructureCatalog.definition("fantasy_town");
    // Shifts the structure origin back by the definition's NPC offset, so that the definition's
    // NPC point lands exactly on `center`.
    BlockPos placed = center.offset(-definition.npc().get(0), -definition.npc().get(1), -definition.npc().get(2));
    // Landmark bounds are the centre block inflated by 23 horizontally and 4 vertically, giving a
    // 47 by 9 by 47 box.
    MonumentalStructures.CompletedLandmark landmark = new MonumentalStructures.CompletedLandmark("fantasy_town", key, "", placed, new AABB(center).inflate(23D, 4D, 23D));
    // `originalBlocks` keeps insertion order for the restore loop; `spawned` collects extra
    // entities so the finally block can discard them.
    LinkedHashMap<BlockPos, BlockState> originalBlocks = new LinkedHashMap<>(); ArrayList<Entity> spawned = new ArrayList<>(); Probe player = new Probe(level);
    // Game time and the overworld clock's total ticks are saved because later steps overwrite
    // both; the finally block puts them back.
    long originalClock = level.getGameTime(); ServerLevelData data = (ServerLevelData) level.getLevelData(); Holder.Reference<WorldClock> worldDay = level.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD); long originalDay = level.clockManager().getInstance(worldDay).totalTicks();
    // Copies of the persisted trade-use counters and anchors, restored in the finally block since
    // trading changes them.
    HashMap<String, Integer> prices = new HashMap<>(ExpansionState.get(level).tradeUses); HashMap<String, ExpansionState.Anchor> anchors = new HashMap<>(ExpansionState.get(level).anchors);
    try (SmokeLoadedArea area = new SmokeLoadedArea(level, center)) {
      // Waits for the centre chunk's entities before clearing leftovers; the second loop also
      // drops any entity whose branch tag merely starts with the key, which is wider than the
      // exact or colon-suffixed match in `cleanup`.
      level.waitForEntities(ChunkPos.containing(center), 1); cleanup(level, key); for (Entity old : actorSnapshot(level)) if (old.getPersistentData().getStringOr("lotm_organization_branch", "").startsWith(key)) old.discard();
      // Records and overwrites a 41 by 41 area four blocks tall: stone bricks one below centre
      // height and air in the three layers from centre height up (41 × 41 × 4 = 6724 positions).
      // Flag 2 only sends the change to clients.
      for (int x = -20; x <= 20; x++) for (int z = -20; z <= 20; z++) for (int y = -1; y <= 2; y++) { BlockPos p = center.offset(x,y,z); originalBlocks.put(p, level.getBlockState(p)); level.setBlock(p, y == -1 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2); }
      // Both permission hooks are set to allow everything so the quarter can be built and used;
      // later steps narrow them briefly to test protection.
      player.snapTo(center.getX()+.5D, center.getY(), center.getZ()+1.5D, 0F, 0F); level.addNewPlayer(player); area.ensureVisible(); WorldService.setPlacementPermission((serverLevel, position) -> true); WorldService.setUsePermission((serverPlayer, position) -> true);
      check(LandmarkServices.ensureNeutral(level, center, "fantasy_town", key), "primary_archive");
      check(LandmarkServices.ensureDelegations(level, "fantasy_town", key, center, landmark.bounds()) == 2, "two_connected_delegates");
      // Registers an organization branch for the key at the shifted origin with the definition's
      // hash; `cleanup` removes this entry again.
      OrganizationStructureState.get(level).branches.put(key, new OrganizationStructureState.Branch("fool", placed.getX(), placed.getY(), placed.getZ(), definition.sha256(), key));
      // The quarter must come back furnished and with a door contact's UUID stored as a string.
      CityQuarter.Quarter owned = CityQuarter.ensure(level, landmark); area.ensureVisible(); check(owned != null && owned.furnished && !owned.door.isEmpty(), "complete_exchange_on_real_blocks");
      ExpansionOrganizations.ContactNpc door = (ExpansionOrganizations.ContactNpc) level.getEntity(UUID.fromString(owned.door)); check(door != null && door.pathway().equals("door") && door.getPersistentData().contains("lotm_city_home"), "registered_persistent_door_archivist");
      // A second `ensure` on the same landmark must keep the stored door UUID, so revisiting never
      // replaces the contact.
      String firstProfile = owned.door; CityQuarter.ensure(level, landmark); check(CityQuarter.State.get(level).quarters.get(key).door.equals(firstProfile), "repeat_visit_preserves_identity");
      // `streets` returns the walkable-cell graph for the bounds; the same graph is reused by
      // `approach` and the later reachability checks.
      LinkedHashMap<BlockPos, BlockPos> graph = CityQuarter.streets(level, center, landmark.bounds()); check(CityQuarter.reachable(graph, door.blockPosition()), "decorated_route_reaches_door_archive");
      // For each contact of this branch, every consecutive pair of route cells must be at most
      // squared distance 2 apart. For example, a step from (0,0,0) to (1,0,1) gives 2 and passes,
      // while (0,0,0) to (2,0,0) gives 4 and fails.
      for (ExpansionState.Contact contact : ExpansionState.get(level).contacts.values()) if (contact.branch.equals(key) || contact.branch.startsWith(key + ":")) { check(CityQuarter.reachable(graph, new BlockPos(contact.x, contact.y, contact.z)), "walkable_archive_" + contact.pathway); List<BlockPos> foot = CityQuarter.route(graph, new BlockPos(contact.x, contact.y, contact.z)); check(!foot.isEmpty(), "physical_foot_route_" + contact.pathway); for (int i = 1; i < foot.size(); i++) check(foot.get(i).distSqr(foot.get(i - 1)) <= 2.0D, "no_corner_cut_or_flight"); }
      // Board, lamp and desk are stored as packed long positions and decoded with `BlockPos.of`.
      check(level.getBlockState(BlockPos.of(owned.board)).is(Blocks.LECTERN) && level.getBlockState(BlockPos.of(owned.lamp)).is(Blocks.SOUL_LANTERN) && level.getBlockState(BlockPos.of(owned.desk)).is(Blocks.CRAFTING_TABLE), "native_board_light_workbench");
      // Removes the board, re-runs `ensure` and requires it to stay air, then puts a lectern back
      // so later steps see a complete quarter.
      BlockPos boardPosition = BlockPos.of(owned.board); level.setBlock(boardPosition, Blocks.AIR.defaultBlockState(), 3); CityQuarter.ensure(level, landmark); check(level.getBlockState(boardPosition).isAir(), "player_removed_furniture_is_not_regenerated"); level.setBlock(boardPosition, Blocks.LECTERN.defaultBlockState(), 3);
      // The check name embeds the `canAccess` result, so a failed open reports whether access
      // itself was refused.
      approach(player, door, graph); ExpansionOrganizations.contact(player, door); check(player.containerMenu instanceof MerchantMenu && door.getTradingPlayer() == player, "native_archive_shop_access_" + door.canAccess(player));
      // Selects offer 0, places 8 pennies in payment slot 0, recomputes the result slot, then
      // picks up result slot 2 into the cursor.
      MerchantMenu merchant = (MerchantMenu) player.containerMenu; merchant.setSelectionHint(0); merchant.getSlot(0).set(new ItemStack(BrokerContent.PENNY.get(), 8)); merchant.updateSellItem(); merchant.clicked(2, 0, ContainerInput.PICKUP, player);
      // The purchase must consume all 8 pennies and yield 2 bread on the cursor; the cursor is
      // cleared so the next trade starts empty.
      check(merchant.getCarried().is(Items.BREAD) && merchant.getCarried().getCount() == 2 && merchant.getSlot(0).getItem().isEmpty(), "eight_actual_pennies_buy_two_bread"); merchant.setCarried(ItemStack.EMPTY);
      // Offer index 4 is the formula book, paid with 32 pennies through the same slot sequence.
      merchant.setSelectionHint(4); merchant.getSlot(0).set(new ItemStack(BrokerContent.PENNY.get(), 32)); merchant.updateSellItem(); merchant.clicked(2, 0, ContainerInput.PICKUP, player);
      // The bought book is dropped from the cursor rather than put in the inventory, so the
      // free-book counts further on see only the free copy.
      check(merchant.getCarried().is(LotmMod.item("formula_book_door_9")) && merchant.getSlot(0).getItem().isEmpty(), "thirty_two_actual_pennies_buy_formula"); merchant.setCarried(ItemStack.EMPTY); player.closeContainer(); door.setTradingPlayer(null);
      // Reopening must show use count 1 or more on the first offer, proving earlier purchases were
      // not reset when the menu was rebuilt.
      ExpansionOrganizations.contact(player, door); merchant = (MerchantMenu) player.containerMenu; check(door.getOffers().getFirst().getUses() >= 1, "stock_shared_and_not_refilled_on_reopen");
      // With the use permission denied after the result is computed, shift-clicking the result
      // must return nothing and leave all 8 pennies in place; permission is restored right after.
      merchant.setSelectionHint(0); merchant.getSlot(0).set(new ItemStack(BrokerContent.PENNY.get(), 8)); merchant.updateSellItem(); WorldService.setUsePermission((serverPlayer, position) -> false); check(merchant.quickMoveStack(player, 2).isEmpty() && merchant.getSlot(0).getItem().getCount() == 8, "protection_rechecked_before_money_commit"); WorldService.setUsePermission((serverPlayer, position) -> true); player.closeContainer(); door.setTradingPlayer(null);
      // The first `offerBook` call must give exactly one book; a second call must leave the count
      // at one.
      check(ExpansionOrganizations.offerBook(player, door), "free_eligible_formula_still_available"); check(player.getInventory().countItem(LotmMod.item("formula_book_door_9")) == 1, "physical_free_book_once"); ExpansionOrganizations.offerBook(player, door); check(player.getInventory().countItem(LotmMod.item("formula_book_door_9")) == 1, "no_repeat_free_book");
      // Saves the door to tags, builds a fresh entity of the registered `door` contact type and
      // loads the tags into it. The defaults of 0 and -1 make the home comparison fail if the tag
      // is missing on either side.
      TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess()); door.saveWithoutId(output); ExpansionOrganizations.ContactNpc reloaded = (ExpansionOrganizations.ContactNpc) ((EntityType<?>) ((DeferredHolder<?, ?>) ExpansionOrganizations.CONTACTS.get("door")).get()).create(level, EntitySpawnReason.LOAD); reloaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult())); check(reloaded.getUUID().equals(door.getUUID()) && reloaded.getPersistentData().getLongOr("lotm_city_home", 0L) == door.getPersistentData().getLongOr("lotm_city_home", -1L), "native_reload_retains_identity_and_station");
      // Places the first expansion-node mineral source 13 blocks out on both axes and matures it.
      // Hints must list it, must drop it when only that position is protected, and must drop it
      // again once the block is gone.
      ExpansionWorldCatalog.Source mineral = ExpansionWorldCatalog.INSTANCE.sources().stream().filter(ExpansionWorldCatalog.Source::expansionNode).filter(source -> source.kind().equals("mineral")).findFirst().orElseThrow(); BlockPos sourcePosition = center.offset(13,0,13); level.setBlock(sourcePosition, ExpansionContent.SOURCES.get(mineral.ingredientId()).get().defaultBlockState(), 3); ExpansionSourceEntity sourceState = (ExpansionSourceEntity) level.getBlockEntity(sourcePosition); sourceState.initializeNatural(); check(!BrokerQuests.verifiedSourceHints(player, center).isEmpty(), "hints_verify_an_actual_mature_source"); WorldService.setUsePermission((serverPlayer, position) -> !position.equals(sourcePosition)); check(BrokerQuests.verifiedSourceHints(player, center).isEmpty(), "hints_omit_protected_source"); WorldService.setUsePermission((serverPlayer, position) -> true); level.setBlock(sourcePosition, Blocks.AIR.defaultBlockState(), 3); check(BrokerQuests.verifiedSourceHints(player, center).isEmpty(), "destroyed_source_never_retains_invented_coordinates");
      // The broker record is keyed by `landmark:` plus the key. Its snapshot must list 3 offers,
      // and the first must be unavailable, because the mineral source was removed in the step
      // before.
      BrokerService.Record broker = BrokerService.State.get(level).settlements.get("landmark:" + key); check(broker != null && CityQuarter.reachable(graph, broker.pos()), "broker_on_same_foot_network_" + (broker == null ? "missing" : broker.pos().toShortString())); BrokerEntity brokerEntity = (BrokerEntity) level.getEntity(UUID.fromString(broker.actor)); player.snapTo(brokerEntity.getX(), brokerEntity.getY(), brokerEntity.getZ()+1.5D, 0F, 0F); JsonObject precheck = JsonParser.parseString(BrokerQuests.snapshot(player, brokerEntity)).getAsJsonObject(); check(precheck.getAsJsonArray("offers").size() == 3, "real_collection_hunt_and_watch_board"); check(!precheck.getAsJsonArray("offers").get(0).getAsJsonObject().get("available").getAsBoolean(), "no_fake_collection_when_source_missing");
      // Moves the player 18.5 blocks away on both axes and sets the door at its stored home. After
      // 70 ticks the door must have moved more than √0.05 ≈ 0.22 blocks yet stay within 6 blocks
      // (36 squared) of home.
      player.snapTo(center.getX()+18.5D, center.getY(), center.getZ()+18.5D, 0F, 0F); BlockPos home = BlockPos.of(door.getPersistentData().getLongOr("lotm_city_home", 0L)); door.snapTo(home.getX()+.5D, home.getY(), home.getZ()+.5D, 0F, 0F); level.clockManager().setTotalTicks(worldDay, 6000L); data.setGameTime(160L); Vec3 before = door.position(); for (int tick = 0; tick < 70; tick++) { data.setGameTime(160 + tick); CityQuarter.tickContact(door); } check(door.position().distanceToSqr(before) > .05D && door.position().distanceToSqr(Vec3.atBottomCenterOf(home)) < 36D, "short_routine_uses_real_collision_movement");
      // While a trading player is set, ten more ticks must leave the door exactly where it was.
      door.setTradingPlayer(player); before = door.position(); for (int tick = 0; tick < 10; tick++) { data.setGameTime(180 + tick); CityQuarter.tickContact(door); } check(door.position().equals(before), "routine_halts_for_merchant_session"); door.setTradingPlayer(null);
      // A zombie with no AI stands 2 blocks from the door; one contact tick must leave it without
      // slowness and at full health.
      player.snapTo(door.getX(), door.getY(), door.getZ()+2D, 0F, 0F); Zombie hostile = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT); hostile.setNoAi(true); hostile.snapTo(door.getX()+2D, door.getY(), door.getZ(), 0F, 0F); level.addFreshEntity(hostile); spawned.add(hostile); area.ensureVisible(); data.setGameTime(240L); CityQuarter.tickContact(door); check(!hostile.hasEffect(MobEffects.SLOWNESS) && hostile.getHealth() == hostile.getMaxHealth(), "contacts_do_not_borrow_a_generic_ward_from_other_paths");
      // Tagging the actor with the encounter key must make it quiet toward the player. With the
      // tag removed, trading must be allowed exactly when the player is within 6 blocks and in
      // line of sight.
      WildBeyonderEntity actor = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT); actor.configure("door", 8, 0, false); actor.snapTo(center.getX()+12, center.getY(), center.getZ()+12, 0F, 0F); level.addFreshEntity(actor); spawned.add(actor); area.ensureVisible(); actor.getPersistentData().putString("lotm_city_encounter", key); check(CityQuarter.quietFor(actor, player), "outskirts_actor_honours_quiet_settlement"); actor.getPersistentData().remove("lotm_city_encounter"); check(WildBeyonderRelations.canTrade(actor, player) == (player.distanceToSqr(actor) <= 36D && player.hasLineOfSight(actor)), "non_beyonder_relation_remains_friendly");
      // At 20% health, with a home 4 blocks toward negative x, 30 power ticks must leave no active
      // ability, bring the actor nearer that home and keep health under 25%.
      actor.getPersistentData().putString("lotm_city_encounter", key); actor.setHealth(actor.getMaxHealth() * .2F); Vec3 retreatHome = actor.position().add(-4D,0D,0D); actor.getPersistentData().putLong("lotm_wild_power_home", BlockPos.containing(retreatHome).asLong()); double beforeRetreat = actor.position().distanceToSqr(retreatHome); data.setGameTime(300L); for (int tick = 0; tick < 30; tick++) { data.setGameTime(data.getGameTime()+1L); WildBeyonderPowers.tick(actor); } check(actor.currentAbility().isEmpty() && actor.position().distanceToSqr(retreatHome) < beforeRetreat && actor.getHealth() < actor.getMaxHealth()*.25D, "wounded_outskirts_actor_does_not_cast_or_heal_for_free");
      // The report is written only after every check has passed, so an existing `city-server.json`
      // reflects the last fully passing run.
      JsonObject result = new JsonObject(); result.addProperty("status","PASS"); result.addProperty("checks",checks); result.addProperty("nativeMerchantPurchases",true); result.addProperty("nativeSourceHints",true); result.addProperty("routineAndWard",true); result.addProperty("clientOpened",false); report("city-server.json", result); return checks;
    } finally {
      // Resets both permission hooks to allow-all, even when a check threw while a narrower hook
      // was active.
      WorldService.setPlacementPermission((serverLevel, position) -> true); WorldService.setUsePermission((serverPlayer, position) -> true);
      // The fake player is removed before `cleanup`, and any open menu is closed first.
      if (player.containerMenu != player.inventoryMenu) player.closeContainer(); for (Entity entity : spawned) entity.discard(); level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED); cleanup(level, key);
      // Replaces the trade-use and anchor maps with the snapshots taken before the run.
      ExpansionState.get(level).tradeUses.clear(); ExpansionState.get(level).tradeUses.putAll(prices); ExpansionState.get(level).anchors.clear(); ExpansionState.get(level).anchors.putAll(anchors);
      // Restore the original blocks without neighbour updates, shape updates or drops.
      for (Map.Entry<BlockPos, BlockState> entry : originalBlocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 50); data.setGameTime(originalClock); level.clockManager().setTotalTicks(worldDay, originalDay);
    }
  }
  /**
   * Removes everything tied to a landmark key: tagged entities, contacts whose branch is the key
   * or starts with the key plus `:`, the broker settlement and its actor, the quarter and the
   * organization branch, marking each affected state dirty. Guarded by the same system property as
   * `run`.
   */
  public static void cleanup(ServerLevel level, String key) {
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
    // Matches the branch tag exactly or with a `:` suffix, so a key that merely shares a prefix
    // without the colon is left alone; broker actors are matched by their settlement tag instead.
    for (Entity entity : actorSnapshot(level)) if (entity.getPersistentData().getStringOr("lotm_organization_branch", "").equals(key) || entity.getPersistentData().getStringOr("lotm_organization_branch", "").startsWith(key + ":") || entity.getPersistentData().getStringOr("lotm_broker_settlement", "").equals("landmark:" + key)) entity.discard();
    // Iterates over a copy of the keys because entries are removed during the loop; a contact's
    // actor is looked up in every dimension before being discarded.
    for (String branch : new ArrayList<>(ExpansionState.get(level).contacts.keySet())) if (branch.equals(key) || branch.startsWith(key + ":")) { ExpansionState.Contact c = ExpansionState.get(level).contacts.remove(branch); Entity manager = level.getEntityInAnyDimension(UUID.fromString(c.actor)); if (manager != null) manager.discard(); }
    // The state is marked dirty even when no broker record existed.
    BrokerService.Record broker = BrokerService.State.get(level).settlements.remove("landmark:" + key); if (broker != null) { Entity manager = level.getEntity(UUID.fromString(broker.actor)); if (manager != null) manager.discard(); } BrokerService.State.get(level).setDirty();
    // Only the quarter removal and the expansion state mark themselves dirty here.
    CityQuarter.State.get(level).quarters.remove(key); CityQuarter.State.get(level).setDirty(); OrganizationStructureState.get(level).branches.remove(key); ExpansionState.get(level).setDirty();
  }
  /**
   * Copies the level's entities into a list, skipping nulls, so callers can discard entities while
   * iterating without changing the source they loop over.
   */
  private static List<Entity> actorSnapshot(ServerLevel level) { ArrayList<Entity> result = new ArrayList<>(); for (Entity entity : level.getAllEntities()) if (entity != null) result.add(entity); return result; }
  /**
   * Audits a `fantasy_town` landmark placed in the world: each contact route and the broker must
   * be reachable, and there must be exactly four contact routes. The result goes to
   * `city-map.json`, and the landmark's fixture data is always cleaned up afterwards.
   */
  public static void placed(ServerLevel level, MonumentalStructures.CompletedLandmark landmark, int sourceBlocks) throws Exception {
    // Returns silently outside the smoke property or for any other landmark id, so the call is
    // harmless in normal play.
    if (!Boolean.getBoolean("lotm.smoke") || !"fantasy_town".equals(landmark.id())) return;
    // The audit centre is the primary contact's stored position, looked up under the landmark key
    // itself.
    ExpansionState.Contact primary = ExpansionState.get(level).contacts.get(landmark.key()); BlockPos center = new BlockPos(primary.x, primary.y, primary.z);
    try (SmokeLoadedArea area = new SmokeLoadedArea(level, center)) {
      // Delegations and the quarter are ensured first, because the route checks below need their
      // contacts and door to exist.
      level.waitForEntities(ChunkPos.containing(center), 1); LandmarkServices.ensureDelegations(level, landmark.id(), landmark.key(), center, landmark.bounds()); CityQuarter.Quarter quarter = CityQuarter.ensure(level, landmark); area.ensureVisible();
      if (quarter == null || !quarter.furnished || quarter.door.isEmpty()) throw new IllegalStateException("actual_city_quarter_incomplete"); LinkedHashMap<BlockPos, BlockPos> graph = CityQuarter.streets(level, center, landmark.bounds()); JsonArray routes = new JsonArray();
      // Each matching contact adds its pathway, its position and the full route as short-string
      // positions; an empty route throws straight away, naming the pathway.
      for (ExpansionState.Contact contact : ExpansionState.get(level).contacts.values()) if (contact.branch.equals(landmark.key()) || contact.branch.startsWith(landmark.key() + ":")) { List<BlockPos> route = CityQuarter.route(graph, new BlockPos(contact.x, contact.y, contact.z)); if (route.isEmpty()) throw new IllegalStateException("actual_city_contact_unreachable_" + contact.pathway); JsonObject item = new JsonObject(); item.addProperty("pathway", contact.pathway); item.addProperty("contact", new BlockPos(contact.x, contact.y, contact.z).toShortString()); item.add("route", new Gson().toJsonTree(route.stream().map(Vec3i::toShortString).toList())); routes.add(item); }
      // The broker is checked before the route count, so a missing broker fails even if all four
      // routes were found.
      BrokerService.Record broker = BrokerService.State.get(level).settlements.get("landmark:" + landmark.key()); if (broker == null || !CityQuarter.reachable(graph, broker.pos())) throw new IllegalStateException("actual_city_broker_unreachable"); if (routes.size() != 4) throw new IllegalStateException("actual_city_expected_four_archives_got_" + routes.size());
      // `sourceBlocks` comes from the caller and is only copied into the report; `walkCells` is
      // the size of the street graph.
      JsonObject result = new JsonObject(); result.addProperty("status", "PASS"); result.addProperty("city", landmark.id()); result.addProperty("sourceScale", 1); result.addProperty("sourceBlocksComparedBeforeAdditions", sourceBlocks); result.addProperty("walkCells", graph.size()); result.addProperty("furniture", 3); result.addProperty("board", BlockPos.of(quarter.board).toShortString()); result.addProperty("broker", broker.pos().toShortString()); result.add("archiveRoutes", routes); result.addProperty("clientOpened", false); report("city-map.json", result);
    } finally { cleanup(level, landmark.key()); }
  }
  /**
   * Private constructor; the class is used only through its static methods.
   */
  private CityQuarterSmoke() { }
}
