/*
 * Stages a throwaway red_priest test arena in the overworld and drives a fake player through spell
 * actions without a client connection. The constructor records the game time and difficulty,
 * clears a 29×6×29 box around the base block to a stone floor under air, and spawns the probe.
 * Helper methods reset the probe, send actions, advance time and count passed checks. close()
 * undoes the world changes, so callers open the fixture in try-with-resources and use it only
 * while it is open.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

final class PyreFixture implements AutoCloseable {
  /**
   * Fake player whose PvP and attack strength are fixed by the test instead of by game rules or
   * attack cooldown.
   */
  static final class Probe extends FakePlayer {
    /**
     * Starts false, so canHarmPlayer refuses every target until a test sets it.
     */
    boolean pvp;

    Probe(ServerLevel level, String name) {
      // A random UUID per probe keeps two probes in one level, such as PyreProbe and CrowArcher,
      // distinct.
      super(level, new GameProfile(UUID.randomUUID(), name));
      setGameMode(GameType.SURVIVAL);
      setPermanentlyInvulnerable(false);
      connection.markClientLoaded();
    }

    @Override
    public boolean canHarmPlayer(Player target) {
      return pvp && target != this;
    }

    @Override
    public float getAttackStrengthScale(float adjustTicks) {
      return 1F;
    }

    /**
     * Recomputes water contact without running a full player tick, as SeaFixture's probe does.
     */
    void refreshFluids() {
      baseTick();
      updateFluidInteraction();
    }
  }

  final MinecraftServer server;
  final ServerLevel l;
  final ServerLevelData clock;
  /**
   * Game time at construction, written back by close() after ticks() has moved the clock forward.
   */
  final long before;
  final Difficulty difficulty;
  final BlockPos base;
  final Vec3 at;
  final SmokeLoadedArea area;
  /**
   * Original state of every cleared block, kept in insertion order so close() can put each one
   * back.
   */
  final Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
  /**
   * Extra entities the tests spawn; close() removes them, using the player removal path for
   * ServerPlayers.
   */
  final List<Entity> actors = new ArrayList<>();
  final Probe p;
  /**
   * Number of ck calls made, including failing ones, and the value reported and returned as the
   * check count.
   */
  int checks;

  PyreFixture(MinecraftServer server, int x) throws Exception {
    // Refuses to run unless the JVM was started with -Dlotm.smoke=true, because the constructor
    // overwrites world blocks.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
    this.server = server;
    l = server.overworld();
    clock = (ServerLevelData) l.getLevelData();
    before = clock.getGameTime();
    difficulty = l.getDifficulty();
    base = new BlockPos(x, 288, -13568);
    at = Vec3.atBottomCenterOf(base);
    area = new SmokeLoadedArea(l, base);
    p = new Probe(l, "PyreProbe");
    server.setDifficulty(Difficulty.NORMAL, true);
    WorldService.setUsePermission((who, pos) -> true);
    for (BlockPos pos : BlockPos.betweenClosed(base.offset(-14,-1,-14), base.offset(14,4,14))) {
      // betweenClosed reuses one mutable position, so each key needs its own immutable copy before
      // it goes into saved.
      pos = pos.immutable();
      l.getChunkAt(pos);
      saved.put(pos, l.getBlockState(pos));
      // Flag 2 sends the change to clients without neighbour updates; only y=287 under the base
      // becomes stone, and the five layers above become air.
      l.setBlock(pos, pos.getY() < base.getY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
    }
    p.snapTo(at.x, at.y, at.z, 0F, 0F);
    l.addNewPlayer(p);
    area.ensureVisible();
  }

  void ck(boolean yes, String why) {
    checks++;
    if (!yes) throw new IllegalStateException("pyre_fixture: " + why);
  }

  void near(double a, double b, String why) {
    // Tolerance 0.04: with expected 7, an actual 6.97 passes and 6.95 fails.
    ck(Math.abs(a-b) < .04, why + " actual=" + a + " expected=" + b);
  }

  void fresh(LivingEntity e) {
    e.setHealth(e.getMaxHealth());
    e.setInvulnerableTime(0);
    // Clearing both hurt timers lets the next hit deal its full damage right away instead of being
    // absorbed as a repeat hit.
    e.damageCooldownTime = 0;
  }

  /**
   * Resets the probe to a known state: runtime sessions, inventory, effects, position, spell tags,
   * occult state, a fresh character at the given sequence and zero armor. It binds the spell last,
   * so the binding lands on the new state.
   */
  void ready(int seq, String id) {
    RevampRuntime.clear(p);
    p.getInventory().clearContent();
    p.removeAllEffects();
    p.snapTo(at.x, at.y, at.z, 0F, 0F);
    p.setShiftKeyDown(false);
    p.setDeltaMovement(Vec3.ZERO);
    p.setOnGround(true);
    p.getPersistentData().remove("lotm_spell_silence_until");
    p.getPersistentData().remove("lotm_pyre_mode");
    p.getPersistentData().remove("lotm_pyre_heat");
    p.getPersistentData().remove("lotm_reaping_reads");
    OccultService.save(p, new OccultState());
    PlayerService.save(p, CharacterState.adminSequence("red_priest", seq));
    p.getAttribute(Attributes.ARMOR).setBaseValue(0D);
    fresh(p);
    bind(id);
  }

  void bind(String id) {
    CharacterState c = PlayerService.state(p);
    // Binds the spell to slot 0, which the actions in this fixture send as their slot index.
    ck(c.bind(0, 0, id).allowed(), "bind " + id);
    PlayerService.save(p, c);
  }

  void cast() {
    PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
  }

  void aux() {
    PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
  }

  void shift() {
    p.setShiftKeyDown(true);
    cast();
    p.setShiftKeyDown(false);
  }

  void aim(Vec3 point) {
    p.lookAt(EntityAnchorArgument.Anchor.EYES, point);
  }

  void ground(BlockPos floor) {
    // Vec3.atCenterOf is y+0.5, so adding 0.499 aims just under the floor block's top face.
    aim(Vec3.atCenterOf(floor).add(0D, 0.499D, 0D));
  }

  /**
   * Advances the level clock and only the probe's runtime; the server and other entities are not
   * ticked, so projectiles move only when a test ticks them.
   */
  void ticks(int count) {
    for (int i = 0; i < count; i++) {
      clock.setGameTime(clock.getGameTime() + 1L);
      p.tickCount++;
      RevampRuntime.tick(p);
    }
  }

  void hold(int count) {
    for (int i = 0; i < count; i++) {
      // Sends a hold action on steps 0, 10, 20, …; hold(16) sends two, hold(40) sends four.
      if (i % 10 == 0) PlayerService.action(p, new LotmNetwork.Action("revamp_hold", "", 0));
      ticks(1);
    }
  }

  /**
   * The shift state at release is what tells the release action to store the charge; it is cleared
   * again afterwards.
   */
  void release(boolean store) {
    p.setShiftKeyDown(store);
    PlayerService.action(p, new LotmNetwork.Action("revamp_release", "", 0));
    p.setShiftKeyDown(false);
  }

  Zombie zombie(double x, double z) {
    // Zombies get no AI and 100 max health, so health lost comes only from the spells under test.
    Zombie e = EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND);
    ck(e != null, "native zombie");
    e.snapTo(at.x + x, at.y, at.z + z, 0F, 0F);
    e.setNoAi(true);
    e.setOnGround(true);
    e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100D);
    e.getAttribute(Attributes.ARMOR).setBaseValue(0D);
    fresh(e);
    l.addFreshEntity(e);
    actors.add(e);
    area.ensureVisible();
    return e;
  }

  JsonObject pyre() {
    JsonObject o = new JsonObject();
    Pyromancy.snapshot(p, o);
    return o.getAsJsonObject("pyre");
  }

  JsonObject war() {
    JsonObject o = new JsonObject();
    WarpathTactics.snapshot(p, o);
    return o.getAsJsonObject("warpath");
  }

  double sp() {
    return PlayerService.state(p).spirituality();
  }

  /**
   * Posts the impact event directly, so hits happen without the projectile having to fly to the
   * target.
   */
  void impact(Projectile projectile, Entity e, Vec3 where) {
    NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, new EntityHitResult(e, where)));
  }

  void wall(BlockPos b, boolean enabled) {
    // A 5-wide, 3-tall slab in the x–y plane, centred on b along x.
    for (BlockPos pos : BlockPos.betweenClosed(b.offset(-2,0,0), b.offset(2,2,0))) {
      l.setBlock(pos, enabled ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
    }
  }

  void report(String name, int modules) throws Exception {
    JsonObject r = new JsonObject();
    r.addProperty("status", "PASS");
    r.addProperty("checks", checks);
    r.addProperty("modulesExercised", modules);
    r.addProperty("nativeDamageAndPhysicalResources", true);
    r.addProperty("clientOpened", false);
    // Relative to the working directory; the parent folder is created if missing.
    Path out = Path.of("build-reports/0470/" + name + "-server.json");
    Files.createDirectories(out.getParent());
    Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(r));
  }

  @Override
  public void close() {
    // Sets the use-permission check back to allow-all, in case a test left a denying one in place.
    WorldService.setUsePermission((who, pos) -> true);
    RevampRuntime.clear(p);
    l.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    for (Entity e : actors) {
      if (e instanceof ServerPlayer player) {
        l.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
      } else e.discard();
    }
    // Restores blocks before the clock and difficulty; area.close() comes last so the area stays
    // loaded while blocks are written back.
    for (Map.Entry<BlockPos, BlockState> e : saved.entrySet()) l.setBlock(e.getKey(), e.getValue(), 2);
    clock.setGameTime(before);
    server.setDifficulty(difficulty, true);
    area.close();
  }
}
