/*
 * Runs an in-server end-to-end check of eight hermit and fool revamp abilities in the live
 * overworld, and only when the lotm.smoke system property is set. run builds a stone-floored,
 * air-filled box at fixed far coordinates, adds two fake players and a zombie target, then walks
 * through scenarios. Each scenario resets the caster with ready, drives casts through
 * PlayerService.action, advances the game clock with ticks, and asserts through ck, which counts
 * checks and throws on the first failure. Expected spirituality costs, placed blocks, JSON
 * snapshots and canceled native events are compared against exact values. A finally block restores
 * blocks, clock, difficulty, permission hook, team and entities; on success a JSON report is
 * written and the check count returned.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class StellarSmoke {
  /**
   * Number of ck calls reached during the current run; reset to zero at the start of run, then
   * both written to the report and returned.
   */
  private static int checks;

  /**
   * The counter is bumped before the test, so a failing check is counted too. Failure throws out
   * of run, but the finally block there still restores the world.
   */
  private static void ck(boolean b, String why) {
    checks++;
    if (!b) throw new IllegalStateException("stellar_fixture: " + why);
  }

  /**
   * Absolute tolerance of 0.025, strictly below. For an expected drop of 1.28, any actual value
   * between 1.255 and 1.305 passes. The message carries both numbers so a failure shows the gap.
   */
  private static void near(double a, double b, String why) {
    ck(Math.abs(a - b) < 0.025, why + " actual=" + a + " expected=" + b);
  }

  /**
   * Fake player used as caster and bystander: survival mode, not permanently invulnerable and with
   * its connection marked client-loaded, so damage and ability code treat it as a real body.
   */
  private static final class Probe extends FakePlayer {
    Probe(ServerLevel l, String name) {
      super(l, new GameProfile(UUID.randomUUID(), name));
      setGameMode(GameType.SURVIVAL);
      setPermanentlyInvulnerable(false);
      connection.markClientLoaded();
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
      // After a successful teleport, snapTo also writes the position and rotation directly, so a
      // check that reads position right after an ability moves the probe (the flame jump) sees the
      // destination at once.
      boolean moved = super.teleportTo(level, x, y, z, relative, yaw, pitch, camera);
      if (moved) snapTo(x, y, z, yaw, pitch);
      return moved;
    }

    /**
     * Runs the base tick and fluid update on demand, so isInWater reflects water the fixture just
     * placed or removed without waiting for a full entity tick.
     */
    void refreshFluids() {
      baseTick();
      updateFluidInteraction();
    }

    /**
     * Teammates cannot harm each other; the air-missile team scenario relies on this when the
     * guest stands in the line of fire.
     */
    @Override
    public boolean canHarmPlayer(Player p) {
      return !isAlliedTo(p);
    }
  }

  /**
   * Resets one probe for a fresh scenario: runtime leases, pending bolts, divination, spirit
   * session, feedback, inventory, effects and the stored silence deadline are cleared before any
   * state is saved, so nothing from the previous scenario leaks in. The probe is then put back at
   * the given point, standing still. It gets empty occult state and an admin character at the
   * given pathway and rank. A non-empty id is bound into slot 0,0 and the bind must be allowed.
   * Health is restored last.
   */
  private static void ready(Probe p, String path, int rank, String id, Vec3 at) {
    RevampRuntime.clear(p);
    SpellBolts.clear(p.getUUID());
    Divination.clear(p);
    SpiritSession.exit(p);
    SkillFeedback.clear(p);
    p.getInventory().clearContent();
    p.removeAllEffects();
    p.getPersistentData().remove("lotm_spell_silence_until");
    p.snapTo(at.x, at.y, at.z, 0.0f, 0.0f);
    p.setOnGround(true);
    p.setSprinting(false);
    p.setShiftKeyDown(false);
    p.setDeltaMovement(Vec3.ZERO);
    OccultService.save(p, new OccultState());
    CharacterState c = CharacterState.adminSequence(path, rank);
    if (!id.isEmpty()) ck(c.bind(0, 0, id).allowed(), "bind " + id);
    PlayerService.save(p, c);
    fresh(p);
  }

  /**
   * Restores full health and zeroes both the invulnerability timer and the damage cooldown, so the
   * next hit lands in full instead of being absorbed; exact damage and damage-cancel checks depend
   * on this.
   */
  private static void fresh(LivingEntity e) {
    e.setHealth(e.getMaxHealth());
    e.setInvulnerableTime(0);
    e.damageCooldownTime = 0;
  }

  /**
   * Each step adds one to game time, then bumps tickCount and runs the revamp runtime and spell
   * bolts for only the listed players. Other entities are not ticked here; the zombie moves only
   * when snapTo places it. Twenty steps make up the one-second windows used throughout.
   */
  private static void ticks(ServerLevelData clock, int n, ServerPlayer... people) {
    for (int i = 0; i < n; i++) {
      clock.setGameTime(clock.getGameTime() + 1L);
      for (ServerPlayer p : people) {
        p.tickCount++;
        RevampRuntime.tick(p);
        SpellBolts.tick(p);
      }
    }
  }

  /**
   * Sends the same "cast" action a client packet would, with an empty argument and zero value.
   */
  private static void cast(Probe p) {
    PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
  }

  /**
   * Sends the "magician_aux" action. In these scenarios it switches between an ability's modes:
   * with shift held it clears marks, while viewing it exits the eye, and pressed twice on the
   * flame module it reaches the extinguish mode.
   */
  private static void aux(Probe p) {
    PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
  }

  private static void aim(Probe p, Vec3 at) {
    p.lookAt(EntityAnchorArgument.Anchor.EYES, at);
  }

  /**
   * Aims 0.005 below the top face of the block, so the look ray ends inside that block rather than
   * in the air above it. For a floor block at y=287, the aim point is y=287.995.
   */
  private static void floorAim(Probe p, BlockPos at) {
    aim(p, Vec3.atBottomCenterOf(at.above()).add(0.0, -0.005, 0.0));
  }

  /**
   * Both arts write into one object. stellar and stage read its "stellar" and "stage" sub-objects,
   * so each call takes a fresh snapshot.
   */
  private static JsonObject snap(Probe p) {
    JsonObject o = new JsonObject();
    StellarArts.snapshot(p, o);
    MagicianArts.snapshot(p, o);
    return o;
  }

  private static JsonObject stellar(Probe p) {
    return snap(p).getAsJsonObject("stellar");
  }

  private static JsonObject stage(Probe p) {
    return snap(p).getAsJsonObject("stage");
  }

  /**
   * Aims at a floor block and casts, placing one vertex or one bridge end.
   */
  private static void mark(Probe p, BlockPos at) {
    floorAim(p, at);
    cast(p);
  }

  /**
   * The figure closes on the third mark, which is when the closure cost is charged and checked.
   */
  private static void triangle(
      Probe p, ServerLevelData clock, BlockPos a, BlockPos b, BlockPos c) {
    mark(p, a);
    ticks(clock, 10, p);
    mark(p, b);
    ticks(clock, 10, p);
    mark(p, c);
  }

  public static int run(MinecraftServer server) throws Exception {
    // Refuses to touch the world unless the JVM was started with -Dlotm.smoke=true.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
    checks = 0;
    ServerLevel level = server.overworld();
    // The original game time is kept so the many manual clock advances can be rolled back in
    // finally.
    ServerLevelData clock = (ServerLevelData) level.getLevelData();
    long old = clock.getGameTime();
    Difficulty difficulty = level.getDifficulty();
    // Fixed far-off anchor. The working box runs 16 blocks each way horizontally and from two
    // below to six above this point.
    BlockPos base = new BlockPos(11520, 288, -11520);
    Vec3 origin = Vec3.atBottomCenterOf(base);
    LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
    ArrayList<Entity> actors = new ArrayList<>();
    Probe p = new Probe(level, "StellarProbe");
    Probe q = new Probe(level, "StellarGuest");
    try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
      server.setDifficulty(Difficulty.NORMAL, true);
      WorldService.setUsePermission((actor, where) -> true);
      // Every block in the box is loaded and its state saved in insertion order before it is
      // overwritten, so finally can put back exactly what was there. Rows below the base become
      // stone and the rest air; with base y=288, y 286 and 287 are floor and 288 to 294 are open.
      for (BlockPos pos : BlockPos.betweenClosed(base.offset(-16, -2, -16), base.offset(16, 6, 16))) {
        BlockPos at = pos.immutable();
        level.getChunkAt(at);
        saved.put(at, level.getBlockState(at));
        level.setBlock(
            at,
            at.getY() < base.getY()
                ? Blocks.STONE.defaultBlockState()
                : Blocks.AIR.defaultBlockState(),
            Block.UPDATE_CLIENTS);
      }
      // Positions are set before the players join the level; the guest starts four blocks east of
      // the caster.
      p.snapTo(origin.x, origin.y, origin.z, 0.0f, 0.0f);
      q.snapTo(origin.x + 4.0, origin.y, origin.z, 0.0f, 0.0f);
      level.addNewPlayer(p);
      level.addNewPlayer(q);
      area.ensureVisible();
      // AI is off so the target only moves when placed by hand, and armor is zeroed so the exact
      // damage values asserted later (5.0, 4.5, 8.0) are not reduced.
      Zombie mob = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
      ck(mob != null, "native target");
      mob.setNoAi(true);
      mob.snapTo(origin.x, origin.y, origin.z + 6.0, 0.0f, 0.0f);
      mob.setOnGround(true);
      mob.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
      level.addFreshEntity(mob);
      actors.add(mob);
      area.ensureVisible();
      // The union must hold eight ids, so the two arts' lists cannot overlap. Each module must
      // unlock at its own sequence. Below 9, the next higher sequence number must not unlock it.
      HashSet<String> ids = new HashSet<>(StellarArts.ids());
      ids.addAll(MagicianArts.ids());
      ck(ids.size() == 8, "eight distinct new modules");
      for (String id : ids) {
        RevampModules.Definition d = RevampModules.get(id);
        ck(
            RevampModules.acquired(
                CharacterState.adminSequence(d.design().pathway(), d.sequence()), id),
            "native rank unlock " + id);
        if (d.sequence() < 9)
          ck(
              !RevampModules.acquired(
                  CharacterState.adminSequence(d.design().pathway(), d.sequence() + 1), id),
              "no premature rank unlock " + id);
      }
      // Triangle vertices sit in the stone floor layer: a at (-3,3), b at (3,3) and c at (0,8)
      // from base. The edge a–b lies at z+3, and the zombie checks below move across it.
      BlockPos a = base.offset(-3, -1, 3);
      BlockPos b = base.offset(3, -1, 3);
      BlockPos c = base.offset(0, -1, 8);
      ready(p, "hermit", 5, "revamp_hermit_constelacao", origin);
      aux(p);
      // Spirituality before the marks; the closed figure must cost exactly 16 once.
      double sp = PlayerService.state(p).spirituality();
      triangle(p, clock, a, b, c);
      ck(stellar(p).get("figure").getAsBoolean(), "actual three-surface triangle assembled");
      near(PlayerService.state(p).spirituality(), sp - 16.0, "figure costs once at closure");
      fresh(mob);
      float hp = mob.getHealth();
      // Placing the target at z+2 keeps it just outside the a–b edge at z+3, so no crossing
      // happens.
      mob.snapTo(origin.x, origin.y, origin.z + 2.0, 0.0f, 0.0f);
      ticks(clock, 1, p);
      near(mob.getHealth(), hp, "standing near edge causes no damage");
      // Moving from z+2 to z+4 sweeps across the edge at z+3 within one tick and must deal exactly
      // 5 damage.
      mob.snapTo(origin.x, origin.y, origin.z + 4.0, 0.0f, 0.0f);
      ticks(clock, 1, p);
      near(hp - mob.getHealth(), 5.0, "real swept crossing causes finite hit");
      fresh(mob);
      hp = mob.getHealth();
      // Moving back from z+4 to z+2 crosses the same edge again, but must not deal a second
      // strike.
      mob.snapTo(origin.x, origin.y, origin.z + 2.0, 0.0f, 0.0f);
      ticks(clock, 1, p);
      near(mob.getHealth(), hp, "second crossing has no repeated free strike");
      sp = PlayerService.state(p).spirituality();
      // Twenty ticks of an active figure must cost exactly 1.28.
      ticks(clock, 20, p);
      near(PlayerService.state(p).spirituality(), sp - 1.28, "figure exact maintained cost");
      // The aux action, then a new mark at (4,-1,3), moves a vertex while the figure stays active.
      aux(p);
      mark(p, base.offset(4, -1, 3));
      ck(stellar(p).get("figure").getAsBoolean(), "paid vertex movement preserves active figure");
      // Removing the stone under vertex a breaks that support; one tick later the figure must be
      // gone. The stone is then put back for later scenarios.
      level.setBlock(a, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      ticks(clock, 1, p);
      ck(
          !stellar(p).get("figure").getAsBoolean(),
          "broken remaining support ends actual geometry");
      level.setBlock(a, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
      // Pure geometry checks: motion from z=-1 to z=1 against an edge along x at z=0 crosses. The
      // same motion at y=5 does not. Motion along z=1, parallel to the edge, does not.
      ck(
          StellarArts.crossed(
              new Vec3(0, 0, -1), new Vec3(0, 0, 1), new Vec3(-1, 0, 0), new Vec3(1, 0, 0)),
          "swept perpendicular crossing");
      ck(
          !StellarArts.crossed(
              new Vec3(0, 5, -1), new Vec3(0, 5, 1), new Vec3(-1, 0, 0), new Vec3(1, 0, 0)),
          "different elevation does not trigger");
      ck(
          !StellarArts.crossed(
              new Vec3(0, 0, 1), new Vec3(0.5, 0, 1), new Vec3(-1, 0, 0), new Vec3(1, 0, 0)),
          "parallel nearby motion does not trigger");

      // Marking the same vertex twice must keep the count at one, and nothing is charged while the
      // figure is incomplete.
      ready(p, "hermit", 5, "revamp_hermit_constelacao", origin);
      sp = PlayerService.state(p).spirituality();
      mark(p, a);
      ticks(clock, 10, p);
      mark(p, a);
      ck(stellar(p).get("marks").getAsInt() == 1, "duplicate vertex rejected without resetting original");
      near(PlayerService.state(p).spirituality(), sp, "incomplete geometry is unpaid");
      // Shift held during aux clears the marks instead of switching mode.
      p.setShiftKeyDown(true);
      aux(p);
      p.setShiftKeyDown(false);
      ck(stellar(p).get("marks").getAsInt() == 0, "explicit mark clearing");

      // Cage escape: the cast starts a one-second preparation at the target's declared spot. The
      // target then moves three blocks east, so after 20 ticks nothing is placed and nothing is
      // paid.
      ready(p, "hermit", 5, "revamp_hermit_gaiola", origin);
      mob.snapTo(origin.x, origin.y, origin.z + 6.0, 0.0f, 0.0f);
      area.ensureVisible();
      aim(p, mob.getEyePosition());
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ck(StellarArts.busy(p), "cage begins real one-second preparation");
      mob.snapTo(origin.x + 3.0, origin.y, origin.z + 6.0, 0.0f, 0.0f);
      ticks(clock, 20, p);
      ck(
          StellarArts.placed(p, "revamp_hermit_gaiola").isEmpty(),
          "target escaping declared position avoids cage");
      near(PlayerService.state(p).spirituality(), sp, "escaped preparation does not pay");

      ready(p, "hermit", 5, "revamp_hermit_gaiola", origin);
      mob.snapTo(origin.x, origin.y, origin.z + 6.0, 0.0f, 0.0f);
      area.ensureVisible();
      aim(p, mob.getEyePosition());
      sp = PlayerService.state(p).spirituality();
      cast(p);
      // Turning the caster after the cast checks that the cage is built where the target was
      // declared, not along the new facing.
      p.setYRot(90.0f);
      ticks(clock, 20, p);
      List<BlockPos> cage = StellarArts.placed(p, "revamp_hermit_gaiola");
      // The completed cage is 25 cells and costs exactly 19.2.
      ck(cage.size() == 25, "full physical cage and roof placed at original position");
      near(PlayerService.state(p).spirituality(), sp - 19.2, "cage exact cost");
      // The target's box, shifted one block east, must collide with a cage wall, so containment
      // uses native block collision.
      ck(
          !level.noCollision(mob, mob.getBoundingBox().move(1.0, 0.0, 0.0)),
          "native collision actually contains target");
      ck(!mob.isInvulnerable() && !mob.isNoGravity(), "cage grants neither time freeze nor invulnerability");
      // Removing any one cell and ticking once must clear every remaining starlight cell and the
      // placed list.
      BlockPos broken = cage.getFirst();
      level.removeBlock(broken, false);
      ticks(clock, 1, p);
      ck(
          StellarArts.placed(p, "revamp_hermit_gaiola").isEmpty()
              && cage.stream().noneMatch(cellPos -> level.getBlockState(cellPos).is(LotmMod.STARLIGHT.get())),
          "breaking one light cell collapses remaining geometry");

      ready(p, "hermit", 5, "revamp_hermit_gaiola", origin);
      aim(p, mob.getEyePosition());
      sp = PlayerService.state(p).spirituality();
      cast(p);
      // Recasting at once on the same target is refused with no cost. Removing the
      // "lotm_stellar_immune" key by hand lets later scenarios target the zombie again.
      ck(!StellarArts.busy(p), "shared target containment resistance prevents immediate second trap");
      near(PlayerService.state(p).spirituality(), sp, "resistance denial is unpaid");
      mob.getPersistentData().remove("lotm_stellar_immune");

      ready(p, "hermit", 5, "revamp_hermit_gaiola", origin);
      aim(p, mob.getEyePosition());
      cast(p);
      // Health and damage timers are reset first, so the one point of magic damage actually
      // registers and cancels the preparation.
      fresh(p);
      p.hurtServer(level, level.damageSources().magic(), 1.0f);
      ticks(clock, 20, p);
      ck(StellarArts.placed(p, "revamp_hermit_gaiola").isEmpty(), "native body damage cancels cage prep");

      // Bridge gap: floor cells x=-4 to 2 at z-4 become air, seven cells, with stone supports at
      // x=-5 and x=3. The expected bridge length of 7 is 2-(-4)+1.
      BlockPos left = base.offset(-5, -1, -4);
      BlockPos right = base.offset(3, -1, -4);
      for (int x = -4; x <= 2; x++)
        level.setBlock(base.offset(x, -1, -4), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      ready(p, "hermit", 5, "revamp_hermit_ponte", origin);
      sp = PlayerService.state(p).spirituality();
      mark(p, left);
      ticks(clock, 10, p);
      mark(p, right);
      List<BlockPos> bridge = StellarArts.placed(p, "revamp_hermit_ponte");
      ck(bridge.size() == 7, "one-block-wide physical bridge fills only original air gap");
      near(PlayerService.state(p).spirituality(), sp - 16.0, "bridge exact setup");
      // Each bridge cell must have a real collision shape and a lease block entity.
      for (BlockPos cell : bridge) {
        ck(!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty(), "bridge has real collision " + cell);
        ck(level.getBlockEntity(cell) instanceof StarlightBlock.Lease, "each cell owns expiring native lease");
      }
      near(level.getBlockState(left).is(Blocks.STONE) ? 1.0 : 0.0, 1.0, "left support retained");
      sp = PlayerService.state(p).spirituality();
      // Twenty ticks of an active bridge must cost exactly 0.96.
      ticks(clock, 20, p);
      near(PlayerService.state(p).spirituality(), sp - 0.96, "bridge exact maintained cost");
      // Saves the first cell's lease with full metadata and loads it back as a new block entity;
      // the token must survive the round trip.
      BlockPos leased = bridge.getFirst();
      StarlightBlock.Lease lease = (StarlightBlock.Lease) level.getBlockEntity(leased);
      CompoundTag raw = lease.saveWithFullMetadata(level.registryAccess());
      StarlightBlock.Lease clone =
          (StarlightBlock.Lease)
              BlockEntity.loadStatic(
                  leased,
                  LotmMod.STARLIGHT.get().defaultBlockState(),
                  raw,
                  level.registryAccess());
      ck(clone != null && clone.token().equals(lease.token()), "lease identity persists through native block entity serialization");
      // Clearing the owner removes all placed cells. The cloned lease is then re-installed on a
      // fresh starlight block with no owner record behind it, and one lease tick must remove the
      // block.
      RevampRuntime.clear(p);
      ck(bridge.stream().allMatch(cellPos -> level.getBlockState(cellPos).isAir()), "owner clear removes loaded bridge cells");
      level.setBlock(leased, LotmMod.STARLIGHT.get().defaultBlockState(), Block.UPDATE_CLIENTS);
      clone.setLevel(level);
      level.setBlockEntity(clone);
      StarlightBlock.Lease.tick(level, leased, level.getBlockState(leased), clone);
      ck(level.getBlockState(leased).isAir(), "restart-like orphaned native lease cleans itself");

      ready(p, "hermit", 5, "revamp_hermit_ponte", origin);
      // A gold block at x=-1 obstructs the gap. Placement must be refused unpaid and the gold left
      // in place; it is removed again afterwards.
      level.setBlock(base.offset(-1, -1, -4), Blocks.GOLD_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
      sp = PlayerService.state(p).spirituality();
      mark(p, left);
      ticks(clock, 10, p);
      mark(p, right);
      ck(
          StellarArts.placed(p, "revamp_hermit_ponte").isEmpty()
              && level.getBlockState(base.offset(-1, -1, -4)).is(Blocks.GOLD_BLOCK),
          "solid obstruction retained and placement denied");
      near(PlayerService.state(p).spirituality(), sp, "obstructed bridge unpaid");
      level.setBlock(base.offset(-1, -1, -4), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

      ready(p, "hermit", 5, "revamp_hermit_ponte", origin);
      mark(p, left);
      ticks(clock, 10, p);
      mark(p, right);
      bridge = StellarArts.placed(p, "revamp_hermit_ponte");
      // Just over ten seconds of ticks with no owner action must clear every cell by expiry alone.
      ticks(clock, 201, p);
      ck(bridge.stream().allMatch(cellPos -> level.getBlockState(cellPos).isAir()), "natural timed expiry clears all bridge cells");

      // Remote eye: a floating stone support is set one block above base at z+5, and the aim point
      // is its center.
      ready(p, "hermit", 5, "revamp_hermit_olho", origin);
      BlockPos support = base.offset(0, 1, 5);
      level.setBlock(support, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
      aim(p, Vec3.atCenterOf(support));
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ck(StellarArts.viewing(p), "remote focus opens through hotbar");
      ck(!p.isSpectator() && p.position().distanceToSqr(origin) < 0.001, "body stays in survival at origin");
      near(PlayerService.state(p).spirituality(), sp - 9.6, "remote eye exact setup");
      // Viewing pins the body's movement speed to zero; the events below are posted straight to
      // the bus to check that the ability's listeners cancel body actions.
      near(p.getAttributeValue(Attributes.MOVEMENT_SPEED), 0.0, "physical body movement rooted while viewing");
      AttackEntityEvent attack = new AttackEntityEvent(p, mob);
      NeoForge.EVENT_BUS.post(attack);
      ck(attack.isCanceled(), "remote view cannot attack from body");
      PlayerInteractEvent.RightClickItem use =
          new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND);
      NeoForge.EVENT_BUS.post(use);
      ck(use.isCanceled(), "remote view cannot use physical items");
      BreakBlockEvent mine = new BreakBlockEvent(level, support, level.getBlockState(support), p);
      NeoForge.EVENT_BUS.post(mine);
      ck(mine.isCanceled() && mine.shouldNotifyClient(), "remote mining is rejected with a native client correction");
      ticks(clock, 20, p);
      // The cost is measured from before the cast: 9.6 setup plus 1.28 for 20 ticks of viewing
      // gives 10.88.
      near(PlayerService.state(p).spirituality(), sp - 10.88, "remote eye maintained cost");
      // Health and timers are reset so the hit lands; damage must end viewing and restore movement
      // speed.
      fresh(p);
      p.hurtServer(level, level.damageSources().magic(), 1.0f);
      ck(!StellarArts.viewing(p), "actual body damage returns camera immediately");
      ck(p.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.0, "body modifier restored on damage");

      // The aux action leaves the view at once, and sp is taken after the cast, so exiting must
      // cost nothing.
      ready(p, "hermit", 5, "revamp_hermit_olho", origin);
      aim(p, Vec3.atCenterOf(support));
      cast(p);
      sp = PlayerService.state(p).spirituality();
      aux(p);
      ck(!StellarArts.viewing(p), "G exits immediately");
      near(PlayerService.state(p).spirituality(), sp, "remote eye exit is free");
      ready(p, "hermit", 5, "revamp_hermit_olho", origin);
      aim(p, Vec3.atCenterOf(support));
      cast(p);
      // Destroying the support block and ticking once must end the view.
      level.removeBlock(support, false);
      ticks(clock, 1, p);
      ck(!StellarArts.viewing(p), "destroyed eye support returns camera");
      // The floor strip dug out for the bridge is refilled so later scenarios stand on solid
      // ground.
      for (int x = -4; x <= 2; x++)
        level.setBlock(base.offset(x, -1, -4), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);

      // Air missile: the target is seven blocks ahead at full health. The cast costs 3.8 within
      // three ticks, and after six more ticks it must deal 4.5 even though the caster turned away.
      mob.snapTo(origin.x, origin.y, origin.z + 7.0, 0.0f, 0.0f);
      mob.setHealth(mob.getMaxHealth());
      area.ensureVisible();
      ready(p, "fool", 7, "revamp_fool_ar", origin);
      aim(p, mob.getEyePosition());
      sp = PlayerService.state(p).spirituality();
      cast(p);
      p.setYRot(90.0f);
      ticks(clock, 3, p);
      near(PlayerService.state(p).spirituality(), sp - 3.8, "quick air exact cost");
      hp = mob.getHealth();
      ticks(clock, 6, p);
      near(hp - mob.getHealth(), 4.5, "air missile travels along captured aim after turn");
      // The aux action selects the charged variant. Nothing is charged through 13 ticks, and
      // within 8 more ticks it costs 7.6 and deals 8 damage.
      ready(p, "fool", 7, "revamp_fool_ar", origin);
      fresh(mob);
      aux(p);
      aim(p, mob.getEyePosition());
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ticks(clock, 13, p);
      near(PlayerService.state(p).spirituality(), sp, "charged preparation uncommitted before final tick");
      ticks(clock, 8, p);
      near(PlayerService.state(p).spirituality(), sp - 7.6, "charged air exact cost");
      near(mob.getMaxHealth() - mob.getHealth(), 8.0, "charged air finite impact");

      ready(p, "fool", 7, "revamp_fool_ar", origin);
      fresh(mob);
      // A stone block at z+3, one block up, stands between caster and target; after 12 ticks the
      // target must be untouched.
      BlockPos wall = base.offset(0, 1, 3);
      level.setBlock(wall, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
      aim(p, mob.getEyePosition());
      cast(p);
      ticks(clock, 12, p);
      near(mob.getHealth(), mob.getMaxHealth(), "solid wall intercepts missile");
      level.removeBlock(wall, false);

      ready(p, "fool", 7, "revamp_fool_ar", origin);
      fresh(mob);
      // The guest is placed three blocks ahead on the caster's team and is ticked too. The missile
      // must stop on it rather than pass through to the zombie. Afterwards the team is removed and
      // the guest moved back.
      q.snapTo(origin.x, origin.y, origin.z + 3.0, 0.0f, 0.0f);
      PlayerTeam team = server.getScoreboard().addPlayerTeam("stellar_fixture");
      server.getScoreboard().addPlayerToTeam(p.getScoreboardName(), team);
      server.getScoreboard().addPlayerToTeam(q.getScoreboardName(), team);
      area.ensureVisible();
      aim(p, mob.getEyePosition());
      cast(p);
      ticks(clock, 12, p, q);
      near(mob.getHealth(), mob.getMaxHealth(), "friendly first body intercepts without passing through");
      server.getScoreboard().removePlayerTeam(team);
      q.snapTo(origin.x + 4.0, origin.y, origin.z, 0.0f, 0.0f);

      // A real fire block on netherrack at (-3,0,4) serves as the only flame source.
      BlockPos fire = base.offset(-3, 0, 4);
      level.setBlock(fire.below(), Blocks.NETHERRACK.defaultBlockState(), Block.UPDATE_CLIENTS);
      level.setBlock(fire, Blocks.FIRE.defaultBlockState(), Block.UPDATE_CLIENTS);
      ready(p, "fool", 7, "revamp_fool_chamas", origin);
      // With shift held, the cast aims at the fire; after the aux action, a normal cast aimed at
      // the floor at (3,-1,5) moves it. The source must be gone, fire must stand above the
      // destination, and the move costs 3.8.
      p.setShiftKeyDown(true);
      aim(p, Vec3.atCenterOf(fire));
      cast(p);
      p.setShiftKeyDown(false);
      ticks(clock, 10, p);
      aux(p);
      BlockPos dest = base.offset(3, -1, 5);
      floorAim(p, dest);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ck(
          level.getBlockState(fire).isAir()
              && level.getBlockState(dest.above()).is(Blocks.FIRE),
          "one actual native fire moved with source consumed");
      near(PlayerService.state(p).spirituality(), sp - 3.8, "flame move exact cost");
      // Remaining cooldown read at the same game time as the cast: 40 ticks.
      ck(PlayerService.state(p).cooldownRemaining("revamp_fool_chamas", clock.getGameTime()) == 40L,
          "manipulation has its own two-second cooldown");
      // Jump: aiming at the moved flame must carry the caster more than two blocks from origin
      // (squared distance over 4) without landing in the fire block. It costs 9.5 with a 160-tick
      // cooldown.
      ready(p, "fool", 7, "revamp_fool_chamas", origin);
      aim(p, Vec3.atCenterOf(dest.above()));
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ck(
          p.position().distanceToSqr(origin) > 4.0
              && !p.blockPosition().equals(dest.above()),
          "jump lands beside actual flame pos=" + p.position()
              + " spSpent=" + (sp - PlayerService.state(p).spirituality())
              + " flags=" + stage(p));
      near(PlayerService.state(p).spirituality(), sp - 9.5, "flame jump exact cost");
      ck(PlayerService.state(p).cooldownRemaining("revamp_fool_chamas", clock.getGameTime()) == 160L,
          "jump has eight-second cooldown");
      // Two aux presses reach the extinguish mode; the aimed flame becomes air for 3.8.
      ready(p, "fool", 7, "revamp_fool_chamas", origin);
      aux(p);
      aux(p);
      aim(p, Vec3.atCenterOf(dest.above()));
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ck(level.getBlockState(dest.above()).isAir(), "actual aimed flame extinguished");
      near(PlayerService.state(p).spirituality(), sp - 3.8, "extinguish exact cost");
      // Aiming at the zombie, where there is no flame, must neither move the caster nor charge
      // anything.
      ready(p, "fool", 7, "revamp_fool_chamas", origin);
      sp = PlayerService.state(p).spirituality();
      aim(p, mob.getEyePosition());
      cast(p);
      near(PlayerService.state(p).spirituality(), sp, "no actual flame means no phantom jump or cost");

      // Tube: water fills the caster's feet and head blocks, and refreshFluids marks the body
      // submerged. A shift cast aimed five blocks up, ten ticks, then a plain cast connect the
      // conduit for 1.9.
      ready(p, "fool", 7, "revamp_fool_tubo", origin);
      BlockPos water = base.immutable();
      level.setBlock(water, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
      level.setBlock(water.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
      p.refreshFluids();
      p.setShiftKeyDown(true);
      aim(p, origin.add(0.0, 5.0, 0.0));
      cast(p);
      p.setShiftKeyDown(false);
      ticks(clock, 10, p);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ck(stage(p).get("tube").getAsBoolean(), "actual clean air endpoint connected");
      near(PlayerService.state(p).spirituality(), sp - 1.9, "tube exact setup");
      // With air supply set to 30, five ticks must raise it without granting the water breathing
      // effect.
      p.setAirSupply(30);
      ticks(clock, 5, p);
      ck(p.getAirSupply() > 30, "conduit restores native underwater breath");
      ck(!p.hasEffect(MobEffects.WATER_BREATHING), "tube grants no global water breathing effect");
      // Stone two blocks above base blocks the conduit; one tick later the tube must report
      // disconnected. The stone and water are then removed and fluid state refreshed.
      level.setBlock(base.above(2), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
      ticks(clock, 1, p);
      ck(!stage(p).get("tube").getAsBoolean(), "solid conduit obstruction disconnects");
      level.removeBlock(base.above(2), false);
      level.setBlock(water, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      level.setBlock(water.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      p.refreshFluids();

      // Juggling: yaw 0 faces +z. A snowball thrown by the guest starts 1.8 blocks ahead, moving
      // toward the caster at 0.7 per tick. One tick after the cast it must be held alive, for 2.8.
      ready(p, "fool", 8, "revamp_fool_malabarismo", origin);
      p.refreshFluids();
      p.setYRot(0.0f);
      Snowball snow = new Snowball(level, q, new ItemStack(Items.SNOWBALL));
      snow.setPos(origin.add(0.0, 1.5, 1.8));
      snow.setDeltaMovement(0.0, 0.0, -0.7);
      level.addFreshEntity(snow);
      actors.add(snow);
      area.ensureVisible();
      UUID identity = snow.getUUID();
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ticks(clock, 1, p);
      ck(
          stage(p).get("caught").getAsBoolean() && snow.isAlive(),
          "manual frontal window captures actual snowball flags="
              + stage(p)
              + " water="
              + p.isInWater()
              + " body="
              + snow.position()
              + " aim="
              + p.getLookAngle()
              + " gravity="
              + snow.isNoGravity());
      near(PlayerService.state(p).spirituality(), sp - 2.8, "catch exact cost");
      // A held projectile's impact event must be canceled, so it cannot resolve a collision while
      // caught.
      ProjectileImpactEvent impact =
          new ProjectileImpactEvent(snow, new EntityHitResult(p));
      NeoForge.EVENT_BUS.post(impact);
      ck(impact.isCanceled(), "held projectile cannot resolve a second collision");
      ticks(clock, 10, p);
      // Turning to yaw 90 faces -x. The rethrow must release the same entity with the caster as
      // owner and x speed below -0.8, at no cost, with gravity and the "lotm_juggle" key restored.
      p.setYRot(90.0f);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ck(!stage(p).get("caught").getAsBoolean() && snow.getUUID().equals(identity)
          && snow.getOwner() == p && snow.getDeltaMovement().x < -0.8,
          "same entity rethrown along new aim with changed thrower");
      near(PlayerService.state(p).spirituality(), sp, "rethrow has no extra spiritual charge");
      ck(!snow.isNoGravity() && !snow.getPersistentData().contains("lotm_juggle"),
          "original projectile flags restored after throw");
      snow.discard();

      // Caught arrows lose physics and pickup while held. Damage to the caster must release the
      // arrow and restore its pickup setting.
      ready(p, "fool", 8, "revamp_fool_malabarismo", origin);
      Arrow arrow = EntityTypes.ARROW.create(level, EntitySpawnReason.COMMAND);
      ck(arrow != null, "native arrow");
      arrow.setPos(origin.add(0.0, 1.5, 1.8));
      arrow.setDeltaMovement(0.0, 0.0, -0.7);
      arrow.pickup = AbstractArrow.Pickup.ALLOWED;
      level.addFreshEntity(arrow);
      actors.add(arrow);
      area.ensureVisible();
      cast(p);
      ticks(clock, 1, p);
      ck(stage(p).get("caught").getAsBoolean() && arrow.isNoPhysics()
          && arrow.pickup == AbstractArrow.Pickup.DISALLOWED,
          "caught arrow cannot be picked up while leased");
      fresh(p);
      p.hurtServer(level, level.damageSources().magic(), 1.0f);
      ck(!stage(p).get("caught").getAsBoolean() && !arrow.isNoPhysics()
          && arrow.pickup == AbstractArrow.Pickup.ALLOWED,
          "body damage releases arrow and restores pickup without copy");
      arrow.discard();

      // A snowball coming from the flank, at +x, is not caught, and after 13 ticks the catch
      // window has passed.
      ready(p, "fool", 8, "revamp_fool_malabarismo", origin);
      Snowball miss = new Snowball(level, q, new ItemStack(Items.SNOWBALL));
      miss.setPos(origin.add(1.8, 1.5, 0.0));
      miss.setDeltaMovement(-0.7, 0.0, 0.0);
      level.addFreshEntity(miss);
      actors.add(miss);
      cast(p);
      ticks(clock, 13, p);
      ck(!stage(p).get("caught").getAsBoolean(), "flank and expired window defeat catch");
      miss.discard();

      // Snowballs carrying the "lotm_committed_stone" or "lotm_mundane_tool" keys must not be
      // caught; their owner stays the guest and their gravity is unchanged.
      ready(p, "fool", 8, "revamp_fool_malabarismo", origin);
      Snowball bound = new Snowball(level, q, new ItemStack(Items.SNOWBALL));
      bound.getPersistentData().putBoolean("lotm_committed_stone", true);
      bound.setPos(origin.add(0.0, 1.5, 1.8));
      bound.setDeltaMovement(0.0, 0.0, -0.7);
      level.addFreshEntity(bound);
      actors.add(bound);
      Snowball tool = new Snowball(level, q, new ItemStack(Items.IRON_NUGGET));
      tool.getPersistentData().putBoolean("lotm_mundane_tool", true);
      tool.setPos(origin.add(0.2, 1.5, 2.0));
      tool.setDeltaMovement(0.0, 0.0, -0.7);
      level.addFreshEntity(tool);
      actors.add(tool);
      area.ensureVisible();
      cast(p);
      ticks(clock, 1, p);
      ck(!stage(p).get("caught").getAsBoolean(),
          "other native skill projectiles keep their original executor ownership");
      ck(bound.getOwner() == q && tool.getOwner() == q && !bound.isNoGravity()
          && !tool.isNoGravity(),
          "bound missiles remain unchanged instead of corrupting their owner's pending impact");
      bound.discard();
      tool.discard();

      // Rebuilds the seven-cell bridge, then stands four AI-less pigs on its first four cells. One
      // tick later the bridge must collapse completely.
      ready(p, "hermit", 5, "revamp_hermit_ponte", origin);
      for (int x = -4; x <= 2; x++)
        level.setBlock(base.offset(x, -1, -4), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      mark(p, left);
      ticks(clock, 10, p);
      mark(p, right);
      List<BlockPos> overloaded = StellarArts.placed(p, "revamp_hermit_ponte");
      ck(overloaded.size() == 7, "real bridge exists before load test");
      for (int i = 0; i < 4; i++) {
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        ck(pig != null, "native bridge load body");
        pig.setNoAi(true);
        Vec3 at = Vec3.atBottomCenterOf(overloaded.get(i).above());
        pig.snapTo(at.x, at.y, at.z, 0.0f, 0.0f);
        pig.setOnGround(true);
        level.addFreshEntity(pig);
        actors.add(pig);
      }
      area.ensureVisible();
      ticks(clock, 1, p);
      ck(
          StellarArts.placed(p, "revamp_hermit_ponte").isEmpty()
              && overloaded.stream().allMatch(cellPos -> level.getBlockState(cellPos).isAir()),
          "four actual living bodies overload the physical bridge");

      ready(p, "fool", 7, "revamp_fool_ar", origin);
      // The permission hook now refuses only this caster; after 20 ticks nothing may have been
      // charged. The hook is then reset to allow everyone.
      WorldService.setUsePermission((actor, where) -> actor != p);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      ticks(clock, 20, p);
      near(PlayerService.state(p).spirituality(), sp, "protected area refuses before action charge");
      WorldService.setUsePermission((actor, where) -> true);

      // Serializes an admin state, rewrites its revampRevision to 13 and parses it back; migration
      // must leave revision 29.
      JsonObject prior = JsonParser.parseString(CharacterState.adminSequence("fool", 7).toJson()).getAsJsonObject();
      prior.addProperty("revampRevision", 13);
      CharacterState migrated = CharacterState.fromJson(prior.toString());
      migrated.migrateRevamp();
      ck(migrated.revampRevision() == 29, "prior revision migrates to fourteen");

      // Reached only when every check passed. The flags are fixed literals summarizing the
      // scenarios above, and the count is the live total from ck.
      JsonObject report = new JsonObject();
      report.addProperty("status", "PASS");
      report.addProperty("checks", checks);
      report.addProperty("modulesExercised", 8);
      report.addProperty("physicalStellarGeometryAndRestartCleanup", true);
      report.addProperty("cageEscapeAndBreakableCollision", true);
      report.addProperty("vulnerableBodyCameraAndFreeExit", true);
      report.addProperty("finiteSweptAirProjectile", true);
      report.addProperty("actualFireConservationAndSafeJump", true);
      report.addProperty("physicalAirConduit", true);
      report.addProperty("sameProjectileCatchAndRestoration", true);
      report.addProperty("clientOpened", false);
      report.addProperty("connectedMultiplayer", false);
      // Relative to the server's working directory; missing parent folders are created first.
      Path out = Path.of("build-reports/0440/stellar-server.json");
      Files.createDirectories(out.getParent());
      Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
      return checks;
    } finally {
      // Runs on success and on failure: resets the permission hook, drops the team if a failure
      // left it behind, clears and removes both probes, discards tracked entities, writes back
      // every saved block in order, and restores game time and difficulty.
      WorldService.setUsePermission((actor, where) -> true);
      PlayerTeam leftover = server.getScoreboard().getPlayerTeam("stellar_fixture");
      if (leftover != null) server.getScoreboard().removePlayerTeam(leftover);
      for (Probe who : List.of(p, q)) {
        RevampRuntime.clear(who);
        SpellBolts.clear(who.getUUID());
        Divination.clear(who);
        level.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED);
      }
      for (Entity actor : actors) actor.discard();
      for (Map.Entry<BlockPos, BlockState> cell : saved.entrySet())
        level.setBlock(cell.getKey(), cell.getValue(), Block.UPDATE_CLIENTS);
      clock.setGameTime(old);
      server.setDifficulty(difficulty, true);
    }
  }

  /**
   * Static entry point only; no instances.
   */
  private StellarSmoke() {}
}
