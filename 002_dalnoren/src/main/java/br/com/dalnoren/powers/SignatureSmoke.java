/*
 * Runs a server-side fixture, enabled only by the lotm.smoke system property, that drives each
 * signature ability through real game entities. It clears a box of blocks, adds a fake player, and
 * checks skill details for sequences 9 to 5 of each pathway. Each signature spec then gets its own
 * scene: ready resets the player, a hotbar cast starts the channel, step advances game time by
 * hand, and per-art checks assert the outcome. Follow-up scenes test range revalidation,
 * permission loss, role reset and corpse use. Every check bumps a shared counter, and the finally
 * block restores blocks, entities, permission and game time.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Native-entity fixture for the declared pathway finisher matrix. */
public final class SignatureSmoke {
  /**
   * Reset to zero at the start of run, then returned by run and written to the report, so it
   * counts the checks made in that run only.
   */
  private static int checks;

  /**
   * The counter is bumped before the test, so a failing check is counted too; inside a scene the
   * thrown exception is caught and logged rather than ending the run.
   */
  private static void check(boolean value, String why) {
    checks++;
    if (!value) throw new IllegalStateException("signature_fixture_" + why);
  }

  /**
   * A fresh random UUID per instance; survival mode with invulnerability off means damage, healing
   * and spirituality costs act on it as on a normal player.
   */
  private static final class Probe extends FakePlayer {
    Probe(ServerLevel level) {
      super(level, new GameProfile(UUID.randomUUID(), "LotmSignatures"));
      setPermanentlyInvulnerable(false);
      setGameMode(GameType.SURVIVAL);
      connection.markClientLoaded();
    }

    /**
     * After a successful teleport the entity is also snapped to the destination and rotation, so
     * position checks made in the same tick already see the new place.
     */
    @Override
    public boolean teleportTo(
        ServerLevel target, double x, double y, double z, Set<Relative> relative, float yaw,
        float pitch, boolean retain) {
      boolean moved = super.teleportTo(target, x, y, z, relative, yaw, pitch, retain);
      if (moved) snapTo(x, y, z, yaw, pitch);
      return moved;
    }
  }

  /**
   * Builds the state by editing the JSON of a new state. For sequence 5 of a pathway p: sequenceId
   * "p_5", epoch 5, spirituality 100, history [p_9, p_8, p_7, p_6, p_5]; for sequence 9, epoch 1
   * and history [p_9].
   */
  private static CharacterState character(String pathway, int sequence) {
    JsonObject root = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
    root.addProperty("sequenceId", pathway + "_" + sequence);
    root.addProperty("epoch", 10 - sequence);
    root.addProperty("spirituality", 100);
    JsonArray history = new JsonArray();
    for (int value = 9; value >= sequence; value--) history.add(pathway + "_" + value);
    root.add("history", history);
    return CharacterState.fromJson(root.toString());
  }

  /**
   * Gives each scene the same baseline. Leftover power state is cleared first. A sequence-5
   * character of the ability's own pathway is built, and the ability must bind through bind(0, 0,
   * id) or the check fails. The state is saved, then health, effects, absorption, inventory and
   * hit cooldowns are reset, so later health and absorption checks measure this scene only.
   */
  private static void ready(ServerPlayer player, SignatureDefinitions.Spec spec) {
    ExpansionPowers.clear(player.getUUID());
    SunPowers.clear(player.getUUID());
    SkillFeedback.clear(player);
    Catalog.Sequence sequence = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(spec.id()).sequenceId());
    CharacterState prepared = character(sequence.pathwayId(), 5);
    check(prepared.bind(0, 0, spec.id()).allowed(), "bind_" + spec.art());
    PlayerService.save(player, prepared);
    player.removeAllEffects();
    player.setHealth(player.getMaxHealth());
    player.setAbsorptionAmount(0f);
    player.getInventory().clearContent();
    player.setInvulnerableTime(0);
    player.damageCooldownTime = 0;
  }

  /**
   * Only the game clock and the three power ticks shown advance here; the level's own tick is not
   * called. Hit cooldowns of living disposable entities are cleared each iteration, so repeated
   * hits in back-to-back ticks are not ignored.
   */
  private static void step(
      ServerLevelData time, ServerPlayer player, List<Entity> disposable, int ticks) {
    for (int i = 0; i < ticks; i++) {
      time.setGameTime(time.getGameTime() + 1);
      for (Entity entity : disposable) {
        if (entity instanceof LivingEntity living && living.isAlive()) {
          living.setInvulnerableTime(0);
          living.damageCooldownTime = 0;
        }
      }
      ExpansionPowers.tick(player);
      SunPowers.tick(player);
      SkillFeedback.channels(player, PlayerService.channeling(player));
    }
  }

  /**
   * A husk with no AI, facing yaw 180 (toward -z, back at a player standing 4 blocks behind it on
   * z), 200 health and no armor. The fixed 200 lets checks read any damage as health below 200.
   */
  private static Mob mob(ServerLevel level, Vec3 position, List<Entity> disposable) {
    Husk entity = EntityTypes.HUSK.create(level, EntitySpawnReason.EVENT);
    check(entity != null, "native_hostile");
    entity.snapTo(position.x, position.y, position.z, 180f, 0f);
    entity.setNoAi(true);
    entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0d);
    entity.getAttribute(Attributes.ARMOR).setBaseValue(0.0d);
    entity.setHealth(200f);
    level.addFreshEntity(entity);
    disposable.add(entity);
    return entity;
  }

  /** Runs probes sequentially in one controlled server object and removes all state/entities. */
  public static int run(MinecraftServer server) throws Exception {
    // Guard so the fixture runs only when the JVM was started with -Dlotm.smoke=true.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
    checks = 0;
    ServerLevel level = server.overworld();
    // The cast gives access to setGameTime, which step and the scene loop use to move time without
    // ticking the server.
    ServerLevelData time = (ServerLevelData) level.getLevelData();
    // Saved so the finally block can put the clock back after all the manual advances.
    long originalTime = level.getGameTime();
    BlockPos origin = new BlockPos(9008, 288, 9008);
    LinkedHashMap<BlockPos, BlockState> original = new LinkedHashMap<>();
    ArrayList<Entity> disposable = new ArrayList<>();
    Probe player = new Probe(level);
    // The resource is closed when the try ends, before the finally block runs its cleanup.
    try (var loadedArea = new SmokeLoadedArea(level, origin)) {
    WorldService.setUsePermission((viewer, position) -> true);
    // The box spans x -12..20, y -1..3 and z -10..28 around origin, 33×5×39 = 6435 cells. Each
    // cell must hold no block entity, and its state is saved before the overwrite. The bottom
    // layer becomes a stone floor and the rest becomes air. Flag 3 updates neighbours and clients.
    for (BlockPos position : BlockPos.betweenClosed(
        origin.offset(-12, -1, -10), origin.offset(20, 3, 28))) {
      // betweenClosed yields a reused mutable position, so an immutable copy is needed as the map
      // key.
      BlockPos fixed = position.immutable();
      check(level.getBlockEntity(fixed) == null, "empty_fixture_cell");
      original.put(fixed, level.getBlockState(fixed));
      level.setBlock(
          fixed,
          fixed.getY() == origin.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(),
          3);
    }
    // Centre of the origin block, standing on the stone floor layer one below.
    player.snapTo(origin.getX() + 0.5d, origin.getY(), origin.getZ() + 0.5d, 0f, 0f);
    level.addNewPlayer(player);
    loadedArea.ensureVisible();

    // Counts pathway × sequence pairs; the final check expects 110, that is 22 pathways with 5
    // sequences each.
    int otherSequences = 0;
    for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
      for (int sequence = 9; sequence >= 5; sequence--) {
        CharacterState state = character(pathway.id(), sequence);
        PlayerService.save(player, state);
        // Every ability the saved state offers must produce a non-empty details list with no null
        // entries.
        for (String abilityId : state.availableAbilityIds()) {
          List<String> details = SkillMetrics.details(player, abilityId);
          check(!details.isEmpty(), "readable_contract_" + abilityId);
          check(details.stream().noneMatch(Objects::isNull), "no_missing_live_fact_" + abilityId);
        }
        otherSequences++;
      }
    }

    int casts = 0;
    ArrayList<String> failureDetails = new ArrayList<>();
    for (SignatureDefinitions.Spec spec : SignatureDefinitions.all().values()) {
      try {
      // Entities from the previous scene are removed first, so checks cannot hit an earlier
      // scene's mobs.
      for (Entity entity : disposable) if (!entity.isRemoved()) entity.discard();
      disposable.clear();
      // Moves the clock 300 ticks on, so each scene starts well after the last one ended.
      time.setGameTime(time.getGameTime() + 300);
      ready(player, spec);
      player.snapTo(origin.getX() + 0.5d, origin.getY(), origin.getZ() + 0.5d, 0f, 0f);
      player.setOnGround(true);
      double initialMovement = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
      // Layout relative to the player: target 4 blocks ahead on +z, secondary at (2, 0, 5), and a
      // villager ally at (4, 0, 1) with 5 health that must survive every scene.
      Mob target = mob(level, player.position().add(0, 0, 4), disposable);
      target.setTarget(player);
      Mob secondary = mob(level, player.position().add(2, 0, 5), disposable);
      secondary.setTarget(player);
      Villager ally = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
      check(ally != null, "native_ally");
      ally.setNoAi(true);
      ally.snapTo(player.getX() + 4, player.getY(), player.getZ() + 1, 0, 0);
      ally.setHealth(5f);
      level.addFreshEntity(ally);
      disposable.add(ally);
      loadedArea.ensureVisible();
      // INTERPOSE aims at the ally. LANCE and BATS face yaw 0 and pitch 0, straight along +z
      // through the target's position. Every other art aims at the target's eyes.
      if (spec.art() == SignatureDefinitions.Art.INTERPOSE) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, ally.getEyePosition());
      } else if (Set.of(
          SignatureDefinitions.Art.LANCE,
          SignatureDefinitions.Art.BATS).contains(spec.art())) {
        player.setYRot(0f);
        player.setXRot(0f);
      } else {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
      }
      // The snowball is the hand material SYNTHESIS samples; it is swapped after the channel to
      // test that the sample holds.
      if (spec.art() == SignatureDefinitions.Art.SYNTHESIS) {
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SNOWBALL));
      }
      // Starting at 5 health leaves room for the later checks that these arts heal the player.
      if (Set.of(
          SignatureDefinitions.Art.BATS,
          SignatureDefinitions.Art.TETHER,
          SignatureDefinitions.Art.CATALYSIS).contains(spec.art())) {
        player.setHealth(5f);
      }
      // Plants wheat on farmland at (-2, 0, 1) with one bone meal in the inventory; the CATALYSIS
      // case later checks crop age and puts the floor back.
      if (spec.art() == SignatureDefinitions.Art.CATALYSIS) {
        player.getInventory().add(new ItemStack(Items.BONE_MEAL));
        BlockPos crop = origin.offset(-2, -1, 1);
        level.setBlock(crop, Blocks.FARMLAND.defaultBlockState(), 3);
        level.setBlock(crop.above(), Blocks.WHEAT.defaultBlockState(), 3);
      }
      double beforeSpirituality = PlayerService.state(player).spirituality();
      Vec3 before = player.position();
      // prepare returns null on success; otherwise its refusal text is folded into the failure
      // reason.
      String refusal = SignaturePowers.prepare(player, spec.id());
      check(refusal == null, "prepare_" + spec.art() + "_" + refusal);
      // The cast action must start a real channel that is busy at once and costs exactly
      // spec.cost. Movement speed must drop to 0.55 of its start within 0.001; for example 0.1
      // becomes 0.055.
      PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
      check(SignaturePowers.busy(player.getUUID()), "actual_hotbar_channel_" + spec.art());
      check(PlayerService.state(player).spirituality() == beforeSpirituality - spec.cost(), "exact_cost_" + spec.art());
      check(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - initialMovement * 0.55d) < 1.0E-3d, "native_slow_" + spec.art());

      // Moving 0.2 blocks and re-aiming mid-channel checks that the cast still finishes while the
      // caster moves; LANCE and BATS keep their fixed heading.
      player.snapTo(player.getX() + 0.2d, player.getY(), player.getZ(), player.getYRot(), player.getXRot());
      if (!Set.of(
          SignatureDefinitions.Art.LANCE,
          SignatureDefinitions.Art.BATS).contains(spec.art())) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES,
            spec.art() == SignatureDefinitions.Art.INTERPOSE ? ally.getEyePosition() : target.getEyePosition());
      }
      // After exactly channelTicks steps the channel must have ended and the CastingFocus speed
      // modifier must be gone.
      step(time, player, disposable, spec.channelTicks());
      check(!SignaturePowers.busy(player.getUUID()), "finite_moving_cast_" + spec.art());
      check(player.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(CastingFocus.MODIFIER) == null, "slow_cleanup_" + spec.art());
      if (spec.art() == SignatureDefinitions.Art.SYNTHESIS) {
        // The bounded manifestation must retain the hand material sampled before the channel began.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BLAZE_POWDER));
      }

      Arrow arrow = null;
      // A husk-owned arrow is placed 2 blocks ahead and 1 up, flying -z toward the player; REBOUND
      // passes only if the owner becomes the player and the z speed turns positive.
      if (spec.art() == SignatureDefinitions.Art.REBOUND) {
        arrow = new Arrow(level, target, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        arrow.setPos(player.position().add(0, 1, 2));
        arrow.setDeltaMovement(0, 0, -0.4d);
        level.addFreshEntity(arrow);
        disposable.add(arrow);
        loadedArea.ensureVisible();
      }
      // Eighty more ticks let delayed effects, projectiles and damage over time land before the
      // per-art checks.
      step(time, player, disposable, 80);

      switch (spec.art()) {
        case DELEGATE -> check(target.hasEffect(MobEffects.GLOWING), "actual_delegate_mark");
        // Hit cooldowns are cleared before each hit so neither is ignored. The first 2-point hit
        // must remove at least 5.9 health; the second must remove under 2.1, so the bonus is spent
        // once.
        case INTENTION -> {
          check(target.getTarget() == null, "actual_stolen_target");
          float before2 = target.getHealth();
          target.setInvulnerableTime(0);
          target.damageCooldownTime = 0;
          target.hurtServer(level, level.damageSources().playerAttack(player), 2f);
          check(before2 - target.getHealth() >= 5.9d, "single_real_weapon_intent_bonus");
          before2 = target.getHealth();
          target.setInvulnerableTime(0);
          target.damageCooldownTime = 0;
          target.hurtServer(level, level.damageSources().playerAttack(player), 2f);
          check(before2 - target.getHealth() < 2.1d, "intent_cannot_repeat");
        }
        case FLANK -> check(player.getZ() > target.getZ(), "safe_real_flank_teleport");
        // The target was spawned with no AI, so isNoAi must stay true while its target is cleared.
        // A generic 1-point hit must then set its target back to the player.
        case DREAM, TERROR -> {
          check(target.getTarget() == null && target.isNoAi(),
              "target_suppressed_without_altering_noai");
          target.setInvulnerableTime(0);
          target.damageCooldownTime = 0;
          target.hurtServer(level, level.damageSources().generic(), 1f);
          check(target.getTarget() == player, "real_damage_wakes_and_restores_target");
        }
        case SUNBEAM -> check(target.getHealth() < 200f, "real_solar_beam_hit");
        case THUNDER -> check(target.getHealth() < 200f && secondary.getHealth() < 200f,
            "dry_primary_and_branch_damage");
        case SYNTHESIS -> check(target.getHealth() < 200f && target.hasEffect(MobEffects.SLOWNESS)
            && !target.isOnFire(), "projectile_keeps_original_sample_after_hand_switch");
        // The player started at 5 health, so the heal must be above 5 and no more than 11.01.
        case TETHER -> check(target.getHealth() < 200f && player.getHealth() > 5f
            && player.getHealth() <= 11.01d, "actual_tether_damage_and_bounded_healing");
        // Four absorption with no kills made; the archive scene further down expects 12 after
        // three real kills.
        case ARCHIVE -> check(player.getAbsorptionAmount() == 4f,
            "useful_archive_without_specific_corpse");
        // Squared distance under 4 means the player ended within 2 blocks of the ally, and both
        // hold 4 absorption.
        case INTERPOSE -> check(player.distanceToSqr(ally) < 4.0d
            && ally.getAbsorptionAmount() == 4f && player.getAbsorptionAmount() == 4f,
            "safe_interposition_protects_both");
        // More than 7 blocks travelled from a start 4 blocks short of the target means the charge
        // went past it.
        case LANCE -> check(player.position().distanceTo(before) > 7.0d
            && target.getHealth() < 200f, "real_charge_passes_mob_and_hits");
        // Below 194 means at least 6 damage landed within the 80 ticks.
        case CONTAGION -> check(target.getHealth() < 194f, "actual_delayed_contagion_damage");
        case EYE -> check(target.hasEffect(MobEffects.GLOWING), "actual_eye_detection");
        case VOLLEY -> check(target.getHealth() < 200f && secondary.getHealth() < 200f,
            "guided_bolts_hit_distinct_targets");
        case REBOUND -> check(arrow != null && arrow.getOwner() == player
            && arrow.getDeltaMovement().z > 0.0d,
            "reflects_original_projectile_to_actual_shooter");
        // The target is made airborne with zero velocity, then one more step must leave it
        // falling.
        case GRAVITY -> {
          target.setOnGround(false);
          target.setDeltaMovement(Vec3.ZERO);
          step(time, player, disposable, 1);
          check(target.getDeltaMovement().y < 0.0d, "actual_airborne_downward_force");
        }
        // before plus (0, 0, 4) is where the target was spawned; the squared distance over 8.9
        // means it moved about 2.98 blocks or more.
        case DISORDER -> check(target.position().distanceToSqr(before.add(0, 0, 4))
            > 8.9d && target.hasEffect(MobEffects.WEAKNESS), "safe_single_actor_displacement");
        // If the seed has not gone off, the target is placed on the player and cast is sent again.
        // That second cast must cost no spirituality and leave the ability inactive, and the
        // target must then be damaged.
        case SEED -> {
          if (target.getHealth() == 200f) {
            target.snapTo(player.getX(), player.getY(), player.getZ());
            double beforeFree = PlayerService.state(player).spirituality();
            PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
            check(PlayerService.state(player).spirituality() == beforeFree
                && !SignaturePowers.active(player, spec.id()),
                "manual_detonation_during_cooldown_is_free");
          }
          check(target.getHealth() < 200f, "seed_real_manual_detonation");
        }
        // The target sits on higher z than the player, so a negative z speed means it is being
        // pulled toward the caster.
        case SOUL -> check(target.getHealth() < 200f && target.getPersistentData().getLongOr(
            "lotm_spell_silence_until", 0L) > 0L && target.getDeltaMovement().z < 0.0d,
            "actual_soul_hit_silence_and_pull");
        case BATS -> check(player.position().distanceTo(before) > 5.0d
            && target.getHealth() < 200f && player.getHealth() > 5f,
            "bat_dash_heals_only_after_actual_hit");
        // Both the player and the ally started at 5 health. The bone meal must be used up on the
        // planted wheat, then wheat and farmland are replaced with air and stone to restore the
        // plain floor.
        case CATALYSIS -> {
          check(player.getHealth() > 5f && ally.getHealth() > 5f, "shared_vital_pulse_heals_allies");
          check(player.getInventory().countItem(Items.BONE_MEAL) == 0
              && ((Integer) level.getBlockState(origin.offset(-2, 0, 1))
                  .getValue(CropBlock.AGE)).intValue() > 0,
              "one_physical_bone_meal_grows_real_crop");
          level.setBlock(origin.offset(-2, 0, 1), Blocks.AIR.defaultBlockState(), 3);
          level.setBlock(origin.offset(-2, -1, 1), Blocks.STONE.defaultBlockState(), 3);
        }
      }
      check(ally.isAlive(), "allies_preserved_" + spec.art());
      casts++;
      } catch (Throwable scene) {
        failureDetails.add(spec.art() + ": " + scene);
        System.out.println("Signature scene FAIL " + spec.art() + " " + scene);
      }
    }
    check(failureDetails.isEmpty(), "failed_scenes_" + String.join(" | ", failureDetails));

    // For both teleport arts the target is moved 20 blocks away mid-channel. The player must end
    // within 0.1 blocks of the start (squared under 0.01), so the range is checked again at
    // finish.
    for (SignatureDefinitions.Art movedTarget : List.of(
        SignatureDefinitions.Art.FLANK, SignatureDefinitions.Art.INTERPOSE)) {
      SignatureDefinitions.Spec spec = SignatureDefinitions.all().values().stream()
          .filter(item -> item.art() == movedTarget).findFirst().orElseThrow();
      for (Entity entity : disposable) if (!entity.isRemoved()) entity.discard();
      disposable.clear();
      ready(player, spec);
      player.snapTo(origin.getX() + 0.5d, origin.getY(), origin.getZ() + 0.5d, 0f, 0f);
      LivingEntity moved;
      if (movedTarget == SignatureDefinitions.Art.INTERPOSE) {
        Villager near = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
        near.snapTo(player.getX(), player.getY(), player.getZ() + 4.0d);
        near.setNoAi(true);
        level.addFreshEntity(near);
        disposable.add(near);
        moved = near;
      } else {
        moved = mob(level, player.position().add(0, 0, 4), disposable);
      }
      loadedArea.ensureVisible();
      player.lookAt(EntityAnchorArgument.Anchor.EYES, moved.getEyePosition());
      Vec3 beforeBegin = player.position();
      PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
      check(SignaturePowers.busy(player.getUUID()), "range_revalidation_channel_" + movedTarget);
      moved.snapTo(player.getX(), player.getY(), player.getZ() + 20.0d);
      step(time, player, disposable, spec.channelTicks() + 1);
      check(player.position().distanceToSqr(beforeBegin) < 0.01d,
          "moving_target_cannot_extend_teleport_range_" + movedTarget);
    }

    // Permission is revoked after the cast begins. Once the channel ends the eye must be neither
    // active nor busy, so permission is checked again when it would appear.
    SignatureDefinitions.Spec eye = SignatureDefinitions.all().values().stream()
        .filter(spec -> spec.art() == SignatureDefinitions.Art.EYE).findFirst().orElseThrow();
    ready(player, eye);
    player.snapTo(origin.getX() + 0.5d, origin.getY(), origin.getZ() + 0.5d, 0f, 0f);
    PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
    WorldService.setUsePermission((viewer, position) -> false);
    step(time, player, disposable, eye.channelTicks() + 1);
    check(!SignaturePowers.active(player, eye.id()) && !SignaturePowers.busy(player.getUUID()),
        "permission_change_prevents_manifestation");
    WorldService.setUsePermission((viewer, position) -> true);
    ready(player, eye);
    PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
    step(time, player, disposable, eye.channelTicks() + 1);
    check(SignaturePowers.active(player, eye.id()), "eye_alive_before_role_change");
    // Saving a new empty state changes role, and one tick later the active eye must be gone.
    PlayerService.save(player, CharacterState.newState());
    step(time, player, disposable, 1);
    check(!SignaturePowers.active(player, eye.id()), "role_epoch_removes_pending_effects");

    SignatureDefinitions.Spec archive = SignatureDefinitions.all().values().stream()
        .filter(spec -> spec.art() == SignatureDefinitions.Art.ARCHIVE).findFirst().orElseThrow();
    ready(player, archive);
    // Three husks at +4, +5 and +6 on x are killed by the player with 1000-point hits before the
    // cast, so the archive has three real corpses to use.
    for (int i = 0; i < 3; i++) {
      Mob corpse = mob(level, player.position().add(4 + i, 0, 0), disposable);
      corpse.hurtServer(level, level.damageSources().playerAttack(player), 1000f);
      check(!corpse.isAlive(), "real_hostile_kill_for_echo");
    }
    PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
    step(time, player, disposable, archive.channelTicks() + 1);
    // Twelve absorption here against 4 with no corpses in the main scene.
    check(player.getAbsorptionAmount() == 12f, "three_real_corpses_consumed_for_bounded_guard");

    // 22 casts means every scene passed, one per spec; 110 is the pathway × sequence total.
    check(casts == 22 && otherSequences == 110, "full_pathway_and_contract_matrix");
    ExpansionPowers.clear(player.getUUID());
    check(SignaturePowers.leasesForSmoke() == 0, "all_attention_leases_released");

    JsonObject report = new JsonObject();
    report.addProperty("status", "PASS");
    report.addProperty("checks", checks);
    report.addProperty("nativeHotbarActions", casts);
    report.addProperty("reviewedSequenceKits", otherSequences);
    report.addProperty("clientOpened", false);
    report.addProperty("connectedMultiplayer", false);
    // The path is relative to the server's working directory; its parent folders are created
    // first.
    Path destination = Path.of("../../build-reports/0170/signatures-server.json");
    Files.createDirectories(destination.getParent());
    Files.writeString(destination, report.toString());
    // The finally block still runs its cleanup before this value reaches the caller.
    return checks;
    } finally {
      // Runs on success and failure alike: permission is reset to allow, powers and feedback are
      // cleared, the player and any remaining entities are removed, each saved block state is
      // written back in map order, and the clock returns to its start.
      WorldService.setUsePermission((viewer, position) -> true);
      ExpansionPowers.clear(player.getUUID());
      SkillFeedback.clear(player);
      level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
      for (Entity entity : disposable) if (!entity.isRemoved()) entity.discard();
      for (Map.Entry<BlockPos, BlockState> entry : original.entrySet()) {
        level.setBlock(entry.getKey(), entry.getValue(), 3);
      }
      time.setGameTime(originalTime);
    }
  }
}
