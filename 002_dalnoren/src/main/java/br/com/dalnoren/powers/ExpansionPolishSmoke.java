/*
 * Runs an in-server smoke test of several expanded powers, only when the lotm.smoke system
 * property is true, and returns how many checks passed. run clears a walled-off block volume in
 * the overworld, spawns a fake player and native mobs, then drives each power through acquire,
 * cast and one of the two advance helpers while setting the world clock by hand. Every section
 * moves the clock 500 ticks forward and reuses the same player, enemy skeleton and second
 * skeleton. A failed check throws at once, and the finally block restores blocks, game time,
 * difficulty, permissions and entities either way.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Runtime proof for concrete power identities and representative mechanics. */
 final class ExpansionPolishSmoke {
  /**
   * Number of checks evaluated in the current run; run resets it to zero and returns it after the
   * last check.
   */
  private static int checks;

  /**
   * The counter increments before the test, but a failing check throws, so run never returns a
   * count that includes a failure; the exception aborts the run and unwinds through run's finally
   * block.
   */
  private static void check(boolean value, String why) {
    checks++;
    if (!value) throw new IllegalStateException("Power polish: " + why);
  }

  /**
   * Replaces the player's character state with a fresh one that owns exactly the sequence holding
   * the given ability. Auras and expansion powers are cleared first so effects from the previous
   * section cannot leak into the next.
   */
  private static void acquire(ServerPlayer p, String id) {
    SustainedAuras.clear(p.getUUID());
    ExpansionPowers.clear(p.getUUID());
    // Resolves the ability to its sequence, whose id, level and pathway id feed the JSON fields
    // below.
    var seq = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(id).sequenceId());
    var json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
    json.addProperty("revampRevision", 0);
    json.addProperty("sequenceId", seq.id());
    // The epoch is derived from the sequence level; for example, level 7 gives epoch 3.
    json.addProperty("epoch", 10 - seq.level());
    json.addProperty("spirituality", 100);
    var history = new JsonArray();
    // Lists every sequence from 9 down to the target level; for level 7 the history becomes
    // pathway_9, pathway_8, pathway_7.
    for (int i = 9; i >= seq.level(); i--) history.add(seq.pathwayId() + "_" + i);
    json.add("history", history);
    PlayerService.save(p, CharacterState.fromJson(json.toString()));
  }

  /**
   * prepare returns null when the power may be used and a denial text otherwise, so a non-null
   * value fails the check with that reason.
   */
  private static void cast(ServerPlayer p, String id) {
    String denial = ExpansionPowers.prepare(p, id);
    check(denial == null, "prepare " + id + ": " + denial);
    var state = PlayerService.state(p);
    // Debit the activation cost before executing the power.
    check(
        state.tryActivate(id, ExpansionPowers.now(p), ExpansionPowers.implemented()).allowed(),
        "finite debit " + id);
    // Saving the debited state before execute makes it the state PlayerService holds while the
    // power runs.
    PlayerService.save(p, state);
    ExpansionPowers.execute(p, id);
  }

  /**
   * Sets the game time to start+1 through start+ticks and ticks only ExpansionPowers, not the full
   * player tick. With ticks 10 the clock ends at start+10, which is why follow-up calls pass start
   * + 10L.
   */
  private static void advance(ServerLevelData clock, ServerPlayer p, long start, int ticks) {
    for (int i = 1; i <= ticks; i++) {
      clock.setGameTime(start + i);
      ExpansionPowers.tick(p);
    }
  }

  /**
   * Binds the ability to the skill bar, casts it and checks that it enters
   * its preparation channel with a cast cue.
   */
  private static void castPrimitiveFeedback(ServerPlayer p, String id) {
    acquire(p, id);
    SkillFeedback.clear(p);
    var state = PlayerService.state(p);
    // Binds the ability to slot 0 of bar 0; trackAccepted runs before the cast and
    // acceptedFallback after it, so the recorded cue belongs to this cast.
    check(state.bind(0, 0, id).allowed(), "bind feedback regression skill " + id);
    PlayerService.save(p, state);
    SkillFeedback.trackAccepted(p, id);
    cast(p, id);
    SkillFeedback.acceptedFallback(p, id);
    var cue = SkillFeedback.lastForSmoke(p);
    check(
        ExpansionPowers.isChanneling(p.getUUID())
            && cue != null
            && cue.abilityId().equals(id)
            && cue.phase().equals("cast"),
        "legacy primitive begins feedback channel " + id);
  }

  /**
   * Advances the clock one tick at a time, ticking the player through
   * PlayerService.tick() on each step.
   */
  private static void advanceService(ServerLevelData clock, ServerPlayer p, long start, int ticks) {
    p.tickCount = 1;
    for (int i = 1; i <= ticks; i++) {
      clock.setGameTime(start + i);
      PlayerService.tick(new PlayerTickEvent.Post(p));
    }
  }

  /**
   * Checks the last feedback cue after three prepared casts: a melee hit, a drain and a
   * projectile. Each scenario starts 500 ticks after the previous one and ticks through
   * PlayerService so channel reconciliation runs as in play.
   */
  private static void feedbackLifecycle(
      ServerLevelData clock, ServerPlayer p, Mob enemy, BlockPos base, long start) {
    p.removeAllEffects();
    enemy.removeAllEffects();
    enemy.setNoAi(true);
    enemy.setHealth(200F);
    enemy.snapTo(base.getX() + .5, base.getY(), base.getZ() + 4.5, 0F, 0F);
    p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());

    clock.setGameTime(start);
    // Clearing the invulnerability frames and damage cooldown lets the next hit register even if
    // the enemy was struck shortly before.
    enemy.setInvulnerableTime(0);
    enemy.damageCooldownTime = 0;
    String melee = "hanged_man_7_r2_lamina_escura";
    float before = enemy.getHealth();
    castPrimitiveFeedback(p, melee);
    advanceService(clock, p, start, 10);
    var cue = SkillFeedback.lastForSmoke(p);
    check(
        enemy.getHealth() < before
            && cue.abilityId().equals(melee)
            && cue.phase().equals("impact"),
        "immediate real hit remains impact after PlayerService channel reconciliation: " + cue);
    // One extra tick after the channel ends confirms the finished melee keeps its impact phase and
    // is not turned into a cancellation.
    advanceService(clock, p, start + 10L, 1);
    check(
        SkillFeedback.lastForSmoke(p).phase().equals("impact"),
        "completed melee is not relabeled as cancellation on following tick");

    start += 500L;
    clock.setGameTime(start);
    enemy.setInvulnerableTime(0);
    enemy.damageCooldownTime = 0;
    // Lowering the player to 10 HP makes the drain's healing observable as health above 10.
    p.setHealth(10F);
    String drain = "error_5_r2_furto_de_vigor";
    before = enemy.getHealth();
    castPrimitiveFeedback(p, drain);
    advanceService(clock, p, start, 10);
    cue = SkillFeedback.lastForSmoke(p);
    check(
        enemy.getHealth() < before
            && p.getHealth() > 10F
            && cue.abilityId().equals(drain)
            && cue.phase().equals("impact"),
        "expanded drain ends preparation and preserves real damage/healing impact: " + cue);

    start += 500L;
    clock.setGameTime(start);
    enemy.setInvulnerableTime(0);
    enemy.damageCooldownTime = 0;
    enemy.removeAllEffects();
    // At 10 blocks away the projectile cannot land within the 10 tick preparation window, so the
    // first check expects untouched health and a "complete" phase.
    enemy.snapTo(base.getX() + .5, base.getY(), base.getZ() + 10.5, 0F, 0F);
    p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
    String projectile = "abyss_8_centelha_profana";
    before = enemy.getHealth();
    castPrimitiveFeedback(p, projectile);
    advanceService(clock, p, start, 10);
    cue = SkillFeedback.lastForSmoke(p);
    check(
        enemy.getHealth() == before
            && cue.abilityId().equals(projectile)
            && cue.phase().equals("complete"),
        "projectile release completes preparation without pretending it already hit: " + cue);
    // Twelve more ticks, from start+10 to start+22, give the projectile time to arrive; the cue
    // must then switch to impact.
    advanceService(clock, p, start + 10L, 12);
    cue = SkillFeedback.lastForSmoke(p);
    check(
        enemy.getHealth() < before
            && cue.abilityId().equals(projectile)
            && cue.phase().equals("impact"),
        "delayed projectile keeps its actual later impact after preparation ended: " + cue);
    // The tick after the late impact must not relabel it as a channel cancellation.
    advanceService(clock, p, start + 22L, 1);
    check(
        SkillFeedback.lastForSmoke(p).phase().equals("impact"),
        "delayed impact does not become a false channel cancellation");
  }

  static int run(MinecraftServer server) {
    // Guard so this fixture, which edits the world, only runs when the lotm.smoke property is
    // explicitly set.
    if (!Boolean.getBoolean("lotm.smoke"))
      throw new IllegalStateException("Fixture only");
    checks = 0;
    var level = server.overworld();
    var clock = (ServerLevelData) level.getLevelData();
    // Original time and difficulty are captured so the finally block can put them back.
    long original = level.getGameTime();
    var prior = level.getDifficulty();
    // Records the previous state of every edited block; the finally block writes them back.
    Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    List<Entity> spawned = new ArrayList<>();
    FakePlayer p = null;
    SmokeLoadedArea loading = null;
    try {
      // Normal difficulty is forced for the run and reset to the saved value in the finally block.
      server.setDifficulty(Difficulty.NORMAL, true);
      BlockPos base = new BlockPos(1280, 280, 1280);
      // Kept until the finally block closes it, after all other restoration.
      loading = new SmokeLoadedArea(level, base);
      // Edits a volume 13 wide on x, 15 deep on z and 5 tall: 975 blocks with a stone floor at y-1
      // and air above it.
      for (int x = -2; x <= 10; x++)
        for (int z = -2; z <= 12; z++)
          for (int y = -1; y <= 3; y++) {
            BlockPos at = base.offset(x, y, z);
            level.getChunk(at);
            // Only block states are saved for restoration, so a block entity here would lose its
            // data; the run aborts instead.
            if (level.getBlockEntity(at) != null)
              throw new IllegalStateException("Fixture refuses block entity");
            blocks.put(at, level.getBlockState(at));
            // Flag 3 both notifies neighbours and sends the change to clients, the same flag used
            // again during restoration.
            level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
          }
      p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmPolishProbe"));
      // Turning off permanent invulnerability lets the probe player take damage and be healed like
      // a survival player.
      p.setPermanentlyInvulnerable(false);
      p.setGameMode(GameType.SURVIVAL);
      p.connection.markClientLoaded();
      // Yaw 0 faces south (+z), the direction the enemy and the trap support lie in.
      p.snapTo(base.getX() + .5, base.getY(), base.getZ() + 0.5, 0F, 0F);
      level.addNewPlayer(p);

      // The skeleton is 10 blocks south with 200 max health and no AI, so it stays put and
      // survives many hits; adding it to spawned ensures cleanup.
      var enemy = EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
      check(enemy != null, "native target");
      enemy.snapTo(base.getX() + .5, base.getY(), base.getZ() + 10.5, 0F, 0F);
      enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200D);
      enemy.setHealth(200F);
      enemy.setNoAi(true);
      spawned.add(enemy);
      check(level.addFreshEntity(enemy), "native target loaded");
      // Confirms the mob is both registered by UUID and found by bounding-box queries, which
      // powers use to find targets.
      check(
          level.getEntity(enemy.getUUID()) == enemy
              && level.getEntitiesOfClass(Mob.class, enemy.getBoundingBox()).contains(enemy),
          "native fixture entity is tracked and visible to spatial queries");

      // Sections run at times offset from the saved original so the clock can be restored exactly.
      long t = original + 100L;
      clock.setGameTime(t);
      String trap = "red_priest_9_armadilha_do_cacador";
      acquire(p, trap);
      var support = base.offset(0, -1, 4); // in front of the default south look
      p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atBottomCenterOf(support.above()));
      // The ray of range 12 must stop on the floor block 4 south, under the aimed point.
      check(support.equals(ExpansionPowers.lookedBlock(p, 12)), "trap ray selects actual solid floor");
      check(ExpansionPowers.visibleBlock(p, support, 12), "support face visible despite its solid center");
      // A 3 by 3 stone wall at z+2 stands between player and support; it is removed again so the
      // cast below sees a clear floor.
      for (int dx = -1; dx <= 1; dx++)
        for (int y = 0; y <= 2; y++)
          level.setBlock(base.offset(dx, y, 2), Blocks.STONE.defaultBlockState(), 3);
      check(!ExpansionPowers.visibleBlock(p, support, 12), "surface samples never bypass an actual intervening wall");
      for (int dx = -1; dx <= 1; dx++)
        for (int y = 0; y <= 2; y++)
          level.setBlock(base.offset(dx, y, 2), Blocks.AIR.defaultBlockState(), 3);
      float before = enemy.getHealth();
      cast(p, trap);
      advance(clock, p, t, 10);
      String armed = ExpandedMechanics.fieldDebugForSmoke(p, enemy);
      check(!armed.startsWith("field=absent"), "floor trap creates persistent field: " + armed);
      // The enemy is still 10 blocks south, outside the armed trap's radius.
      check(enemy.getHealth() == before, "trap does not hit outside its radius");
      // Moving the enemy onto the trap at z+4.5 should trigger it within the next 20 ticks.
      enemy.snapTo(base.getX() + .5, base.getY(), base.getZ() + 4.5, 0F, 0F);
      advance(clock, p, t + 10L, 20);
      String triggered = ExpandedMechanics.fieldDebugForSmoke(p, enemy);
      // Expects exactly 4 HP lost, with a 0.01 tolerance for float rounding.
      check(Math.abs(before - enemy.getHealth() - 4F) < .01, "floor trap causes four real HP; before=" + before + "; " + triggered + "; armed=" + armed);
      check(enemy.hasEffect(MobEffects.SLOWNESS), "floor trap applies native Slowness: " + triggered);
      before = enemy.getHealth();
      // Damage frames are cleared so a second trigger could not be hidden by invulnerability; 25
      // further ticks must still deal no damage.
      enemy.setInvulnerableTime(0);
      enemy.damageCooldownTime = 0;
      advance(clock, p, t + 30L, 25);
      check(enemy.getHealth() == before, "triggered trap has one finite charge");

      // A second skeleton near the enemy serves as the hostile that confusion redirects to and
      // that the taunt must later override.
      var other = EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
      check(other != null, "redirect counterpart");
      other.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + 5.5, 0F, 0F);
      other.setNoAi(true);
      spawned.add(other);
      check(level.addFreshEntity(other), "redirect counterpart loaded");
      t += 500L;
      clock.setGameTime(t);
      acquire(p, "error_8_desvio_de_atencao");
      enemy.setTarget(p);
      p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
      cast(p, "error_8_desvio_de_atencao");
      advance(clock, p, t, 10);
      check(enemy.getTarget() == other, "confusion selects actual visible nearby hostile");
      // Authority for the duration, but automatic reacquisition cannot steal it.
      enemy.setTarget(p);
      check(enemy.getTarget() == other, "vanilla target-change event retains redirected target during window");
      // After 81 more ticks, ending at t+91, the redirect must have expired and the enemy targets
      // the player again.
      advance(clock, p, t + 10L, 81);
      check(enemy.getTarget() == p, "finite confusion restores prior target");

      t += 500L;
      clock.setGameTime(t);
      acquire(p, "red_priest_8_provocacao");
      enemy.setTarget(other);
      cast(p, "red_priest_8_provocacao");
      advance(clock, p, t, 10);
      // Retargeting the second skeleton during the taunt must be refused, keeping the player as
      // target.
      enemy.setTarget(other);
      check(enemy.getTarget() == p, "taunt keeps caster as target for its actual three seconds");
      // Clearing mid-effect checks that cleanup alone restores the pre-taunt target.
      ExpansionPowers.clear(p.getUUID());
      check(enemy.getTarget() == other, "lifecycle cleanup restores target without freezing or duplicating mob");

      t += 500L;
      clock.setGameTime(t);
      String group = "error_7_r2_cifra_de_emergencia";
      acquire(p, group);
      List<LivingEntity> pets = new ArrayList<>();
      // Five tamed wolves owned by the player stand 2 blocks east at z offsets 0.5 to 4.5.
      for (int i = 0; i < 5; i++) {
        var pet = EntityTypes.WOLF.create(level, EntitySpawnReason.COMMAND);
        check(pet != null, "owned group pet");
        pet.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + .5 + i, 0F, 0F);
        pet.setTame(true, false);
        pet.setOwner(p);
        pet.setNoAi(true);
        spawned.add(pet);
        pets.add(pet);
        check(level.addFreshEntity(pet), "owned group pet loaded");
      }
      check(AuraDefinitions.get(group).targetCap() == 4, "group_aura_recipient_budget_includes_caster");
      cast(p, group);
      advance(clock, p, t, 10);
      // With a cap of four including the caster, the expected recipients are the player plus the
      // first three wolves, about 2, 2.24 and 2.83 blocks away; the two farther ones must get
      // nothing.
      check(
          p.hasEffect(MobEffects.RESISTANCE)
              && pets.subList(0, 3).stream().allMatch(e -> e.hasEffect(MobEffects.RESISTANCE))
              && pets.subList(3, 5).stream().noneMatch(e -> e.hasEffect(MobEffects.RESISTANCE)),
          "group_ward_benefits_exactly_four_recipients_including_caster");

      t += 500L;
      clock.setGameTime(t);
      acquire(p, "wheel_of_fortune_5_acumular_sorte");
      // A fortune value of 3 is what the check treats as a full reserve; spirituality is read
      // first to prove prepare rejects without debiting.
      p.getPersistentData().putInt("lotm_fortune", 3);
      var sp = PlayerService.state(p).spirituality();
      check(ExpansionPowers.prepare(p, "wheel_of_fortune_5_acumular_sorte") != null && PlayerService.state(p).spirituality() == sp, "full fortune reserve rejects before resource debit");
      acquire(p, "visionary_5_r2_despertar_assistido");
      // With every effect removed there is nothing to purge, so prepare must refuse.
      p.removeAllEffects();
      check(ExpansionPowers.prepare(p, "visionary_5_r2_despertar_assistido") != null, "empty purge cannot consume spiritual resources");

      t += 500L;
      clock.setGameTime(t);
      String collect = "error_9_r2_entrega_invisivel";
      acquire(p, collect);
      // This item is 7 blocks along both x and z from the player, about 9.9 blocks in a straight
      // line; prepare must reject when it is the only item around.
      var diagonal = new ItemEntity(level, base.getX() + 7.5, base.getY() + .1, base.getZ() + 7.5, new ItemStack(Items.GOLD_INGOT));
      diagonal.setNoPickUpDelay();
      spawned.add(diagonal);
      check(level.addFreshEntity(diagonal), "outside-sphere loose item");
      check(ExpansionPowers.prepare(p, collect) != null, "collection rejects an item inside cube but outside advertised sphere");
      // The near stack of two is about 1.4 blocks away, so the cast must pick it up while the far
      // item stays alive.
      var near = new ItemEntity(level, base.getX() + 1.5, base.getY() + .1, base.getZ() + 1.5, new ItemStack(Items.GOLD_INGOT, 2));
      near.setNoPickUpDelay();
      spawned.add(near);
      check(level.addFreshEntity(near), "near loose item");
      cast(p, collect);
      advance(clock, p, t, 10);
      check(!near.isAlive() && p.getInventory().countItem(Items.GOLD_INGOT) == 2 && diagonal.isAlive(), "collect transfers real nearby stack and leaves diagonal out-of-range stack");

      t += 500L;
      clock.setGameTime(t);
      String scroll = "hermit_6_pergaminho_de_cura";
      acquire(p, scroll);
      // Paper in the selected slot and a honey bottle in slot 1 are the inputs; success is marked
      // by paper carrying custom data plus one returned glass bottle.
      p.getInventory().setSelectedSlot(0);
      p.getInventory().setItem(0, new ItemStack(Items.PAPER));
      p.getInventory().setItem(1, new ItemStack(Items.HONEY_BOTTLE));
      cast(p, scroll);
      advance(clock, p, t, 10);
      var prepared = ItemStack.EMPTY;
      for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
        var stack = p.getInventory().getItem(i);
        if (stack.is(Items.PAPER) && stack.has(DataComponents.CUSTOM_DATA)) {
          prepared = stack;
          break;
        }
      }
      check(!prepared.isEmpty() && p.getInventory().countItem(Items.GLASS_BOTTLE) == 1, "real healing scroll prepared with a returned bottle");
      p.setHealth(p.getMaxHealth());
      // Both uses return true, but only the injured use may reduce the stack, taking health from
      // 10 to 16.
      int count = prepared.getCount();
      check(ExpandedMechanics.usePreparedScroll(p, prepared) && prepared
          .getCount() == count, "full-health patient keeps healing scroll");
      p.setHealth(10F);
      check(ExpandedMechanics.usePreparedScroll(p, prepared) && prepared
          .getCount() == count - 1 && Math.abs(p.getHealth() - 16F) < .01, "injured patient consumes exactly one scroll for six real HP");

      t += 500L;
      clock.setGameTime(t);
      String summon = "hanged_man_5_r2_manifestacao_dupla";
      acquire(p, summon);
      p.setYRot(0F);
      p.setXRot(0F);
      cast(p, summon);
      advance(clock, p, t, 10);
      // Projections are found by their skill tag within 5 blocks of the player; exactly one must
      // exist.
      var projections = level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(5D), m -> m.entityTags().contains("lotm_skill_projection"));
      check(projections.size() == 1, "one visible native summoned actor exists");
      var projection = projections.getFirst();
      // The chunk 40 blocks east is loaded before the teleport, putting the player past the 32
      // block leash named in the check.
      level.getChunk(base.offset(40, 0, 0));
      p.snapTo(base.getX() + 40.5, base.getY(), base.getZ() + .5, 0F, 0F);
      advance(clock, p, t + 10L, 1);
      check(projection.isRemoved(), "leaving the finite 32-block leash discards projection rather than leaving an orphan");
      p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0F, 0F);

      t += 500L;
      clock.setGameTime(t);
      String convert = "fool_5_criar_e_comandar_marionete";
      acquire(p, convert);
      // The enemy gets reduced health, live AI and the second skeleton as target, so cleanup can
      // be checked against these prior values.
      enemy.setHealth(80F);
      enemy.setNoAi(false);
      enemy.setTarget(other);
      p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
      var identity = enemy.getUUID();
      cast(p, convert);
      // Ticking one past the power's channel length ensures the channel has completed before
      // control is checked.
      advance(clock, p, t, PowerDefinitions.get(convert).channelTicks() + 1);
      check(!enemy.isNoAi()
          && ExpandedMechanics.navigates(enemy)
          && enemy.entityTags().contains("lotm_owned")
          && level.getEntity(identity) == enemy,
          "subjugation temporarily controls the same real actor using exclusive native navigation");
      ExpansionPowers.clear(p.getUUID());
      // Cleanup must restore AI, drop the ownership tag and return the target to the second
      // skeleton on the same entity.
      check(!enemy.isNoAi() && !enemy.entityTags().contains("lotm_owned") && enemy.getTarget() == other, "cleanup restores original AI, ownership tag and prior target");
      enemy.entityTags().add("lotm_service_npc");
      check(ExpansionPowers.prepare(p, convert) != null, "organization contact cannot be turned into an auxiliary");
      enemy.entityTags().remove("lotm_service_npc");
      // Denies use of the row at z+2, between the player at z 0 and the enemy at z+4.5, so the
      // control attempt must be rejected.
      WorldService.setUsePermission((player, pos) -> pos.getZ() != base.getZ() + 2);
      check(ExpansionPowers.prepare(p, convert) != null, "protected cell between caster and target rejects control before debit");
      WorldService.setUsePermission((player, pos) -> true);
      feedbackLifecycle(clock, p, enemy, base, t + 500L);
      return checks;
    } finally {
      // Restoration runs whether checks passed or threw, and the permission is reset first so
      // later code sees unrestricted use.
      WorldService.setUsePermission((player, pos) -> true);
      if (p != null) {
        SustainedAuras.clear(p.getUUID());
        ExpansionPowers.clear(p.getUUID());
        SkillFeedback.clear(p);
        level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
      }
      // Entities already removed during the run, such as a converted or discarded one, are skipped
      // rather than discarded again.
      for (Entity e : spawned)
        if (!e.isRemoved()) e.discard();
      // Original block states are written back in insertion order, followed by the saved clock and
      // difficulty.
      for (var entry : blocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 3);
      clock.setGameTime(original);
      server.setDifficulty(prior, true);
      if (loading != null) loading.close();
    }
  }
}
