/*
 * Runs an end-to-end server check of the four Whisper Arts skills against real world objects: a
 * placed renewable source node, spawned wild Beyonder NPCs, a native Potion Altar and the player's
 * own inventory. Each scenario calls ready to reset the player to a Hanged Man sequence and bind
 * one skill, then aims, casts and advances ticks through the fixture. It asserts spirituality,
 * sanity, offering counts and the whispers snapshot after each step. The scenarios share one
 * fixture, node, NPC and altar, so their order matters: archive depth, recovery windows and the
 * altar carry over from one to the next. The run ends by writing a PASS report and returning the
 * fixture's check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarBlock;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/** Executable server proof for the four Whisper Arts ({@code 0640}). */
public final class WhisperArtsSmoke {
  private WhisperArtsSmoke() {}

  /**
   * Readies the fixture at the given rank, then overwrites the character with an admin Hanged Man
   * sequence of that rank. It runs one runtime tick before binding the skill id, so the new state
   * is in effect when the binding is checked.
   */
  static void ready(SeaFixture f, int rank, String id) {
    f.ready(rank, "");
    PlayerService.save(f.p, CharacterState.adminSequence("hanged_man", rank));
    RevampRuntime.tick(f.p);
    f.bind(id);
  }

  /**
   * Returns only the "whispers" sub-object that WhisperArts.snapshot writes. Gson's
   * getAsJsonObject yields null if snapshot did not write that key.
   */
  static JsonObject data(SeaFixture f) {
    JsonObject o = new JsonObject();
    WhisperArts.snapshot(f.p, o);
    return o.getAsJsonObject("whispers");
  }

  /**
   * Encodes the player's last archived whisper component to JSON text, so checks can search for
   * translation keys with contains. getOrThrow throws if encoding fails.
   */
  static String last(SeaFixture f) throws Exception {
    return ComponentSerialization.CODEC
        .encodeStart(JsonOps.INSTANCE, WhisperArchive.lastForSmoke(f.p))
        .getOrThrow()
        .toString();
  }

  /**
   * Places a fresh altar block with full update flags, then checks the block entity type before
   * casting it. Calling this again at the same position replaces the earlier block entity with a
   * new one.
   */
  static PotionAltarEntity altar(SeaFixture f, BlockPos pos) {
    f.l.setBlock(pos, LotmMod.ALTAR.get().defaultBlockState(), Block.UPDATE_ALL);
    f.ck(f.l.getBlockEntity(pos) instanceof PotionAltarEntity, "native Potion Altar entity");
    return (PotionAltarEntity) f.l.getBlockEntity(pos);
  }

  /**
   * Puts three copper in slot 9 and three wheat in slot 10. setItem overwrites, so each call
   * resets both counts to 3 whatever an earlier scenario consumed.
   */
  static void offerings(SeaFixture f) {
    f.p.getInventory().setItem(9, new ItemStack(Items.COPPER_INGOT, 3));
    f.p.getInventory().setItem(10, new ItemStack(Items.WHEAT, 3));
  }

  static void aim(SeaFixture f, BlockPos at) {
    f.aim(Vec3.atCenterOf(at));
  }

  /**
   * Spawns a Hanged Man wild Beyonder at the given rank with AI disabled, so it stays exactly at
   * the fixture origin plus (x, 0, z). It registers the NPC in the fixture's actors and refreshes
   * the visible area.
   */
  static WildBeyonderEntity wild(SeaFixture f, int rank, double x, double z) {
    WildBeyonderEntity m = WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
    m.configure("hanged_man", rank, 0, false);
    m.setNoAi(true);
    m.snapTo(f.at.add(x, 0, z));
    f.l.addFreshEntity(m);
    f.actors.add(m);
    f.area.ensureVisible();
    return m;
  }

  public static int run(MinecraftServer server) throws Exception {
    // All scenarios share this fixture, and try-with-resources closes it even when an exception
    // escapes.
    try (SeaFixture f = new SeaFixture(server, 20160)) {
      f.ck(WhisperArts.ids().size() == 4, "four separate Suppliant/Listener executors");
      // A Sequence 9 Hanged Man must not have the Close module yet.
      f.ck(
          !RevampModules.acquired(
              CharacterState.adminSequence("hanged_man", 9), "revamp_hanged_man_fechar"),
          "dedicated safety hotbar skill starts at Listener; Sequence 9 still has free G/Backspace exit");
      // Each module's own sequence must unlock it for Hanged Man, and a Fool Sequence 5 must not
      // unlock it.
      for (String id : WhisperArts.ids()) {
        int rank = RevampModules.get(id).sequence();
        f.ck(
            RevampModules.acquired(CharacterState.adminSequence("hanged_man", rank), id),
            "own rank unlocks " + id);
        f.ck(
            !RevampModules.acquired(CharacterState.adminSequence("fool", 5), id),
            "no cross-Pathway shortcut " + id);
      }

      // Takes the first catalogued tier-9 plant expansion node. orElseThrow aborts the run if the
      // catalog has none.
      ExpansionWorldCatalog.Source source =
          ExpansionWorldCatalog.INSTANCE.sources().stream()
              .filter(s -> s.expansionNode() && s.tier() == 9 && s.kind().equals("plant"))
              .findFirst()
              .orElseThrow();
      // The node sits five blocks along Z from the base, and later guidance is checked against
      // this Z coordinate.
      BlockPos nodeAt = f.base.offset(0, 0, 5);
      f.l.setBlock(
          nodeAt,
          ExpansionContent.SOURCES.get(source.ingredientId()).get().defaultBlockState(),
          Block.UPDATE_ALL);
      ExpansionSourceEntity node = (ExpansionSourceEntity) f.l.getBlockEntity(nodeAt);
      // Gives the placed node its natural initial state so it can be heard, harvested and located
      // like a world-generated node.
      node.initializeNatural();

      // Unknown origin is refused before any charge.
      ready(f, 8, "revamp_hanged_man_escuta");
      // Aims just above the bottom centre of the node block. The same aim point is reused for
      // every node read below.
      f.aim(Vec3.atBottomCenterOf(nodeAt).add(0, 0.12, 0));
      double sp = f.sp();
      f.cast();
      // The offhand is still empty here, so the ingredient is unidentified and Listener must
      // refuse before taking any spirituality.
      f.ck(!WhisperArts.busy(f.p), "unknown ingredient refused before channel");
      f.near(f.sp(), sp, "unknown origin never charges");

      // Origin Sense: exact entry/upkeep, free exit and a private outline only.
      ready(f, 9, "revamp_hanged_man_segredo");
      WildBeyonderEntity npc = wild(f, 9, 3, 3);
      f.aim(Vec3.atBottomCenterOf(nodeAt).add(0, 0.12, 0));
      sp = f.sp();
      f.cast();
      // Origin Sense: entry costs 1 SP. After 20 ticks the total is 1.25, so upkeep for that
      // second is 0.25.
      f.ck(data(f).get("sense").getAsBoolean(), "native hotbar starts private secret sight");
      f.near(f.sp(), sp - 1, "sense exact entry cost");
      JsonObject glow = new JsonObject();
      WhisperArts.snapshot(f.p, glow);
      f.ck(
          glow.getAsJsonArray("secretGlows").size() == 1,
          "only compatible visible spiritual creature appears in observer payload");
      // The snapshot must list exactly one glowing creature and one block cue, the nearby rank-9
      // NPC and the aimed node.
      f.ck(
          glow.getAsJsonArray("secretBlocks").size() == 1,
          "aimed physical mystical node gets bounded block cue");
      f.ck(
          !npc.hasEffect(MobEffects.GLOWING) && !npc.isCurrentlyGlowing(),
          "private outline does not mutate server glow or expose source to everyone");
      f.ticks(20);
      f.near(f.sp(), sp - 1.25, "sense exact upkeep");
      sp = f.sp();
      // A second cast while sense is active closes it, and the closing cast must not cost
      // anything.
      f.cast();
      f.near(f.sp(), sp, "sense exit is free during cooldown");

      // Source knowledge, spirituality, sanity exposure and repeat rules.
      ready(f, 8, "revamp_hanged_man_escuta");
      // Holding the node's own ingredient in the offhand is what identifies the source for
      // Listener.
      f.p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(LotmMod.item(source.ingredientId())));
      f.aim(Vec3.atBottomCenterOf(nodeAt).add(0, 0.12, 0));
      sp = f.sp();
      double sanity = OccultService.state(f.p).sanity;
      f.cast();
      f.ck(WhisperArts.busy(f.p), "identified physical source begins listening");
      f.near(f.sp(), sp - 2.8, "Listener uses origin Sequence 8 cost");
      f.p.snapTo(f.p.position().add(0.15, 0, 0));
      f.p.setYRot(180);
      // The player moves and turns before these 40 ticks to show neither breaks the channel. The
      // SP total of 3.92 is the 2.8 entry plus 1.12 upkeep over the two seconds.
      f.ticks(40);
      f.ck(
          !WhisperArts.busy(f.p),
          "two-second chosen exposure ends automatically despite movement/turning");
      f.near(f.sp(), sp - 3.92, "initial plus two real upkeep payments");
      f.near(
          OccultService.state(f.p).sanity, sanity - 0.5, "first fragment applies announced sanity exposure");
      f.ck(last(f).contains("node.identity"), "persisted clue is actual identified ingredient");
      // Archive key for a block source: the dimension identifier plus the packed long block
      // position.
      String identity = f.l.dimension().identifier() + ":" + nodeAt.asLong();
      WhisperArchive.Heard heard = WhisperArchive.heard(f.p, identity);
      f.ck(heard != null && heard.depth() == 1, "native archive stores first source receipt");
      // Clearing and querying again must return the same fingerprint; per the check message, the
      // clear forces a reload from the saved archive.
      WhisperArchive.clear(f.p);
      f.ck(
          WhisperArchive.heard(f.p, identity).fingerprint().equals(heard.fingerprint()),
          "actual disk archive reload retains unique source event fingerprint");
      f.aim(Vec3.atBottomCenterOf(nodeAt).add(0, 0.12, 0));
      sp = f.sp();
      f.cast();
      f.near(
          f.sp(),
          sp,
          "same unchanged source depth cannot be paid/read repeatedly");
      // While the 240-tick per-source recovery runs, this cast must start nothing.
      f.aux();
      f.cast();
      f.ck(!WhisperArts.busy(f.p), "deeper stage still respects twelve-second per-source recovery");

      // 241 ticks is one past the twelve-second recovery of 240 ticks, so the next read is
      // allowed.
      f.ticks(241);
      f.aim(Vec3.atBottomCenterOf(nodeAt).add(0, 0.12, 0));
      sanity = OccultService.state(f.p).sanity;
      f.cast();
      // The waits grow with depth: 40 ticks for stage one, 80 for stage two, 120 for stage three.
      // The second stage costs 1.0 sanity, and the already-known first stage adds nothing.
      f.ticks(80);
      f.ck(last(f).contains("node.ready"), "second stage reads actual native renewable readiness");
      f.near(
          OccultService.state(f.p).sanity,
          sanity - 1.0,
          "already-known first stage cannot inflict duplicate stage pressure");
      f.ck(WhisperArchive.heard(f.p, identity).depth() == 2, "deeper observation persists in same identity");
      f.ticks(241);
      f.aux();
      f.aim(Vec3.atBottomCenterOf(nodeAt).add(0, 0.12, 0));
      f.cast();
      f.ticks(120);
      f.ck(last(f).contains("node.formula"), "third fragment provides actual material Pathway/Sequence affiliation");
      f.ck(WhisperArchive.heard(f.p, identity).depth() == 3, "three actual source tiers retained");

      f.bind("revamp_hanged_man_segredo");
      sp = f.sp();
      // With the sense skill bound, the auxiliary action replays saved fragments and must not
      // change SP.
      f.aux();
      f.near(f.sp(), sp, "G replay of saved fragments is consultation without payment");
      // Harvesting resets the node's age and advances its cycle. That changes its event identity,
      // so after recovery a fresh observation is allowed.
      node.harvestNow(f.p, InteractionHand.MAIN_HAND);
      f.ck(node.cycle() > 0 && node.age() == 0, "ordinary real harvest changes source event identity");
      f.ticks(241);
      f.bind("revamp_hanged_man_escuta");
      f.aim(Vec3.atBottomCenterOf(nodeAt).add(0, 0.12, 0));
      sp = f.sp();
      f.cast();
      f.ck(WhisperArts.busy(f.p), "real new source cycle can provide a fresh observation");
      // Aux during an active channel closes it and sets sealedTicks to 60. SP stays at sp minus
      // 2.8 because no refund is made.
      f.aux();
      f.ck(
          !WhisperArts.busy(f.p) && data(f).get("sealedTicks").getAsInt() == 60,
          "G closes an active channel freely before ordinary secondary busy gate");
      f.near(f.sp(), sp - 2.8, "early cancellation does not invent a resource refund");

      // Dynamic creature source: readable target, destructive interruption, valid lease.
      ready(f, 8, "revamp_hanged_man_escuta");
      npc.snapTo(f.at.add(0, 0, 4));
      f.aim(npc.getEyePosition());
      sanity = OccultService.state(f.p).sanity;
      f.cast();
      f.ck(WhisperArts.busy(f.p), "visible equal/weaker spiritual NPC is a useful independent source");
      // One point of generic damage must end the channel, and no fragment means no sanity loss.
      f.p.hurtServer(f.l, f.l.damageSources().generic(), 1);
      f.ck(!WhisperArts.busy(f.p), "actual health damage interrupts unsafe listening");
      f.near(OccultService.state(f.p).sanity, sanity, "no fragment means no fabricated exposure");

      ready(f, 8, "revamp_hanged_man_escuta");
      // A rank-5 NPC is stronger than the rank-8 listener, so the cast is refused before payment.
      WildBeyonderEntity strong = wild(f, 5, 0, 4);
      f.aim(strong.getEyePosition());
      sp = f.sp();
      f.cast();
      f.ck(!WhisperArts.busy(f.p), "stronger Sequence blocks detailed soul-source reading");
      f.near(f.sp(), sp, "rank refusal before payment");
      // Moves the strong NPC away so only the weaker NPC is in the line of aim for the next casts.
      strong.snapTo(f.at.add(13, 0, 13));
      npc.snapTo(f.at.add(0, 0, 4));
      // Sets the NPC's anti-divination timestamp 200 ticks into the future; the key is removed
      // after the check.
      npc.getPersistentData().putLong("lotm_anti_divination_until", f.clock.getGameTime() + 200);
      f.aim(npc.getEyePosition());
      f.cast();
      f.near(f.sp(), sp, "real anti-divination hides signal before charge");
      npc.getPersistentData().remove("lotm_anti_divination_until");
      ready(f, 8, "revamp_hanged_man_escuta");
      npc.snapTo(f.at.add(0, 0, 4));
      f.aim(npc.getEyePosition());
      f.cast();
      f.ck(WhisperArts.busy(f.p), "new source lease active");
      // Silences the player for 200 ticks and spends all spirituality, so the Close skill is
      // tested with no resources and an active silence. The test then expects SP to stay exactly
      // 0.
      f.p.getPersistentData().putLong("lotm_spell_silence_until", f.clock.getGameTime() + 200);
      CharacterState c = PlayerService.state(f.p);
      c.spendSpirituality(c.spirituality());
      PlayerService.save(f.p, c);
      f.bind("revamp_hanged_man_fechar");
      f.cast();
      f.ck(
          !WhisperArts.busy(f.p) && data(f).get("sealedTicks").getAsInt() == 60,
          "dedicated Close works under silence and exhaustion");
      f.near(f.sp(), 0, "safety exit is entirely free");

      // Suppliant + Focus: movement preserves, early cancel is free, altar body invalidates, success locates.
      ready(f, 8, "revamp_hanged_man_suplica");
      BlockPos altarAt = f.base.offset(0, 0, 3);
      PotionAltarEntity altar = altar(f, altarAt);
      aim(f, altarAt);
      sp = f.sp();
      f.cast();
      // Suppliant without any offering in inventory must refuse and charge nothing.
      f.ck(!WhisperArts.busy(f.p), "missing actual offering refused");
      f.near(f.sp(), sp, "missing offering no charge");
      offerings(f);
      sanity = OccultService.state(f.p).sanity;
      f.cast();
      f.ck(WhisperArts.busy(f.p), "learned recipient prayer begins native preparation");
      // Preparation lasts 100 ticks: after 99 nothing is charged or consumed. The final tick below
      // commits 4 SP, 1 sanity and one copper and one wheat.
      f.ticks(99);
      f.near(
          f.p.getInventory().countItem(Items.COPPER_INGOT),
          3,
          "offering is not consumed in advance");
      f.near(f.sp(), sp, "SP payment waits for prayer commitment");
      f.p.snapTo(f.p.position().add(0.1, 0, 0));
      f.p.setYRot(150);
      f.ticks(1);
      f.ck(
          data(f).get("ward").getAsBoolean(),
          "moving and turning preserve completed physical prayer focus");
      f.near(f.sp(), sp - 4, "Quiet Focus exact price");
      f.near(
          OccultService.state(f.p).sanity, sanity - 1.0, "registered recipient cost is actual sanity, not generic Resistance");
      f.near(f.p.getInventory().countItem(Items.COPPER_INGOT), 2, "one real copper offering committed");
      f.near(f.p.getInventory().countItem(Items.WHEAT), 2, "one real wheat offering committed");
      // With the focus active, an environmental strain of 2 is reduced to 1.
      f.near(WhisperArts.environmentalStrain(f.p, 2), 1, "focus halves only explicitly environmental exposure");
      f.ck(
          f.l.getEntity(data(f).get("focus").getAsInt()) instanceof Interaction,
          "protective focus is an actual damageable interaction entity");
      BlockPos curse = f.base.offset(2, 0, 0);
      f.l.setBlock(curse, Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
      // Crying obsidian two blocks from the base produces an ambient hazard of 0.4.
      f.near(OccultService.hazard(f.p), 0.4, "real tagged curse generates native ambient exposure");
      sanity = OccultService.state(f.p).sanity;
      // Rounds tickCount up to the next multiple of 20, for example 37 becomes 40 and 40 becomes
      // 60. The asserted loss of 0.2, half the hazard, relies on this manual occult tick applying
      // the hazard.
      f.p.tickCount = (f.p.tickCount / 20 + 1) * 20;
      OccultService.tick(f.p);
      f.near(
          OccultService.state(f.p).sanity,
          sanity - 0.2,
          "actual occult server tick applies focus reduction to ambient hazard");
      sanity = OccultService.state(f.p).sanity;
      // Direct madness of 4 must cost the full 4 sanity; the focus only reduces environmental
      // exposure.
      OccultService.madness(f.p, "visionary_7_frenesi", 4);
      f.near(
          OccultService.state(f.p).sanity,
          sanity - 4.0,
          "direct hostile mental damage is not reduced by environmental focus");
      // Removes the curse block so it does not affect later scenarios.
      f.l.setBlock(curse, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
      f.bind("revamp_hanged_man_fechar");
      f.cast();
      f.ck(
          data(f).get("ward").getAsBoolean(),
          "closing voluntary listening does not pretend to erase an already consecrated focus");
      Entity handle = f.l.getEntity(data(f).get("focus").getAsInt());
      // Posts a real attack event at the focus entity. The handler is expected to cancel the
      // attack and drop the ward, after which strain 2 stays 2.
      AttackEntityEvent cut = new AttackEntityEvent(f.p, handle);
      NeoForge.EVENT_BUS.post(cut);
      f.ck(
          cut.isCanceled() && !data(f).get("ward").getAsBoolean(),
          "native attack destroys the physical focus");
      f.near(
          WhisperArts.environmentalStrain(f.p, 2),
          2,
          "destroyed focus leaves no invulnerability or lingering reduction");

      ready(f, 9, "revamp_hanged_man_suplica");
      offerings(f);
      aim(f, altarAt);
      sp = f.sp();
      f.cast();
      f.ticks(50);
      // Aux at 50 of 100 ticks cancels before commitment: no SP spent, and copper stays at 3.
      f.aux();
      f.ck(!WhisperArts.busy(f.p), "G cancels own prayer before commitment");
      f.near(f.sp(), sp, "cancelled preparation has no SP charge");
      f.near(f.p.getInventory().countItem(Items.COPPER_INGOT), 3, "cancelled preparation preserves actual offering");

      ready(f, 9, "revamp_hanged_man_suplica");
      offerings(f);
      aim(f, altarAt);
      f.cast();
      // Destroying the altar mid-preparation and placing a new one creates a different block
      // entity. The prayer must fail without charging even though an altar again stands at the
      // same position.
      f.l.setBlock(altarAt, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
      altar = altar(f, altarAt);
      sp = f.sp();
      f.ticks(100);
      f.ck(
          !data(f).get("ward").getAsBoolean(),
          "replacing the altar cannot retain authority from destroyed original body");
      f.near(f.sp(), sp, "replaced altar cannot commit payment");

      ready(f, 9, "revamp_hanged_man_suplica");
      offerings(f);
      f.p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(LotmMod.item(source.ingredientId())));
      // With the node's sample in the offhand, aux sets up the known-sample supplication, which
      // costs 6 SP instead of the 4 of the focus prayer.
      f.aux();
      aim(f, altarAt);
      sp = f.sp();
      f.cast();
      f.ticks(100);
      f.near(f.sp(), sp - 6.0, "known-sample source supplication exact price");
      f.ck(
          data(f).has("guidance") && data(f).getAsJsonObject("guidance").get("z").getAsInt() == nodeAt.getZ(),
          "response gives exact actually placed source coordinates, even behind altar");
      f.near(f.p.getOffhandItem().getCount(), 1, "physical sample is never spent as the offering");
      f.near(f.p.getInventory().countItem(Items.WHEAT), 2, "successful answer consumes one real offering");
      // Removes the node so the same request has no real target. It must give no guidance, yet
      // still consume the wheat reset to 3 by offerings.
      f.l.setBlock(nodeAt, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
      ready(f, 9, "revamp_hanged_man_suplica");
      offerings(f);
      f.p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(LotmMod.item(source.ingredientId())));
      f.aux();
      aim(f, altarAt);
      f.cast();
      f.ticks(100);
      f.ck(!data(f).has("guidance"), "stale world anchor cannot invent coordinates after source removal");
      f.near(f.p.getInventory().countItem(Items.WHEAT), 2, "unanswered accepted prayer still consumes announced offering");

      // Incomplete ritual evidence from the same native altar.
      ready(f, 8, "revamp_hanged_man_escuta");
      // Loads the altar with only the Sequence 8 recipe book and one Characteristic. The clue must
      // report missing inputs and never report a ready brew.
      Catalog.Recipe recipe =
          Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("hanged_man_8").recipeId());
      altar.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
      altar.setItem(1, OccultContent.characteristic("hanged_man", 8));
      f.aux();
      aim(f, altarAt);
      f.cast();
      f.ticks(80);
      f.ck(
          last(f).contains("altar.missing") && last(f).contains("altar.characteristic"),
          "one Characteristic cannot falsely satisfy all four ingredients");
      f.ck(
          !last(f).contains("altar.inputs_ready"),
          "altar clue never reports an impossible brew as ready");

      // Recipient ritual knowledge must be learned before supplication.
      ready(f, 9, "revamp_hanged_man_suplica");
      // A fresh state that only ingested hanged_man_9 has not learned the recipient formula, so
      // supplication must refuse without charging.
      CharacterState unlearned = CharacterState.newState();
      unlearned.ingestRisky("hanged_man_9");
      PlayerService.save(f.p, unlearned);
      f.bind("revamp_hanged_man_suplica");
      offerings(f);
      aim(f, altarAt);
      sp = f.sp();
      f.cast();
      f.ck(
          !WhisperArts.busy(f.p),
          "suppliant cannot invoke a recipient ritual before learning the physical formula");
      f.near(f.sp(), sp, "unlearned source knowledge never charges");

      ready(f, 9, "revamp_hanged_man_segredo");
      f.cast();
      // Denies world use permission for one tick to show active sense authority is dropped. It is
      // then restored to true so the registry check and report are not affected.
      WorldService.setUsePermission((p, b) -> false);
      f.ticks(1);
      f.ck(!WhisperArts.sustained(f.p), "lost world permission clears temporary source authority");
      WorldService.setUsePermission((p, b) -> true);
      // Confirms all four Whisper Arts ids are present in the executable module registry.
      f.ck(RevampModules.ids().containsAll(WhisperArts.ids()), "four modules join executable registry only after runtime integration");

      // The report records the fixed status, the fixture's check count and the scenario groups
      // covered. It is written under build-reports with parent directories created first.
      JsonObject report = new JsonObject();
      report.addProperty("status", "PASS");
      report.addProperty("checks", f.checks);
      report.addProperty("modules", 4);
      report.addProperty("realSourcesAndKnowledge", true);
      report.addProperty("durableObservationReceipts", true);
      report.addProperty("physicalOfferingsAndAmbientProtection", true);
      report.addProperty("safeExitAndAuthority", true);
      report.addProperty("clientOpened", false);
      Path out = Path.of("build-reports/0640/whisper-server.json");
      Files.createDirectories(out.getParent());
      Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
      return f.checks;
    }
  }
}
