/*
 * Runs a server-side end-to-end check of skill action cues by clearing a stone-floored box near a
 * fixed position, spawning a caster and an observer fake player, and moving the game clock by hand
 * between calls into SkillActions, SkillFeedback and ExpansionPowers. A probe copies every cue
 * SkillActions would send, and its recipient, into shared lists that later checks inspect. Each
 * assertion goes through check, which counts it and throws on the first failure. Later stages cast
 * real abilities against a spawned skeleton and an arrow, round-trip one cue through the network
 * codec and write a JSON report. A finally block puts back blocks, entities, the probe, the
 * use-permission hook and the game time.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Server-side smoke fixture for skill action cues; runs only with the lotm.smoke system property. */
public final class SkillActionSmoke {
  /**
   * Reset to zero at the start of run, then written to the report and returned, so it counts only
   * that run's checks.
   */
  private static int checks;

  /**
   * The counter goes up before the test, so a failing check is counted too; the thrown message is
   * the label with a prefix, for example "action_fixture_range".
   */
  private static void check(boolean ok, String why) {
    checks++;
    if (!ok) throw new IllegalStateException("action_fixture_" + why);
  }

  /**
   * Survival mode with invulnerability off lets the death and health checks take effect; the
   * player starts at full health, faces yaw and pitch zero, and is marked client-loaded before it
   * is added to the level.
   */
  private static FakePlayer player(ServerLevel level, String name, Vec3 at) {
    var p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
    p.setGameMode(GameType.SURVIVAL);
    p.setPermanentlyInvulnerable(false);
    p.setHealth(p.getMaxHealth());
    p.snapTo(at.x, at.y, at.z, 0f, 0f);
    p.connection.markClientLoaded();
    level.addNewPlayer(p);
    return p;
  }

  /**
   * Builds a character whose current sequence holds the ability: for a sequence at level 8 the
   * epoch is 10 - 8 = 2 and the history is the pathway id with "_9" and then "_8". Powers and
   * feedback are cleared first so earlier stages leave nothing behind.
   */
  private static void acquire(ServerPlayer p, String id) {
    ExpansionPowers.clear(p.getUUID());
    SkillFeedback.clear(p);
    var ability = Catalog.INSTANCE.ability(id);
    var sequence = Catalog.INSTANCE.sequence(ability.sequenceId());
    var json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
    json.addProperty("sequenceId", sequence.id());
    json.addProperty("epoch", 10 - sequence.level());
    json.addProperty("spirituality", 100);
    var history = new JsonArray();
    for (int i = 9; i >= sequence.level(); i--) {
      history.add(sequence.pathwayId() + "_" + i);
    }
    json.add("history", history);
    PlayerService.save(p, CharacterState.fromJson(json.toString()));
  }

  /**
   * Follows the accept path in order: prepare must return null, tryActivate must allow the cast
   * and must lower spirituality. The debited state is saved before feedback tracking and execution
   * run.
   */
  private static void cast(ServerPlayer p, String id) {
    check(ExpansionPowers.prepare(p, id) == null, "prepare");
    var state = PlayerService.state(p);
    double before = state.spirituality();
    check(state.tryActivate(id, p.level().getGameTime(), ExpansionPowers.implemented()).allowed(), "real_charge");
    check(state.spirituality() < before, "cost_debited_once");
    PlayerService.save(p, state);
    SkillFeedback.trackAccepted(p, id);
    ExpansionPowers.execute(p, id);
  }

  /**
   * Refuses to run unless the lotm.smoke system property is true, and returns the number of checks
   * that passed.
   */
  public static int run(MinecraftServer server) throws Exception {
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
    checks = 0;
    var level = server.overworld();
    var clock = (ServerLevelData) level.getLevelData();
    // Kept so the finally block can rewind the clock after the many setGameTime jumps below.
    long original = level.getGameTime();
    BlockPos base = new BlockPos(2368, 290, 2368);
    // Insertion-ordered map of each touched position to its block state from before the overwrite.
    var blocks = new LinkedHashMap<BlockPos, BlockState>();
    var players = new ArrayList<FakePlayer>();
    var entities = new ArrayList<Entity>();
    var sent = new ArrayList<LotmNetwork.SkillCue>();
    var recipients = new ArrayList<UUID>();
    try (var loaded = new SmokeLoadedArea(level, base)) {
      // Covers x -4..4, z -3..18 and y -1..3 around base: stone at y -1 and air above. Any block
      // entity in the box stops the run before a block is overwritten.
      for (int x = -4; x <= 4; x++)
        for (int z = -3; z <= 18; z++)
          for (int y = -1; y <= 3; y++) {
            BlockPos at = base.offset(x, y, z);
            check(level.getBlockEntity(at) == null, "safe_floor");
            blocks.put(at, level.getBlockState(at));
            level.setBlock(at, y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
          }
      var p = player(level, "LotmActionCaster", Vec3.atBottomCenterOf(base));
      players.add(p);
      var observer = player(level, "LotmActionObserver", p.position().add(2, 0, -1));
      players.add(observer);
      loaded.ensureVisible();

      // Every cue the server would send lands in sent, with its recipient's id at the same index
      // in recipients.
      SkillActions.probeForSmoke((recipient, cue) -> { sent.add(cue); recipients.add(recipient.getUUID()); });
      // Align the clock to a multiple of 5 ticks.
      long t = (original + 104) / 5 * 5;
      // For example, an original time of 7 gives (7 + 104) / 5 * 5 = 110. The result is always at
      // least 100 ticks after the original time.
      clock.setGameTime(t);
      long handle = SkillActions.start(p, "abyss_8_centelha_profana", ActionVisual.Profile.PROJECTILE,
          "cast", p.getEyePosition(), p.getEyePosition(), 80);
      var start = SkillActions.cueForSmoke(p, handle);
      check(start != null && start.visual().startedTick() == t, "server_clock");
      // Exactly two cues mean one copy each for the caster and the observer.
      check(sent.size() == 2 && recipients.contains(observer.getUUID()), "one_event_per_recipient");
      check(SkillActions.allowed(p, observer, start), "visible_observer");
      // A cue flagged as the owner's must lose that flag once redacted.
      check(!SkillActions.redact(new LotmNetwork.SkillCue(start.abilityId(), "cast", "private status", 80, start.visual(), true)).owner(),
          "observer_redacted");
      // A READING-profile cue with private text must not reach the observer, and its redacted form
      // must carry an empty message.
      var reading = new LotmNetwork.SkillCue("fool_9_r2_pendulo_de_prospeccao", "divination", "private coordinates", 0,
          new ActionVisual(999, 0, p.getUUID(), start.visual().dimension(), ActionVisual.Profile.READING, t, t,
              start.visual().from(), start.visual().to(), 0xffffff), true);
      check(!SkillActions.allowed(p, observer, reading), "private_reading");
      check(SkillActions.redact(reading).message().isEmpty(), "no_private_text_in_observer_packet");

      // Seventy blocks along x puts the observer out of range.
      observer.snapTo(p.getX() + 70, p.getY(), p.getZ(), 0f, 0f);
      check(!SkillActions.allowed(p, observer, start), "range");
      // The observer is still away at the t+5 tick. After it moves back, the t+10 tick must send
      // one extra cue that keeps the same handle and the start tick t.
      clock.setGameTime(t + 5);
      SkillActions.tick(p);
      observer.snapTo(p.getX() + 2, p.getY(), p.getZ() - 1, 0f, 0f);
      int count = sent.size();
      clock.setGameTime(t + 10);
      SkillActions.tick(p);
      check(sent.size() == count + 1 && sent.getLast().visual().id() == handle
          && sent.getLast().visual().startedTick() == t, "late_entry_keeps_original_clock");
      // A dead observer and one the use-permission hook rejects are both refused; each condition
      // is undone right after its check.
      observer.setHealth(0f);
      check(!SkillActions.allowed(p, observer, start), "dead_observer");
      observer.setHealth(observer.getMaxHealth());
      WorldService.setUsePermission((who, pos) -> who != observer);
      check(!SkillActions.allowed(p, observer, start), "observer_protection");
      WorldService.setUsePermission((who, pos) -> true);

      // An update must raise the revision while keeping the handle as the cue's id.
      SkillActions.update(p, handle, "travel", p.getEyePosition(), p.getEyePosition().add(0, 0, 1), 5);
      var update = SkillActions.cueForSmoke(p, handle);
      check(update.visual().revision() > start.visual().revision() && update.visual().id() == handle, "revision_identity");
      SkillActions.end(p, handle);
      check(SkillActions.activeForSmoke(p) == 0 && sent.getLast().phase().equals("end"), "explicit_stop");

      // Twenty starts with lifetime 5 leave only sixteen active, and the tick at t+20 must remove
      // them all.
      for (int i = 0; i < 20; i++) {
        SkillActions.start(p, "abyss_8_centelha_profana", ActionVisual.Profile.PROJECTILE,
            "travel", p.getEyePosition(), p.getEyePosition(), 5);
      }
      check(SkillActions.activeForSmoke(p) == 16, "active_cap");
      clock.setGameTime(t + 20);
      SkillActions.tick(p);
      check(SkillActions.activeForSmoke(p) == 0, "finite_lifetime");

      // An expired preparation keeps its identity for the final cancellation receipt.
      long expired = SkillActions.start(p, "abyss_8_centelha_profana",
          ActionVisual.Profile.PROJECTILE, "cast", p.getEyePosition(), p.getEyePosition(), 1);
      // With lifetime 1, the tick at t+27 has already expired this start. The cancellation emitted
      // afterwards must still carry its id at revision 2 or higher.
      clock.setGameTime(t + 27);
      SkillActions.tick(p);
      var cancellation = SkillActions.emit(p, expired, "abyss_8_centelha_profana", "cancel", "cancelled", 0,
          ActionVisual.Profile.PROJECTILE, p.getEyePosition(), p.getEyePosition());
      check(cancellation.visual().id() == expired && cancellation.visual().revision() >= 2,
          "expired_preparation_keeps_identity_for_final_receipt");

      acquire(p, "abyss_8_centelha_profana");
      clock.setGameTime(t + 50);
      cast(p, "abyss_8_centelha_profana");
      // Feedback channels are switched on around this tick. With every use denied, the last cue
      // must be the owner's QUIET cancel with the preparation's id.
      SkillFeedback.channels(p, true);
      long preparation = SkillFeedback.lastForSmoke(p).visual().id();
      WorldService.setUsePermission((who, pos) -> false);
      SkillActions.tick(p);
      ExpansionPowers.tick(p);
      SkillFeedback.channels(p, false);
      check(sent.getLast().owner() && sent.getLast().phase().equals("cancel")
          && sent.getLast().visual().profile() == ActionVisual.Profile.QUIET
          && sent.getLast().visual().id() == preparation,
          "protected_area_preserves_private_cancellation_explanation_and_identity");
      WorldService.setUsePermission((who, pos) -> true);

      // Real hostile target for the full bolt lifecycle.
      var target = EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
      check(target != null, "hostile");
      entities.add(target);
      target.snapTo(p.getX(), p.getY(), p.getZ() + 8, 0f, 0f);
      target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
      target.setHealth(200f);
      target.setNoAi(true);
      level.addFreshEntity(target);
      loaded.ensureVisible();
      String bolt = "abyss_8_centelha_profana";
      acquire(p, bolt);
      clock.setGameTime(t + 100);
      p.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
      // Cleared so the checks below see only this cast's cues.
      sent.clear();
      recipients.clear();
      cast(p, bolt);
      float before = target.getHealth();
      double charged = PlayerService.state(p).spirituality();
      // Thirty-five ticks of powers and actions let the bolt fly and land.
      for (int i = 1; i <= 35; i++) {
        clock.setGameTime(t + 100 + i);
        ExpansionPowers.tick(p);
        SkillActions.tick(p);
      }
      check(target.getHealth() < before, "actual_hit");
      // Spirituality after the flight must equal the value right after the cast, so cues add no
      // further cost.
      check(PlayerService.state(p).spirituality() == charged, "cosmetics_never_charge_again");
      check(sent.stream().anyMatch(c -> c.phase().equals("travel")
          && c.visual().profile() == ActionVisual.Profile.PROJECTILE), "actual_projectile_uses_event");
      // The owner's impact cue must report the damage dealt, with "1.5" in its message.
      check(sent.stream().filter(c -> c.owner() && c.phase().equals("impact"))
          .anyMatch(c -> c.message().contains("1.5")), "measured_damage_confirmation");
      var flight = sent.stream().filter(c -> c.phase().equals("travel")).toList();
      // No travel cue may end more than 0.4 blocks past the target's z.
      check(flight.stream().allMatch(c -> c.visual().to().z() <= target.getZ() + 0.4), "no_trail_past_target");

      // A wall between caster and target must block both damage and trail.
      acquire(p, bolt);
      clock.setGameTime(t + 300);
      // A three-high stone column four blocks ahead blocks the path. Travel cues must stop at z
      // base + 4.001, and the column is cleared after the checks.
      for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 4), Blocks.STONE.defaultBlockState(), 3);
      sent.clear();
      before = target.getHealth();
      cast(p, bolt);
      for (int i = 1; i <= 35; i++) {
        clock.setGameTime(t + 300 + i);
        ExpansionPowers.tick(p);
        SkillActions.tick(p);
      }
      check(target.getHealth() == before, "wall_blocks_damage");
      check(sent.stream().filter(c -> c.phase().equals("travel"))
          .allMatch(c -> c.visual().to().z() <= base.getZ() + 4.001), "wall_blocks_trail");
      for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 4), Blocks.AIR.defaultBlockState(), 3);

      acquire(p, bolt);
      clock.setGameTime(t + 500);
      cast(p, bolt);
      // Cancelling straight after the cast must leave a cancel cue as the last feedback.
      ExpansionPowers.cancel(p);
      check(SkillFeedback.lastForSmoke(p).phase().equals("cancel"), "actual_cancel");

      String control = "mother_9_raiz_de_contencao";
      acquire(p, control);
      clock.setGameTime(t + 700);
      p.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
      // The target is set on the ground before the cast, and fifteen ticks follow it.
      target.setOnGround(true);
      sent.clear();
      cast(p, control);
      for (int i = 1; i <= 15; i++) {
        clock.setGameTime(t + 700 + i);
        ExpansionPowers.tick(p);
        SkillActions.tick(p);
      }
      check(ExpansionPowers.controls(target), "actual_control_active");
      check(sent.stream().anyMatch(c -> c.phase().equals("link")
          && c.visual().profile() == ActionVisual.Profile.THREAD), "actual_control_threads");
      // Moving the caster 40 blocks away must end the control and send an end cue with the THREAD
      // profile.
      p.snapTo(p.getX() + 40, p.getY(), p.getZ(), 0f, 0f);
      clock.setGameTime(t + 716);
      ExpansionPowers.tick(p);
      check(!ExpansionPowers.controls(target) && sent.stream().anyMatch(c -> c.phase().equals("end")
          && c.visual().profile() == ActionVisual.Profile.THREAD), "control_lost_target_ends_threads");
      // Returns the caster to the centre of the box for the next stages.
      p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0f, 0f);

      String ward = "visionary_9_r2_antecipar_gesto";
      acquire(p, ward);
      clock.setGameTime(t + 900);
      sent.clear();
      cast(p, ward);
      // Twenty ticks put the guard in place.
      for (int i = 1; i <= 20; i++) {
        clock.setGameTime(t + 900 + i);
        ExpansionPowers.tick(p);
        SkillActions.tick(p);
      }
      check(sent.stream().anyMatch(c -> c.phase().equals("ward")
          && c.visual().profile() == ActionVisual.Profile.WARD), "real_guard_uses_plates");
      // After a one-block step, the last ward cue's endpoint x must equal the caster's new x.
      p.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0f, 0f);
      clock.setGameTime(t + 924);
      ExpansionPowers.tick(p);
      check(sent.stream().filter(c -> c.phase().equals("ward")).reduce((a, b) -> b).orElseThrow()
          .visual().to().x() == p.getX(), "plates_follow_guard");
      // Ticking on to t+1090 must leave no active cue once the guard ends.
      for (int i = 925; i <= 1090; i++) {
        clock.setGameTime(t + i);
        ExpansionPowers.tick(p);
        SkillActions.tick(p);
      }
      check(SkillActions.activeForSmoke(p) == 0, "guard_expires_with_mechanic");

      String repel = "door_7_r2_orbita_protetora";
      acquire(p, repel);
      clock.setGameTime(t + 1200);
      sent.clear();
      cast(p, repel);
      for (int i = 1; i <= 20; i++) {
        clock.setGameTime(t + 1200 + i);
        ExpansionPowers.tick(p);
        SkillActions.tick(p);
      }
      // An arrow owned by the skeleton, 1.5 blocks from the caster along x, tests interception.
      var arrow = EntityTypes.ARROW.create(level, EntitySpawnReason.COMMAND);
      check(arrow != null, "native_arrow");
      arrow.setOwner(target);
      arrow.snapTo(p.getX() + 1.5, p.getY() + 1, p.getZ(), 0f, 0f);
      entities.add(arrow);
      level.addFreshEntity(arrow);
      loaded.ensureVisible();
      // While the arrow's block is protected the arrow must stay. After permission returns it must
      // be removed and the blocked-projectile impact cue sent.
      WorldService.setUsePermission((who, pos) -> !pos.equals(arrow.blockPosition()));
      clock.setGameTime(t + 1221);
      ExpansionPowers.tick(p);
      check(!arrow.isRemoved(), "protected_arrow_not_intercepted");
      WorldService.setUsePermission((who, pos) -> true);
      clock.setGameTime(t + 1222);
      ExpansionPowers.tick(p);
      check(arrow.isRemoved(), "real_projectile_intercepted");
      check(sent.stream().anyMatch(c -> c.phase().equals("impact")
          && c.message().equals("lotm.action.projectile_blocked")), "interception_confirmed_only_after_removal");
      // The first cast cue must encode to fewer than 1200 bytes, decode to an equal cue and leave
      // no unread bytes. The buffer is released even if a check throws.
      var nativeCue = sent.stream().filter(c -> c.phase().equals("cast")).findFirst().orElseThrow();
      var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
      int bytes;
      try {
        LotmNetwork.SkillCue.CODEC.encode(buffer, nativeCue);
        bytes = buffer.readableBytes();
        check(bytes < 1200, "bounded_encoded_event");
        check(nativeCue.equals(LotmNetwork.SkillCue.CODEC.decode(buffer)) && !buffer.isReadable(), "native_codec_roundtrip");
      } finally {
        buffer.release();
      }
      // A caster at zero health must have its started action cleared on the next tick.
      long remove = SkillActions.start(p, bolt, ActionVisual.Profile.PROJECTILE, "travel",
          p.getEyePosition(), p.getEyePosition(), 5);
      p.setHealth(0);
      SkillActions.tick(p);
      check(SkillActions.cueForSmoke(p, remove) == null, "death_cleanup");

      // The report holds the check count, the measured payload size and constant comparison
      // figures, written under a path relative to the working directory.
      var report = new JsonObject();
      report.addProperty("checks", checks);
      report.addProperty("passed", true);
      report.addProperty("sampleCastPayloadBytes", bytes);
      report.addProperty("newCastPacketsPerRecipient", 1);
      report.addProperty("oldCastOwnerPacketsBySourceInspection", 9);
      report.addProperty("oldCastObserverPacketsBySourceInspection", 8);
      report.addProperty("scope", "Native codec, real bolt collision/cost, fake-player policy/delivery and finite cleanup. Not a connected-client or throughput benchmark.");
      Files.createDirectories(Path.of("../../build-reports/0104"));
      Files.writeString(Path.of("../../build-reports/0104/action-server.json"), report.toString());
    } finally {
      // Runs on success or failure: removes the probe, allows all use again, clears and discards
      // the fake players and spawned entities, restores each saved block and rewinds the clock.
      SkillActions.probeForSmoke(null);
      WorldService.setUsePermission((who, pos) -> true);
      for (var p : players) {
        SkillFeedback.clear(p);
        ExpansionPowers.clear(p.getUUID());
        p.discard();
      }
      entities.forEach(Entity::discard);
      for (var e : blocks.entrySet()) level.setBlock(e.getKey(), e.getValue(), 3);
      clock.setGameTime(original);
    }
    return checks;
  }
}
