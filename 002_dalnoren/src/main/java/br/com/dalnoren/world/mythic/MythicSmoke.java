/*
 * Runs every MythicKind through live scenarios against a fake survival player on a cleared stone
 * pad. It throws on the first failed check and otherwise returns how many checks ran. All timing
 * goes through the shared clock `now`: tick advances it, writes it as the level's game time and
 * runs one MythicEncounters update. Before each scenario, place and ready put the mob and player
 * back into a known start. After the per-kind loop come a navigation fixture, config parsing and a
 * registry check, and finally undoes block edits, the permission hook, entities, time and
 * difficulty.
 */
package br.com.dalnoren.world.mythic;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Isolated native fixture: warning, release, recovery, cooldown, safe spawning, validation and reload. */
public final class MythicSmoke {
  /**
   * Counts calls to check, including the one that fails; run sets it back to zero.
   */
  private static int checks;
  /**
   * Fixture game clock, advanced only by tick; run starts it 100 ticks past the level's real time.
   */
  private static long now;

  /**
   * The counter rises before the test, so the count covers every check attempted, not only those
   * that passed.
   */
  private static void check(boolean condition, String label) {
    checks++;
    if (!condition) throw new IllegalStateException("Mythic: " + label);
  }

  /**
   * Runs one encounter update per call however large ticks is, so tick(..., warning - 1) is a
   * single update at the later time, not warning - 1 updates; the scenarios therefore rely on
   * phase changes measured against game time.
   */
  private static void tick(ServerLevel level, ServerLevelData data, MythicEntity mob, long ticks) {
    now += ticks;
    data.setGameTime(now);
    MythicEncounters.tick(level, mob);
  }

  /**
   * Clears lost health, hurt-invulnerability frames and the damage cooldown, so a leftover from
   * the previous scenario cannot absorb the next hit; zeroing motion keeps knockback from moving
   * the player out of position.
   */
  private static void reset(ServerPlayer player) {
    player.setHealth(player.getMaxHealth());
    player.setInvulnerableTime(0);
    player.damageCooldownTime = 0;
    player.removeAllEffects();
    player.setDeltaMovement(Vec3.ZERO);
  }

  // Phases: 0 idle, 1 windup, 2 attack, 3 recovery.
  private static void ready(MythicEntity mob) {
    // The next-attack time is set to now so no cooldown blocks the next tick, and a silence left
    // by an earlier scenario is cleared.
    mob.phase(0, now);
    CompoundTag data = mob.getPersistentData();
    data.putLong("lotm_mythic_next", now);
    data.putLong("lotm_spell_silence_until", 0L);
  }

  /**
   * Puts the player 0.6 × reach along +X, inside the 0.88 × reach approach threshold of
   * MythicTactics.decide, so a ready mob chooses an attack; with reach 5 the player is 3 blocks
   * away, under the 4.4 threshold.
   */
  private static void place(MythicEntity mob, ServerPlayer player, BlockPos origin) {
    mob.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0F, 0F);
    player.snapTo(mob.getX() + mob.kind.reach * 0.60D, mob.getY(), mob.getZ(), 90F, 0F);
    mob.setTarget(player);
    reset(player);
  }

  public static int run(MinecraftServer server) throws Exception {
    // Boolean.getBoolean reads the JVM system property, so the fixture runs only when the process
    // was started with -Dlotm.smoke=true.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
    checks = 0;
    ServerLevel level = server.overworld();
    ServerLevelData data = (ServerLevelData) level.getLevelData();
    long originalTime = level.getGameTime();
    now = originalTime + 100L;
    BlockPos origin = new BlockPos(6240, 280, 6240);
    Map<BlockPos, BlockState> changed = new LinkedHashMap<>();
    List<MythicEntity> spawned = new ArrayList<>();
    // A random UUID gives each run its own player identity.
    FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmMythicFixture"));
    player.setGameMode(GameType.SURVIVAL);
    // The player has to take damage for the health checks below to mean anything.
    player.setPermanentlyInvulnerable(false);
    player.connection.markClientLoaded();
    Difficulty originalDifficulty = level.getDifficulty();
    // Pins difficulty so the damage checks do not depend on the server's setting; finally puts the
    // original back.
    server.setDifficulty(Difficulty.NORMAL, true);
    try (SmokeLoadedArea reservation = new SmokeLoadedArea(level, origin)) {
      // Clears a 24 × 15 × 8 box (x −5..18, z −7..7, y −1..6) to a stone floor at y −1 and air
      // above, recording each original state before changing it so finally can write it back; flag
      // 2 updates clients without neighbour updates.
      for (int x = -5; x <= 18; x++) for (int z = -7; z <= 7; z++) for (int y = -1; y <= 6; y++) {
        BlockPos pos = origin.offset(x, y, z);
        level.getChunk(pos);
        // Stops before touching a position that holds a block entity, so no container is
        // overwritten; positions already cleared are still restored by finally.
        if (level.getBlockEntity(pos) != null) throw new IllegalStateException("Fixture would replace a container");
        changed.put(pos, level.getBlockState(pos));
        level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
      }
      reservation.ensureVisible();
      level.addNewPlayer(player);
      // Baseline permission hook allows everything; scenarios below swap it and set it back, and
      // finally resets it again.
      WorldService.setUsePermission((p, pos) -> true);

      for (MythicKind kind : MythicKind.values()) {
        EntityType<?> type = MythicContent.ENEMIES.get(kind.id).get();
        MythicEntity mob = (MythicEntity) type.create(level, EntitySpawnReason.EVENT);
        // Tracked in spawned so finally discards it even if a check throws midway.
        spawned.add(mob);
        mob.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0F, 0F);
        check(level.addFreshEntity(mob), "native registration " + kind.id);
        check(mob.getMaxHealth() == kind.health
            && mob.getArmorValue() == kind.armor, "native attributes " + kind.id);
        check(Math.abs(mob.getBbWidth() - kind.width) < 0.001D
            && Math.abs(mob.getBbHeight() - kind.height) < 0.001D, "native physical body " + kind.id);
        check(MobSpawnEggs.EGGS.containsKey(kind.id)
            && MobSpawnEggs.TYPES.get(kind.id).get() == mob.getType(), "native egg identity " + kind.id);
        check(Catalog.INSTANCE.ability(kind.powerId) != null, "existing Sequence skill " + kind.powerId);
        check(MythicEncounters.fits(level, origin, kind), "full body fits safe floor " + kind.id);
        // Top block the body occupies: a height of 2.9 gives ceil 3, so above(2); stone there must
        // make fits fail, and so must removing the floor under the origin.
        BlockPos blocker = origin.above((int) Math.ceil(kind.height) - 1);
        level.setBlock(blocker, Blocks.STONE.defaultBlockState(), 2);
        check(!MythicEncounters.fits(level, origin, kind), "solid ceiling rejects spawn " + kind.id);
        level.setBlock(blocker, Blocks.AIR.defaultBlockState(), 2);
        level.setBlock(origin.below(), Blocks.AIR.defaultBlockState(), 2);
        check(!MythicEncounters.fits(level, origin, kind), "unsupported spawn rejected " + kind.id);
        level.setBlock(origin.below(), Blocks.STONE.defaultBlockState(), 2);
        place(mob, player, origin);

        ready(mob);
        // From idle with an expired cooldown, the first tick must start the windup.
        tick(level, data, mob, 1L);
        check(mob.phase() == 1, "windup starts " + kind.id);
        float before = player.getHealth();
        // Together with the single tick below, this spans exactly kind.warning ticks after the
        // windup began, so the attack must not commit any earlier.
        tick(level, data, mob, kind.warning - 1L);
        check(mob.phase() == 1 && player.getHealth() == before, "entire warning harmless " + kind.id);

        // Moves the player 2 blocks to the −X side, opposite where place put it, just before the
        // attack commits; the check expects the attack to start yet do no damage.
        player.snapTo(mob.getX() - 2.0D, mob.getY(), mob.getZ(), 0F, 0F);
        tick(level, data, mob, 1L);
        check(mob.phase() == 2 && player.getHealth() == before, "behind committed cone dodges " + kind.id);
        tick(level, data, mob, MythicTactics.ATTACK_TICKS);
        check(mob.phase() == 3, "release enters recovery " + kind.id);
        // Recovery must last exactly kind.recovery ticks; after it the mob is idle with a
        // next-attack time later than now.
        tick(level, data, mob, kind.recovery - 1L);
        check(mob.phase() == 3, "recovery cannot skip " + kind.id);
        tick(level, data, mob, 1L);
        check(mob.phase() == 0
            && mob.getPersistentData().getLongOr("lotm_mythic_next", 0L) > now, "post-recovery cooldown " + kind.id);

        place(mob, player, origin);
        ready(mob);
        tick(level, data, mob, 1L);
        before = player.getHealth();
        // One tick to start the windup plus warning ticks reaches release with the player still in
        // place, so damage must land.
        tick(level, data, mob, kind.warning);
        check(player.getHealth() < before, "real released damage " + kind.id);
        before = player.getHealth();
        // One more tick while the attack is still running must not damage again: a release hits
        // once.
        tick(level, data, mob, 1L);
        check(player.getHealth() == before, "no repeated animation damage " + kind.id);

        place(mob, player, origin);
        ready(mob);
        tick(level, data, mob, 1L);
        before = player.getHealth();
        // Shifts the mob 0.25 on Z after the windup began while it still sees the player; the
        // release must then end in recovery without damage.
        mob.snapTo(mob.getX(), mob.getY(), mob.getZ() + 0.25D, mob.getYRot(), 0F);
        check(mob.hasLineOfSight(player), "pushed caster retains new-origin visibility " + kind.id);
        tick(level, data, mob, kind.warning);
        check(mob.phase() == 3 && player.getHealth() == before,
            "displaced windup cannot use a stale damage origin " + kind.id);

        place(mob, player, origin);
        ready(mob);
        tick(level, data, mob, 1L);
        // Creative is set after the windup began, so the attack still runs its course but must not
        // hurt the player.
        player.setGameMode(GameType.CREATIVE);
        before = player.getHealth();
        tick(level, data, mob, kind.warning);
        check(mob.phase() == 3 && player.getHealth() == before,
            "creative cannot receive committed hit " + kind.id);
        player.setGameMode(GameType.SURVIVAL);

        place(mob, player, origin);
        ready(mob);
        // Spectator mode and, below, invisibility are set before the first tick, so the mob must
        // drop its target and never leave idle.
        player.setGameMode(GameType.SPECTATOR);
        tick(level, data, mob, 1L);
        check(mob.phase() == 0 && mob.getTarget() == null, "spectator rejected " + kind.id);
        player.setGameMode(GameType.SURVIVAL);

        place(mob, player, origin);
        ready(mob);
        player.setInvisible(true);
        tick(level, data, mob, 1L);
        check(mob.phase() == 0 && mob.getTarget() == null, "invisible player rejected " + kind.id);
        player.setInvisible(false);

        place(mob, player, origin);
        ready(mob);
        tick(level, data, mob, 1L);
        before = player.getHealth();
        // Wall column between mob and player: reach 5 gives floor(1.5) = 1, one block east of the
        // origin while the player stands 3 blocks off; max keeps it out of the mob's own block. It
        // goes up only after the windup began.
        int wallX = Math.max(1, (int) Math.floor(kind.reach * 0.30D));
        for (int y = 0; y <= 6; y++) for (int z = -1; z <= 1; z++) level.setBlock(
            origin.offset(wallX, y, z), Blocks.STONE.defaultBlockState(), 2);
        tick(level, data, mob, kind.warning);
        check(mob.phase() == 3 && player.getHealth() == before, "new solid cover cancels attack " + kind.id);
        for (int y = 0; y <= 6; y++) for (int z = -1; z <= 1; z++) level.setBlock(
            origin.offset(wallX, y, z), Blocks.AIR.defaultBlockState(), 2);

        place(mob, player, origin);
        ready(mob);
        // Denying every position must clear the target on the first tick.
        WorldService.setUsePermission((p, pos) -> false);
        tick(level, data, mob, 1L);
        check(mob.phase() == 0 && mob.getTarget() == null, "permission denial cancels targeting " + kind.id);
        WorldService.setUsePermission((p, pos) -> true);

        place(mob, player, origin);
        ready(mob);
        // Same column as the wall above; only positions with that x are denied, and the hook is
        // set before the windup starts.
        int protectedX = origin.getX() + Math.max(1, (int) Math.floor(kind.reach * 0.30D));
        WorldService.setUsePermission((p, pos) -> pos.getX() != protectedX);
        tick(level, data, mob, 1L);
        before = player.getHealth();
        tick(level, data, mob, kind.warning);
        check(mob.phase() == 2 && player.getHealth() == before, "spell cannot cross protected strip " + kind.id);
        WorldService.setUsePermission((p, pos) -> true);

        place(mob, player, origin);
        ready(mob);
        tick(level, data, mob, 1L);
        // A silence deadline set mid-windup must push the mob into recovery on the next tick.
        mob.getPersistentData().putLong("lotm_spell_silence_until", now + 100L);
        tick(level, data, mob, 1L);
        check(mob.phase() == 3, "spell silence interrupts " + kind.id);

        place(mob, player, origin);
        ready(mob);
        tick(level, data, mob, 1L);
        // The identity and cooldown are taken while the windup is active, before discard.
        UUID id = mob.getUUID();
        long cooldown = mob.getPersistentData().getLongOr("lotm_mythic_next", 0L);
        var output = TagValueOutput.createWithContext(
            ProblemReporter.DISCARDING, level.registryAccess());
        check(mob.save(output), "native active cast save " + kind.id);
        mob.discard();
        // Recreated with the LOAD reason from the saved output; it must come back idle with no
        // target, the same UUID and kind, and a cooldown no earlier than the saved one.
        MythicEntity rejoined = (MythicEntity) type.create(level, EntitySpawnReason.LOAD);
        rejoined.load(TagValueInput.create(
            ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
        spawned.add(rejoined);
        check(level.addFreshEntity(rejoined), "native rejoin " + kind.id);
        check(rejoined.getUUID().equals(id) && rejoined.kind == kind
            && rejoined.phase() == 0 && rejoined.getTarget() == null,
            "reload preserves identity and cancels attack " + kind.id);
        check(rejoined.getPersistentData().getLongOr("lotm_mythic_next", 0L) >= cooldown,
            "reload preserves cooldown " + kind.id);
        rejoined.discard();
      }

      EntityType<?> navigatorType = MythicContent.ENEMIES.get("crypt_ghoul").get();
      MythicEntity navigator = (MythicEntity) navigatorType.create(level, EntitySpawnReason.EVENT);
      spawned.add(navigator);
      navigator.snapTo(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D, 0F, 0F);
      check(level.addFreshEntity(navigator), "navigation fixture registered");
      // The player stands 12 blocks east, and a wall 4 high and 3 wide at x + 4 blocks the
      // straight line, so a reachable route has to step out to |z| ≥ 2.
      player.snapTo(origin.getX() + 12.5D, origin.getY(), origin.getZ() + 0.5D, 0F, 0F);
      Vec3 destination = player.position();
      navigator.setOnGround(true);
      for (int z = -1; z <= 1; z++) for (int y = 0; y <= 3; y++) level.setBlock(
          origin.offset(4, y, z), Blocks.STONE.defaultBlockState(), 2);
      Path route = navigator.getNavigation().createPath(BlockPos.containing(destination), 0);
      check(route != null && route.canReach(), "native route goes around solid obstacle");
      check(MythicEncounters.pathAllowed(level, navigator, player, route), "unprotected native detour permitted");
      // Takes the first route node more than one block off the origin's Z row, outside the wall's
      // width; such a node exists only if the route goes round.
      BlockPos deniedNode = null;
      for (int i = 0; i < route.getNodeCount(); i++) {
        BlockPos node = route.getNode(i).asBlockPos();
        if (Math.abs(node.getZ() - origin.getZ()) > 1) {
          deniedNode = node;
          break;
        }
      }
      check(deniedNode != null, "native route contains a lateral detour outside direct line");
      BlockPos blockedNode = deniedNode;
      // Only that single node is denied while the straight line stays permitted, so pathAllowed
      // must look at the route's nodes to reject it.
      WorldService.setUsePermission((p, pos) -> !pos.equals(blockedNode));
      check(!MythicEncounters.pathAllowed(level, navigator, player, route),
          "protected native detour rejected despite clear direct permission line");
      WorldService.setUsePermission((p, pos) -> true);
      // Next multiple of ten strictly after now: now 1234 gives 1240, and now 1240 gives 1250.
      long firstDecision = now + 10L - Math.floorMod(now, 10L);
      MythicEncounters.navigate(level, navigator, destination, player, firstDecision);
      check(!navigator.getNavigation().isDone(), "validated native path accepted");
      WorldService.setUsePermission((p, pos) -> false);
      // After permissions are revoked, the guard must stop the route that navigate accepted just
      // before.
      MythicEncounters.guardNavigation(level, navigator);
      check(navigator.getNavigation().isDone(), "permission revocation stops route before native movement");
      WorldService.setUsePermission((p, pos) -> true);
      MythicEncounters.navigate(level, navigator, destination, player, firstDecision);
      // With the focus entry removed and no player passed, navigate has no live permission
      // reference and must stop the route.
      navigator.getPersistentData().remove("lotm_mythic_focus");
      MythicEncounters.navigate(level, navigator, destination, null, firstDecision);
      check(navigator.getNavigation().isDone(), "home route without live permission reference is stopped");
      navigator.discard();
      for (int z = -1; z <= 1; z++) for (int y = 0; y <= 3; y++) level.setBlock(
          origin.offset(4, y, z), Blocks.AIR.defaultBlockState(), 2);

      // Each value hits a different branch of parse: NaN is not finite and falls back to 0.30, −1
      // clamps up to 600, 99999 clamps down to 64, and weight 0 is in range and kept.
      Properties bad = new Properties();
      bad.setProperty("chance", "NaN");
      bad.setProperty("cooldownTicks", "-1");
      bad.setProperty("globalCap", "99999");
      bad.setProperty("weight.ancient_dusk_dragon", "0");
      MythicSpawnConfig parsed = MythicSpawnConfig.parse(bad);
      check(parsed.chance() == .3D && parsed.cooldown() == 600 && parsed.globalCap() == 64
          && parsed.weight(MythicKind.ANCIENT_DUSK_DRAGON) == 0, "malformed config bounded and species disable supported");
      check(ExpansionCreatureContent.SPECIES.containsKey("succubus")
          && !MythicContent.ENEMIES.containsKey("succubus"), "saved succubus remains one native registry ID");
    } finally {
      WorldService.setUsePermission((p, pos) -> true);
      // Includes entities already discarded in the loop, so a throw at any point leaves none
      // behind.
      for (MythicEntity mob : spawned) mob.discard();
      level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
      // Restores recorded states in the order they were first read, with the same flag used to
      // clear them.
      for (Map.Entry<BlockPos, BlockState> block : changed.entrySet())
        level.setBlock(block.getKey(), block.getValue(), 2);
      data.setGameTime(originalTime);
      server.setDifficulty(originalDifficulty, true);
    }
    // Reached only when no check threw.
    System.out.println("MythicSmoke PASS checks=" + checks);
    return checks;
  }

  private MythicSmoke() {}
}
