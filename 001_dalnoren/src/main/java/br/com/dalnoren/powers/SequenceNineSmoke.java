/*
 * Runs end-to-end checks of sequence nine powers, plus some of Chained 8, against the live
 * overworld, and returns how many checks ran. It first requires the lotm.smoke system property,
 * then records the game time, difficulty and every block state it will overwrite. It builds a
 * stone-floored air box, adds a fake player, and walks each path through scripted casts, ticks,
 * native events and hits. Two harnesses are used: acquire, cast and ticks drive ExpansionPowers,
 * while current, bindCurrent, castCurrent and currentTicks drive RevampRuntime through hotbar
 * actions. The first failed check throws, and the finally block restores the player, entities,
 * blocks, clock, difficulty and loaded area.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** End-to-end smoke checks for the sequence nine powers, run against a live server level. */
public final class SequenceNineSmoke {
  /**
   * Shared by every helper and reset at the start of run, so a second run starts from zero; it is
   * returned only when all checks pass.
   */
  private static int checks;

  /**
   * The counter rises before the test, so when this throws the count already includes the failing
   * check.
   */
  private static void check(boolean result, String why) {
    checks++;
    if (!result) throw new IllegalStateException("Sequence nine smoke: " + why);
  }

  /**
   * Resets both runtimes, then saves a fresh state that has ingested the path's sequence 9, and
   * gives the player full health on the ground so earlier scenarios leave no damage or airborne
   * state behind.
   */
  private static void acquire(ServerPlayer p, String path) {
    RevampRuntime.clear(p);
    ExpansionPowers.clear(p.getUUID());
    CharacterState state = CharacterState.newState();
    check(state.ingest(path + "_9", true).allowed(), "fixture acquisition " + path);
    PlayerService.save(p, state);
    p.setHealth(p.getMaxHealth());
    p.setOnGround(true);
  }

  /**
   * Rebuilds the player's state as sequence 8 of the path, with both sequences 9 and 8 in its
   * history.
   */
  private static void acquireEightFixture(ServerPlayer p, String path) {
    acquire(p, path);
    // Edits the serialized state as JSON and parses it back, rather than changing the object, so
    // sequence, epoch, spirituality and history are set in one save.
    JsonObject json = JsonParser.parseString(PlayerService.state(p).toJson()).getAsJsonObject();
    json.addProperty("sequenceId", path + "_8");
    json.addProperty("epoch", 2);
    json.addProperty("spirituality", 100);
    JsonArray history = new JsonArray();
    history.add(path + "_9");
    history.add(path + "_8");
    json.add("history", history);
    PlayerService.save(p, CharacterState.fromJson(json.toString()));
    // The check names one fixed ability id, so it only passes for a path whose sequence 8 offers
    // that id.
    check(
        PlayerService.state(p).availableAbilityIds().contains("chained_8_frenesi_voluntario"),
        "explicit acquired-history fixture for Lunatic8");
  }

  /**
   * A null from prepare means no rejection; the costs are then debited at the overworld's game
   * time, and the debited state is saved before execute runs.
   */
  private static void cast(ServerPlayer p, String id) {
    String rejection = ExpansionPowers.prepare(p, id);
    check(rejection == null, "valid prepared " + id + "; rejection=" + rejection);
    CharacterState state = PlayerService.state(p);
    check(
        state.tryActivate(id, p.level().getServer().overworld().getGameTime(), ExpansionPowers.implemented()).allowed(),
        "concrete cost debit " + id);
    PlayerService.save(p, state);
    ExpansionPowers.execute(p, id);
  }

  /**
   * Times are absolute from the given start: from=t and count=10 sets t+1 through t+10, so
   * ticks(t,59) followed by ticks(t+59,1) ends at exactly t+60.
   */
  private static void ticks(ServerLevelData clock, ServerPlayer p, long from, int count) {
    for (int i = 1; i <= count; i++) {
      clock.setGameTime(from + i);
      ExpansionPowers.tick(p);
    }
  }

  /**
   * Resets everything the revamp scenarios touch (effects, inventory, movement flags, hit
   * cooldowns, assassin mode, chained pressure, occult state) and installs an admin sequence at
   * the given rank; an empty id skips the hotbar binding.
   */
  private static void current(Probe p, String path, int rank, String id) {
    RevampRuntime.clear(p);
    ExpansionPowers.clear(p.getUUID());
    p.removeAllEffects();
    p.getInventory().clearContent();
    p.setSprinting(false);
    p.setShiftKeyDown(false);
    p.setOnGround(true);
    p.setInvulnerableTime(0);
    p.damageCooldownTime = 0;
    p.getPersistentData().remove("lotm_assassin_mode");
    p.getPersistentData().putInt("lotm_chained_pressure", 0);
    OccultService.save(p, new OccultState());
    PlayerService.save(p, CharacterState.adminSequence(path, rank));
    p.setHealth(p.getMaxHealth());
    if (!id.isEmpty()) bindCurrent(p, id);
  }

  /**
   * Binds with both position arguments at 0, which matches the 0 carried by castCurrent's cast
   * action.
   */
  private static void bindCurrent(Probe p, String id) {
    CharacterState c = PlayerService.state(p);
    check(c.bind(0, 0, id).allowed(), "current hotbar binding " + id);
    PlayerService.save(p, c);
  }

  private static void castCurrent(Probe p) {
    // Casts through the same player action path a client would use, so costs, cooldowns and
    // toggles all follow the bound ability.
    PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
  }

  /**
   * Unlike ticks, this advances from the clock's current value, and it also bumps the player's own
   * tickCount, one step per iteration.
   */
  private static void currentTicks(ServerLevelData clock, Probe p, int ticks) {
    for (int i = 0; i < ticks; i++) {
      clock.setGameTime(clock.getGameTime() + 1);
      p.tickCount++;
      RevampRuntime.tick(p);
    }
  }

  /**
   * Uses an absolute tolerance of 0.02, so 3.51 passes against 3.5 and 3.53 fails.
   */
  private static void near(double actual, double expected, String why) {
    check(Math.abs(actual - expected) < 0.02, why + " actual=" + actual + " expected=" + expected);
  }

  /**
   * Clears the target's hit cooldown so consecutive contacts in the same tick all land. The attack
   * event is posted first so its listeners run, and it must not be cancelled before the damage is
   * applied with a player-attack source.
   */
  private static void contact(Probe p, Mob target, float damage) {
    target.setInvulnerableTime(0);
    target.damageCooldownTime = 0;
    AttackEntityEvent attack = new AttackEntityEvent(p, target);
    NeoForge.EVENT_BUS.post(attack);
    check(!attack.isCanceled(), "native melee attempt is permitted");
    check(target.hurtServer(p.level(), p.level().damageSources().playerAttack(p), damage), "native physical hit");
  }

  /**
   * Survival fake player that always attacks at full strength and keeps its position in sync after
   * a teleport.
   */
  private static final class Probe extends FakePlayer {
    /**
     * A random profile id per run keeps the probe distinct from any saved player; survival mode
     * and removing permanent invulnerability let damage and costs apply normally.
     */
    Probe(ServerLevel level) {
      super(level, new GameProfile(UUID.randomUUID(), "LotmSequenceNine"));
      setPermanentlyInvulnerable(false);
      setGameMode(GameType.SURVIVAL);
      connection.markClientLoaded();
    }

    @Override
    public float getAttackStrengthScale(float partial) {
      return 1;
    }

    @Override
    public boolean teleportTo(
        ServerLevel level,
        double x,
        double y,
        double z,
        Set<Relative> relative,
        float yaw,
        float pitch,
        boolean camera) {
      // Snapping only after a successful teleport lets getX and getZ, read straight after a cast,
      // show the moved position.
      boolean ok = super.teleportTo(level, x, y, z, relative, yaw, pitch, camera);
      if (ok) snapTo(x, y, z, yaw, pitch);
      return ok;
    }
  }

  public static int run(MinecraftServer server) {
    // Boolean.getBoolean reads a JVM system property, so the checks never run unless the process
    // was started with lotm.smoke=true.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated smoke only");
    checks = 0;
    ServerLevel level = server.overworld();
    ServerLevelData clock = (ServerLevelData) level.getLevelData();
    // Game time and difficulty are captured before anything changes so the finally block can put
    // them back.
    long original = level.getGameTime();
    Difficulty difficulty = level.getDifficulty();
    // Insertion order is kept, so restoration replays positions in the order they were captured.
    Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    List<Entity> entities = new ArrayList<>();
    Probe p = null;
    SmokeLoadedArea loading = null;
    try {
      server.setDifficulty(Difficulty.NORMAL, true);
      // All scenario positions are offsets from this fixed base.
      BlockPos base = new BlockPos(1408, 280, 1408);
      // Keeps the test area loaded for the whole run.
      loading = new SmokeLoadedArea(level, base);
      // Covers 11 by 18 by 6 positions, 1188 in all: y=-1 becomes stone floor and everything above
      // becomes air; flag 3 both updates neighbours and notifies clients.
      for (int x = -5; x <= 5; x++)
        for (int z = -5; z <= 12; z++)
          for (int y = -1; y <= 4; y++) {
            BlockPos at = base.offset(x, y, z);
            // Loading the chunk first ensures the block entity and state reads below see real
            // data.
            level.getChunk(at);
            // Only block states are recorded, so a block entity here could not be restored and the
            // run aborts before changing anything.
            if (level.getBlockEntity(at) != null)
              throw new IllegalStateException("refuses preexisting block entity");
            blocks.put(at, level.getBlockState(at));
            level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
          }
      p = new Probe(level);
      // Places the probe at the centre of the base column, on the stone floor.
      p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
      level.addNewPlayer(p);
      // Rounds down to a multiple of 40 and adds 400: an original of 1234 gives 30, then 40, then
      // 1600, so t is always 361 to 400 ticks ahead.
      long t = (original / 40 + 10) * 40;
      clock.setGameTime(t);

      // Mother: step height, farmland trampling, farming combat and season forecast.
      acquire(p, "mother");
      // Every Mother 9 ability id must appear among the ids PowerDefinitions treats as complete.
      check(
          Catalog.INSTANCE.sequence("mother_9").abilityIds().stream()
              .allMatch(PowerDefinitions.completeIds()::contains),
          "all six Mother 9 have explicit operational adapters");
      // Baseline read before casting, so the later checks measure only the added modifier and its
      // removal.
      double step = p.getAttributeValue(Attributes.STEP_HEIGHT);
      cast(p, "mother_9_passo_entre_sulcos");
      ticks(clock, p, t, 10);
      // Expects exactly +0.5 over the baseline after ten ticks.
      check(
          Math.abs(p.getAttributeValue(Attributes.STEP_HEIGHT) - step - .5) < .001,
          "actual temporary step-height modifier");
      // A trample on the floor block under the base, with fall distance 2, must be cancelled while
      // the power is active.
      BlockEvent.FarmlandTrampleEvent trample = new BlockEvent.FarmlandTrampleEvent(
          level, base.below(), Blocks.FARMLAND.defaultBlockState(), 2, p);
      NeoForge.EVENT_BUS.post(trample);
      check(trample.isCanceled(), "native farmland trampling prevented while active");
      ExpansionPowers.clear(p.getUUID());
      check(
          Math.abs(p.getAttributeValue(Attributes.STEP_HEIGHT) - step) < .001,
          "cleanup removes only owned step modifier");
      trample =
          new BlockEvent.FarmlandTrampleEvent(level, base.below(), Blocks.FARMLAND.defaultBlockState(), 2, p);
      NeoForge.EVENT_BUS.post(trample);
      check(!trample.isCanceled(), "cleanup cannot leave permanent crop immunity");
      // Each Mother scenario starts 500 ticks after the previous base, and acquire resets the
      // state each time.
      t += 500;
      clock.setGameTime(t);
      acquire(p, "mother");
      // With an empty hand the cast is refused, so prepare returns a non-null rejection.
      check(
          ExpansionPowers.prepare(p, "mother_9_forca_de_lavoura") != null,
          "farm combat requires actual tool");
      p.getInventory().setItem(0, new ItemStack(Items.IRON_HOE));
      cast(p, "mother_9_forca_de_lavoura");
      ticks(clock, p, t, 10);
      Zombie enemy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
      check(enemy != null, "native hostile exists");
      enemy.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 3.5, 0, 0);
      enemy.setNoAi(true);
      entities.add(enemy);
      check(level.addFreshEntity(enemy), "native hostile loaded");
      // The zombie has no AI and sits three blocks ahead; a player-attack hit of 4 must land and
      // push it horizontally.
      check(enemy.hurtServer(level, level.damageSources().playerAttack(p), 4), "real tool contact");
      check(enemy.getDeltaMovement().horizontalDistanceSqr() > 0, "real farming hit adds knockback");
      // Clearing the probe's invulnerability frames lets the mob hit below land instead of being
      // absorbed.
      p.setInvulnerableTime(0);
      p.damageCooldownTime = 0;
      float hp = p.getHealth();
      p.hurtServer(level, level.damageSources().mobAttack(enemy), 5);
      // A 5-point hit must cost exactly 4 health, so one point (20 percent) is mitigated.
      check(
          Math.abs(hp - p.getHealth() - 4) < .01, "brief defense mitigates following physical hit20percent");
      t += 500;
      clock.setGameTime(t);
      acquire(p, "mother");
      cast(p, "mother_9_previsao_de_estacao");
      ticks(clock, p, t, 20);
      // After 20 ticks the forecast must no longer be channelling.
      check(!ExpansionPowers.isChanneling(p.getUUID()), "weather reads nativeWeatherData without exception");

      // Moon: empty station, exact three-item transaction into a real medicine, and real consumption.
      t += 500;
      clock.setGameTime(t);
      acquire(p, "moon");
      check(
          Catalog.INSTANCE.sequence("moon_9").abilityIds().stream()
              .allMatch(PowerDefinitions.completeIds()::contains),
          "all six Moon9 adapters explicit");
      // The crafting table sits two blocks ahead along z, and the probe looks at its centre so the
      // station is targeted.
      BlockPos bench = base.offset(0, 0, 2);
      level.setBlock(bench, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
      p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(bench));
      // The table alone, with no ingredients, must be rejected.
      check(
          ExpansionPowers.prepare(p, "moon_9_bancada_de_campanha") != null,
          "station alone grants no medicine");
      p.getInventory().setItem(0, new ItemStack(Items.HONEY_BOTTLE));
      p.getInventory().setItem(1, new ItemStack(Items.POPPY));
      p.getInventory().setItem(2, new ItemStack(Items.KELP));
      // Selects the healing recipe before casting, using the three ingredients placed in slots 0
      // to 2.
      SequenceNinePowers.option(p, "medicine:healing");
      cast(p, "moon_9_bancada_de_campanha");
      // After ticks t+1 to t+59 nothing must exist yet; the next single tick, at t+60, must
      // produce exactly one medicine, a 60-tick wait.
      ticks(clock, p, t, 59);
      check(
          p.getInventory().countItem(SequenceNineContent.MEDICINES.get("healing").get()) == 0,
          "medicine waits full three seconds");
      ticks(clock, p, t + 59, 1);
      check(
          p.getInventory().countItem(SequenceNineContent.MEDICINES.get("healing").get()) == 1,
          "one concrete medicine produced");
      check(
          p.getInventory().countItem(Items.HONEY_BOTTLE) == 0
              && p.getInventory().countItem(Items.POPPY) == 0
              && p.getInventory().countItem(Items.KELP) == 0,
          "all three actual inputs consumed");
      ItemStack medicine = new ItemStack(SequenceNineContent.MEDICINES.get("healing").get());
      // Consumes a freshly built medicine rather than the crafted one, to check that using it
      // returns a glass bottle and grants regeneration.
      ItemStack after = medicine.finishUsingItem(level, p);
      check(
          after.is(Items.GLASS_BOTTLE) && p.hasEffect(MobEffects.REGENERATION),
          "real medicine consumption returns glass and applies effect");
      // A second medicine of a different kind must be refused right after the first.
      check(!SequenceNinePowers.takeMedicine(p, "vigor"), "cross medicine cooldown prevents spam");
      level.setBlock(bench, Blocks.AIR.defaultBlockState(), 3);
      // The Mother zombie is discarded here; the finally block skips entities already removed.
      enemy.discard();

      // Current sleepless: cancelable persistent vision, actual configuration toggle, and finite
      // vigil.
      clock.setGameTime(clock.getGameTime() + 500);
      // From here on the clock is advanced relative to its current value, so t is no longer the
      // base.
      current(p, "darkness", 9, "revamp_escuridao_passo");
      currentTicks(clock, p, 1);
      check(p.hasEffect(MobEffects.NIGHT_VISION), "current sleepless passive produces native night vision");
      // The same setting action is sent twice to switch vision off and then back on, with one tick
      // after each for the passive to react.
      PlayerService.action(p, new LotmNetwork.Action("night_vision_setting", "", 0));
      currentTicks(clock, p, 1);
      check(!p.hasEffect(MobEffects.NIGHT_VISION), "actual configuration removes owned vision");
      PlayerService.action(p, new LotmNetwork.Action("night_vision_setting", "", 0));
      currentTicks(clock, p, 1);
      check(p.hasEffect(MobEffects.NIGHT_VISION), "configuration reactivates passive without a slot");
      net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent phantoms =
          new net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent(p, 3);
      NeoForge.EVENT_BUS.post(phantoms);
      check(
          phantoms.getResult()
              == net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent.Result.DENY,
          "current finite vigil rejects native phantoms");
      // Setting the vigil end one tick into the past must make the phantom decision fall back to
      // DEFAULT.
      p.getPersistentData().putLong("lotm_vigil_until", clock.getGameTime() - 1);
      phantoms = new net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent(p, 3);
      NeoForge.EVENT_BUS.post(phantoms);
      check(
          phantoms.getResult()
              == net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent.Result.DEFAULT,
          "expired vigil restores vanilla phantom decision");

      // Current sleepless: silent step stride, footstep suppression, and teardown.
      p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
      // Sneaking before the cast makes the step a crouched one, which the STEP suppression check
      // below relies on.
      p.setShiftKeyDown(true);
      double sp = PlayerService.state(p).spirituality();
      castCurrent(p);
      currentTicks(clock, p, 6);
      // Starting at z+0.5, three blocks of travel in six ticks ends at z+3.5.
      near(p.getZ(), base.getZ() + 3.5, "current silent step traverses three real blocks");
      check(PlayerService.state(p).spirituality() < sp, "step pays current resource");
      net.neoforged.neoforge.event.VanillaGameEvent footstep =
          new net.neoforged.neoforge.event.VanillaGameEvent(
              level, GameEvent.STEP, p.position(), GameEvent.Context.of(p));
      NeoForge.EVENT_BUS.post(footstep);
      check(footstep.isCanceled(), "crouched step suppresses native STEP event");
      p.setShiftKeyDown(false);
      // After 41 more ticks without sneaking, the STEP event must pass again.
      currentTicks(clock, p, 41);
      footstep = new net.neoforged.neoforge.event.VanillaGameEvent(
          level, GameEvent.STEP, p.position(), GameEvent.Context.of(p));
      NeoForge.EVENT_BUS.post(footstep);
      check(!footstep.isCanceled(), "finite silence expires");
      RevampRuntime.clear(p);
      // The clear must remove the night vision this passive granted.
      check(!p.hasEffect(MobEffects.NIGHT_VISION), "teardown removes only own night vision");

      // Current Chained: conjured lasso and temperance's preparation and completion.
      p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
      current(p, "chained", 9, "revamp_chained_ferramentas");
      // Binding the senses ability must be refused, because it is passive.
      check(
          !PlayerService.state(p).bind(0, 0, "revamp_chained_sentidos").allowed(),
          "heightened senses are passive rather than redundant activation");
      // The skeleton has 100 health and no armour, so the damage checks below compare raw amounts;
      // it stands two blocks ahead with AI off.
      Skeleton victim = EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
      check(victim != null, "native combat subject");
      victim.snapTo(base.getX() + .5, base.getY(), base.getZ() + 2.5, 0, 0);
      victim.setNoAi(true);
      victim.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
      victim.getAttribute(Attributes.ARMOR).setBaseValue(0);
      victim.setHealth(100);
      entities.add(victim);
      level.addFreshEntity(victim);
      loading.ensureVisible();
      p.lookAt(EntityAnchorArgument.Anchor.EYES, victim.getEyePosition());
      sp = PlayerService.state(p).spirituality();
      double distance = p.distanceTo(victim);
      castCurrent(p);
      // The spirituality spent must equal the module's own cost value within near's tolerance.
      near(
          PlayerService.state(p).spirituality(),
          sp - RevampModules.get("revamp_chained_ferramentas").cost(),
          "conjured lasso pays its displayed cost");
      // The pair must end up closer without any string in the inventory.
      check(
          p.distanceTo(victim) < distance
              && p.getInventory().countItem(Items.STRING) == 0,
          "conjured lasso physically pulls without a string ingredient");
      bindCurrent(p, "revamp_chained_temperanca");
      // Pressure is seeded at 4 so the release can be measured.
      p.getPersistentData().putInt("lotm_chained_pressure", 4);
      double sanity = OccultService.state(p).sanity;
      castCurrent(p);
      // Pressure is unchanged after 39 ticks and zero after the 40th, so the preparation lasts 40
      // ticks.
      currentTicks(clock, p, 39);
      check(
          p.getPersistentData().getIntOr("lotm_chained_pressure", 0) == 4,
          "temperance waits for its full preparation");
      currentTicks(clock, p, 1);
      check(
          p.getPersistentData().getIntOr("lotm_chained_pressure", 0) == 0,
          "temperance actually releases four pressure");
      near(
          OccultService.state(p).sanity,
          sanity,
          "temperance does not invent a sanity cure");
      // Returns the skeleton to its spot, since the lasso changed the distance between the pair.
      victim.snapTo(base.getX() + .5, base.getY(), base.getZ() + 2.5, 0, 0);

      // Demoness: owned assassin stride, bounded sidestep, and rear-only strike.
      p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
      current(p, "demoness", 9, "revamp_demonia_movimento");
      // Baseline speed while not sprinting; one tick later it must be unchanged.
      double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
      currentTicks(clock, p, 1);
      near(
          p.getAttributeValue(Attributes.MOVEMENT_SPEED),
          speed,
          "assassin movement bonus requires sprinting");
      p.setSprinting(true);
      currentTicks(clock, p, 1);
      // The modifier is looked up by the lotm:assassin_stride id; it must be +0.15 while sprinting
      // and gone after sprinting stops.
      AttributeModifier stride = p.getAttribute(Attributes.MOVEMENT_SPEED)
          .getModifier(Identifier.fromNamespaceAndPath("lotm", "assassin_stride"));
      check(
          stride != null && Math.abs(stride.amount() - .15) < .001,
          "sprinting applies the current fifteen-percent owned stride");
      p.setSprinting(false);
      currentTicks(clock, p, 1);
      check(
          p.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(
                  Identifier.fromNamespaceAndPath("lotm", "assassin_stride"))
              == null,
          "stopping sprint releases own modifier");
      // A 20-block fall with multiplier 1 must come out as 18, so two blocks are removed.
      LivingFallEvent fall = new LivingFallEvent(p, 20, 1);
      NeoForge.EVENT_BUS.post(fall);
      near(
          fall.getDistance(),
          18,
          "assassin constitution cushions two blocks without cancelling major falls");
      // Fall distance is set to 9 before the sidestep, and the same value must survive the
      // teleport.
      p.fallDistance = 9;
      sp = PlayerService.state(p).spirituality();
      castCurrent(p);
      // From x+0.5 the sidestep lands at x+3.5 and must cost exactly 3 spirituality.
      near(p.getX(), base.getX() + 3.5, "current right sidestep moves three native blocks");
      near(p.fallDistance, 9, "sidestep preserves accumulated fall distance");
      near(
          sp - PlayerService.state(p).spirituality(),
          3,
          "sidestep spends actual three SP");
      p.fallDistance = 0;
      p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
      bindCurrent(p, "revamp_demonia_golpe");
      p.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
      victim.setHealth(100);
      // Yaw 0 faces +z, away from the probe at the lower z, so the probe stands behind the
      // skeleton.
      victim.setYRot(0);
      castCurrent(p);
      currentTicks(clock, p, 16);
      hp = victim.getHealth();
      // With the bonus armed, a 4-point contact must remove 9 health (4 plus 5); the next contact
      // removes only 4.
      contact(p, victim, 4);
      near(
          hp - victim.getHealth(), 9, "actual armed rear melee adds five HP");
      hp = victim.getHealth();
      contact(p, victim, 4);
      near(hp - victim.getHealth(), 4, "rear strike bonus is consumed once");
      // Waits 300 ticks, then turns the skeleton to yaw 180, facing the probe, so the recast must
      // give no bonus.
      currentTicks(clock, p, 300);
      victim.setYRot(180);
      castCurrent(p);
      currentTicks(clock, p, 16);
      hp = victim.getHealth();
      contact(p, victim, 4);
      near(hp - victim.getHealth(), 4, "facing target denies rear opening");

      // Demoness feather: capped falling speed and fall cushion, then cleanup.
      current(p, "demoness", 9, "revamp_demonia_movimento");
      // Starts four blocks up, off the ground, falling at 0.8 per tick.
      p.snapTo(base.getX() + .5, base.getY() + 4, base.getZ() + .5, 0, 0);
      p.setOnGround(false);
      p.setDeltaMovement(0, -.8, 0);
      // The magician_aux action is sent three times before the cast.
      for (int i = 0; i < 3; i++)
        PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
      castCurrent(p);
      currentTicks(clock, p, 1);
      // One tick later the vertical speed must be held at -0.12.
      near(
          p.getDeltaMovement().y,
          -.12,
          "feather stance caps real falling velocity");
      // A 16-block fall must come out as 11, so five blocks are removed.
      fall = new LivingFallEvent(p, 16, 1);
      NeoForge.EVENT_BUS.post(fall);
      near(
          fall.getDistance(),
          11,
          "recent feather descent cushions five blocks without invulnerability");
      RevampRuntime.clear(p);

      // Chained 8: frenzy attack speed, bonus contact damage, and persistent pressure.
      p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
      current(p, "chained", 8, "revamp_chained_frenesi");
      p.setDeltaMovement(Vec3.ZERO);
      victim.snapTo(base.getX() + .5, base.getY(), base.getZ() + 2.5, 0, 0);
      victim.setHealth(100);
      victim.setYRot(0);
      // Baseline attack speed; after the cast it must be 1.2 times this value.
      double attackSpeed = p.getAttributeValue(Attributes.ATTACK_SPEED);
      castCurrent(p);
      near(
          p.getAttributeValue(Attributes.ATTACK_SPEED),
          attackSpeed * 1.2,
          "current frenzy increases actual attack speed twenty percent");
      hp = victim.getHealth();
      // Three 2-point contacts must remove 8 in total: 2, 2, then 2 plus a 2-point bonus on the
      // third, and each contact adds one pressure.
      for (int i = 0; i < 3; i++) contact(p, victim, 2);
      near(
          hp - victim.getHealth(), 8, "third actual frenzy contact adds two HP");
      check(
          p.getPersistentData().getIntOr("lotm_chained_pressure", 0) == 3,
          "physical frenzy contacts accumulate persistent pressure");
      // Casting the same binding again must bring attack speed back to the baseline.
      castCurrent(p);
      near(
          p.getAttributeValue(Attributes.ATTACK_SPEED),
          attackSpeed,
          "same hotbar input releases frenzy modifier");
      // Clearing the runtime must keep the 3 earned pressure, which temperance then releases to 0
      // after 40 ticks.
      RevampRuntime.clear(p);
      check(
          p.getPersistentData().getIntOr("lotm_chained_pressure", 0) == 3,
          "cleanup preserves earned pressure");
      bindCurrent(p, "revamp_chained_temperanca");
      castCurrent(p);
      currentTicks(clock, p, 40);
      check(
          p.getPersistentData().getIntOr("lotm_chained_pressure", 0) == 0,
          "inherited temperance works on actual frenzy pressure");
      // None of these casts or hits may give acting progress.
      check(
          PlayerService.state(p).actingPercent() == 0,
          "combat testing never fabricates acting progression");
      return checks;
    } finally {
      // Runs whether or not a check threw, and first installs a use-permission check that allows
      // every player and position.
      WorldService.setUsePermission((player, pos) -> true);
      // The probe is null when the failure came before it was created.
      if (p != null) {
        RevampRuntime.clear(p);
        ExpansionPowers.clear(p.getUUID());
        level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
      }
      // Entities already discarded during the scenarios are skipped.
      for (Entity entity : entities)
        if (!entity.isRemoved()) entity.discard();
      // Puts every recorded block state back, in the order it was captured.
      for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet())
        level.setBlock(entry.getKey(), entry.getValue(), 3);
      clock.setGameTime(original);
      server.setDifficulty(difficulty, true);
      // Closed last, after blocks and entities are restored, so the area is still loaded while
      // they are put back.
      if (loading != null) loading.close();
    }
  }
}
