/*
 * Runs server-side self-checks for city service quarters and contact NPCs, and only when the
 * "lotm.smoke" system property is true. run clears a 41 by 5 by 41 block area (a stone-brick floor
 * under air), builds each city's quarter in turn and checks contacts, walk routes, broker,
 * saved-data round trip and directory, then spawns one contact per pathway and drives a "door"
 * contact through clock-driven schedules, trading, combat, routing and permission cases. Every
 * assertion in run goes through check, which counts into the shared static counter and throws on
 * the first failure. placed checks one real "mountain_town" placement, and each entry point writes
 * a pretty-printed JSON report only once its checks pass.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.broker.BrokerService;
import br.com.dalnoren.world.broker.MerchantEconomy;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.MonumentalStructures;
import br.com.dalnoren.world.structures.OrganizationStructureState;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class CivicSmoke {
  /**
   * Pass counter for run: reset to zero when run starts and returned and reported at the end;
   * placed never touches it.
   */
  private static int checks;

  private CivicSmoke() {
  }

  /**
   * Counts before testing, so the counter also includes a failing check; a false condition aborts
   * with an IllegalStateException whose message carries the reason.
   */
  private static void check(boolean ok, String why) {
    checks++;
    if (!ok) throw new IllegalStateException("P10 civic: " + why);
  }

  /**
   * Resolves the path against the process working directory, creates missing parent folders, and
   * overwrites any earlier report of the same name.
   */
  private static void report(String name, Object value) throws Exception {
    Path p = Path.of("../../build-reports/0200/" + name);
    Files.createDirectories(p.getParent());
    Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(value));
  }

  /**
   * The label a contact should carry: the vendor translation with its organization's localized
   * name and its current rank, compared by Component equality against the entity's custom name.
   */
  private static Component expected(ExpansionOrganizations.ContactNpc n) {
    return Component.translatable(
        "lotm.ritual.choices.vendor",
        L10n.component(ExpansionWorldCatalog.INSTANCE.organization(n.pathway()).name()),
        ContactStock.rank(n));
  }

  /**
   * Returns the number of checks that passed; any failed check propagates as an exception after
   * the finally block restores the world.
   */
  public static int run(MinecraftServer server) throws Exception {
    if (!Boolean.getBoolean("lotm.smoke")) {
      throw new IllegalStateException("isolated fixture only");
    }
    // Reset so repeated runs on one server report only this run's count.
    checks = 0;
    ServerLevel level = server.overworld();
    BlockPos base = new BlockPos(9872, 280, 9872);
    // Original block states in visiting order, restored in finally; its key set is also reused to
    // re-clear the area between cities.
    LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    ArrayList<Entity> actors = new ArrayList<>();
    ArrayList<String> keys = new ArrayList<>();
    // Game time and the overworld clock's total ticks are captured here and put back in finally,
    // because the checks below overwrite both.
    ServerLevelData clock = (ServerLevelData) level.getLevelData();
    long original = level.getGameTime();
    Holder.Reference<WorldClock> worldClock = level.registryAccess()
        .lookupOrThrow(Registries.WORLD_CLOCK)
        .getOrThrow(WorldClocks.OVERWORLD);
    long day = level.clockManager().getInstance(worldClock).totalTicks();
    // A fresh random profile each run; made damageable, set to survival and marked client-loaded
    // before it joins the level.
    FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmCivic"));
    p.setPermanentlyInvulnerable(false);
    p.setGameMode(GameType.SURVIVAL);
    p.connection.markClientLoaded();
    ArrayList<Map<String, Object>> rows = new ArrayList<>();
    // Snapshot of trade-use counts, written back in finally so trades made during the checks do
    // not persist.
    HashMap<String, Integer> stock = new HashMap<>(ExpansionState.get(level).tradeUses);
    // Try-with-resources closes the loaded area before the finally block runs, so restoration
    // happens after it closes.
    try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
      for (BlockPos at : BlockPos.betweenClosed(base.offset(-20, -1, -20), base.offset(20, 3, 20))) {
        BlockPos pos = at.immutable();
        // Only block states are saved and restored, so a block entity's contents would be lost;
        // the check refuses any position holding one.
        check(level.getBlockEntity(pos) == null, "fixture avoids containers");
        blocks.put(pos, level.getBlockState(pos));
        // Flag 2 sends the change to clients without neighbor updates; the layer one below base
        // becomes the floor, everything above becomes air.
        level.setBlock(
            pos,
            (pos.getY() == base.getY() - 1 ? Blocks.STONE_BRICKS : Blocks.AIR).defaultBlockState(),
            2);
      }
      p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 1.5D, 0.0F, 0.0F);
      level.addNewPlayer(p);
      loaded.ensureVisible();
      // Sorted copy, so cities are visited in a stable alphabetical order.
      for (String id : new TreeSet<>(CityQuarter.cities())) {
        String key = "landmark08:" + id + ":fixture:p10-0200";
        keys.add(key);
        MonumentalStructureCatalog.Definition def = MonumentalStructureCatalog.definition(id);
        // Shifts the origin by the definition's npc offset so that point lands on base; for an
        // offset of (3, 1, -2) the origin is base plus (-3, -1, 2).
        BlockPos origin = base.offset(
            -(Integer) def.npc().get(0),
            -(Integer) def.npc().get(1),
            -(Integer) def.npc().get(2));
        AABB bounds = new AABB(base).inflate(20.0D, 3.0D, 20.0D);
        MonumentalStructures.CompletedLandmark site = new MonumentalStructures.CompletedLandmark(
            id, key, "", origin, bounds);
        // The neutral primary contact must be created, and a non-blank definition pathway must
        // equal the city's first delegation.
        check(LandmarkServices.ensureNeutral(level, base, id, key), "primary contact " + id);
        check(def.pathway().isBlank()
                || def.pathway().equals(LandmarkServices.delegations(id).getFirst()),
            "primary pathway matches imported city " + id);
        // Registers a branch under the fixture key before the quarter is built, using the first
        // delegation, the shifted origin and the definition hash.
        OrganizationStructureState.get(level).branches.put(
            key,
            new OrganizationStructureState.Branch(
                LandmarkServices.delegations(id).getFirst(),
                origin.getX(),
                origin.getY(),
                origin.getZ(),
                def.sha256(),
                key));
        CityQuarter.Quarter q = CityQuarter.ensure(level, site);
        loaded.ensureVisible();
        check(q != null && q.furnished && !q.door.isBlank(), "complete service quarter " + id);
        // The quarter's door field holds the exchange NPC's UUID as a string; the cast assumes
        // that entity is a contact NPC.
        ExpansionOrganizations.ContactNpc exchange = (ExpansionOrganizations.ContactNpc) level.getEntity(UUID.fromString(q.door));
        check(exchange != null && exchange.pathway().equals(CityQuarter.exchangePath(id)), "themed exchange " + id);
        // Quarter contacts are those whose branch is the key itself or starts with "key:"; exactly
        // four with four distinct pathways are required.
        List<ExpansionState.Contact> contacts = ExpansionState.get(level).contacts.values().stream()
            .filter(c -> c.branch.equals(key) || c.branch.startsWith(key + ":"))
            .toList();
        check(contacts.size() == 4, "quarter installs all four contacts " + id);
        check(contacts.stream().map(c -> c.pathway).distinct().count() == 4, "four distinct archives " + id);
        // Walk graph of the quarter's streets; every contact position and the broker must be
        // reachable through it.
        LinkedHashMap<BlockPos, BlockPos> graph = CityQuarter.streets(level, base, bounds);
        for (ExpansionState.Contact c : contacts) {
          check(CityQuarter.reachable(graph, new BlockPos(c.x, c.y, c.z)), "physical service route " + c.pathway);
          ExpansionOrganizations.ContactNpc npc = (ExpansionOrganizations.ContactNpc) level.getEntity(UUID.fromString(c.actor));
          check(npc.getCustomName().equals(expected(npc)), "label shows actual saved rank " + c.pathway);
          // Expected offers are that day's merchant stock plus four city supplies, plus 117 more
          // for "paragon"; a non-paragon contact with 10 stock items must show 14.
          check(ContactStock.offers(npc).size()
                  == MerchantEconomy.stock(
                      npc.pathway(), ContactStock.rank(npc), npc.getUUID(), MerchantEconomy.day(level))
                          .size()
                      + 4
                      + (npc.pathway().equals("paragon") ? 117 : 0),
              "city keeps practical supplies and Paragon artifact market " + c.pathway);
        }
        // Ensuring the same site a second time must leave the contact count unchanged.
        int before = ExpansionState.get(level).contacts.size();
        CityQuarter.ensure(level, site);
        check(ExpansionState.get(level).contacts.size() == before, "idempotent migration " + id);
        BrokerService.Record broker = BrokerService.State.get(level).settlements.get("landmark:" + key);
        check(broker != null && CityQuarter.reachable(graph, broker.pos()), "reachable broker " + id);
        // Encodes the whole quarter state to JSON and parses it back; door and the packed board
        // position must survive the round trip.
        JsonElement encoded = CityQuarter.State.TYPE.codec()
            .encodeStart(JsonOps.INSTANCE, CityQuarter.State.get(level))
            .getOrThrow();
        CityQuarter.State roundTrip = CityQuarter.State.TYPE.codec()
            .parse(JsonOps.INSTANCE, encoded)
            .getOrThrow();
        check(roundTrip.quarters.get(key).door.equals(q.door)
                && roundTrip.quarters.get(key).board == q.board,
            "quarter SavedData round trip " + id);
        Vec3 oldPosition = exchange.position();
        // Picks a free walk cell with squared distance 2 to 9 from the exchange (not a direct
        // neighbor, at most three blocks in a straight line) that has a foot position and no other
        // living entity in it or the cell above; none found throws instead of failing a check.
        BlockPos alternate = graph.keySet().stream()
            .filter(cell -> cell.distSqr(exchange.blockPosition()) >= 2.0D
                && cell.distSqr(exchange.blockPosition()) <= 9.0D
                && CityQuarter.feet(level, cell) != null
                && level.getEntitiesOfClass(
                    LivingEntity.class,
                    new AABB(cell).expandTowards(0.0D, 1.0D, 0.0D),
                    e -> e != exchange && e.isAlive()).isEmpty())
            .findFirst()
            .orElseThrow();
        // Moving the exchange off its registered cell proves the directory line is built from its
        // live position, not the saved one; it is moved back afterward.
        exchange.snapTo(CityQuarter.feet(level, alternate));
        check(!exchange.blockPosition().equals(BlockPos.containing(oldPosition)),
            "directory actor actually left its registered cell " + id);
        List<Component> lines = CityQuarter.directions(p, key);
        MutableComponent live = Component.translatable(
            "lotm.civic.contact",
            L10n.component(Catalog.INSTANCE.pathway(exchange.pathway()).name()),
            ContactStock.rank(exchange),
            exchange.blockPosition().toShortString(),
            Component.translatable("lotm.civic.role." + CivicRoutine.role(exchange)));
        check(lines.contains(live), "directory reads live actor " + id);
        exchange.snapTo(oldPosition);
        check(!CivicServices.nearby(p).isEmpty(), "service command result " + id);
        rows.add(Map.of("city", id, "archives", contacts.size(), "exchange", exchange.pathway(),
            "walkCells", graph.size()));
        // Removes this city's quarter and re-clears the area so every city starts from the same
        // floor and air.
        CityQuarterSmoke.cleanup(level, key);
        for (BlockPos at : blocks.keySet()) {
          level.setBlock(
              at,
              (at.getY() == base.getY() - 1 ? Blocks.STONE_BRICKS : Blocks.AIR).defaultBlockState(),
              2);
        }
      }

      // Ranks collected over all pathways; more than one distinct value must appear.
      HashSet<Integer> ranks = new HashSet<>();
      for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) {
        String key = "p10-0200:organization:" + path.id();
        ExpansionOrganizations.ContactNpc npc =
            ExpansionOrganizations.spawnContact(level, base, path.id(), key);
        check(npc != null, "organization factory " + path.id());
        actors.add(npc);
        ranks.add(ContactStock.rank(npc));
        // Each factory-made contact must store base as its packed home and carry the expected
        // label; its offers lack the four city supplies counted for quarter contacts.
        check(npc.getPersistentData().getLongOr("lotm_city_home", 0L) == base.asLong()
                && npc.getCustomName().equals(expected(npc)),
            "organization home and rank " + path.id());
        check(ContactStock.offers(npc).size()
                == MerchantEconomy.stock(
                    path.id(), ContactStock.rank(npc), npc.getUUID(), MerchantEconomy.day(level))
                        .size()
                    + (path.id().equals("paragon") ? 117 : 0),
            "routine home preserves stock indices and artifact market " + path.id());
        // Discarded and deregistered at once, so the next pathway starts without it.
        npc.discard();
        ExpansionState.get(level).contacts.remove(key);
      }
      check(ranks.size() > 1, "contacts are not all sequence five");

      String key = "p10-0200:routine";
      ExpansionOrganizations.ContactNpc npc =
          ExpansionOrganizations.spawnContact(level, base, "door", key);
      actors.add(npc);
      loaded.ensureVisible();
      p.snapTo(base.getX() + 16.5D, base.getY(), base.getZ() + 16.5D, 0.0F, 0.0F);
      // The schedule follows the overworld clock, fixed at 6000 here, while game time is stepped
      // one tick per loop; after 120 ticks the contact must have moved more than about 0.32 blocks
      // yet stay within 6 blocks, in the work role.
      level.clockManager().setTotalTicks(worldClock, 6000L);
      Vec3 start = npc.position();
      for (int i = 0; i < 120; i++) {
        clock.setGameTime(clock.getGameTime() + 1L);
        npc.tick();
      }
      check(
          npc.position().distanceToSqr(start) > 0.1D
              && npc.position().distanceToSqr(start) <= 36.0D,
          "actual daytime walk to bounded work post");
      check(CivicRoutine.role(npc).equals("work"), "work schedule follows world clock");

      level.clockManager().setTotalTicks(worldClock, 10000L);
      CityQuarter.tickContact(npc);
      check(CivicRoutine.role(npc).equals("market"), "market schedule follows world clock");
      // At 18000 and after 180 ticks the role must be watch, and the contact must stand within
      // about 0.39 blocks of the bottom center of base.
      level.clockManager().setTotalTicks(worldClock, 18000L);
      for (int i = 0; i < 180; i++) {
        clock.setGameTime(clock.getGameTime() + 1L);
        npc.tick();
      }
      check(CivicRoutine.role(npc).equals("watch") && npc.position().distanceToSqr(Vec3.atBottomCenterOf(base)) < 0.15D,
          "night returns to registered post");

      // With a trading player set, 30 daytime ticks must leave the position exactly equal.
      npc.setTradingPlayer(p);
      Vec3 held = npc.position();
      level.clockManager().setTotalTicks(worldClock, 6000L);
      for (int i = 0; i < 30; i++) {
        clock.setGameTime(clock.getGameTime() + 1L);
        CityQuarter.tickContact(npc);
      }
      check(npc.position().equals(held), "trade session freezes pedestrian motion");

      p.snapTo(npc.getX() + 1.0D, npc.getY(), npc.getZ() + 2.0D, 0.0F, 0.0F);
      Zombie enemy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
      enemy.setNoAi(true);
      enemy.snapTo(npc.getX() + 2.0D, npc.getY(), npc.getZ(), 0.0F, 0.0F);
      level.addFreshEntity(enemy);
      actors.add(enemy);
      loaded.ensureVisible();
      // Moves game time to the next multiple of 20, strictly later even when already on one: 24123
      // becomes 24140, and 24140 becomes 24160.
      clock.setGameTime((clock.getGameTime() / 20L + 1L) * 20L);
      CityQuarter.tickContact(npc);
      check(
          !enemy.hasEffect(MobEffects.SLOWNESS)
              && enemy.getHealth() == enemy.getMaxHealth()
              && npc.isTrading(),
          "no_borrowed_ward_while_trading");
      // Both damage timers are zeroed so the next hit is not ignored by a recent-damage cooldown.
      npc.setInvulnerableTime(0);
      npc.damageCooldownTime = 0;
      // A real mob attack must land, end the trade and target the attacker, after which the player
      // may not reopen the shop.
      check(
          npc.hurtServer(level, level.damageSources().mobAttack(enemy), 2.0F)
              && !npc.isTrading()
              && npc.getTarget() == enemy,
          "real_attack_closes_trade_and_starts_own_kit_retaliation");
      check(!npc.canAccess(p), "cannot_reopen_shop_to_stop_active_combat");
      npc.setTradingPlayer(null);
      enemy.discard();
      npc.setTarget(null);

      p.snapTo(base.getX() + 16.5D, base.getY(), base.getZ() + 16.5D, 0.0F, 0.0F);
      Vec3 stranded = npc.position();
      // Home is moved 30 blocks east, outside the 20-block cleared area, so no route exists; 130
      // ticks must leave the contact still and alive.
      npc.getPersistentData().putLong("lotm_city_home", base.offset(30, 0, 0).asLong());
      for (int i = 0; i < 130; i++) {
        clock.setGameTime(clock.getGameTime() + 1L);
        CityQuarter.tickContact(npc);
      }
      check(npc.position().equals(stranded) && npc.isAlive(), "empty route outside home bounds waits safely through retries");
      npc.getPersistentData().putLong("lotm_city_home", base.asLong());
      // Denying every placement must leave the contact in place for a tick; once allowed again,
      // 160 ticks must move it.
      WorldService.setPlacementPermission((world, pos) -> false);
      CityQuarter.tickContact(npc);
      check(npc.position().equals(stranded), "permission denied produces safe empty plan");
      WorldService.setPlacementPermission((world, pos) -> true);
      for (int i = 0; i < 160; i++) {
        clock.setGameTime(clock.getGameTime() + 1L);
        CityQuarter.tickContact(npc);
      }
      check(npc.position().distanceToSqr(stranded) > 0.1D, "route recovers after permission is restored");
      WorldService.setUsePermission((who, pos) -> false);
      check(CivicServices.nearby(p).isEmpty(), "directory respects permission");
      WorldService.setUsePermission((who, pos) -> true);

      // Only the saved contact record is removed here; the entity stays in actors and is discarded
      // in finally.
      ExpansionState.get(level).contacts.remove(key);
      // A position a million blocks out must be unloaded before and after the foot query, which
      // must return null.
      BlockPos absent = base.offset(1_000_000, 0, 1_000_000);
      check(!level.hasChunkAt(absent), "far chunk begins unloaded");
      check(CityQuarter.feet(level, absent) == null && !level.hasChunkAt(absent),
          "foot query never forces unloaded terrain");
      // Phase boundaries: 0 gives 0, 9000 gives 1, 12000 gives 2, and 24000 wraps back to 0.
      check(CivicRoutine.phase(0) == 0
              && CivicRoutine.phase(9_000) == 1
              && CivicRoutine.phase(12_000) == 2
              && CivicRoutine.phase(24_000) == 0,
          "day boundary semantics");
      report("civic-server.json", Map.of(
          "status", "PASS",
          "checks", checks,
          "cities", rows,
          "organizationPaths", 22,
          "rankVariants", ranks.size(),
          "nativeMotion", true,
          "nativeClock", true,
          "retaliationClosesTrading", true,
          "clientOpened", false));
      return checks;
    } finally {
      // Runs on success or failure: permissions are reopened, fixture quarters, actors and contact
      // keys removed, trade uses restored from the snapshot, the player removed, blocks and both
      // clocks put back.
      WorldService.setUsePermission((who, pos) -> true);
      WorldService.setPlacementPermission((world, pos) -> true);
      for (String key : keys) CityQuarterSmoke.cleanup(level, key);
      for (Entity actor : actors) actor.discard();
      ExpansionState.get(level).contacts.remove("p10-0200:routine");
      for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) {
        ExpansionState.get(level).contacts.remove("p10-0200:organization:" + path.id());
      }
      ExpansionState.get(level).tradeUses.clear();
      ExpansionState.get(level).tradeUses.putAll(stock);
      level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
      for (Map.Entry<BlockPos, BlockState> b : blocks.entrySet()) {
        level.setBlock(b.getKey(), b.getValue(), 2);
      }
      clock.setGameTime(original);
      level.clockManager().setTotalTicks(worldClock, day);
    }
  }

  /**
   * Runs only with the property set and for the "mountain_town" site; failures throw coded
   * IllegalStateExceptions rather than going through check.
   */
  public static void placed(
      ServerLevel level,
      MonumentalStructures.CompletedLandmark site,
      int sourceBlocks)
      throws Exception {
    if (!Boolean.getBoolean("lotm.smoke")
        || !site.id().equals("mountain_town")) {
      return;
    }
    // The main contact is stored under the site key; its position anchors the loaded area, the
    // entity wait and the street search.
    ExpansionState.Contact main = ExpansionState.get(level).contacts.get(site.key());
    BlockPos anchor = new BlockPos(main.x, main.y, main.z);
    try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, anchor)) {
      level.waitForEntities(ChunkPos.containing(anchor), 1);
      CityQuarter.Quarter q = CityQuarter.ensure(level, site);
      loaded.ensureVisible();
      if (q == null || !q.furnished || q.door.isBlank()) {
        throw new IllegalStateException("p10_mountain_exchange_missing");
      }
      LinkedHashMap<BlockPos, BlockPos> graph = CityQuarter.streets(level, anchor, site.bounds());
      ArrayList<Map<String, Object>> paths = new ArrayList<>();
      for (ExpansionState.Contact c : ExpansionState.get(level).contacts.values()) {
        if (!c.branch.equals(site.key()) && !c.branch.startsWith(site.key() + ":")) continue;
        // An empty route means the contact cannot be reached from the streets, which aborts with
        // its pathway in the message.
        List<BlockPos> route = CityQuarter.route(graph, new BlockPos(c.x, c.y, c.z));
        if (route.isEmpty()) throw new IllegalStateException("p10_real_route_missing_" + c.pathway);
        paths.add(Map.of("pathway", c.pathway, "route",
            route.stream().map(Vec3i::toShortString).toList()));
      }
      // Exactly four routed contacts with four distinct pathways are required.
      if (paths.size() != 4 || paths.stream().map(row -> row.get("pathway")).distinct().count() != 4) {
        throw new IllegalStateException("p10_real_archive_count");
      }
      BrokerService.Record broker = BrokerService.State.get(level).settlements.get("landmark:" + site.key());
      if (broker == null || !CityQuarter.reachable(graph, broker.pos())) {
        throw new IllegalStateException("p10_real_broker_route");
      }
      // The report records each contact's route as short coordinate strings, plus the broker and
      // board positions.
      report("civic-map-mountain_town.json", Map.of(
          "status", "PASS",
          "sourceBlocksComparedBeforeAdditions", sourceBlocks,
          "city", site.id(),
          "walkCells", graph.size(),
          "archiveRoutes", paths,
          "broker", broker.pos().toShortString(),
          "board", BlockPos.of(q.board).toShortString(),
          "clientOpened", false));
    } finally {
      // The quarter is cleaned up even after a passing check, so the verification leaves no
      // quarter behind.
      CityQuarterSmoke.cleanup(level, site.key());
    }
  }
}
