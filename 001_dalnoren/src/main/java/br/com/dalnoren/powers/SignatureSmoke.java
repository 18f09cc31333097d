/*
 * Runs an in-server smoke test of the signature powers with a fake player in a cleared,
 * stone-floored patch of the overworld, and returns how many assertions passed. run first asks
 * every pathway's rank 9 to 5 kits for detail rows. It then walks each signature spec: specs keyed
 * in REPLACEMENTS only get their binding, unlock and dispatch asserted plus a coverage row, while
 * the rest are prepared, cast through the hotbar action, ticked with step and judged against husks
 * and a villager. A stored-luck turn scene follows, a JSON report is written, and the finally
 * block restores blocks, entities and game time. The static checks counter is reset at the start
 * of run, so runs must not overlap.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;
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
import java.util.TreeSet;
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

/**
 * Server smoke run for the signature catalogue. Retained signatures are cast in real scenes;
 * replaced signatures only get their current binding, unlock and dispatch checked here, their
 * effects belong to the named native suites.
 */
public final class SignatureSmoke {
  /**
   * Pairs the ability id a signature is now expected to bind as with the name of the suite that
   * tests that replacement's effects.
   */
  private record Replacement(String id, String suite) {}

  /** Replacement ordinary-power dispatchers that must pass independently in the aggregate run. */
  public static Set<String> requiredNativeSuites() {
    // The TreeSet removes duplicate suite names, so "final skills", which six replacements share,
    // yields one entry.
    var names = new TreeSet<String>();
    REPLACEMENTS.values().forEach(replacement -> names.add(replacement.suite()));
    return Set.copyOf(names);
  }

  /**
   * Twenty arts are keyed here; the final matrix check expects exactly this many coverage rows, so
   * adding or removing an entry must change that check too.
   */
  private static final Map<SignatureDefinitions.Art, Replacement> REPLACEMENTS =
      Map.ofEntries(
          Map.entry(
              SignatureDefinitions.Art.DELEGATE,
              new Replacement("revamp_fool_marionete", "final skills")),
          Map.entry(
              SignatureDefinitions.Art.INTENTION,
              new Replacement("revamp_error_intencao", "error seizure")),
          Map.entry(
              SignatureDefinitions.Art.FLANK,
              new Replacement("revamp_door_salto", "interactive3")),
          Map.entry(
              SignatureDefinitions.Art.DREAM,
              new Replacement("revamp_visionary_alterar", "final skills")),
          Map.entry(
              SignatureDefinitions.Art.SUNBEAM,
              new Replacement("revamp_sol_santidade", "solar arts")),
          Map.entry(
              SignatureDefinitions.Art.THUNDER,
              new Replacement("revamp_tirano_relampago", "sea tempest")),
          Map.entry(
              SignatureDefinitions.Art.SYNTHESIS,
              new Replacement("revamp_white_tower_sintese", "final skills")),
          Map.entry(
              SignatureDefinitions.Art.TETHER,
              new Replacement("revamp_hanged_man_reserva", "flesh arts")),
          Map.entry(
              SignatureDefinitions.Art.TERROR,
              new Replacement("revamp_escuridao_coro", "soul hosting")),
          Map.entry(
              SignatureDefinitions.Art.ARCHIVE,
              new Replacement("revamp_morte_arquivo", "gatekeepers")),
          Map.entry(
              SignatureDefinitions.Art.INTERPOSE,
              new Replacement("revamp_gigante_crepusculo_interpor", "dawn guardian")),
          Map.entry(
              SignatureDefinitions.Art.LANCE,
              new Replacement("revamp_sacerdote_vermelho_salva", "pyromancy")),
          Map.entry(
              SignatureDefinitions.Art.CONTAGION,
              new Replacement("revamp_demonia_aflicao", "silken arts")),
          Map.entry(
              SignatureDefinitions.Art.EYE,
              new Replacement("revamp_hermit_olho", "stellar arts")),
          Map.entry(
              SignatureDefinitions.Art.VOLLEY,
              new Replacement("revamp_paragon_estrelas", "final skills")),
          Map.entry(
              SignatureDefinitions.Art.REBOUND,
              new Replacement("revamp_wheel_virada", "signature skills")),
          Map.entry(
              SignatureDefinitions.Art.DISORDER,
              new Replacement("revamp_black_emperor_desordem", "emperor")),
          Map.entry(
              SignatureDefinitions.Art.SEED,
              new Replacement("revamp_abyss_semente", "final skills")),
          Map.entry(
              SignatureDefinitions.Art.SOUL,
              new Replacement("revamp_chained_lamento", "final skills")),
          Map.entry(
              SignatureDefinitions.Art.BATS,
              new Replacement("revamp_moon_flash", "lunar arts")));

  /**
   * Running count of assertions, reported in the JSON and returned by run; run resets it to zero
   * before the first check.
   */
  private static int checks;

  /**
   * Counts the assertion before testing it, so a failing check is counted too; the failure reason
   * becomes the exception message with the "signature_fixture_" prefix.
   */
  private static void check(boolean value, String why) {
    checks++;
    if (!value) {
      throw new IllegalStateException("signature_fixture_" + why);
    }
  }

  /**
   * Fake player used as the caster; it is set vulnerable and put in survival so the healing and
   * damage scenes see real health changes.
   */
  private static final class Probe extends FakePlayer {
    Probe(ServerLevel level) {
      super(level, new GameProfile(UUID.randomUUID(), "LotmSignatures"));
      setPermanentlyInvulnerable(false);
      setGameMode(GameType.SURVIVAL);
      // Marks the connection as client-loaded so the server treats the fake player as present in
      // the world.
      connection.markClientLoaded();
    }

    @Override
    public boolean teleportTo(
        ServerLevel level, double x, double y, double z, Set<Relative> relative, float yaw, float pitch, boolean camera) {
      // After a successful teleport the entity is also snapped to the exact target position and
      // rotation, so power code that moves the caster leaves it where the checks expect.
      boolean ok = super.teleportTo(level, x, y, z, relative, yaw, pitch, camera);
      if (ok) {
        snapTo(x, y, z, yaw, pitch);
      }
      return ok;
    }
  }

  /**
   * Builds a character on pathway path at sequence rank by editing the JSON of a fresh state; for
   * rank 5 the sequence is path_5, epoch is 5 and history is path_9 down to path_5, five entries.
   */
  private static CharacterState character(String path, int rank) {
    JsonObject j = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
    j.addProperty("sequenceId", path + "_" + rank);
    j.addProperty("epoch", 10 - rank);
    j.addProperty("spirituality", 100);
    JsonArray history = new JsonArray();
    // Counts down from 9 to the target rank inclusive, so a rank above 9 gives an empty history.
    for (int i = 9; i >= rank; i--) {
      history.add(path + "_" + i);
    }
    j.add("history", history);
    return CharacterState.fromJson(j.toString());
  }

  /**
   * Resets the probe before a scene: clears runtime, expansion, solar and feedback state, saves a
   * rank 5 character of the ability's own pathway and returns the body to full health with no
   * effects, absorption, items or hit cooldown.
   */
  private static void ready(ServerPlayer p, SignatureDefinitions.Spec s) {
    RevampRuntime.clear(p);
    ExpansionPowers.clear(p.getUUID());
    SunPowers.clear(p.getUUID());
    SkillFeedback.clear(p);
    Catalog.Sequence seq = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(s.id()).sequenceId());
    CharacterState state = character(seq.pathwayId(), 5);
    // ARCHIVE is treated as passive: binding it to slot 0,0 must be refused, while every other
    // signature must bind there.
    boolean passive = s.art() == SignatureDefinitions.Art.ARCHIVE;
    check(state.bind(0, 0, s.id()).allowed() != passive,
        passive ? "passive_archive_rejects_active_binding" : "bind_" + s.art());
    // The state is saved whatever the bind result, so the ARCHIVE scene starts without that
    // signature in its first binding.
    PlayerService.save(p, state);
    p.removeAllEffects();
    p.setHealth(p.getMaxHealth());
    p.setAbsorptionAmount(0f);
    p.getInventory().clearContent();
    // Clearing invulnerability time and the damage cooldown lets the first hit of a scene land at
    // once.
    p.setInvulnerableTime(0);
    p.damageCooldownTime = 0;
  }

  /**
   * Simulates n server ticks by hand: each tick advances the game clock by one, clears hit
   * cooldowns on living actors so repeated hits all register, then ticks expansion and solar
   * powers and pushes the current channel state to feedback.
   */
  private static void step(ServerLevelData clock, ServerPlayer p, List<Entity> actors, int n) {
    for (int i = 0; i < n; i++) {
      // Advancing the clock first means cooldowns and expiry times compared against game time move
      // with each simulated tick.
      clock.setGameTime(clock.getGameTime() + 1);
      for (Entity e : actors) {
        if (e instanceof LivingEntity living && living.isAlive()) {
          living.setInvulnerableTime(0);
          living.damageCooldownTime = 0;
        }
      }
      ExpansionPowers.tick(p);
      SunPowers.tick(p);
      SkillFeedback.channels(p, PlayerService.channeling(p));
    }
  }

  /**
   * Spawns a husk with AI off, 200 max health and no armor, facing the caster; the damage checks
   * compare against exactly 200.
   */
  private static Mob mob(ServerLevel level, Vec3 where, List<Entity> actors) {
    var e = EntityTypes.HUSK.create(level, EntitySpawnReason.EVENT);
    // create may return null, which fails here before the husk is used.
    check(e != null, "native_hostile");
    e.snapTo(where.x, where.y, where.z, 180f, 0f);
    e.setNoAi(true);
    e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200d);
    e.getAttribute(Attributes.ARMOR).setBaseValue(0d);
    e.setHealth(200f);
    level.addFreshEntity(e);
    // Tracked so step resets its hit cooldown and later cleanup discards it.
    actors.add(e);
    return e;
  }

  /**
   * Runs the whole fixture and returns the check count; throws on the first failed check outside
   * the scene loop, or with all scene failures joined.
   */
  public static int run(MinecraftServer server) throws Exception {
    // Boolean.getBoolean reads the JVM system property lotm.smoke, so the run only proceeds when
    // it is set to true.
    if (!Boolean.getBoolean("lotm.smoke")) {
      throw new IllegalStateException("fixture_only");
    }
    checks = 0;
    ServerLevel level = server.overworld();
    ServerLevelData clock = (ServerLevelData) level.getLevelData();
    // Saved so the finally block can rewind the clock after all the manual advances.
    long original = level.getGameTime();
    // Fixed fixture origin; the cleared box spans 33 by 5 by 39 cells around it.
    BlockPos base = new BlockPos(9008, 288, 9008);
    var blocks = new LinkedHashMap<BlockPos, BlockState>();
    var actors = new ArrayList<Entity>();
    var p = new Probe(level);
    // The loaded-area helper is closed when the try block exits, after the finally block runs.
    try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
      // Any player may use any position while the fixture runs.
      WorldService.setUsePermission((who, pos) -> true);
      for (BlockPos at : BlockPos.betweenClosed(base.offset(-12, -1, -10), base.offset(20, 3, 28))) {
        // betweenClosed reuses one mutable position, so each cell is copied before it is stored as
        // a map key.
        BlockPos cell = at.immutable();
        // Signature scenes must never inspect or mutate inventories/containers from a generated area.
        check(level.getBlockEntity(cell) == null, "empty_fixture_cell");
        // The original state is recorded before overwriting; the LinkedHashMap keeps cells in
        // visit order for restoration.
        blocks.put(cell, level.getBlockState(cell));
        // The bottom layer, one below the origin, becomes a stone floor and the four layers above
        // become air.
        level.setBlock(cell, cell.getY() == base.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
      }
      p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0f, 0f);
      level.addNewPlayer(p);
      area.ensureVisible();

      // Every kit from rank 9 to 5 must give readable, complete details for each available ability.
      int reviewedKits = 0;
      // One kit per pathway per rank from 9 to 5, so reviewedKits grows by five per pathway; the
      // final check of 110 therefore expects 22 pathways.
      for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) {
        for (int rank = 9; rank >= 5; rank--) {
          CharacterState state = character(path.id(), rank);
          PlayerService.save(p, state);
          for (String id : state.availableAbilityIds()) {
            // Each ability available at that rank must return at least one detail row and no null
            // rows.
            List<String> rows = SkillMetrics.details(p, id);
            check(!rows.isEmpty(), "readable_contract_" + id);
            check(rows.stream().noneMatch(Objects::isNull), "no_missing_live_fact_" + id);
          }
          reviewedKits++;
        }
      }

      int casts = 0;
      var mappings = new JsonArray();
      var failures = new ArrayList<String>();
      // Failures are collected per scene and reported together after the loop.
      for (SignatureDefinitions.Spec s : SignatureDefinitions.all().values()) {
        try {
        // Entities left by the previous scene are discarded first so they cannot be hit or counted
        // again.
        for (Entity e : actors) {
          if (!e.isRemoved()) {
            e.discard();
          }
        }
        actors.clear();
        // 300 ticks pass between scenes, so a cooldown longer than that from an earlier cast would
        // still be running.
        clock.setGameTime(clock.getGameTime() + 300); // let earlier cooldowns expire
        ready(p, s);
        p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0f, 0f);
        p.setOnGround(true);
        CharacterState current = PlayerService.state(p);
        Replacement replaced = REPLACEMENTS.get(s.art());
        // ARCHIVE's bind was required to be refused in ready, so its id is resolved through
        // RevampModules.canonical instead of being read from the first binding.
        String binding = s.art() == SignatureDefinitions.Art.ARCHIVE
            ? RevampModules.canonical(current, s.id()) : current.bindings().getFirst();
        if (replaced != null) {
          // Replaced signatures only verify the current binding, unlock and dispatch here;
          // their effects are covered by the named native suite.
          check(binding.equals(replaced.id()), "current_alias_" + s.id());
          // The replacement id must be available at rank 5, acquired, and listed as implemented
          // for dispatch.
          check(current.availableAbilityIds().contains(binding)
              && RevampModules.acquired(current, binding), "replacement_available_" + binding);
          check(PlayerService.IMPLEMENTED.contains(binding), "replacement_dispatch_" + binding);
          // Records one coverage row per replacement; the final matrix check expects 20 rows.
          JsonObject row = new JsonObject();
          row.addProperty("oldId", s.id());
          row.addProperty("replacement", binding);
          row.addProperty("nativeEffectSuite", replaced.suite());
          row.addProperty("bindingAndUnlockVerifiedHere", true);
          row.addProperty("passive", s.art() == SignatureDefinitions.Art.ARCHIVE);
          mappings.add(row);
          continue;
        }
        // Only signatures absent from REPLACEMENTS reach this point, and each must still bind
        // under its own id.
        check(binding.equals(s.id()), "retained_signature_" + s.id());
        // Captured before the cast so the channel slow can be compared against the unmodified
        // speed.
        double initialSpeed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // The main target stands 4 blocks along +Z, in front of the caster; a second husk at 2
        // along X and 5 along Z tests effects that reach more than one target.
        var enemy = mob(level, p.position().add(0, 0, 4), actors);
        enemy.setTarget(p);
        var side = mob(level, p.position().add(2, 0, 5), actors);
        side.setTarget(p);
        // A villager with only 5 health serves as the ally; every retained scene must leave it
        // alive.
        var villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
        check(villager != null, "native_ally");
        villager.setNoAi(true);
        villager.snapTo(p.getX() + 4, p.getY(), p.getZ() + 1, 0f, 0f);
        villager.setHealth(5f);
        level.addFreshEntity(villager);
        actors.add(villager);
        area.ensureVisible();
        // INTERPOSE aims at the ally, LANCE and BATS face yaw 0, which in Minecraft points along
        // +Z toward the main husk, and every other art looks at the main husk's eyes.
        if (s.art() == SignatureDefinitions.Art.INTERPOSE) {
          p.lookAt(EntityAnchorArgument.Anchor.EYES, villager.getEyePosition());
        } else if (Set.of(SignatureDefinitions.Art.LANCE, SignatureDefinitions.Art.BATS).contains(s.art())) {
          p.setYRot(0f);
          p.setXRot(0f);
        } else {
          p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
        }
        if (s.art() == SignatureDefinitions.Art.SYNTHESIS) {
          // The snowball is the sample held when the cast starts.
          p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SNOWBALL));
        }
        if (Set.of(
            SignatureDefinitions.Art.BATS,
            SignatureDefinitions.Art.TETHER,
            SignatureDefinitions.Art.CATALYSIS).contains(s.art())) {
          // These three signatures restore life, so the player starts injured.
          p.setHealth(5f);
        }
        if (s.art() == SignatureDefinitions.Art.CATALYSIS) {
          // Limited resource: one physical bone meal pays for this pulse.
          p.getInventory().add(new ItemStack(Items.BONE_MEAL));
          // The soil sits one block below floor level, two cells west and one south of the origin,
          // so the wheat stands at floor level.
          BlockPos soil = base.offset(-2, -1, 1);
          level.setBlock(soil, Blocks.FARMLAND.defaultBlockState(), 3);
          level.setBlock(soil.above(), Blocks.WHEAT.defaultBlockState(), 3);
        }

        // Spirituality and position are read before preparing so the exact cost and the distance
        // covered by dash-type casts can be measured.
        double beforeSp = PlayerService.state(p).spirituality();
        Vec3 before = p.position();
        // prepare returns null on success or a refusal reason, which is put into the failure
        // message.
        String refusal = SignaturePowers.prepare(p, s.id());
        check(refusal == null, "prepare_" + s.art() + "_" + refusal);
        // The cast goes through the same action as the hotbar, slot 0, which ready bound.
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
        check(SignaturePowers.busy(p.getUUID()), "actual_hotbar_channel_" + s.art());
        // Exact equality: the cast must deduct precisely the spec's cost, no more and no less.
        check(PlayerService.state(p).spirituality() == beforeSp - s.cost(), "exact_cost_" + s.art());
        // Channelling slows the caster to 55% of the initial movement speed.
        check(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - initialSpeed * .55) < .001,
            "native_slow_" + s.art());
        // A small move during the channel must not cancel the cast.
        p.snapTo(p.getX() + .2, p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        // The aim is restored after the small move, except for the two arts that keep a fixed
        // heading.
        if (!Set.of(SignatureDefinitions.Art.LANCE, SignatureDefinitions.Art.BATS).contains(s.art())) {
          p.lookAt(EntityAnchorArgument.Anchor.EYES,
              s.art() == SignatureDefinitions.Art.INTERPOSE ? villager.getEyePosition() : enemy.getEyePosition());
        }
        // Ticks exactly the spec's channel length; the caster must be free and the focus speed
        // modifier removed right after it.
        step(clock, p, actors, s.channelTicks());
        check(!SignaturePowers.busy(p.getUUID()), "finite_moving_cast_" + s.art());
        check(p.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(CastingFocus.MODIFIER) == null,
            "slow_cleanup_" + s.art());

        if (s.art() == SignatureDefinitions.Art.SYNTHESIS) {
          // After production the player's current hand no longer matters; the stored sample must.
          p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BLAZE_POWDER));
        }
        // REBOUND gets a real arrow owned by the main husk, 2 blocks in front of the caster and
        // flying toward it along -Z at 0.4 per tick; the later check needs its owner switched to
        // the caster and its Z velocity turned positive.
        Arrow arrow = null;
        if (s.art() == SignatureDefinitions.Art.REBOUND) {
          arrow = new Arrow(level, enemy, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
          arrow.setPos(p.position().add(0, 1, 2));
          arrow.setDeltaMovement(0, 0, -.4);
          level.addFreshEntity(arrow);
          actors.add(arrow);
          area.ensureVisible();
        }
        // Eighty further ticks let delayed, travelling and repeated effects finish before the
        // outcome checks.
        step(clock, p, actors, 80); // let delayed effects resolve

        switch (s.art()) {
          case DELEGATE -> check(enemy.hasEffect(MobEffects.GLOWING), "actual_delegate_mark");
          case INTENTION -> {
            check(enemy.getTarget() == null, "actual_stolen_target");
            float hp = enemy.getHealth();
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            enemy.hurtServer(level, level.damageSources().playerAttack(p), 2f);
            // A 2-damage hit must remove at least 5.9, so the intent bonus adds about 3.9 or more;
            // the second hit below 2.1 shows the bonus applied only once.
            check(hp - enemy.getHealth() >= 5.9d, "single_real_weapon_intent_bonus");
            hp = enemy.getHealth();
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            enemy.hurtServer(level, level.damageSources().playerAttack(p), 2f);
            check(hp - enemy.getHealth() < 2.1d, "intent_cannot_repeat");
          }
          case FLANK -> check(p.getZ() > enemy.getZ(), "safe_real_flank_teleport");
          case DREAM, TERROR -> {
            // The husk's NoAi flag set at spawn must still be true while its target is cleared; a
            // generic hit must then restore the caster as target.
            check(enemy.getTarget() == null && enemy.isNoAi(), "target_suppressed_without_altering_noai");
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            enemy.hurtServer(level, level.damageSources().generic(), 1f);
            check(enemy.getTarget() == p, "real_damage_wakes_and_restores_target");
          }
          case SUNBEAM -> check(enemy.getHealth() < 200f, "real_solar_beam_hit");
          case THUNDER -> check(enemy.getHealth() < 200f && side.getHealth() < 200f, "dry_primary_and_branch_damage");
          case SYNTHESIS -> check(enemy.getHealth() < 200f && enemy.hasEffect(MobEffects.SLOWNESS)
              && !enemy.isOnFire(), "projectile_keeps_original_sample_after_hand_switch");
          // Healing starts from 5 health and must stay at or below 11.01, so the heal is bounded
          // to about six points.
          case TETHER -> check(enemy.getHealth() < 200f
              && p.getHealth() > 5f && p.getHealth() <= 11.01, "actual_tether_damage_and_bounded_healing");
          case ARCHIVE -> check(p.getAbsorptionAmount() == 4f, "useful_archive_without_specific_corpse");
          case INTERPOSE -> check(p.distanceToSqr(villager) < 4d && villager.getAbsorptionAmount() == 4f
              && p.getAbsorptionAmount() == 4f, "safe_interposition_protects_both");
          case LANCE -> check(p.position().distanceTo(before) > 7 && enemy.getHealth() < 200f, "real_charge_passes_mob_and_hits");
          // Below 194 means at least 6 damage in total reached the husk by the end of the delay.
          case CONTAGION -> check(enemy.getHealth() < 194f, "actual_delayed_contagion_damage");
          case EYE -> check(enemy.hasEffect(MobEffects.GLOWING), "actual_eye_detection");
          case VOLLEY -> check(enemy.getHealth() < 200f && side.getHealth() < 200f, "guided_bolts_hit_distinct_targets");
          case REBOUND -> check(arrow != null && arrow.getOwner() == p && arrow.getDeltaMovement().z > 0,
              "reflects_original_projectile_to_actual_shooter");
          case GRAVITY -> {
            enemy.setOnGround(false);
            enemy.setDeltaMovement(Vec3.ZERO);
            step(clock, p, actors, 1);
            check(enemy.getDeltaMovement().y < 0, "actual_airborne_downward_force");
          }
          // The husk began 4 blocks along +Z from before; a squared distance above 8.9 means it
          // was pushed about 3 blocks or more.
          case DISORDER -> check(enemy.position().distanceToSqr(before.add(0, 0, 4)) > 8.9d
              && enemy.hasEffect(MobEffects.WEAKNESS), "safe_single_actor_displacement");
          case SEED -> {
            // An undetonated seed is triggered manually while the cast is on cooldown.
            if (enemy.getHealth() == 200f) {
              enemy.snapTo(p.getX(), p.getY(), p.getZ());
              double paid = PlayerService.state(p).spirituality();
              PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
              check(PlayerService.state(p).spirituality() == paid && !SignaturePowers.active(p, s.id()),
                  "manual_detonation_during_cooldown_is_free");
            }
            check(enemy.getHealth() < 200f, "seed_real_manual_detonation");
          }
          // The silence key must hold a positive time, and negative Z velocity means the husk is
          // being pulled back toward the caster.
          case SOUL -> check(enemy.getHealth() < 200f && enemy
              .getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > 0L
              && enemy.getDeltaMovement().z < 0, "actual_soul_hit_silence_and_pull");
          case BATS -> check(p.position().distanceTo(before) > 5
              && enemy.getHealth() < 200f && p.getHealth() > 5f, "bat_dash_heals_only_after_actual_hit");
          case CATALYSIS -> {
            check(p.getHealth() > 5f && villager.getHealth() > 5f, "shared_vital_pulse_heals_allies");
            // The single bone meal must be used up and the wheat above the prepared soil must have
            // aged past zero.
            check(p.getInventory().countItem(Items.BONE_MEAL) == 0
                && ((Integer) level.getBlockState(base.offset(-2, 0, 1))
                    .getValue(CropBlock.AGE)) > 0,
                "one_physical_bone_meal_grows_real_crop");
            // Farmland and wheat are put back to the stone and air the fixture placed, so later
            // scenes start on a plain floor.
            level.setBlock(base.offset(-2, 0, 1), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(base.offset(-2, -1, 1), Blocks.STONE.defaultBlockState(), 3);
          }
          default -> {}
        }
        check(villager.isAlive(), "allies_preserved_" + s.art());
        casts++;
        } catch (Throwable error) {
          failures.add(s.art() + ": " + error);
          System.out.println("Signature scene FAIL " + s.art() + " " + error);
        }
      }

      // All collected failures are reported together in one exception message.
      check(failures.isEmpty(), "failed_scenes_" + String.join(" | ", failures));
      // Turn luck needs a real stored Luck charge: with no charge a hotbar cast does nothing;
      // with one, the same hotbar cast spends Spirituality, prevents the next incoming melee hit
      // and drains the charge.
      SignatureDefinitions.Spec turn = SignatureDefinitions.all().values().stream()
          .filter(spec -> spec.art() == SignatureDefinitions.Art.REBOUND)
          .findFirst().orElseThrow();
      for (Entity e : actors) {
        if (!e.isRemoved()) {
          e.discard();
        }
      }
      actors.clear();
      // A longer gap of 1000 ticks clears cooldowns left by the scene loop.
      clock.setGameTime(clock.getGameTime() + 1000); // let earlier cooldowns expire
      RevampRuntime.clear(p);      ready(p, turn);
      p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0f, 0f);
      p.setDeltaMovement(Vec3.ZERO);
      // Occult state and both fortune keys are reset so the first cast runs with no stored luck
      // charge.
      OccultService.save(p, new OccultState());
      p.getPersistentData().remove("lotm_fortune");
      p.getPersistentData().remove("lotm_fortune_armed");
      // The pursuer stands 2 blocks in front and supplies the melee hits below.
      var pursuer = mob(level, p.position().add(0, 0, 2), actors);
      pursuer.setTarget(p);
      area.ensureVisible();
      double fortuneSp = PlayerService.state(p).spirituality();
      PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
      // Without a charge the cast must leave spirituality unchanged and set no armed time.
      check(PlayerService.state(p).spirituality() == fortuneSp
          && !p.getPersistentData().contains("lotm_fortune_armed"),
          "current_turn_requires_real_stored_luck_without_charge");
      p.getPersistentData().putInt("lotm_fortune", 1); // one stored luck charge
      // One tick passes so the charged cast happens on a later game tick than the refused one.
      clock.setGameTime(clock.getGameTime() + 1);
      PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
      // With one charge the cast must cost the wheel module's cost, compared with a 0.001
      // tolerance.
      check(Math.abs(PlayerService.state(p).spirituality()
          - (fortuneSp - RevampModules.get("revamp_wheel_virada").cost())) < .001d,
          "current_turn_actual_hotbar_cost");
      // The armed value is an expiry game time, so it must be later than the current tick.
      check(p.getPersistentData().getLongOr("lotm_fortune_armed", 0L) > clock.getGameTime(),
          "current_turn_armed_for_upcoming_attack");
      float health = p.getHealth();
      // An 8-damage mob attack must leave health unchanged and drop the stored charge from 1 to 0.
      p.hurtServer(level, level.damageSources().mobAttack(pursuer), 8f);
      check(p.getHealth() == health && p.getPersistentData().getIntOr("lotm_fortune", 0) == 0,
          "current_turn_prevents_one_real_melee_hit_and_consumes_one_charge");
      check(p.getDeltaMovement().horizontalDistanceSqr() > 0, "current_turn_moves_away_from_real_attacker");
      // Hit cooldowns are cleared so the second attack is not absorbed by vanilla invulnerability
      // frames instead of by the power.
      p.setInvulnerableTime(0);
      p.damageCooldownTime = 0;
      p.hurtServer(level, level.damageSources().mobAttack(pursuer), 8f);
      check(p.getHealth() < health, "current_turn_cannot_prevent_a_second_hit_without_reserve");

      // Expects two retained effect scenes, 20 replacement rows and 110 reviewed kits, so a change
      // to the catalogue or REPLACEMENTS must update these numbers.
      check(casts == 2 && mappings.size() == 20 && reviewedKits == 110, "current_signature_matrix");
      ExpansionPowers.clear(p.getUUID());
      // Every attention lease taken by signature casts must have been released by the end.
      check(SignaturePowers.leasesForSmoke() == 0, "all_attention_leases_released");

      var report = new JsonObject();
      report.addProperty("status", "PASS");
      report.addProperty("checks", checks);
      report.addProperty("retainedSignatureEffectScenes", casts);
      report.addProperty("replacementEffectScenesHere", 1);
      report.add("replacementCoverage", mappings);
      report.add("requiredNativeSuites", new Gson().toJsonTree(requiredNativeSuites()));
      report.addProperty("scope",
          "Current binding and unlock assertions for 20 replacements, actual retained gravity/catalysis and stored-luck turn effects. Other replacement effects require their named native suites to pass in the aggregate.");
      report.addProperty("reviewedSequenceKits", reviewedKits);
      report.addProperty("clientOpened", false);
      report.addProperty("connectedMultiplayer", false);
      // The report path is relative to the server's working directory; missing parent directories
      // are created and an existing file is overwritten.
      Path output = Path.of("../../build-reports/0170/signatures-server.json");
      Files.createDirectories(output.getParent());
      Files.writeString(output, report.toString());
      // The finally block still runs after this return, restoring the world before the count
      // reaches the caller.
      return checks;
    } finally {
      WorldService.setUsePermission((who, pos) -> true);
      // Runtime, expansion and feedback state tied to the probe are cleared before the fake player
      // leaves the level.
      RevampRuntime.clear(p);      ExpansionPowers.clear(p.getUUID());
      SkillFeedback.clear(p);
      level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
      for (Entity e : actors) {
        if (!e.isRemoved()) {
          e.discard();
        }
      }
      // Every recorded cell gets its original block state back, in the order the cells were
      // visited.
      for (var e : blocks.entrySet()) {
        level.setBlock(e.getKey(), e.getValue(), 3);
      }
      // Rewinds the clock to its value before the run, undoing every manual tick advance.
      clock.setGameTime(original);
    }
  }
}
