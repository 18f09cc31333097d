/*
 * Drives a server-only smoke test of the Visionary sequence 4 Manipulator powers against live
 * entities in a SeaFixture world, then returns the fixture's checks counter. run resets the probe
 * player with ready before each section, then works through several stages in turn: suggestion
 * orders on a zombie host, a ranked mob and a wild Beyonder; hesitation on a second native player;
 * suggestion capacity; the persona archive lifecycle; and the mind dragon form. The host zombie,
 * the player q and the archive handle are shared across sections, so later checks depend on links
 * made earlier. cleanse must run between orders on the same body, because a host holding an active
 * instruction refuses a second one. At the end it writes a restart checkpoint and a JSON report.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.longs.LongConsumer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ManipulatorSmoke {
  /**
   * Resets the probe player to a known starting point: Manipulator arts state cleared, an admin
   * Visionary sequence 4 character, a new OccultState, then a fresh body back at f.at. Later
   * sections call this again so that spent spirituality, bindings or an active transformation from
   * an earlier section do not carry over.
   */
  private static void ready(SeaFixture f) {
    ManipulatorArts.clear(f.p);
    PlayerService.save(f.p, CharacterState.adminSequence("visionary", 4));
    OccultService.save(f.p, new OccultState());
    f.fresh(f.p);
    f.p.snapTo(f.at);
  }

  /**
   * Waits three fixture ticks before each menu command, so consecutive commands land on distinct
   * game ticks rather than being sent back to back within one tick.
   */
  private static void cmd(SeaFixture f, String action, String data, int slot) {
    f.ticks(3);
    ManipulatorArts.command(f.p, new ManipulatorNetwork.Command(action, data, slot));
  }

  /**
   * Ends any suggestion on the entity and removes the mind-resistance and hesitation keys from its
   * persistent data, so the next order on the same body starts clean instead of being refused or
   * resisted.
   */
  private static void cleanse(SeaFixture f, LivingEntity entity) {
    PsychologicalSuggestions.end(entity);
    entity.getPersistentData().remove("lotm_mind_resist_until");
    entity.getPersistentData().remove("lotm_manipulator_hesitate");
  }

  /**
   * Advances the fixture by one tick and then ticks the mob directly, repeating this ticks times,
   * so the mob's native goals and navigation get exactly that many extra updates.
   */
  private static void runMob(SeaFixture f, Mob mob, int ticks) {
    for (int i = 0; i < ticks; i++) {
      f.ticks(1);
      mob.tick();
    }
  }

  public static int run(MinecraftServer server) throws Exception {
    try (SeaFixture f = new SeaFixture(server, 7040)) {
      ready(f);
      SeaFixture.Probe p = f.p;
      JsonArray checks = new JsonArray();
      VirtualPersonaArchive a = VirtualPersonaArchive.get(server);
      // The checkpoint sits under the world folder, so it survives the JVM and lets a later run in
      // a new process compare the archive against it.
      Path restart = server.getWorldPath(LevelResource.ROOT).resolve("lotm/manipulator-smoke-checkpoint.json");
      boolean restarted = false;
      if (Files.exists(restart)) {
        JsonObject previous = JsonParser.parseString(Files.readString(restart)).getAsJsonObject();
        // A checkpoint written by the same process id only shows that the archive was reopened
        // within one JVM, so the comparison runs only when the pid differs; the resulting flag is
        // reported as processRestartVerified.
        if (previous.get("process").getAsLong() != ProcessHandle.current().pid()) {
          UUID owner = UUID.fromString(previous.get("owner").getAsString());
          f.ck(new Gson().toJsonTree(a.owned(owner)).equals(previous.get("personas")),
               "actual dedicated process restart preserves persona identities, hosts and cooldowns");
          restarted = true;
        }
      }

      f.ck(ManipulatorAbilities.available(PlayerService.state(p)).size() == 3, "exactly three Manipulator S4 buttons");
      f.ck(ManipulatorAbilities.available(CharacterState.adminSequence("visionary", 5)).isEmpty(), "S5 has no S4 powers");
      // A sequence 4 Visionary character is expected to have exactly 750 maximum spirituality.
      f.ck(PlayerService.state(p).maxSpirituality() == 750.0, "S4 spiritual budget");
      f.bind("visionary_4_psychological_suggestion");
      // Round-trips the character through toJson and fromJson to prove that the newly bound
      // ability survives serialization.
      f.ck(CharacterState.fromJson(PlayerService.state(p).toJson()).bindings().contains("visionary_4_psychological_suggestion"),
           "new binding persists");

      // This zombie is the main host for most of the run. In vanilla an iron helmet keeps a zombie
      // from burning in daylight, so the host survives the long tick loops.
      Zombie host = f.zombie(0, 4);
      host.setNoAi(false);
      host.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
      Zombie victim = f.zombie(2, 4);
      // With its AI off, the victim stays in place as a fixed melee target and never fights back.
      victim.setNoAi(true);

      // Real native AI: ignoring genuinely removes a chosen hostile pursuit without disabling entity AI.
      host.setTarget(p);
      f.ck(PsychologicalSuggestions.apply(p, host, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.IGNORE, PsychologicalSuggestions.Trigger.NOW, p.getUUID(), null)), "ignore accepted");
      // The target is forced back onto the player after the order is applied, so the check proves
      // the suggestion actively drops it rather than the target simply never having been set.
      host.setTarget(p);
      f.ck(host.getTarget() == null && !p.isInvisible(), "native AI ignores chosen target without invisibility");
      cleanse(f, host);

      host.snapTo(f.at.add(0, 0, 4));
      // Host and victim are placed one block apart on the same row, so 55 ticks of native melee AI
      // are enough to land a hit.
      victim.snapTo(f.at.add(1, 0, 4));
      float health = victim.getHealth();
      f.ck(PsychologicalSuggestions.apply(p, host, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.ATTACK, PsychologicalSuggestions.Trigger.NOW, victim.getUUID(), null)), "retarget accepted");
      runMob(f, host, 55);
      f.ck(victim.getHealth() < health, "mob executes native melee against selected entity");
      checks.add("native melee and target selection");
      cleanse(f, host);

      host.snapTo(f.at.add(0, 0, 4));
      host.setOnGround(true);
      Vec3 start = host.position();
      BlockPos point = f.base.offset(6, 0, 4);
      f.ck(PsychologicalSuggestions.apply(p, host, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.INVESTIGATE, PsychologicalSuggestions.Trigger.NOW, null, point)), "investigate accepted");
      runMob(f, host, 70);
      // A squared distance above 1.0 means the mob moved more than one block, and the second
      // clause requires it to end closer to the marked block than it started.
      f.ck(host.position().distanceToSqr(start) > 1.0
           && host.position().distanceToSqr(Vec3.atBottomCenterOf(point))
              < start.distanceToSqr(Vec3.atBottomCenterOf(point)), "native navigation actually approaches marked ground");
      cleanse(f, host);

      host.snapTo(f.at.add(0, 0, 4));
      host.setOnGround(true);
      // The squared distance is captured before the order so that retreat is judged against this
      // baseline.
      double distance = host.distanceToSqr(p);
      f.ck(PsychologicalSuggestions.apply(p, host, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.RETREAT, PsychologicalSuggestions.Trigger.NOW, p.getUUID(), null)), "retreat accepted");
      runMob(f, host, 35);
      f.ck(host.distanceToSqr(p) > distance, "retreat uses native path movement");
      cleanse(f, host);

      // Ranked Beyonder mobs resist by their stored sequence.
      Zombie ranked = f.zombie(-5, 4);
      ranked.getPersistentData().putString("lotm_pathway", "tyrant");
      // Pathway and sequence are written before BeyonderActors.initialize so that the actor is set
      // up from these values; rank is then expected to read back 6.
      ranked.getPersistentData().putInt("lotm_sequence", 6);
      BeyonderActors.initialize(ranked);
      Vec3 rankedStart = ranked.position();
      f.ck(PsychologicalSuggestions.rank(ranked) == 6, "ranked mob resistance uses real sequence");
      f.ck(PsychologicalSuggestions.apply(p, ranked, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.INVESTIGATE, PsychologicalSuggestions.Trigger.NOW, null, f.base.offset(-1, 0, 4))),
           "ranked guard accepts investigation");
      // Ranked mobs also run WildBeyonderPowers every tick, so the route check includes their
      // ability executor competing with navigation.
      for (int i = 0; i < 60; i++) { f.ticks(1); ranked.tick(); WildBeyonderPowers.tick(ranked); }
      f.ck(ranked.position().distanceToSqr(rankedStart) > 1.0
           && ranked.distanceToSqr(Vec3.atBottomCenterOf(f.base.offset(-1, 0, 4)))
              < rankedStart.distanceToSqr(Vec3.atBottomCenterOf(f.base.offset(-1, 0, 4))), "ranked guard follows native route");
      cleanse(f, ranked);
      // The check expects the ranked mob to end with native AI off again after cleanse, the same
      // state it had after initialize, since the suggestion had handed it native pathing only for
      // the duration of the order.
      f.ck(ranked.isNoAi(), "ranked guard original executor restored");
      ranked.discard();

      WildBeyonderEntity wild = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.COMMAND);
      // The wild entity is configured and positioned before addFreshEntity, then registered in the
      // fixture's actors like the other spawned bodies.
      wild.configure("error", 5, 0, false);
      wild.snapTo(f.at.add(-5, 0, 6));
      wild.setOnGround(true);
      f.l.addFreshEntity(wild);
      f.actors.add(wild);
      f.area.ensureVisible();
      Vec3 wildStart = wild.position();
      f.ck(PsychologicalSuggestions.apply(p, wild, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.INVESTIGATE, PsychologicalSuggestions.Trigger.NOW, null, f.base.offset(-1, 0, 6))),
           "native Beyonder accepts mental route");
      runMob(f, wild, 60);
      f.ck(wild.position().distanceToSqr(wildStart) > 1.0
           && wild.distanceToSqr(Vec3.atBottomCenterOf(f.base.offset(-1, 0, 6)))
              < wildStart.distanceToSqr(Vec3.atBottomCenterOf(f.base.offset(-1, 0, 6))), "real Beyonder entity follows native navigation");
      cleanse(f, wild);
      f.ck(wild.isNoAi(), "real Beyonder returns to its own executor");
      wild.discard();

      host.snapTo(f.at.add(0, 0, 4));
      host.setTarget(p);
      f.ck(PsychologicalSuggestions.apply(p, host, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.FORGET, PsychologicalSuggestions.Trigger.NOW, null, null)), "forget accepted");
      // FORGET is checked only for clearing the existing target, with no later re-targeting.
      f.ck(host.getTarget() == null, "specific pursuit cleared");
      cleanse(f, host);

      f.ck(PsychologicalSuggestions.apply(p, host, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.PROTECT, PsychologicalSuggestions.Trigger.NOW, victim.getUUID(), null)), "compatible fighter protects");
      Zombie aggressor = f.zombie(-3, 4);
      // Marking the aggressor as the victim's last attacker is the signal the protector is
      // expected to pick up within a single tick.
      victim.setLastHurtByMob(aggressor);
      f.ticks(1);
      f.ck(host.getTarget() == aggressor, "protector acquires actual attacker of ward");
      cleanse(f, host);
      aggressor.discard();

      Villager villager = EntityTypes.VILLAGER.create(f.l, EntitySpawnReason.COMMAND);
      villager.snapTo(f.at.add(-5, 0, 4));
      f.l.addFreshEntity(villager);
      f.actors.add(villager);
      f.area.ensureVisible();
      // A villager has no melee behaviour, so both PROTECT and ATTACK must be reported as
      // incompatible before any order is attempted.
      f.ck(!PsychologicalSuggestions.compatible(villager, PsychologicalSuggestions.Action.PROTECT)
           && !PsychologicalSuggestions.compatible(villager, PsychologicalSuggestions.Action.ATTACK),
           "noncombatant cannot acquire impossible attacks");

      BlockPos bell = f.base.offset(3, 1, 3);
      // Block update flag 2 sends the change to clients without neighbour updates. The bell
      // position and the destination differ, proving that the order stores the trigger location
      // and the travel target separately.
      f.l.setBlock(bell, Blocks.BELL.defaultBlockState(), 2);
      f.ck(PsychologicalSuggestions.apply(p, host, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.INVESTIGATE, PsychologicalSuggestions.Trigger.BELL, null,
           f.base.offset(5, 0, 4), null, bell)), "bell and destination independently stored");
      f.ck(PsychologicalSuggestions.has(host), "conditional remains armed without gaze");
      // A yaw of 180 faces north, matching the Direction.NORTH hit passed to attemptToRing.
      p.setYRot(180);
      f.ck(((BellBlock) Blocks.BELL).attemptToRing(p, f.l, bell, Direction.NORTH),
           "native registered bell actually rings");
      runMob(f, host, 25);
      // The check passes either if the host has a navigation target or if the suggestion was
      // already consumed, since a fast path can finish within the 25 ticks.
      f.ck(host.getNavigation().getTargetPos() != null || !PsychologicalSuggestions.has(host),
           "registered bell triggers real navigation");
      cleanse(f, host);

      // Native player: hesitation orders inhibit its ability executor, immediately or on the cast trigger.
      SeaFixture.Probe q = new SeaFixture.Probe(f.l, "PersonaHost");
      // Both players and the world game rule must allow PvP before eligible accepts a player
      // target; the rule is switched off briefly below to prove it is enforced.
      q.pvp = true;
      p.pvp = true;
      q.snapTo(f.at.add(-3, 0, 4));
      f.l.addNewPlayer(q);
      f.actors.add(q);
      PlayerService.save(q, CharacterState.adminSequence("visionary", 6));
      OccultService.save(q, new OccultState());
      f.area.ensureVisible();
      f.l.getGameRules().set(GameRules.PVP, true, server);
      f.ck(PsychologicalSuggestions.eligible(p, q), "PvP eligible native player");
      CharacterState qc = PlayerService.state(q);
      // bind returns a result whose allowed() must be true; the modified state only takes effect
      // once it is saved back.
      f.ck(qc.bind(0, 0, "revamp_visionary_hipnose").allowed(), "native player owns hypnosis executor");
      PlayerService.save(q, qc);
      // q looks at the victim so its hypnosis cast has a target and enters the preparing state
      // checked by MentalPowers.busy.
      q.lookAt(EntityAnchorArgument.Anchor.EYES, victim.getEyePosition());
      PlayerService.action(q, new LotmNetwork.Action("cast", "", 0));
      f.ck(MentalPowers.busy(q), "real eligible cast is preparing before hesitation");
      f.ck(PsychologicalSuggestions.apply(p, q, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.HESITATE, PsychologicalSuggestions.Trigger.NOW, null, null)),
           "player hesitation accepted");
      f.ck(!MentalPowers.busy(q), "hesitation cancels real prepared executor");
      f.ck(PsychologicalSuggestions.beforeCast(q), "actual ability executor gate inhibited");
      // After 45 ticks the immediate hesitation must have expired, so beforeCast no longer blocks.
      f.ticks(45);
      f.ck(!PsychologicalSuggestions.beforeCast(q), "player interruption expires");
      cleanse(f, q);
      f.ck(!PsychologicalSuggestions.compatible(q, PsychologicalSuggestions.Action.ATTACK),
           "player body cannot be driven by attack instruction");
      f.ck(PsychologicalSuggestions.apply(p, q, new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.HESITATE, PsychologicalSuggestions.Trigger.CAST, null, null)),
           "cast-trigger instruction arms");
      f.ck(!PsychologicalSuggestions.inhibited(q), "armed cast trigger does not inhibit prematurely");
      PlayerService.action(q, new LotmNetwork.Action("cast", "", 0));
      f.ck(PsychologicalSuggestions.inhibited(q) && !MentalPowers.busy(q),
           "eligible cast event activates prepared hesitation");
      cleanse(f, q);
      f.l.getGameRules().set(GameRules.PVP, false, server);
      f.ck(!PsychologicalSuggestions.eligible(p, q), "world PVP rule enforced");
      f.l.getGameRules().set(GameRules.PVP, true, server);

      ready(f);
      p.pvp = true;
      ArrayList<Mob> bounded = new ArrayList<>();
      // Four zombies are placed two blocks apart at x -8, -6, -4 and -2. Because < binds tighter
      // than ==, each apply result is compared with i < 3, so the first three orders must succeed
      // and the fourth must be refused by the capacity limit.
      for (int i = 0; i < 4; i++) {
        Zombie e = f.zombie(-8 + i * 2, -4);
        bounded.add(e);
        f.ck(PsychologicalSuggestions.apply(p, e, new PsychologicalSuggestions.Order(
             PsychologicalSuggestions.Action.HESITATE, PsychologicalSuggestions.Trigger.ATTACKED, null, null))
             == i < 3, "global direct capacity " + i);
      }
      // The first zombie already holds an armed ATTACKED order, so a second order on it must be
      // rejected.
      f.ck(!PsychologicalSuggestions.apply(p, bounded.get(0), new PsychologicalSuggestions.Order(
           PsychologicalSuggestions.Action.FORGET, PsychologicalSuggestions.Trigger.NOW, null, null)),
           "one active instruction per host");
      for (Mob e : bounded) { cleanse(f, e); e.discard(); }
      // The permission hook denies use only at the host's own block, so eligible must fail purely
      // because of the target's protected position; it is reopened right after.
      WorldService.setUsePermission((who, pos) -> !pos.equals(host.blockPosition()));
      f.ck(!PsychologicalSuggestions.eligible(p, host), "protected target rejects mental influence");
      WorldService.setUsePermission((who, pos) -> true);

      // Persona archive, bounded cooldowns and live validation.
      ready(f);
      p.pvp = true;
      ManipulatorArts.open(p);
      double sp = f.sp();
      // Thirteen personas are created in slots 0 to 12, with the first data field cycling 0 to 3.
      // At twenty SP each, 13 × 20 = 260 SP is expected to be spent.
      for (int i = 0; i < 13; i++) {
        cmd(f, "create", (i % 4) + "|Persona " + i, i);
      }
      f.ck(a.owned(p.getUUID()).size() == 13 && a.owned(p.getUUID()).stream().map(VirtualPersonaArchive.Persona::id).distinct().count() == 13,
           "thirteen distinct stable persona IDs");
      f.near(f.sp(), sp - 260.0, "creation costs exactly twenty SP per persona");
      // Slot 0 is already taken, so this create must leave the count at thirteen.
      cmd(f, "create", "0|Duplicate", 0);
      f.ck(a.owned(p.getUUID()).size() == 13, "no duplicate slot");

      ready(f);
      host.snapTo(f.at.add(0, 0, 4));
      cleanse(f, host);
      f.aim(host.getEyePosition());
      f.bind("visionary_4_virtual_personas");
      f.cast();
      // The hotbar cast followed by the implant menu command, then 21 ticks of waiting, is the
      // sequence expected to link persona 0 to the aimed host.
      cmd(f, "implant", "", 0);
      f.ticks(21);
      VirtualPersonaArchive.Persona first = a.slot(p.getUUID(), 0);
      f.ck(host.getUUID().equals(first.host()), "real hotbar and menu implant living mob");
      f.ck(!host.isNoAi() && InfectedControl.controller(host) == null, "implant never controls or disables host AI");

      ready(f);
      p.pvp = true;
      cleanse(f, q);
      f.aim(q.getEyePosition());
      f.bind("visionary_4_virtual_personas");
      f.cast();
      cmd(f, "implant", "", 1);
      f.ticks(21);
      f.ck(q.getUUID().equals(a.slot(p.getUUID(), 1).host()), "real menu implants native PvP player");
      // Applying pending chunk ticket updates first means the ticking state printed in the message
      // below reflects the current distance manager.
      f.l.getChunkSource().chunkMap.getDistanceManager().runAllUpdates(f.l.getChunkSource().chunkMap);
      f.area.ensureVisible();
      f.ck(ManipulatorArts.remoteValid(p, a.slot(p.getUUID(), 1), q),
           "simulated host link available ticking=" + f.l.isPositionEntityTicking(q.blockPosition())
           + " eligible=" + PsychologicalSuggestions.eligible(p, q));
      JsonObject snapshot = ManipulatorArts.snapshot(p, false);
      // Persona 1 is hosted by q, a Visionary sequence 6 player, so the snapshot is expected to
      // expose exactly that pathway and sequence.
      f.ck(snapshot.getAsJsonArray("personas").get(1).getAsJsonObject().get("path").getAsString().equals("visionary")
           && snapshot.getAsJsonArray("personas").get(1).getAsJsonObject().get("sequence").getAsInt() == 6,
           "host real pathway and sequence exposed when identified");
      // The player is moved 30 blocks away so that recovery of persona 0 is attempted remotely,
      // which must leave the host link in place.
      p.snapTo(f.at.add(0, 0, -30));
      ManipulatorArts.open(p);
      cmd(f, "recover", "", 0);
      f.ck(a.slot(p.getUUID(), 0).host() != null, "remote recovery refused");

      // The force-loaded chunk set is copied before observing, and only its size is compared
      // afterwards.
      HashSet<Long> forcedBefore = new HashSet<>();
      f.l.getChunkSource().getForceLoadedChunks().forEach((LongConsumer) chunk -> forcedBefore.add(chunk));
      float yaw = host.getYRot();
      cmd(f, "observe", "", 0);
      // Observation must leave the host's AI on and its yaw unchanged, so the observer does not
      // steer the body.
      f.ck(ManipulatorArts.view(p) == host && !host.isNoAi() && host.getYRot() == yaw,
           "observation preserves host agency");
      f.ck(RemoteBodyTracking.view(p) == host, "remote entity pairing uses observed host");
      f.ck(f.l.getChunkSource().getForceLoadedChunks().size() == forcedBefore.size(), "observation adds no forced chunks");
      f.fresh(p);
      // Resetting first and then dealing 2 damage ensures the hit actually lands on the player's
      // body, which must end the observation.
      p.hurtServer(f.l, f.l.damageSources().generic(), 2f);
      f.ck(ManipulatorArts.view(p) == null, "damage to real vulnerable body exits observation");
      // This menu sequence reaches the suggestion chooser for slot 0; the choice string is the
      // action and trigger names joined by a colon.
      cmd(f, "gallery", "", 0);
      cmd(f, "observe", "", 0);
      cmd(f, "gallery", "", 0);
      cmd(f, "suggest", "", 0);
      cmd(f, "choose", PsychologicalSuggestions.Action.HESITATE.name() + ":" + PsychologicalSuggestions.Trigger.NOW.name(), 0);
      f.ticks(21);
      f.ck(PsychologicalSuggestions.beforeCast(host), "remote persona uses same suggestion executor");
      ManipulatorArts.stopView(p);
      cleanse(f, host);

      // Back at the start point and aiming at the host, the same recover command now succeeds
      // because the gaze is local.
      p.snapTo(f.at);
      f.aim(host.getEyePosition());
      ManipulatorArts.open(p);
      cmd(f, "recover", "", 0);
      f.ck(a.slot(p.getUUID(), 0).host() == null, "local physical gaze recovers persona");

      VirtualPersonaArchive.Persona r = a.slot(p.getUUID(), 2);
      // Slot 2 is linked to the same zombie directly through the archive, stamped with the current
      // game time, so two personas now hold hosts: q in slot 1 and the zombie in slot 2.
      a.replace(r, ManipulatorArts.snapshotHost(r, host, f.clock.getGameTime()));
      f.ck(a.owned(p.getUUID()).stream().filter(v -> v.host() != null).count() == 2, "independent hosts retained");
      VirtualPersonaArchive.Persona stored = a.slot(p.getUUID(), 1);
      // Unloading and calling get again forces a read from disk, which must reproduce persona 1
      // exactly.
      VirtualPersonaArchive.unload(server);
      a = VirtualPersonaArchive.get(server);
      f.ck(a.slot(p.getUUID(), 1).equals(stored), "ledger disk reopen preserves exact identity and host");

      // The logout event runs before the player is removed, mirroring a real disconnect; the link
      // must stay stored while remoteValid turns false.
      ManipulatorArts.logout(new PlayerEvent.PlayerLoggedOutEvent(q));
      f.l.removePlayerImmediately(q, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
      f.area.ensureVisible();
      f.ck(a.slot(p.getUUID(), 1).host().equals(q.getUUID()) && !ManipulatorArts.remoteValid(p, a.slot(p.getUUID(), 1), q),
           "offline host keeps link while remote operations suspend");

      f.fresh(host);
      // A genericKill of 10000 damage kills the host. Slot 2 must then be unlinked with readyAt at
      // now + 1200 ticks, which is sixty seconds at twenty ticks per second.
      host.hurtServer(f.l, f.l.damageSources().genericKill(), 10000f);
      f.ck(a.slot(p.getUUID(), 2).host() == null
           && a.slot(p.getUUID(), 2).readyAt() == f.clock.getGameTime() + 1200L,
           "actual host death sets individual sixty-second cooldown");
      f.ck(a.slot(p.getUUID(), 0).readyAt() == 0, "other persona cooldown independent");
      // 1201 ticks is one tick beyond the 1200-tick cooldown, so readyAt must be at or before the
      // current time.
      f.ticks(1201);
      f.ck(a.slot(p.getUUID(), 2).readyAt() <= f.clock.getGameTime(), "persona available after cooldown");

      // Remaining button: transformation, native flight, scaling, mental breath and reversion paths.
      ready(f);
      f.bind("visionary_4_mind_dragon");
      f.cast();
      // Holding the cast for 61 ticks is expected to complete the transformation into the flying
      // form.
      f.hold(61);
      f.ck(MindDragon.active(p) && p.getAbilities().mayfly && p.getAbilities().flying,
           "hold transforms with real native flight");
      f.near(p.getBbWidth(), 2.4, "physical dragon width");
      f.near(p.getBbHeight(), 3.8, "physical dragon height");
      f.ck(a.slot(p.getUUID(), 1).host() != null, "transformation preserves existing personas");
      Zombie clawTarget = f.zombie(0, 3);
      f.aim(clawTarget.getEyePosition());
      float clawHp = clawTarget.getHealth();
      // The claw is checked only by the aimed zombie losing health.
      MindDragon.claw(p);
      f.ck(clawTarget.getHealth() < clawHp, "dragon claw deals physical attack");
      clawTarget.discard();

      Zombie target = f.zombie(0, 8);
      target.setNoAi(true);
      // The second target sits two blocks beside the first, so one breath must hit both to show
      // that the cone covers several bodies.
      Zombie secondTarget = f.zombie(2, 8);
      secondTarget.setNoAi(true);
      float hp2 = secondTarget.getHealth();
      f.aim(target.getEyePosition());
      float hp = target.getHealth();
      MindDragon.breath(p);
      // The breath needs time to charge, so damage is checked after 21 ticks.
      f.ticks(21);
      f.ck(target.getHealth() < hp, "charged mental cone damages eligible target");
      f.ck(secondTarget.getHealth() < hp2, "mental cone affects multiple independent targets");
      // For (16,0,1) the angle from the +Z axis is about 86 degrees, well outside a 30-degree half
      // angle; (0,0,21) lies on the axis but is 21 blocks away, past the 20-block limit.
      f.ck(!MindDragon.inCone(Vec3.ZERO, new Vec3(0, 0, 1), new Vec3(16, 0, 1)), "sixty-degree cone rejects side target");
      f.ck(!MindDragon.inCone(Vec3.ZERO, new Vec3(0, 0, 1), new Vec3(0, 0, 21)), "twenty-block range bound");
      double armor = p.getAttribute(Attributes.ARMOR).getValue();
      f.ck(armor >= 12 && !p.isInvulnerable(), "scales add finite armor without invulnerability");
      // The target is turned to look at the player so that, after 40 ticks, it counts as a visible
      // observer with a horror timestamp still in the future.
      target.lookAt(EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
      f.ticks(40);
      f.ck(target.getPersistentData().getLongOr("lotm_dragon_horror", 0L) > f.clock.getGameTime(), "visible observer receives bounded horror");
      // The aimed target expects the outcome "unconscious". Each extra tyrant-pathway body gets
      // the sequence used as a key in Map.of, so its expected outcome is tied to its sequence
      // whatever order Map.of iterates in.
      LinkedHashMap<LivingEntity, String> deprivationCases = new LinkedHashMap<>();
      deprivationCases.put(target, "unconscious");
      int caseIndex = 0;
      for (Map.Entry<Integer, String> entry : Map.of(
             9, "collapse", 8, "panic", 6, "confusion", 4, "submission").entrySet()) {
        Zombie body = f.zombie(-4 + caseIndex * 2, 10);
        caseIndex++;
        body.getPersistentData().putString("lotm_pathway", "tyrant");
        body.getPersistentData().putInt("lotm_sequence", entry.getKey());
        deprivationCases.put(body, entry.getValue());
      }
      MindDragon.roar(p);
      for (Map.Entry<LivingEntity, String> entry : deprivationCases.entrySet()) {
        f.ck(entry.getKey().getPersistentData().getStringOr("lotm_dragon_deprivation", "").equals(entry.getValue()),
             "actual deprivation outcome " + entry.getValue());
      }
      // Either a live suggestion or an active cast block on the target counts as the mental state
      // left behind by deprivation.
      f.ck(PsychologicalSuggestions.has(target) || PsychologicalSuggestions.beforeCast(target),
           "deprivation produces actual resisted mental state");
      f.cast();
      f.ck(!MindDragon.active(p) && !p.getAbilities().mayfly && p.getBbWidth() < 1,
           "reversion restores body and flight lease");
      // At least 2399 ticks remaining corresponds to the 120-second cooldown of 2400 ticks,
      // allowing one tick of drift.
      f.ck(PlayerService.state(p).cooldownRemaining("visionary_4_mind_dragon", f.clock.getGameTime()) >= 2399L,
           "form ending starts 120-second cooldown");

      ready(f);
      f.bind("visionary_4_mind_dragon");
      f.cast();
      f.hold(61);
      OccultState o1 = OccultService.state(p);
      // Sanity is set to zero and saved, then MindDragon.invalid is called directly with a player
      // tick event, so the form must be released without waiting for a normal tick.
      o1.sanity = 0;
      OccultService.save(p, o1);
      MindDragon.invalid(new PlayerTickEvent.Post(p));
      f.ck(!MindDragon.active(p) && !p.getAbilities().mayfly, "loss of mental stability releases form even outside normal runtime tick");

      checks.add("persona create/implant/observe/recover/death/offline/reopen");
      checks.add("flight lease, physical body, mental cone, deprivation, reversion");
      JsonObject report = new JsonObject();
      report.addProperty("status", "PASS_SERVER_ONLY");
      report.addProperty("checks", f.checks);
      report.add("areas", checks);
      report.addProperty("clientOpened", false);
      report.addProperty("connectedMultiplayer", false);
      report.addProperty("processRestartVerified", restarted);
      // The scope text states which restart path was actually exercised on this run, keyed on the
      // restarted flag.
      report.addProperty("restartScope", restarted
          ? "prior dedicated JVM ledger compared exactly; live client reconnect remains untested"
          : "archive unload and disk reopen; repeat in a new JVM to verify process restart");
      JsonObject checkpoint = new JsonObject();
      // The checkpoint stores this pid, the owner and the JSON of the owner's personas, which the
      // next run compares when its pid differs.
      checkpoint.addProperty("process", ProcessHandle.current().pid());
      checkpoint.addProperty("owner", p.getUUID().toString());
      checkpoint.add("personas", new Gson().toJsonTree(a.owned(p.getUUID())));
      Files.writeString(restart, checkpoint.toString());
      // The report path is relative, so it resolves against the server process's working directory
      // rather than the world folder.
      Path path = Path.of("build-reports/manipulator-s4/native.json");
      Files.createDirectories(path.getParent());
      Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
      return f.checks;
    }
  }

  private ManipulatorSmoke() {}
}
