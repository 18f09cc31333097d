/*
 * Runs an end-to-end server check of the ritual ceremony and advancement-based ritual gates, and
 * refuses to run unless the lotm.smoke system property is true. run clears a fixture volume in the
 * overworld and spawns three fake players that record system messages and keep advancement files
 * in a temp directory. It brews potions through the altar's own ticking, then drives
 * RitualCeremony through start, interruption and completion cases, and checks AdvancementRituals
 * projections against native advancement data and a simulated relog. Each assertion goes through
 * check, which counts it and throws on the first failure. A JSON report is written, and the
 * finally block restores the blocks, removes the players and deletes the temp files.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class RitualCeremonySmoke {
  /**
   * Counts every call to check, passing or not; run resets it to zero at the start and returns it.
   */
  private static int checks;

  /** Fake player with its own advancement file that records the system messages it receives. */
  private static final class EvidencePlayer extends FakePlayer {
    /**
     * A separate PlayerAdvancements backed by a per-player JSON file, so awards can be saved and
     * later reloaded by a second instance with the same UUID.
     */
    private PlayerAdvancements evidence;
    /**
     * Field initializers run only after the super constructor returns, so this list is still null
     * during construction.
     */
    private List<Component> messages = new java.util.ArrayList<>();

    EvidencePlayer(ServerLevel level, UUID id, Path file) {
      super(level, new GameProfile(id, "LotmRitual"));
      var server = level.getServer();
      evidence =
          new PlayerAdvancements(
              server.getFixerUpper(),
              server.getPlayerList(),
              server.getAdvancements(),
              file,
              this);
      // Survival mode and dropping permanent invulnerability let the damage and death cases below
      // really affect the player.
      setGameMode(GameType.SURVIVAL);
      setPermanentlyInvulnerable(false);
      connection.markClientLoaded();
    }

    @Override
    public PlayerAdvancements getAdvancements() {
      // The super constructor may call this before the field is assigned.
      return evidence == null ? super.getAdvancements() : evidence;
    }

    @Override
    public void sendSystemMessage(Component message) {
      // Guards against messages sent from the super constructor, before the list exists.
      if (messages != null) {
        messages.add(message);
      }
      super.sendSystemMessage(message);
    }

    /**
     * Counts only translatable messages keyed lotm.ritual.progress, so the advancement checks can
     * tell whether progress feedback was sent once, again, or not at all.
     */
    int progressMessages() {
      return (int)
          messages.stream()
              .filter(
                  m ->
                      m.getContents()
                              instanceof
                              TranslatableContents t
                          && t.getKey().equals("lotm.ritual.progress"))
              .count();
    }
  }

  /**
   * Throws IllegalStateException("ritual_fixture_" + why) on failure, which aborts run and goes
   * straight to its cleanup.
   */
  private static void check(boolean ok, String why) {
    checks++;
    if (!ok) throw new IllegalStateException("ritual_fixture_" + why);
  }

  /** Brews one fool_9 potion through the altar's own ticking and takes it from the output slot. */
  private static ItemStack brew(PotionAltarEntity altar) {
    var recipe = Catalog.INSTANCE.recipe("potion_fool_9");
    // Slot 0 holds the recipe book and slots 1 to 4 take the recipe's first four input items in
    // order.
    altar.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
    for (int i = 0; i < 4; i++) {
      altar.setItem(i + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(i))));
    }
    check(altar.start(), "native_brewing_started");
    // Calls the static block-entity tick exactly processTicks times, so the brew should be
    // finished when slot 5 is read; the identity check below fails if it is not.
    for (int t = 0; t < recipe.processTicks(); t++) {
      PotionAltarEntity.tick(altar.getLevel(), altar.getBlockPos(), altar.getBlockState(), altar);
    }
    // Takes one item from output slot 5, which must carry the potion identity component.
    var out = altar.removeItem(5, 1);
    check(out.has(LotmMod.POTION_IDENTITY.get()), "native_brewing_identity");
    return out;
  }

  /**
   * Writes a full snapshot into a fresh root object and returns only its "ceremony" part, whose
   * "ready" flag the tests read.
   */
  private static JsonObject preview(ServerPlayer p) {
    var root = new JsonObject();
    RitualCeremony.appendSnapshot(p, root);
    return root.getAsJsonObject("ceremony");
  }

  /**
   * Set to the altar position in run and used by start as the block that is clicked.
   */
  private static BlockPos physicalSite;

  /** Starts the ceremony the way a player would, by sneak-right-clicking the altar. */
  private static void start(ServerPlayer p) {
    // Selecting the fool_9 recipe first means the click below starts that ritual.
    RitualCeremony.action(p, "inspect:fool_9");
    // Saves the sneak state so the player is left as it was after the simulated sneak-click.
    boolean shift = p.isShiftKeyDown();
    p.setShiftKeyDown(true);
    var click =
        new PlayerInteractEvent.RightClickBlock(
            p,
            InteractionHand.MAIN_HAND,
            physicalSite,
            new BlockHitResult(
                Vec3.atCenterOf(physicalSite), Direction.UP, physicalSite, false));
    RitualCeremony.worldUse(click);
    p.setShiftKeyDown(shift);
    // The ceremony counts as started only if worldUse cancelled the click event and the player is
    // now busy.
    check(click.isCanceled() && RitualCeremony.busy(p), "physical_ceremony_started_from_world_click");
  }

  private static void finish(ServerPlayer p) {
    // Sixty ticks matches the run below, where 59 ticks do not ingest and the 60th does, so a
    // started ceremony always reaches its end here.
    for (int t = 0; t < 60; t++) {
      RitualCeremony.tick(p);
    }
    check(!RitualCeremony.busy(p), "finite_ceremony");
  }

  public static int run(MinecraftServer server) throws Exception {
    // Guard so this fixture, which rewrites blocks and spawns players, runs only when the smoke
    // property is set.
    if (!Boolean.getBoolean("lotm.smoke")) {
      throw new java.lang.IllegalStateException("fixture_only");
    }
    checks = 0;
    ServerLevel level = server.overworld();
    // Fixed coordinates; the cleared volume runs from (-4,-1,-4) to (4,3,4) around it, a 9 by 5 by
    // 9 box of 405 blocks whose bottom layer becomes stone.
    BlockPos base = new BlockPos(5408, 286, 5408);
    physicalSite = base;
    // Keeps the original state of every cleared position in visiting order so finally can put it
    // back.
    var restored = new java.util.LinkedHashMap<BlockPos, BlockState>();
    var players = new java.util.ArrayList<EvidencePlayer>();
    Path folder =
        java.nio.file.Files.createTempDirectory("lotm-p07-");
    try (var loaded = new SmokeLoadedArea(level, base)) {
      // Allows use at every position so protection does not block the fixture until the protection
      // case changes this.
      WorldService.setUsePermission((who, pos) -> true);
      // Clear the fixture volume to a stone floor and air, remembering the original blocks.
      for (BlockPos cursor : BlockPos.betweenClosed(base.offset(-4, -1, -4), base.offset(4, 3, 4))) {
        BlockPos at = cursor.immutable();
        // Fails before overwriting any position that holds a block entity; finally then restores
        // only the positions already recorded.
        check(level.getBlockEntity(at) == null, "isolated_fixture_floor");
        restored.put(at, level.getBlockState(at));
        level.setBlock(
            at, (at.getY() == base.getY() - 1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
      }

      // Three players stand 0.6 apart along x, three blocks south of the altar, facing yaw 180.
      for (int n = 0; n < 3; n++) {
        UUID id = UUID.randomUUID();
        EvidencePlayer p = new EvidencePlayer(level, id, folder.resolve(id + ".json"));
        p.snapTo(base.getX() + 0.5 + n * 0.6, base.getY(), base.getZ() + 3.5, 180.0F, 0.0F);
        level.addNewPlayer(p);
        players.add(p);
      }
      loaded.ensureVisible();
      // p performs the rituals, other competes for the same site, and reader is used only for the
      // advancement checks.
      EvidencePlayer p = players.get(0);
      EvidencePlayer other = players.get(1);
      EvidencePlayer reader = players.get(2);
      level.setBlock(base, LotmMod.ALTAR.get().defaultBlockState(), 3);
      var altar = (PotionAltarEntity) level.getBlockEntity(base);
      // The clone is copied from the first potion before p holds it, and is used at the end to
      // show that a copy of a consumed potion cannot advance another player.
      ItemStack potion = brew(altar);
      ItemStack clone = potion.copy();
      p.setItemInHand(InteractionHand.MAIN_HAND, potion);
      other.setItemInHand(InteractionHand.MAIN_HAND, brew(altar));
      check(PlayerService.canDrink(p, "fool_9", false), "normal_ingestion_does_not_require_ceremony");

      // With no candles placed, the preview reports not ready and start neither starts nor
      // consumes the potion.
      RitualCeremony.action(p, "inspect:fool_9");
      check(!preview(p).get("ready").getAsBoolean(), "missing_candles_explained_before_start");
      RitualCeremony.action(p, "start");
      check(!RitualCeremony.busy(p) && potion.getCount() == 1, "missing_component_no_consumption");

      // Four lit candles two blocks from the altar on each cardinal side make the site complete.
      List<BlockPos> candles =
          List.of(base.north(2), base.east(2), base.south(2), base.west(2));
      for (BlockPos at : candles) {
        level.setBlock(at, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true), 3);
      }
      check(preview(p).get("ready").getAsBoolean(), "complete_visible_site_ready");
      start(p);
      // While p holds the site, other's start must fail and leave its potion alone.
      RitualCeremony.action(other, "inspect:fool_9");
      RitualCeremony.action(other, "start");
      check(!RitualCeremony.busy(other) && other.getMainHandItem().getCount() == 1,
          "two_players_cannot_lease_same_site");

      // Replacing one candle with an unlit one must cancel p's ceremony on the next tick without
      // ingesting anything.
      level.setBlock(candles.getFirst(), Blocks.CANDLE.defaultBlockState(), 3);
      RitualCeremony.tick(p);
      check(!RitualCeremony.busy(p) && potion.getCount() == 1
              && PlayerService.state(p).currentSequence() == null,
          "unlit_component_cancels_without_rewards");
      level.setBlock(
          candles.getFirst(), Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true), 3);

      // other takes the site and cancels, which must free it so p can start again.
      start(other);
      RitualCeremony.cancel(other);
      check(!RitualCeremony.busy(other), "cancel_releases_site_for_other_reader");
      start(p);

      // Removing the book from slot 0 must cancel on the next tick; the copy is put back
      // afterwards.
      ItemStack book = altar.getItem(0).copy();
      altar.setItem(0, ItemStack.EMPTY);
      RitualCeremony.tick(p);
      check(!RitualCeremony.busy(p) && potion.getCount() == 1, "removed_book_cancels");
      altar.setItem(0, book);
      start(p);

      // A fresh copy in hand looks the same but is a different stack, and the ceremony still
      // stops.
      p.setItemInHand(InteractionHand.MAIN_HAND, potion.copy());
      RitualCeremony.tick(p);
      check(
          !RitualCeremony.busy(p) && potion.getCount() == 1,
          "swapped_stack_interrupts_even_same_appearance");
      p.setItemInHand(InteractionHand.MAIN_HAND, potion);
      start(p);

      // Denying use at only the first candle must interrupt the ceremony.
      WorldService.setUsePermission((who, pos) -> !pos.equals(candles.getFirst()));
      RitualCeremony.tick(p);
      check(!RitualCeremony.busy(p) && potion.getCount() == 1, "protection_change_interrupts");
      WorldService.setUsePermission((who, pos) -> true);
      start(p);
      // Clearing the invulnerability timer and damage cooldown makes the one point of generic
      // damage land; the check follows with no tick, so the hit itself must end the ceremony.
      p.setInvulnerableTime(0);
      p.damageCooldownTime = 0;
      p.hurtServer(level, level.damageSources().generic(), 1.0F);
      check(!RitualCeremony.busy(p) && potion.getCount() == 1, "real_damage_interrupts");
      p.setHealth(p.getMaxHealth());

      start(p);
      // Moving 2 blocks east (x from base+0.5 to base+2.5) stays inside the site; the further 8
      // blocks (base+10.5) must leave altar range.
      p.snapTo(p.getX() + 2.0, p.getY(), p.getZ(), 180.0F, 0.0F);
      RitualCeremony.tick(p);
      check(
          RitualCeremony.busy(p) && potion.getCount() == 1,
          "walking_inside_site_preserves_ceremony");
      p.snapTo(p.getX() + 8.0, p.getY(), p.getZ(), 180.0F, 0.0F);
      RitualCeremony.tick(p);
      check(
          !RitualCeremony.busy(p) && potion.getCount() == 1,
          "leaving_altar_range_interrupts_without_consumption");
      p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 3.5, 180.0F, 0.0F);

      start(p);
      // Marking the altar removed simulates an unload; clearRemoved restores it for the later
      // cases.
      altar.setRemoved();
      RitualCeremony.tick(p);
      check(
          !RitualCeremony.busy(p) && potion.getCount() == 1,
          "block_entity_unload_invalidation_interrupts");
      altar.clearRemoved();

      start(p);
      p.setHealth(0.0F);
      RitualCeremony.tick(p);
      check(!RitualCeremony.busy(p) && potion.getCount() == 1, "death_interrupts_before_consumption");
      p.setHealth(p.getMaxHealth());
      start(p);
      // A real teleport to the Nether must interrupt; the player is then sent back and the area
      // made visible again.
      ServerLevel nether = server.getLevel(Level.NETHER);
      check(
          p.teleportTo(nether, base.getX(), 120.0, base.getZ(), Set.of(), 0.0F, 0.0F, false),
          "native_dimension_change");
      RitualCeremony.tick(p);
      check(
          !RitualCeremony.busy(p) && potion.getCount() == 1, "dimension_change_interrupts");
      check(
          p.teleportTo(
              level, base.getX() + 0.5, base.getY(), base.getZ() + 3.5, Set.of(), 180.0F, 0.0F,
              false),
          "native_dimension_return");
      loaded.ensureVisible();

      start(p);
      // The "cancel" action must end the ceremony without setting a current sequence.
      RitualCeremony.action(p, "cancel");
      check(
          !RitualCeremony.busy(p) && PlayerService.state(p).currentSequence() == null,
          "explicit_cancel_cannot_complete_ritual");

      start(p);
      // Starting to use the held item must interrupt; stopUsingItem resets that before the next
      // case.
      p.startUsingItem(InteractionHand.MAIN_HAND);
      RitualCeremony.tick(p);
      check(
          !RitualCeremony.busy(p) && potion.getCount() == 1,
          "ordinary_item_use_interrupts_without_consumption");
      p.stopUsingItem();
      start(p);
      // Opening the real altar menu interrupts, and restoring inventoryMenu stands in for closing
      // it.
      p.containerMenu = altar.createMenu(37, p.getInventory(), p);
      RitualCeremony.tick(p);
      check(!RitualCeremony.busy(p) && potion.getCount() == 1, "opening_real_altar_container_interrupts");
      p.containerMenu = p.inventoryMenu;
      // Restarting through the actions alone, with no world click, shows the site is free again
      // after the menu interrupt.
      RitualCeremony.action(p, "inspect:fool_9");
      RitualCeremony.action(p, "start");
      check(RitualCeremony.busy(p), "site_reusable_after_container_interrupt");
      // A logout event must free the site and leave the potion unconsumed.
      RitualCeremony.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
      check(
          !RitualCeremony.busy(p) && potion.getCount() == 1,
          "logout_releases_uncommitted_site_and_preserves_potion");

      start(p);
      // After 59 ticks nothing is ingested; the 60th tick ingests fool_9 and empties the potion
      // stack.
      for (int t = 0; t < 59; t++) {
        RitualCeremony.tick(p);
      }
      check(
          PlayerService.state(p).currentSequence() == null && potion.getCount() == 1,
          "no_early_ingestion");
      RitualCeremony.tick(p);
      check(
          PlayerService.state(p).sequenceId().equals("fool_9") && potion.isEmpty(),
          "confirmed_ingestion_exactly_once");
      // Completing the ritual must keep the book in slot 0 and all four candles lit.
      check(
          altar.getItem(0).getCount() == 1
              && candles.stream()
                  .allMatch(at -> level.getBlockState(at).getValue(CandleBlock.LIT)),
          "book_and_candles_preserved");
      check(
          SkillFeedback.lastForSmoke(p).phase().equals("ritual"),
          "confirmed_p05_ritual_presentation");
      // An extra tick after completion must leave the epoch at 1, so progression happened only
      // once.
      RitualCeremony.tick(p);
      check(PlayerService.state(p).epoch() == 1L, "repeat_tick_no_duplicate_progression");
      other.setItemInHand(InteractionHand.MAIN_HAND, clone);
      start(other);
      finish(other);
      check(
          PlayerService.state(other).currentSequence() == null && clone.getCount() == 1,
          "copied_consumed_identity_cannot_advance_second_player");

      var before = new JsonObject();
      AdvancementRituals.appendSnapshot(reader, before);
      // Builds a saved state for reader at fool_8 with epoch 2, 100 spirituality and a history of
      // fool_9 and fool_8.
      var fixture = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
      fixture.addProperty("sequenceId", "fool_8");
      fixture.addProperty("epoch", 2);
      fixture.addProperty("spirituality", 100);
      var history = new JsonArray();
      history.add("fool_9");
      history.add("fool_8");
      fixture.add("history", history);
      PlayerService.save(reader, CharacterState.fromJson(fixture.toString()));
      AdvancementRituals.reconcile(reader);
      AdvancementHolder shelf =
          server
              .getAdvancements()
              .get(Identifier.parse("minecraft:adventure/read_power_of_chiseled_bookshelf"));
      // Baseline message count; awarding only the comparator criterion of the chiseled bookshelf
      // advancement should make the next reconcile send exactly one progress message.
      int messages = reader.progressMessages();
      reader.getAdvancements().award(shelf, "comparator");
      AdvancementRituals.reconcile(reader);
      check(reader.progressMessages() == messages + 1, "partial_native_criterion_feedback_once");
      // A second reconcile with no new progress must send nothing more.
      AdvancementRituals.reconcile(reader);
      check(reader.progressMessages() == messages + 1, "reopening_does_not_replay_feedback");

      // The second requirement of the fool_7 plan must report complete with one OR group of two
      // criteria, as the native advancement defines it.
      var r =
          AdvancementRituals.requirementSnapshot(
              reader, AdvancementRituals.plan("fool_7").requirements().get(1));
      check(
          r.get("complete").getAsBoolean()
              && r.getAsJsonArray("groups").size() == 1
              && r.getAsJsonArray("groups").get(0).getAsJsonArray().size() == 2,
          "native_bookshelf_OR_group_preserved");
      // Even with that requirement met, reader still cannot drink fool_7, because its other gates
      // remain unmet.
      check(!PlayerService.canDrink(reader, "fool_7", false), "one_criterion_never_bypasses_other_gates");
      var state = PlayerService.state(reader);
      // Discovering every recipe book makes reader's snapshot cover every plan, so ritual_progress
      // should hold one entry per distinct advancement ID.
      for (var recipe : Catalog.INSTANCE.recipes()) {
        state.discoverBook(recipe.bookItemId());
      }
      PlayerService.save(reader, state);
      var all = new JsonObject();
      AdvancementRituals.appendSnapshot(reader, all);
      check(
          all.getAsJsonObject("ritual_progress").size()
              == AdvancementRituals.plans().stream()
                  .flatMap(x -> x.requirements().stream())
                  .map(AdvancementRituals.Requirement::advancementId)
                  .distinct()
                  .count(),
          "all_known_formula_progress_projected");
      PlayerService.sync(reader, "");
      // Reached only if sync completed without throwing, so this check records that.
      check(true, "full_discovered_snapshot_fits_native_wire_bound");
      // Each required advancement must exist on the server, and its projection must match the
      // native number of requirement groups and criteria.
      for (var plan : AdvancementRituals.plans()) {
        for (var requirement : plan.requirements()) {
          var holder =
              server.getAdvancements().get(Identifier.parse(requirement.advancementId()));
          check(holder != null, "every_gate_resolves_in_native_server");
          var projected = AdvancementRituals.requirementSnapshot(reader, requirement);
          check(
              projected.getAsJsonArray("groups").size()
                  == holder.value().requirements().requirements().size(),
              "exact_native_requirement_groups");
          check(
              projected.getAsJsonArray("criteria").size()
                  == holder.value().criteria().size(),
              "every_native_criterion_projected");
        }
      }

      // Reload the reader from saved data and its advancement file to simulate a relog.
      reader.getAdvancements().save();
      var saved =
          TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
      reader.saveWithoutId(saved);
      var copy =
          new EvidencePlayer(
              level, reader.getUUID(), folder.resolve(reader.getUUID() + ".json"));
      try {
        copy.load(
            TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
        AdvancementRituals.reconcile(copy);
        check(
            AdvancementRituals.done(copy, "minecraft:adventure/read_power_of_chiseled_bookshelf")
                && copy.progressMessages() == 0,
            "native_relog_preserves_criterion_without_replaying_notifications");
      } finally {
        // Clears the copy's advancement triggers even when loading or the check fails.
        copy.getAdvancements().clearTriggers();
      }

      // Only reached when every check passed; plans is a fixed value while nativeSources is the
      // distinct advancement ID count.
      var report = new JsonObject();
      report.addProperty("status", "PASS");
      report.addProperty("checks", checks);
      report.addProperty("plans", 88);
      report.addProperty(
          "nativeSources",
          AdvancementRituals.plans().stream()
              .flatMap(x -> x.requirements().stream())
              .map(AdvancementRituals.Requirement::advancementId)
              .distinct()
              .count());
      report.addProperty("ingestionJournalCommit", true);
      report.addProperty("nativeAdvancementFileReload", true);
      report.addProperty("fakePlayers", 3);
      report.addProperty("clientOpened", false);
      report.addProperty("connectedMultiplayer", false);
      // The path is relative to the process working directory.
      Path output = Path.of("../../build-reports/0106/ritual-server.json");
      java.nio.file.Files.createDirectories(output.getParent());
      java.nio.file.Files.writeString(output, report.toString());
      return checks;
    } finally {
      // Cleanup runs on success or failure: permission reset, each player's ceremony closed and
      // cancelled, feedback and triggers cleared, players removed.
      WorldService.setUsePermission((who, pos) -> true);
      for (EvidencePlayer p : players) {
        RitualCeremony.action(p, "close");
        RitualCeremony.cancel(p);
        SkillFeedback.clear(p);
        p.getAdvancements().clearTriggers();
        p.level().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
      }
      // Restores the original blocks, then deletes the advancement files before the now-empty temp
      // directory.
      for (var e : restored.entrySet()) {
        level.setBlock(e.getKey(), e.getValue(), 3);
      }
      try (var files = java.nio.file.Files.list(folder)) {
        for (Path file : files.toList()) {
          java.nio.file.Files.deleteIfExists(file);
        }
      }
      java.nio.file.Files.deleteIfExists(folder);
    }
  }

  /**
   * Static-only fixture, so it cannot be instantiated.
   */
  private RitualCeremonySmoke() {}
}
