/*
 * Runs an in-world check of expansion powers against the live server. Each scenario follows the
 * same steps: move the overworld clock forward, give a probe player a ready state through acquire,
 * cast through the normal prepare, activate and execute path, then step time with advance while
 * ExpansionPowers.tick runs. After that the scenario inspects real health, effects, inventory,
 * blocks or entity targets. Every assertion goes through require, which counts passes in a static
 * counter and throws on the first failure. A snapshot of blocks, entities, clock and difficulty
 * taken in run is restored in its finally block, whether the checks pass or fail.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.sun.SunPowerDefinitions;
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

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Physical verification for the expansion primitive groups.
 * The suite uses a real {@link FakePlayer}, real world blocks/entities, actual
 * server ticks and normal {@link ServerPlayer#hurtServer} calls; no stable power
 * executor is mocked.
 */
public final class ExpansionPowerSmoke {
  /**
   * Number of require calls made in the current run, including the failing one. run resets it to
   * zero and returns it as this suite's part of the total.
   */
  private static int checks;

  /**
   * Survival FakePlayer with a random UUID that can really take damage, so interrupt and health
   * checks hit a vulnerable body. Marking the connection as client-loaded lets the server handle
   * the probe like a connected player.
   */
  private static final class Probe extends FakePlayer {
    Probe(ServerLevel level) {
      super(level, new GameProfile(UUID.randomUUID(), "LotmExpansionProbe"));
      setPermanentlyInvulnerable(false);
      setGameMode(GameType.SURVIVAL);
      connection.markClientLoaded();
    }

    /**
     * After a successful teleport, snapTo is applied with the same coordinates and rotation.
     * Checks that read the probe's position right after a power moves it therefore see the
     * requested values.
     */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yaw, float pitch, boolean camera) {
      boolean success = super.teleportTo(level, x, y, z, relatives, yaw, pitch, camera);
      if (success) {
        snapTo(x, y, z, yaw, pitch);
      }
      return success;
    }
  }

  /**
   * Counts the check before testing it, so a failing run has still counted the check that failed.
   * The message is prefixed so failures from this suite can be told apart.
   */
  private static void require(boolean value, String why) {
    checks++;
    if (!value) {
      throw new IllegalStateException("Expansion power smoke: " + why);
    }
  }

  /**
   * Builds a fresh CharacterState with exactly the sequence that owns the ability, binds the
   * ability to slot (0,0) and saves it. Clearing ExpansionPowers first drops channels, marks and
   * projections left by the previous scenario. Example: for a sequence of level 7 with pathway id
   * "x", epoch becomes 3 and history becomes "x_9", "x_8", "x_7". Spirituality is set to 100 so
   * later costs can be paid.
   */
  private static void acquire(ServerPlayer p, String ability) {
    ExpansionPowers.clear(p.getUUID());
    Catalog.Ability entry = Catalog.INSTANCE.ability(ability);
    Catalog.Sequence sequence = Catalog.INSTANCE.sequence(entry.sequenceId());
    JsonObject json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
    json.addProperty("revampRevision", 0);
    json.addProperty("sequenceId", sequence.id());
    json.addProperty("epoch", 10 - sequence.level());
    json.addProperty("spirituality", 100);
    JsonArray history = new JsonArray();
    for (int i = 9; i >= sequence.level(); i--) {
      history.add(sequence.pathwayId() + "_" + i);
    }
    json.add("history", history);
    CharacterState state = CharacterState.fromJson(json.toString());
    require(state.bind(0, 0, ability).allowed(), "bind actual acquisition " + ability);
    PlayerService.save(p, state);
  }

  /**
   * Follows the real activation order. prepare must return null, meaning accepted, before
   * tryActivate charges cost and cooldown at the overworld game time. The charged state is saved
   * before execute runs, so the power sees its cost already paid.
   */
  private static void cast(ServerPlayer p, String id) {
    String rejection = ExpansionPowers.prepare(p, id);
    require(rejection == null, "valid prepare " + id + "; rejection=" + rejection);
    CharacterState s = PlayerService.state(p);
    require(s.tryActivate(id, p.level().getServer().overworld().getGameTime(), ExpansionPowers.implemented()).allowed(), "real cost and cooldown " + id);
    PlayerService.save(p, s);
    ExpansionPowers.execute(p, id);
  }

  /**
   * Sets the clock to begin+1 through begin+ticks and ticks the probe's powers once per step, so
   * after the call the game time is begin+ticks. Calls chain without gaps: advance(t, 9) followed
   * by advance(t+9, 20) covers ticks t+1 to t+29.
   */
  private static void advance(ServerLevelData clock, ServerPlayer p, long begin, int ticks) {
    for (int i = 1; i <= ticks; i++) {
      clock.setGameTime(begin + i);
      ExpansionPowers.tick(p);
    }
  }

  /**
   * Aims at the centre of the block's first outline box, placed at the block's lower corner,
   * instead of the cube centre, so thin blocks like floor levers and buttons are actually hit. The
   * ray check within 12 blocks confirms the target before the power is cast.
   */
  private static void aimOutline(ServerPlayer p, BlockPos at) {
    List<net.minecraft.world.phys.AABB> boxes = p.level().getBlockState(at).getShape(p.level(), at).toAabbs();
    require(!boxes.isEmpty(), "fixture block has an actual selectable outline");
    p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
        net.minecraft.world.phys.Vec3.atLowerCornerOf(at).add(boxes.getFirst().getCenter()));
    require(at.equals(ExpansionPowers.lookedBlock(p, 12.0)), "fixture ray hits the intended selection shape");
  }

  /**
   * Refuses to run unless the lotm.smoke system property is true, because it rewrites a block
   * region, moves the world clock and changes difficulty.
   */
  public static int run(MinecraftServer server) {
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated smoke only");
    checks = 0;
    ServerLevel level = server.overworld();
    ServerLevelData clock = (ServerLevelData) level.getLevelData();
    long original = level.getGameTime();
    Difficulty priorDifficulty = level.getDifficulty();
    Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    List<Entity> entities = new ArrayList<>();
    Probe p = null;
    // One-element array so the anonymous bridge below can increment the count of useful-result
    // reports.
    int[] useful = {0};
    try {
      // Normal difficulty keeps the hostile skeleton fixtures in the world; on Peaceful they would
      // be removed.
      server.setDifficulty(Difficulty.NORMAL, true);
      // Every useful result the powers report must carry a positive, finite amount. The count is
      // checked after the first projectile hits.
      ExpansionPowers.setProgressBridge(new ExpansionPowers.ProgressBridge() {
        @Override public void usefulResult(ServerPlayer p, String id, UUID target, double amount, String fact) {
          require(amount > 0.0 && Double.isFinite(amount), "useful result has finite actual amount");
          useful[0]++;
        }
      });

      // Fixture covers x -5..5, z -5..28 and y -1..4 around base: a stone floor at y -1 and air
      // above it. Each position's previous state is saved in insertion order for the finally
      // block. Chunks are loaded first, and positions with block entities are refused because only
      // the BlockState is saved, so their contents could not be put back.
      BlockPos base = new BlockPos(1216, 280, 1216);
      for (int x = -5; x <= 5; x++) for (int z = -5; z <= 28; z++) for (int y = -1; y <= 4; y++) {
          BlockPos at = base.offset(x, y, z);
          level.getChunk(at);
          if (level.getBlockEntity(at) != null) throw new IllegalStateException("fixture refuses block entity");
          blocks.put(at, level.getBlockState(at));
          level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
        }
      p = new Probe(level);
      // Probe stands at the centre of the base cell with yaw 0, facing +Z along the corridor where
      // the enemy is placed.
      p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0F, 0.0F);
      level.addNewPlayer(p);
      require(ExpansionPowers.prepare(p, "abyss_8_centelha_profana") != null, "unacquired ability rejected");

      Skeleton enemy = (Skeleton) EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
      require(enemy != null, "native hostile fixture");
      // Enemy stands 8 blocks down the corridor with 200 health and no AI, so several scenarios
      // can damage it without killing it and it never moves by itself.
      enemy.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 8.5, 0.0F, 0.0F);
      enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
      enemy.setHealth(200.0F);
      enemy.setNoAi(true);
      entities.add(enemy);
      require(level.addFreshEntity(enemy), "native hostile loaded");

      // Scenarios start 100 ticks after the saved time. Each later one moves t forward by 500
      // ticks, so earlier timers are far behind the new start.
      long t = original + 100L;
      clock.setGameTime(t);
      acquire(p, "abyss_8_centelha_profana");
      p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
      cast(p, "abyss_8_centelha_profana");
      float before = enemy.getHealth();
      // Nine ticks must leave health unchanged, and twenty more must produce exactly 3 HP of loss
      // and exactly one useful-result report.
      advance(clock, p, t, 9);
      require(enemy.getHealth() == before, "channel cannot resolve early");
      advance(clock, p, t + 9L, 20);
      require(Math.abs(before - enemy.getHealth() - 3.0F) < 0.01, "swept profane projectile has three HP impact within five HP combined toxin budget");
      require(useful[0] == 1, "one actual damage receipt");

      t += 500L;
      clock.setGameTime(t);
      acquire(p, "abyss_8_centelha_profana");
      // Resets hurt immunity so the next hit is not absorbed by the previous one's invulnerability
      // window. The same pair of resets comes before later damage checks.
      enemy.setInvulnerableTime(0);
      enemy.damageCooldownTime = 0;
      // A three-high stone wall at z+4 sits between probe and enemy. It is removed again after the
      // check so later scenarios have a clear line.
      for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 4), Blocks.STONE.defaultBlockState(), 3);
      before = enemy.getHealth();
      cast(p, "abyss_8_centelha_profana");
      advance(clock, p, t, 35);
      require(enemy.getHealth() == before, "wall stops swept projectile");
      for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 4), Blocks.AIR.defaultBlockState(), 3);

      t += 500L;
      clock.setGameTime(t);
      acquire(p, "abyss_8_centelha_profana");
      // Use permission is denied only at the z+4 cells, so the projectile must stop at a protected
      // cell although no block is in the way. Permission is reset to allow-all right after.
      WorldService.setUsePermission((player, pos) -> pos.getZ() != base.getZ() + 4);
      before = enemy.getHealth();
      cast(p, "abyss_8_centelha_profana");
      advance(clock, p, t, 35);
      require(enemy.getHealth() == before, "protected cell stops projectile even with clear target");
      WorldService.setUsePermission((player, pos) -> true);

      t += 500L; clock.setGameTime(t); acquire(p, "justiciar_8_laco_de_prisao");
      // The enemy is given the probe as target first. The check can then see the control clear it,
      // and later restore it once the control ends at t+41.
      enemy.setTarget(p);
      cast(p, "justiciar_8_laco_de_prisao"); advance(clock, p, t, 10);
      require(enemy.getTarget() == null, "control suppresses actual combat target");
      // Recasting right after the control landed must be refused.
      require(ExpansionPowers.prepare(p, "justiciar_8_laco_de_prisao") != null, "repeat control meets finite immunity");
      advance(clock, p, t + 10L, 31);
      require(enemy.getTarget() == p, "prior target restored when finite control expires");

      t += 500L; clock.setGameTime(t); acquire(p, "moon_9_antidoto_botanico");
      // Poison is removed within 10 ticks, and poison added again one tick later is also removed.
      // After clear ends the power's lifecycle, new poison must stay.
      p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
      cast(p, "moon_9_antidoto_botanico"); advance(clock, p, t, 10);
      require(!p.hasEffect(MobEffects.POISON), "actual poison removed");
      p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
      advance(clock, p, t + 10L, 1);
      require(!p.hasEffect(MobEffects.POISON), "finite follow-up cleansing prevents recurrent poison");
      ExpansionPowers.clear(p.getUUID());
      p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
      advance(clock, p, t + 11L, 1);
      require(p.hasEffect(MobEffects.POISON), "lifecycle cleanup ends cleanse");
      p.removeEffect(MobEffects.POISON);

      t += 500L; clock.setGameTime(t); acquire(p, "moon_9_cataplasma_lunar");
      // Starting at 10 health, prepare must refuse without a poppy and a honey bottle. With both,
      // 130 ticks must bring health to 13, use both items and leave one glass bottle.
      p.setHealth(10.0F);
      require(ExpansionPowers.prepare(p, "moon_9_cataplasma_lunar") != null, "healing refuses missing real materials");
      p.getInventory().setItem(0, new ItemStack(Items.POPPY));
      p.getInventory().setItem(1, new ItemStack(Items.HONEY_BOTTLE));
      cast(p, "moon_9_cataplasma_lunar"); advance(clock, p, t, 130);
      require(Math.abs(p.getHealth() - 13.0F) < 0.01, "three HP delivered over actual treatment ticks");
      require(p.getInventory().countItem(Items.POPPY) == 0
          && p.getInventory().countItem(Items.HONEY_BOTTLE) == 0
          && p.getInventory().countItem(Items.GLASS_BOTTLE) == 1,
          "one flower and honey spent with one real container returned");

      t += 500L; clock.setGameTime(t); acquire(p, "mother_9_cultivo_espiritual");
      // Wheat at age 0 on fully moist farmland, three blocks ahead. The crop must advance exactly
      // one age step and use the single bone meal in slot 0.
      BlockPos wheat = base.offset(0, 0, 3);
      level.setBlock(wheat.below(), Blocks.FARMLAND.defaultBlockState().setValue(BlockStateProperties.MOISTURE, 7), 3);
      level.setBlock(wheat, Blocks.WHEAT.defaultBlockState(), 3);
      p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, net.minecraft.world.phys.Vec3.atCenterOf(wheat));
      p.getInventory().setItem(0, new ItemStack(Items.BONE_MEAL));
      cast(p, "mother_9_cultivo_espiritual"); advance(clock, p, t, 20);
      require(((CropBlock) Blocks.WHEAT).getAge(level.getBlockState(wheat)) == 1, "exactly one real crop age advanced");
      require(p.getInventory().countItem(Items.BONE_MEAL) == 0, "crop nutrition paid exactly once");

      t += 500L; clock.setGameTime(t); acquire(p, "mother_9_leitura_do_solo");
      // Aims just above the bottom of the wheat cell. The check passes when a non-blank value is
      // stored under the lotm_power_observations key of the probe's persistent data.
      p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
          net.minecraft.world.phys.Vec3.atBottomCenterOf(wheat).add(0.0, 0.05, 0.0));
      cast(p, "mother_9_leitura_do_solo"); advance(clock, p, t, 20);
      require(!p.getPersistentData().getStringOr("lotm_power_observations", "").isBlank(),
          "actual observation persisted");

      t += 500L; clock.setGameTime(t); acquire(p, "abyss_9_fuga_furtiva");
      // Yaw 90 faces -X, so the dash path runs west. The first prepare is accepted and cancelled.
      // Denying use at x-2, a cell inside that path, must then make prepare refuse before any cost
      // is charged.
      p.setYRot(90.0F); p.setXRot(0.0F);
      require(ExpansionPowers.prepare(p, "abyss_9_fuga_furtiva") == null, "safe physical path accepted");
      ExpansionPowers.cancel(p);
      WorldService.setUsePermission((player, pos) -> pos.getX() != base.getX() - 2);
      require(ExpansionPowers.prepare(p, "abyss_9_fuga_furtiva") != null, "protected intermediate dash cell rejected before charge");
      WorldService.setUsePermission((player, pos) -> true);

      t += 500L; clock.setGameTime(t); acquire(p, "error_9_furto_de_objeto");
      // Enemy moved to 4 blocks ahead with an iron sword. The probe's sword count is taken first
      // so the check needs exactly one more sword and an empty enemy hand.
      enemy.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 4.5, 0.0F, 0.0F);
      enemy.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
      p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
      int swords = p.getInventory().countItem(Items.IRON_SWORD);
      cast(p, "error_9_furto_de_objeto"); advance(clock, p, t, 10);
      require(enemy.getMainHandItem().isEmpty() && p.getInventory().countItem(Items.IRON_SWORD) == swords + 1,
          "disarm transfers the real stack once without duplicating mob equipment");
      // An unarmed target must still be accepted. The cast that follows, 100 ticks later, must
      // apply Weakness and add no second sword.
      require(ExpansionPowers.prepare(p, "error_9_furto_de_objeto") == null,
          "unarmed_target_accepts_combat_fallback");
      t += 100L; clock.setGameTime(t); acquire(p, "error_9_furto_de_objeto");
      cast(p, "error_9_furto_de_objeto"); advance(clock, p, t, 10);
      require(p.getInventory().countItem(Items.IRON_SWORD) == swords + 1 && enemy.hasEffect(MobEffects.WEAKNESS),
          "unarmed_fallback_weakens_without_inventing_second_item");

      t += 500L; clock.setGameTime(t); acquire(p, "twilight_giant_9_golpe_firme");
      // The stance is completed and then cancelled. The first 1.0 player hit must then lose 1.0
      // plus the definition's damage, and a second hit only 1.0, so the bonus is used once.
      cast(p, "twilight_giant_9_golpe_firme"); advance(clock, p, t, 10);
      ExpansionPowers.cancel(p);
      enemy.setInvulnerableTime(0);
      enemy.damageCooldownTime = 0;
      before = enemy.getHealth();
      enemy.hurtServer(level, level.damageSources().playerAttack(p), 1.0F);
      double stanceDamage = PowerDefinitions.get("twilight_giant_9_golpe_firme").damage();
      require(Math.abs(before - enemy.getHealth() - 1.0F - stanceDamage) < 0.01,
          "completed stance survives UI/preparation cancellation and augments one real physical hit");
      enemy.setInvulnerableTime(0);
      enemy.damageCooldownTime = 0;
      before = enemy.getHealth();
      enemy.hurtServer(level, level.damageSources().playerAttack(p), 1.0F);
      require(Math.abs(before - enemy.getHealth() - 1.0F) < 0.01, "one-hit stance is consumed and cannot repeat its bonus");

      t += 500L; clock.setGameTime(t); acquire(p, "paragon_6_conserto_mistico");
      // Pickaxe with 100 damage held in slot 0 and one ingot in slot 1. The repair must leave
      // damage at 76, which is 24 restored, and use the ingot.
      ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
      pick.setDamageValue(100);
      p.getInventory().setSelectedSlot(0);
      p.getInventory().setItem(0, pick);
      p.getInventory().setItem(1, new ItemStack(Items.IRON_INGOT));
      cast(p, "paragon_6_conserto_mistico"); advance(clock, p, t, 10);
      require(p.getMainHandItem().getDamageValue() == 76 && p.getInventory().countItem(Items.IRON_INGOT) == 0,
          "repair restores exactly twenty-four durability and consumes one real iron ingot");

      t += 500L; clock.setGameTime(t); acquire(p, "door_9_abrir_passagem_espiritual");
      // Probe is reset to the base cell facing +Z, in front of a stone wall at z+2 and z+3, three
      // blocks high. prepare must accept the two-thick wall but refuse when cells at z+2 are
      // protected. The wall is removed after.
      p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0F, 0.0F);
      for (int z = 2; z <= 3; z++) for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, z), Blocks.STONE.defaultBlockState(), 3);
      require(ExpansionPowers.prepare(p, "door_9_abrir_passagem_espiritual") == null,
          "phase validates a real two-block plain wall and supported destination");
      ExpansionPowers.cancel(p);
      WorldService.setUsePermission((player, pos) -> pos.getZ() != base.getZ() + 2);
      require(ExpansionPowers.prepare(p, "door_9_abrir_passagem_espiritual") != null,
          "phase cannot cross protected wall cells before charging");
      WorldService.setUsePermission((player, pos) -> true);
      for (int z = 2; z <= 3; z++) for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, z), Blocks.AIR.defaultBlockState(), 3);

      t += 500L; clock.setGameTime(t); acquire(p, "door_9_r2_marca_de_retorno");
      // The first cast marks the current position. The probe then moves 2 blocks along +X and
      // casts again at t+500 without re-acquiring. It must stay where it is, and the stored
      // navigation point's x must equal its x.
      Vec3 anchor = p.position();
      cast(p, "door_9_r2_marca_de_retorno"); advance(clock, p, t, 10);
      p.snapTo(anchor.x + 2.0, anchor.y, anchor.z, 0.0F, 0.0F);
      t += 500L; clock.setGameTime(t); cast(p, "door_9_r2_marca_de_retorno"); advance(clock, p, t, 10);
      require(p.position().distanceToSqr(anchor.add(2.0, 0.0, 0.0)) < 0.01
              && Math.abs(DoorPowers.state(p).navigation(clock.getGameTime()).x() - p.getX()) < 0.01,
          "Apprentice navigation replaces its measured point without Traveler teleportation");
      // After a third cast, 12,500 ticks are skipped without ticking powers. prepare must then
      // accept the ability again, showing the old marker no longer blocks it.
      t += 500L; clock.setGameTime(t); cast(p, "door_9_r2_marca_de_retorno"); advance(clock, p, t, 10);
      t += 12_500L; clock.setGameTime(t);
      require(ExpansionPowers.prepare(p, "door_9_r2_marca_de_retorno") == null,
          "expired return marker allows creating a new mark instead of permanently wedging the skill");
      ExpansionPowers.cancel(p);

      t += 500L; clock.setGameTime(t); acquire(p, "error_9_furto_de_objeto");
      enemy.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
      p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
      // Generic damage is dealt to the probe after the disarm starts but before any ticks. After
      // 12 ticks the enemy must still hold its axe.
      cast(p, "error_9_furto_de_objeto");
      p.setInvulnerableTime(0); p.damageCooldownTime = 0;
      require(p.hurtServer(level, level.damageSources().generic(), 1.0F), "environmental damage reaches survival probe");
      advance(clock, p, t, 12);
      require(!enemy.getMainHandItem().isEmpty(), "environmental health damage interrupts expanded disarm before material/equipment transfer");

      t += 500L; clock.setGameTime(t); acquire(p, "red_priest_5_cortar_a_recuperacao");
      cast(p, "red_priest_5_cortar_a_recuperacao"); advance(clock, p, t, 10);
      enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
      // The strike lands first, then a heal of 4 must change nothing. After 81 more ticks, ending
      // at t+91, the same heal must raise health again.
      enemy.hurtServer(level, level.damageSources().playerAttack(p), 1.0F);
      before = enemy.getHealth();
      enemy.heal(4.0F);
      require(enemy.getHealth() == before, "recovery-cutting real strike blocks healing during its stated four seconds");
      advance(clock, p, t + 10L, 81);
      enemy.heal(4.0F);
      require(enemy.getHealth() > before, "recovery lock expires without leaving permanent antiheal");

      t += 500L; clock.setGameTime(t); acquire(p, "error_7_r2_chave_de_cifra");
      // Device cell sits two blocks to the side and three ahead. An observer must be refused with
      // a message containing "sensores". A floor lever must end up powered.
      BlockPos device = base.offset(2, 0, 3);
      level.setBlock(device, Blocks.OBSERVER.defaultBlockState(), 3);
      aimOutline(p, device);
      String sensorRejection = ExpansionPowers.prepare(p, "error_7_r2_chave_de_cifra");
      require(sensorRejection != null && sensorRejection.contains("sensores"), "block utility specifically rejects an observed powered sensor");
      level.setBlock(device, Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR), 3);
      aimOutline(p, device);
      cast(p, "error_7_r2_chave_de_cifra"); advance(clock, p, t, 10);
      require(level.getBlockState(device).getValue(BlockStateProperties.POWERED), "remote lever performs the native redstone operation");

      t += 500L; clock.setGameTime(t); acquire(p, "error_7_r2_chave_de_cifra");
      // A floor stone button must end up powered with a scheduled tick on its cell for the button
      // block. The cell is then reset to air.
      level.setBlock(device, Blocks.STONE_BUTTON.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR), 3);
      aimOutline(p, device);
      cast(p, "error_7_r2_chave_de_cifra"); advance(clock, p, t, 10);
      require(level.getBlockState(device).getValue(BlockStateProperties.POWERED) && level.getBlockTicks().hasScheduledTick(device, Blocks.STONE_BUTTON),
          "remote button has normal power and its native release timer");
      level.setBlock(device, Blocks.AIR.defaultBlockState(), 3);

      t += 500L; clock.setGameTime(t); acquire(p, "paragon_6_torreta_de_oficina");
      // Probe and enemy are reset, with the enemy at z+9.5 and 180 health. Exactly one mob tagged
      // lotm_skill_projection must be within 5 blocks of the probe. Over 30 ticks it must not move
      // and the enemy must lose health.
      p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0F, 0.0F);
      enemy.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 9.5, 0.0F, 0.0F);
      enemy.setHealth(180.0F); enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
      cast(p, "paragon_6_torreta_de_oficina"); advance(clock, p, t, 10);
      List<Mob> machines = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(5.0), e -> e.entityTags().contains("lotm_skill_projection"));
      require(machines.size() == 1, "one physical construct created");
      Mob machine = machines.getFirst();
      Vec3 emplacement = machine.position();
      before = enemy.getHealth();
      advance(clock, p, t + 10L, 30);
      require(machine.position().distanceToSqr(emplacement) < 0.0001 && enemy.getHealth() < before,
          "stationary construct deals ranged damage without following target");

      t += 500L; clock.setGameTime(t); acquire(p, "hanged_man_5_r2_contrato_do_rebanho");
      // The turret from the previous scenario must be gone, because exactly one tagged mob may be
      // found after this cast.
      cast(p, "hanged_man_5_r2_manifestacao_dupla"); advance(clock, p, t, 10);
      List<Mob> spirits = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(5.0), e -> e.entityTags().contains("lotm_skill_projection"));
      require(spirits.size() == 1, "one physical spirit created after construct lifecycle cleanup");
      Mob spirit = spirits.getFirst();
      enemy.setTarget(null);
      // The probe turns to yaw 180, facing -Z away from the enemy. The enemy's target is cleared.
      // Over 25 ticks after the order the spirit must pick no target and the enemy must take no
      // damage.
      p.setYRot(180.0F); p.setXRot(0.0F);
      t += 50L; clock.setGameTime(t);
      cast(p, "hanged_man_5_r2_contrato_do_rebanho"); advance(clock, p, t, 10);
      before = enemy.getHealth();
      advance(clock, p, t + 10L, 25);
      require(spirit.getTarget() == null && enemy.getHealth() == before,
          "follow/defend order does not reacquire an unrelated nearby hostile");
      // The enemy is placed 2 blocks past the spirit along +Z and targets the probe. The enemy
      // must then lose health while the spirit's own target stays null.
      enemy.snapTo(spirit.getX(), spirit.getY(), spirit.getZ() + 2.0, 0.0F, 0.0F);
      enemy.setTarget(p);
      p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
      enemy.setInvulnerableTime(0);
      enemy.damageCooldownTime = 0;
      before = enemy.getHealth();
      advance(clock, p, t + 35L, 25);
      require(spirit.getTarget() == null && enemy.getHealth() < before,
          "defend order causes actual bounded damage without enabling duplicate native attacks");

      t += 500L; clock.setGameTime(t); acquire(p, "mother_9_raiz_de_contencao");
      // With the enemy marked on the ground, an immediate recast must be refused. The extra 25
      // ticks let the control run on before the next scenario.
      enemy.setOnGround(true);
      p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
      cast(p, "mother_9_raiz_de_contencao"); advance(clock, p, t, 10);
      require(ExpansionPowers.prepare(p, "mother_9_raiz_de_contencao") != null,
          "grounded condition cannot bypass control immunity and charge an ineffective recast");
      advance(clock, p, t + 10L, 25);

      t += 500L; clock.setGameTime(t); acquire(p, "red_priest_7_bola_de_fogo_comprimida");
      // Enemy at z+9.5 with three extra skeletons at x offsets -1, 1 and 2 on the same row. Health
      // is recorded per target. After 40 ticks exactly three of the four must have lost health.
      enemy.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 9.5, 0.0F, 0.0F);
      enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
      List<LivingEntity> blastTargets = new ArrayList<>();
      blastTargets.add(enemy);
      for (int dx : new int[] { -1, 1, 2 }) {
        Skeleton neighbor = (Skeleton) EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
        require(neighbor != null, "splash hostile created");
        neighbor.snapTo(base.getX() + 0.5 + dx, base.getY(), base.getZ() + 9.5, 0.0F, 0.0F);
        neighbor.setNoAi(true);
        entities.add(neighbor);
        require(level.addFreshEntity(neighbor), "splash hostile loaded");
        blastTargets.add(neighbor);
      }
      List<Float> health = blastTargets.stream().map(LivingEntity::getHealth).toList();
      p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
      cast(p, "red_priest_7_bola_de_fogo_comprimida"); advance(clock, p, t, 40);
      int hitCount = 0;
      for (int i = 0; i < blastTargets.size(); i++) {
        if (blastTargets.get(i).getHealth() < health.get(i)) hitCount++;
      }
      require(hitCount == 3, "direct hit and splash share the configured three-target attack cap");

      t += 500L; clock.setGameTime(t); acquire(p, "visionary_7_acalmia");
      // A tamed wolf owned by the probe, with no AI, at x+2.5, z+4.5. Nausea on the wolf must be
      // removed when the probe targets it.
      Wolf pet = (Wolf) EntityTypes.WOLF.create(level, EntitySpawnReason.COMMAND);
      require(pet != null, "owned pet created");
      pet.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + 4.5, 0.0F, 0.0F);
      pet.setTame(true, false);
      pet.setOwner(p);
      pet.setNoAi(true);
      entities.add(pet);
      require(level.addFreshEntity(pet), "owned pet loaded");
      pet.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 200));
      p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, pet.getEyePosition());
      cast(p, "visionary_7_acalmia"); advance(clock, p, t, 10);
      require(!pet.hasEffect(MobEffects.NAUSEA), "allied mental cleanse actually targets the owned pet promised in its guide");

      t += 500L; clock.setGameTime(t); acquire(p, "abyss_8_sangue_frio");
      // The wolf gets Nausea again, and this ability must leave it there even though its prepare
      // is accepted.
      pet.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 200));
      require(ExpansionPowers.prepare(p, "abyss_8_sangue_frio") == null, "self-only composure can prepare preventive protection");
      cast(p, "abyss_8_sangue_frio"); advance(clock, p, t, 10);
      require(pet.hasEffect(MobEffects.NAUSEA), "explicit self-only composure never silently treats an ally");

      // Every ability of sequences at levels 5 to 9 must have a PowerDefinitions entry, be in the
      // Sun definitions' complete set, or belong to sequences fool_9, fool_8 or fool_7.
      List<Catalog.Sequence> targetCatalog = Catalog.INSTANCE.sequences().stream()
          .filter(s -> s.level() >= 5 && s.level() <= 9).toList();
      for (Catalog.Sequence sequence : targetCatalog) {
        for (String id : sequence.abilityIds()) {
          require(PowerDefinitions.get(id) != null
                  || Set.of("fool_9", "fool_8", "fool_7").contains(sequence.id())
                  || SunPowerDefinitions.completeIds().contains(id),
              "every target ability has explicit runtime dispatch " + id);
        }
      }
      // The probe's acting percent must still be 0 after all the casts above.
      require(PlayerService.state(p).actingPercent() == 0, "primitive effects never fabricate R4 acting proofs");
      // Every definition must have a non-blank runtime description. A definition that is not
      // marked adaptation-complete must have non-blank limitations.
      for (PowerDefinitions.Definition d : PowerDefinitions.all().values()) {
        require(!d.runtimeDescription().isBlank(), "operational text " + d.id());
        require(d.adaptationComplete() || !d.limitations().isBlank(), "partial status remains explicit " + d.id());
      }
      // The polish suite runs here while the fixture still stands, because finally runs only after
      // this expression is evaluated. The result adds this suite's count to the one it returns.
      return checks + ExpansionPolishSmoke.run(server);
    } finally {
      // Cleanup runs on success and on any failed require. Permission goes back to allow-all, and
      // the bridge goes back to the interface's empty default implementation.
      WorldService.setUsePermission((player, pos) -> true);
      ExpansionPowers.setProgressBridge(new ExpansionPowers.ProgressBridge() {});
      // p is null when a failure happened before the probe was created. Otherwise its power state
      // is cleared and it is removed from the level.
      if (p != null) {
        ExpansionPowers.clear(p.getUUID());
        level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
      }
      // Entities a scenario already removed are skipped, so each fixture is discarded at most
      // once.
      for (Entity entity : entities) if (!entity.isRemoved()) entity.discard();
      // Puts back every saved block in the order it was recorded, then restores the original game
      // time and the previous difficulty.
      for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
        level.setBlock(entry.getKey(), entry.getValue(), 3);
      }
      clock.setGameTime(original);
      server.setDifficulty(priorDifficulty, true);
    }
  }
}
