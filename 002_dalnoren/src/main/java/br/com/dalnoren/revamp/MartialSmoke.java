/*
 * Runs a server-side scenario check of the martial abilities against real world mechanics and
 * returns how many assertions passed. run builds a small stone-floored arena, adds two player
 * probes and an inert zombie, and then drives abilities in sequence. Each ability is triggered
 * through PlayerService.action, time moves forward through advance, and every result is asserted
 * with check or near, which count into the static checks field. ready and reset put an actor back
 * into a known state before each scenario, while bind deliberately keeps state carried over from
 * the step before it, so the order of the scenarios matters. The finally block restores blocks,
 * game time, difficulty and permissions, and removes every spawned entity.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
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
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class MartialSmoke {
  /**
   * Count of assertions evaluated during the current run; run zeroes it first, and the final value
   * is written to the report and returned.
   */
  private static int checks;

  /**
   * Every assertion goes through here so the count stays complete; the first failure throws and
   * aborts run, whose finally block still restores the world.
   */
  private static void check(boolean ok, String why) {
    checks++;
    if (!ok) throw new IllegalStateException("martial_fixture: " + why);
  }

  /**
   * Absolute tolerance of 0.002, so for example 1.5014 passes for an expected 1.5 and 1.503 fails;
   * the message carries both values for diagnosis.
   */
  private static void near(double a, double b, String why) {
    check(Math.abs(a - b) < 0.002, why + " actual=" + a + " expected=" + b);
  }

  /**
   * A fake player that joins the level as a normal survival participant, so native melee, damage
   * and movement paths treat it like a real player.
   */
  private static final class Probe extends FakePlayer {
    /**
     * Returned as the attack charge scale; lowering it simulates spamming weak, uncharged swings.
     */
    float strength = 1.0F;

    Probe(ServerLevel level, String name) {
      super(level, new GameProfile(UUID.randomUUID(), name));
      setGameMode(GameType.SURVIVAL);
      setPermanentlyInvulnerable(false);
      // Marking the client as loaded lets the fake connection take part in normal server-side
      // player handling.
      connection.markClientLoaded();
    }

    /**
     * Allows player-versus-player damage between the two probes unless they are allied, which the
     * grapple scenario against q depends on.
     */
    @Override
    public boolean canHarmPlayer(Player other) {
      return !isAlliedTo(other);
    }

    @Override
    public float getAttackStrengthScale(float partial) {
      return strength;
    }

    /**
     * When the base teleport reports success, snapTo also moves the entity immediately, so
     * positions read right after a dash or rush match the requested coordinates.
     */
    @Override
    public boolean teleportTo(
        ServerLevel level,
        double x,
        double y,
        double z,
        Set<Relative> flags,
        float yaw,
        float pitch,
        boolean reset) {
      boolean ok = super.teleportTo(level, x, y, z, flags, yaw, pitch, reset);
      if (ok) snapTo(x, y, z, yaw, pitch);
      return ok;
    }
  }

  /**
   * Puts a probe into a fresh state for one scenario. It wipes runtime and feedback state and the
   * two martial persistent keys, removes effects, pose and held items, restores health and clears
   * hurt immunity. It then saves a blank occult state and an admin character at the given path and
   * rank, with the skill in slot 0,0 when the skill is not blank.
   */
  private static void ready(
      Probe p, String path, int rank, String skill, Vec3 at) {
    RevampRuntime.clear(p);
    SkillFeedback.clear(p);
    // These persisted keys survive RevampRuntime.clear, so they are removed explicitly; otherwise
    // resources or control timers from an earlier scenario would carry over.
    p.getPersistentData().remove("lotm_martial_resource_v1");
    p.getPersistentData().remove("lotm_martial_control_until");
    p.removeAllEffects();
    p.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
    p.setOnGround(true);
    p.setSprinting(false);
    p.setShiftKeyDown(false);
    p.strength = 1.0F;
    p.setHealth(p.getMaxHealth());
    p.setInvulnerableTime(0);
    p.damageCooldownTime = 0;
    p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    OccultService.save(p, new OccultState());
    CharacterState c = CharacterState.adminSequence(path, rank);
    if (!skill.isBlank()) check(c.bind(0, 0, skill).allowed(), "bind " + skill);
    PlayerService.save(p, c);
    // One runtime tick applies passive effects straight away; the swim-speed check after the first
    // tyrant setup relies on this.
    RevampRuntime.tick(p);
  }

  /**
   * Changes only the binding in slot 0,0. Openings, guard and fatigue earned by earlier steps are
   * kept, which is why some scenarios use this instead of ready.
   */
  private static void bind(Probe p, String id) {
    CharacterState c = PlayerService.state(p);
    check(c.bind(0, 0, id).allowed(), "rebind " + id);
    PlayerService.save(p, c);
  }

  private static void cast(Probe p) {
    PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
  }

  private static void secondary(Probe p) {
    PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
  }

  private static void release(Probe p) {
    PlayerService.action(p, new LotmNetwork.Action("revamp_release", "", 0));
  }

  private static void aim(Probe p, LivingEntity target) {
    p.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
  }

  /**
   * Advances the world clock one tick at a time and runs only the revamp runtime for each listed
   * actor. Entity physics are not ticked, so scenarios that need native entity behaviour call
   * baseTick or tick directly.
   */
  private static void advance(ServerLevelData clock, int ticks, Probe... actors) {
    for (int i = 0; i < ticks; i++) {
      clock.setGameTime(clock.getGameTime() + 1L);
      for (Probe p : actors) {
        p.tickCount++;
        RevampRuntime.tick(p);
      }
    }
  }

  /**
   * snapshot writes under the "martial" key of the given object, and this returns that nested
   * object so checks can read fields such as stance, combo and recoveryTicks.
   */
  private static JsonObject view(Probe p) {
    JsonObject o = new JsonObject();
    MartialPowers.snapshot(p, o);
    return o.getAsJsonObject("martial");
  }

  /**
   * Resets position, health, hurt immunity, velocity and effects so each scenario starts against
   * an undamaged target at a known offset.
   */
  private static void reset(LivingEntity e, Vec3 at) {
    e.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
    e.setHealth(e.getMaxHealth());
    e.setInvulnerableTime(0);
    e.damageCooldownTime = 0;
    e.setDeltaMovement(Vec3.ZERO);
    e.removeAllEffects();
  }

  /**
   * Clears the target's hurt immunity first so back-to-back punches all land, then returns the
   * health lost through the native attack.
   */
  private static float punch(Probe p, LivingEntity target) {
    target.setInvulnerableTime(0);
    target.damageCooldownTime = 0;
    float hp = target.getHealth();
    p.attack(target);
    return hp - target.getHealth();
  }

  /**
   * Refills the probe to full health before the hit and returns the health lost, so the result is
   * exactly the damage that got through guards or stances.
   */
  private static float hit(Probe p, LivingEntity attacker, float amount) {
    p.setInvulnerableTime(0);
    p.damageCooldownTime = 0;
    p.setHealth(p.getMaxHealth());
    float hp = p.getHealth();
    p.hurtServer(p.level(), p.level().damageSources().mobAttack(attacker), amount);
    return hp - p.getHealth();
  }

  public static int run(MinecraftServer server) throws Exception {
    // The system property must be set to true, so the destructive world edits below never run on a
    // normal server start.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
    checks = 0;
    ServerLevel level = server.overworld();
    ServerLevelData clock = (ServerLevelData) level.getLevelData();
    // Game time and difficulty are captured here so the finally block can put them back.
    long original = clock.getGameTime();
    Difficulty difficulty = level.getDifficulty();
    BlockPos base = new BlockPos(-8368, 288, -8368);
    Vec3 origin = Vec3.atBottomCenterOf(base);
    // Insertion order is kept, so blocks are restored in the same order they were recorded.
    LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
    Probe p = new Probe(level, "MartialOwner");
    Probe q = new Probe(level, "MartialVisitor");
    List<Entity> mobs = new ArrayList<>();
    try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
      server.setDifficulty(Difficulty.NORMAL, true);
      // Covers a 21 by 6 by 21 box: stone one layer below the base and air everywhere else. Flag 2
      // sends the change to clients without neighbour updates.
      for (BlockPos cell : BlockPos.betweenClosed(base.offset(-10, -1, -10), base.offset(10, 4, 10))) {
        BlockPos at = cell.immutable();
        level.getChunkAt(at);
        saved.put(at, level.getBlockState(at));
        level.setBlock(
            at, at.getY() == base.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
      }
      p.snapTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
      // q starts 8 blocks east so it stays out of the scenarios aimed at the mob until it is
      // needed.
      q.snapTo(origin.x + 8.0, origin.y, origin.z, 0.0F, 0.0F);
      level.addNewPlayer(p);
      level.addNewPlayer(q);
      area.ensureVisible();
      // The zombie has no AI, zero armour and 1000 max health, so it stays put and survives many
      // hits. Its health loss measures raw damage.
      Zombie mob = (Zombie) EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
      mob.setNoAi(true);
      mob.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
      mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
      // At yaw 0 a player faces positive Z, so 1.7 blocks along Z puts the mob directly in front
      // and within melee reach.
      reset(mob, origin.add(0.0, 0.0, 1.7));
      level.addFreshEntity(mob);
      mobs.add(mob);
      area.ensureVisible();

      // Each martial module must be acquired at exactly its own sequence number. When the number
      // is below 9, the next higher number must not grant it yet. Each module must also have a
      // description.
      for (String id : MartialPowers.ids()) {
        RevampModules.Definition d = RevampModules.get(id);
        check(RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(), d.sequence()), id),
            "exact acquisition " + id);
        if (d.sequence() < 9) {
          check(!RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(), d.sequence() + 1), id),
              "no early acquisition " + id);
        }
        check(!d.description().isBlank(), "documented " + id);
      }
      // These two modules are passives, and a bind attempt for them must be refused.
      for (String id : List.of("revamp_tirano_corpo", "revamp_gigante_crepusculo_guerreiro")) {
        check(!CharacterState.adminSequence(RevampModules.get(id).design().pathway(), 9).bind(0, 0, id).allowed(),
            "passive is automatic " + id);
      }

      ready(p, "tyrant", 9, "", origin);
      AttributeInstance swim = p.getAttribute(NeoForgeMod.SWIM_SPEED);
      check(swim != null, "native swimming attribute");
      // The tyrant passive must raise swim speed to 1.25 times base, for example a base of 2.0
      // gives 2.5.
      near(swim.getValue(), swim.getBaseValue() * 1.25, "relative swim modifier");
      double sp = PlayerService.state(p).spirituality();
      advance(clock, 40, p);
      near(PlayerService.state(p).spirituality(), sp, "passive does not consume SP");
      // A modifier under a different identifier is added so the check can prove that clearing
      // runtime state leaves foreign modifiers in place.
      Identifier external = Identifier.fromNamespaceAndPath("lotm", "fixture_swim");
      swim.addTransientModifier(new AttributeModifier(external, 0.1, AttributeModifier.Operation.ADD_VALUE));
      RevampRuntime.clear(p);
      check(swim.hasModifier(external)
          && !swim.hasModifier(Identifier.fromNamespaceAndPath("lotm", "sailor_swim")),
          "cleanup removes only owned swimming modifier");
      swim.removeModifier(external);

      // The mob is moved well away so it cannot interfere with the water tests.
      reset(mob, origin.add(8.0, 0.0, 8.0));
      ready(p, "tyrant", 9, "", origin);
      // Fills a 3 by 3 by 8 water channel along positive Z from the origin; the 4-block water rush
      // later fits inside it.
      for (BlockPos cell : BlockPos.betweenClosed(base.offset(-1, 0, -1), base.offset(1, 2, 6))) {
        level.setBlock(cell, Blocks.WATER.defaultBlockState(), 2);
      }
      // Two base ticks let the native fluid and eye-submersion state update before it is checked.
      p.baseTick();
      p.baseTick();
      check(p.isUnderWater(), "native eye submerged in actual water");
      p.setAirSupply(300);
      for (int i = 0; i < 9; i++) {
        p.tickCount++;
        p.baseTick();
      }
      // Starting from 300, nine underwater ticks must end at 297, so the passive leaves only three
      // units of air loss.
      check(p.getAirSupply() == 297, "nine actual underwater ticks consume only three air units");
      ready(p, "tyrant", 8, "revamp_tirano_arranco", origin);
      p.baseTick();
      sp = PlayerService.state(p).spirituality();
      cast(p);
      advance(clock, 8, p);
      // Eight runtime ticks must move the probe 4 blocks through the water channel for a flat 4.2
      // spirituality.
      near(p.position().distanceTo(origin), 4.0, "water rush follows actual swimming route");
      near(PlayerService.state(p).spirituality(), sp - 4.2, "water rush pays fixed cost");
      for (BlockPos cell : BlockPos.betweenClosed(base.offset(-1, 0, -1), base.offset(1, 2, 6))) {
        level.setBlock(cell, Blocks.AIR.defaultBlockState(), 2);
      }
      // After the water is removed, the probe is moved back and base-ticked twice so no stale
      // in-water state affects later scenarios.
      p.snapTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
      p.baseTick();
      p.baseTick();

      reset(mob, origin.add(0.0, 0.0, 1.7));
      // A pathway without the warrior passive gives the unmodified iron sword damage, used as the
      // reference for later multipliers.
      ready(p, "white_tower", 9, "", origin);
      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
      float baseline = punch(p, mob);
      check(baseline > 0.0F, "native weapon attack hits");
      ready(p, "twilight_giant", 9, "revamp_gigante_crepusculo_golpe", origin);
      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
      reset(mob, origin.add(0.0, 0.0, 1.7));
      float trained = punch(p, mob);
      // The twilight giant warrior bonus must multiply that reference by 1.1, for example 6.0
      // becomes 6.6.
      near(trained, baseline * 1.1, "warrior ten percent actual weapon bonus");
      advance(clock, 10, p);

      reset(mob, origin.add(0.0, 0.0, 1.7));
      aim(p, mob);
      float before = mob.getHealth();
      sp = PlayerService.state(p).spirituality();
      cast(p);
      check(MartialPowers.busy(p), "committed strike prepares");
      check(p.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(CastingFocus.MODIFIER),
          "casting owns movement slowdown");
      // The probe moves 0.1 blocks and turns to yaw 180 while preparing, to show the strike keeps
      // its initial aim.
      p.snapTo(origin.x + 0.1, origin.y, origin.z, 180.0F, 0.0F);
      advance(clock, 13, p);
      check(mob.getHealth() < before, "walking and changing gaze do not cancel initial-aim strike");
      // The total multiplier expected over the unmodified sword hit is 1.4.
      near(before - mob.getHealth(), baseline * 1.4, "one physical strike with warrior plus committed bonuses");
      near(PlayerService.state(p).spirituality(), sp - 3.0, "committed exact fixed-origin cost");
      check(SkillFeedback.lastForSmoke(p).abilityId().equals("revamp_gigante_crepusculo_golpe"),
          "feedback retains registered module identity");
      check(!p.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(CastingFocus.MODIFIER),
          "preparation slowdown removed");
      // Waiting 110 ticks lets the strike's timers run out before the miss scenario casts it
      // again.
      advance(clock, 110, p);

      // Yaw 180 faces away from the mob, so this cast must miss.
      p.snapTo(origin.x, origin.y, origin.z, 180.0F, 0.0F);
      cast(p);
      advance(clock, 13, p);
      // 14 ticks equals 0.7 seconds at the standard 20 ticks per second.
      check(view(p).get("recoveryTicks").getAsInt() == 14, "miss has 0.7 second physical recovery");
      RevampRuntime.cancel(p);
      check(MartialPowers.busy(p), "cancel cannot erase recovery");
      double tired = MartialPowers.fatigue(p);
      // clear drops transient execution, but the recovery and fatigue kept in persistent data
      // survive. The next runtime tick rebuilds the busy state from them.
      RevampRuntime.clear(p);
      check(!MartialPowers.busy(p), "cleanup removes transient execution");
      near(MartialPowers.fatigue(p), tired, "cleanup does not refill fatigue");
      RevampRuntime.tick(p);
      check(MartialPowers.busy(p), "persisted recovery restores on runtime reconstruction");
      advance(clock, 110, p);

      p.snapTo(origin.x, origin.y, origin.z, 0.0F, 0.0F);
      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
      cast(p);
      // The weapon is swapped to a stick after the cast but before the strike resolves; the
      // prepared strike must then do no damage.
      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
      before = mob.getHealth();
      advance(clock, 13, p);
      near(mob.getHealth(), before, "swapping prepared weapon prevents hit");
      ready(p, "twilight_giant", 9, "revamp_gigante_crepusculo_golpe", origin);

      reset(mob, origin.add(0.0, 0.0, 4.0));
      // Three cobblestone make the held stack the ammunition. One stone is consumed per throw,
      // leaving 2.
      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE, 3));
      aim(p, mob);
      cast(p);
      advance(clock, 13, p);
      check(p.getMainHandItem().getCount() == 2
          && MartialProjectiles.active(p).size() == 1, "one consumed stone creates one native projectile");
      Projectile shot = (Projectile) MartialProjectiles.active(p).getFirst();
      area.ensureVisible();
      before = mob.getHealth();
      double y0 = shot.getDeltaMovement().y;
      // advance does not tick entities, so the projectile is ticked by hand for up to 12 ticks
      // until it hits and dies.
      for (int i = 0; i < 12 && shot.isAlive(); i++) {
        shot.tick();
        area.ensureVisible();
        advance(clock, 1, p);
      }
      check(!shot.isAlive() && MartialProjectiles.active(p).isEmpty(), "native projectile collides and ends");
      check(mob.getHealth() < before, "native stone collision deals confirmed physical damage");
      check(shot.getDeltaMovement().y < y0, "actual ballistic gravity");

      ready(p, "twilight_giant", 8, "revamp_gigante_crepusculo_guarda", origin);
      reset(mob, origin.add(0.0, 0.0, 1.7));
      aim(p, mob);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      near(PlayerService.state(p).spirituality(), sp - 2.0, "guard start cost");
      // A perfect frontal guard lets 15 percent through: 10 damage becomes 1.5.
      near(hit(p, mob, 10.0F), 1.5, "perfect frontal guard blocks 85 percent");
      // 8.5 HP was prevented; with the cap of 20 used in the breathing check, 20 minus 8.5 gives
      // the expected 11.5.
      near(MartialPowers.guard(p), 11.5, "finite guard spent by actual prevented HP");
      check(view(p).get("opening").getAsBoolean(), "real parry earns grapple opening");
      // The mob moves behind the probe, at negative Z, so its hit arrives from the rear.
      reset(mob, origin.add(0.0, 0.0, -1.7));
      near(hit(p, mob, 10.0F), 10.0, "rear attack bypasses guard");
      release(p);
      check(view(p).get("stance").getAsString().isEmpty(), "release ends guard without more payment");

      ready(p, "twilight_giant", 8, "revamp_gigante_crepusculo_guarda", origin);
      reset(mob, origin.add(0.0, 0.0, 1.7));
      aim(p, mob);
      cast(p);
      // Waiting 6 ticks takes the block out of the perfect window, so a 10 damage hit lets 6.5
      // through.
      advance(clock, 6, p);
      near(hit(p, mob, 10.0F), 6.5, "ordinary sustained guard blocks 35 percent");
      check(!view(p).get("opening").getAsBoolean(), "ordinary guard cannot forge a perfect-parry opening");
      double guard = MartialPowers.guard(p);
      p.setInvulnerableTime(0);
      p.damageCooldownTime = 0;
      p.setHealth(p.getMaxHealth());
      before = p.getHealth();
      // The damage runs inside a PowerDamage tagged scope, so the full 6.0 must land and the guard
      // must stay unchanged.
      PowerDamage.tagged("fixture_spiritual", () -> p.hurtServer(
          level, level.damageSources().mobAttack(mob), 6.0F));
      near(before - p.getHealth(), 6.0, "spiritual tagged damage bypasses physical guard");
      near(MartialPowers.guard(p), guard, "spiritual impact cannot drain guard");

      ready(p, "twilight_giant", 8, "revamp_gigante_crepusculo_guarda", origin);
      reset(mob, origin.add(0.0, 0.0, 1.7));
      aim(p, mob);
      cast(p);
      // A 30 damage hit must exceed the remaining guard, ending the stance, emptying the guard and
      // starting a cooldown of at least 160 ticks, eight seconds.
      hit(p, mob, 30.0F);
      check(view(p).get("stance").getAsString().isEmpty() && MartialPowers.guard(p) == 0.0,
          "overwhelming physical hit breaks finite guard");
      check(PlayerService.state(p).cooldownRemaining("revamp_gigante_crepusculo_guarda",
          clock.getGameTime()) >= 160L, "break has eight second penalty");

      ready(p, "tyrant", 8, "revamp_tirano_quebramar", origin);
      reset(mob, origin.add(0.0, 0.0, 1.7));
      aim(p, mob);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      // The breakwater stance halves one frontal hit (10 becomes 5) and is consumed by that
      // contact, so the second 10 lands in full.
      near(hit(p, mob, 10.0F), 5.0, "breakwater halves one frontal hit");
      near(PlayerService.state(p).spirituality(), sp - 5.6, "breakwater cost");
      check(view(p).get("stance").getAsString().isEmpty(), "shoulder is consumed by one contact");
      near(hit(p, mob, 10.0F), 10.0, "second attack is not protected");

      ready(p, "tyrant", 8, "revamp_tirano_furia", origin);
      reset(mob, origin.add(0.0, 0.0, 1.7));
      aim(p, mob);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      near(PlayerService.state(p).spirituality(), sp - 7.0, "fury exact cost");
      check(MartialPowers.rage(p) == 0, "button activation grants no charges");
      // Three separate native punches, 6 ticks apart with the mob reset each time, must each add
      // one rage charge.
      for (int i = 0; i < 3; i++) {
        punch(p, mob);
        advance(clock, 6, p);
        reset(mob, origin.add(0.0, 0.0, 1.7));
      }
      check(MartialPowers.rage(p) == 3, "three actual hostile contacts build three charges");
      // The secondary action primes the stored charges, and the next real punch spends all three
      // for a burst of at least 7.0 and an extra 4.2 spirituality.
      secondary(p);
      sp = PlayerService.state(p).spirituality();
      float burst = punch(p, mob);
      check(burst >= 7.0F && MartialPowers.rage(p) == 0, "primed native contact consumes three charges for physical burst");
      near(PlayerService.state(p).spirituality(), sp - 4.2, "full burst pays extra SP");
      // After 160 more ticks the fury timer must be 0.
      advance(clock, 160, p);
      check(view(p).get("rageTicks").getAsInt() == 0, "fury expires");

      ready(p, "twilight_giant", 8, "revamp_gigante_crepusculo_punhos", origin);
      reset(mob, origin.add(0.0, 0.0, 1.7));
      for (int i = 0; i < 3; i++) {
        float dealt = punch(p, mob);
        // Minimum expected damage grows by 0.5 per combo step: 3.0, 3.5, then 4.0.
        check(dealt >= 3.0 + i * 0.5, "jab cross uppercut each has actual physical bonus " + i);
        advance(clock, 6, p);
        reset(mob, origin.add(0.0, 0.0, 1.7));
      }
      check(view(p).get("combo").getAsInt() == 3, "native three-hit combo built");
      sp = PlayerService.state(p).spirituality();
      // The secondary action switches the finisher mode to 1. The cast only arms it, so no cost is
      // paid until the punch connects.
      secondary(p);
      check(view(p).get("mode").getAsInt() == 1, "G changes finisher, not menus");
      cast(p);
      near(PlayerService.state(p).spirituality(), sp, "arming does not pay before actual contact");
      float finisher = punch(p, mob);
      check(finisher >= 7.5 && view(p).get("combo").getAsInt() == 0, "finisher is one actual punch");
      near(PlayerService.state(p).spirituality(), sp - 4.2, "finisher exact paid impact");
      check(view(p).get("opening").getAsBoolean(), "finisher creates a grapple opening");
      advance(clock, 7, p);

      reset(mob, origin.add(0.0, 0.0, 1.7));
      // Binding without ready keeps the opening the finisher just created for the grapple to use.
      bind(p, "revamp_gigante_crepusculo_agarrar");
      aim(p, mob);
      Vec3 initial = mob.position();
      sp = PlayerService.state(p).spirituality();
      cast(p);
      advance(clock, 16, p);
      // After 16 ticks the mob must have moved more than 0.9 blocks and must carry a
      // control-immunity time later than the current game time.
      check(mob.position().distanceTo(initial) > 0.9, "grapple safely shifts an actual small hostile body");
      near(PlayerService.state(p).spirituality(), sp - 5.6, "grapple paid attempt");
      check(mob.getPersistentData().getLongOr("lotm_martial_control_until", 0L) > clock.getGameTime(),
          "grapple grants control immunity");

      ready(p, "twilight_giant", 8, "revamp_gigante_crepusculo_punhos", origin);
      reset(mob, origin.add(0.0, 0.0, 1.7));
      // With the attack charge scale at 0.1 and punches one tick apart, no combo step may be
      // counted.
      p.strength = 0.1F;
      for (int i = 0; i < 3; i++) {
        punch(p, mob);
        advance(clock, 1, p);
      }
      check(view(p).get("combo").getAsInt() == 0, "weak attack-spam cannot forge combo");

      ready(p, "twilight_giant", 8, "revamp_gigante_crepusculo_guarda", origin);
      // q stands in front of p with the footwork skill, acting as a second player target.
      ready(q, "twilight_giant", 8, "revamp_gigante_crepusculo_passos", origin.add(0.0, 0.0, 1.7));
      reset(mob, origin.add(8.0, 0.0, 8.0));
      area.ensureVisible();
      aim(p, q);
      cast(p);
      // A hit from q during the guard earns the opening the grapple needs; release then ends the
      // stance.
      hit(p, q, 6.0F);
      release(p);
      bind(p, "revamp_gigante_crepusculo_agarrar");
      aim(p, q);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      // q crouches and sidesteps 0.25 blocks after the grapple is committed; both probes are
      // advanced so q's own runtime can react.
      q.setShiftKeyDown(true);
      Vec3 escaped = q.position().add(0.25, 0.0, 0.0);
      q.snapTo(escaped.x, escaped.y, escaped.z, 0.0F, 0.0F);
      advance(clock, 16, p, q);
      check(q.position().equals(escaped), "crouched sideways player step evades committed grapple");
      near(PlayerService.state(p).spirituality(), sp - 5.6, "escaped attempt still pays its accepted effort");
      q.snapTo(origin.x + 8.0, origin.y, origin.z, 0.0F, 0.0F);

      ready(p, "twilight_giant", 9, "revamp_gigante_crepusculo_passos", origin);
      // The 2.5-block path straight along positive Z from the origin must pass the geometry check
      // before the cast is tried.
      check(MartialPowers.path(p, p, origin, new Vec3(0.0, 0.0, 1.0), 2.5, false),
          "supported movement geometry");
      sp = PlayerService.state(p).spirituality();
      cast(p);
      advance(clock, 5, p);
      near(p.position().distanceTo(origin), 2.5, "footwork actual two-and-half block displacement");
      near(PlayerService.state(p).spirituality(), sp - 2.0, "footwork exact cost");
      near(MartialPowers.fatigue(p), 2.0, "footwork technique fatigue");

      ready(p, "twilight_giant", 9, "revamp_gigante_crepusculo_passos", origin);
      // A stone block 2 blocks ahead blocks the path, and the cast must be refused before any
      // spirituality is taken.
      level.setBlock(base.offset(0, 0, 2), Blocks.STONE.defaultBlockState(), 2);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      near(PlayerService.state(p).spirituality(), sp, "wall refuses movement before cost");
      level.setBlock(base.offset(0, 0, 2), Blocks.AIR.defaultBlockState(), 2);
      // This permission rule refuses any position at Z of base plus 2 or beyond, standing in for a
      // protected block partway along the path.
      WorldService.setUsePermission((who, at) -> at.getZ() < base.getZ() + 2);
      cast(p);
      near(PlayerService.state(p).spirituality(), sp, "intermediate protected block refuses movement");
      WorldService.setUsePermission((who, at) -> true);

      ready(p, "tyrant", 8, "revamp_tirano_arranco", origin);
      sp = PlayerService.state(p).spirituality();
      cast(p);
      // Without sprinting or fury the land rush must be refused for free. With sprint it must
      // travel 4 blocks for 4.2.
      near(PlayerService.state(p).spirituality(), sp, "land rush requires sprint or fury");
      p.setSprinting(true);
      cast(p);
      advance(clock, 8, p);
      near(p.position().distanceTo(origin), 4.0, "supported sprint rush travels four blocks");
      near(PlayerService.state(p).spirituality(), sp - 4.2, "sailor rush exact cost");

      // The guard scenario drains some guard first, so the breathing technique has something to
      // restore.
      ready(p, "twilight_giant", 8, "revamp_gigante_crepusculo_guarda", origin);
      reset(mob, origin.add(0.0, 0.0, 1.7));
      aim(p, mob);
      cast(p);
      hit(p, mob, 10.0F);
      release(p);
      advance(clock, 15, p);
      bind(p, "revamp_gigante_crepusculo_respiracao");
      guard = MartialPowers.guard(p);
      double fatigue = MartialPowers.fatigue(p);
      float hp = p.getHealth();
      sp = PlayerService.state(p).spirituality();
      double sanity = OccultService.state(p).sanity;
      int food = p.getFoodData().getFoodLevel();
      cast(p);
      // A 0.1-block step during breathing shows it keeps running while the probe walks.
      p.snapTo(origin.x + 0.1, origin.y, origin.z, 0.0F, 0.0F);
      advance(clock, 30, p);
      // Over 30 ticks guard rises by 8 and stops at 20, and fatigue falls by 6 and stops at 0;
      // health, spirituality, sanity and food must not change.
      near(MartialPowers.guard(p), Math.min(20.0, guard + 8.0), "walking breath restores bounded guard");
      near(MartialPowers.fatigue(p), Math.max(0.0, fatigue - 6.0), "breath removes only technical fatigue");
      near(p.getHealth(), hp, "breath cannot heal HP");
      near(PlayerService.state(p).spirituality(), sp, "breath cannot restore SP");
      near(OccultService.state(p).sanity, sanity, "breath cannot restore sanity");
      check(p.getFoodData().getFoodLevel() == food, "breath cannot restore hunger");

      ready(p, "twilight_giant", 8, "revamp_gigante_crepusculo_guarda", origin);
      reset(mob, origin.add(0.0, 0.0, 1.7));
      aim(p, mob);
      cast(p);
      hit(p, mob, 10.0F);
      release(p);
      advance(clock, 15, p);
      bind(p, "revamp_gigante_crepusculo_respiracao");
      guard = MartialPowers.guard(p);
      cast(p);
      advance(clock, 10, p);
      // A real 2 damage hit 10 ticks into breathing must stop it, so guard stays where it was.
      hit(p, mob, 2.0F);
      advance(clock, 20, p);
      near(MartialPowers.guard(p), guard, "real impact interrupts breathing");

      // Transient state is cleared first, so the guard value compared after reload comes only from
      // saved entity data.
      RevampRuntime.clear(p);
      double persisted = MartialPowers.guard(p);
      var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess());
      p.saveWithoutId(output);
      Probe clone = new Probe(level, "MartialReload");
      // The clone is never added to the level; it only loads the saved tag to show guard survives
      // a save and load.
      clone.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), output.buildResult()));
      near(MartialPowers.guard(clone), persisted, "native NBT roundtrip preserves consumed guard");
      RevampRuntime.clear(clone);

      // For each alias that points to a martial module, an old-format state is built with the
      // alias in slot 0. The sequence used is the lower of the module's number and the alias's
      // catalog level.
      for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) {
        if (!MartialPowers.ids().contains(alias.getValue())) continue;
        RevampModules.Definition d = RevampModules.get(alias.getValue());
        var data = JsonParser.parseString(CharacterState.adminSequence(
            d.design().pathway(), Math.min(d.sequence(), Catalog.INSTANCE.sequence(Catalog.INSTANCE
                .ability(alias.getKey()).sequenceId()).level())).toJson()).getAsJsonObject();
        data.addProperty("revampRevision", 7);
        // Aliases that cannot be bound are skipped before anything is written to the bindings.
        if (!PowerDefinitions.bindable(alias.getKey())) continue;
        data.getAsJsonArray("bindings").set(0, new JsonPrimitive(alias.getKey()));
        CharacterState loaded = CharacterState.fromJson(data.toString());
        check(loaded.bindings().getFirst().equals(alias.getKey()), "raw alias preserved before revision 8 migration");
        loaded.migrateRevamp();
        // Migration must set revision 29 and replace the alias with the module id. It leaves the
        // slot empty when the module is a passive that cannot be bound.
        check(loaded.revampRevision() == 29
            && loaded.bindings().getFirst().equals(
                PowerDefinitions.bindable(d.id()) ? d.id() : ""),
            "versioned canonical or automatic passive " + alias.getKey());
      }

      JsonObject report = new JsonObject();
      report.addProperty("status", "PASS");
      report.addProperty("checks", checks);
      report.addProperty("modulesExercised", 11);
      report.addProperty("nativeMeleeAndProjectile", true);
      report.addProperty("finiteGuardAndFatigue", true);
      report.addProperty("counterplayAndPermissions", true);
      report.addProperty("connectedMultiplayer", false);
      report.addProperty("clientOpened", false);
      // The report is written as pretty-printed JSON, creating the parent directories first.
      Path out = Path.of("build-reports/0380/martial-server.json");
      Files.createDirectories(out.getParent());
      Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
      return checks;
    } finally {
      // Cleanup runs even after a failed check: permissions are reset and both probes are cleared
      // and removed.
      WorldService.setUsePermission((who, at) -> true);
      for (Probe who : List.of(p, q)) {
        RevampRuntime.clear(who);
        level.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED);
      }
      for (Entity e : mobs) e.discard();
      // Every recorded block is put back, in recording order, with the same client-only update
      // flag used to change it.
      for (Map.Entry<BlockPos, BlockState> entry : saved.entrySet()) {
        level.setBlock(entry.getKey(), entry.getValue(), 2);
      }
      // Game time and difficulty return to the values captured at the start of run.
      clock.setGameTime(original);
      server.setDifficulty(difficulty, true);
    }
  }

  private MartialSmoke() {}
}
