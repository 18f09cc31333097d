/*
 * Runs an end-to-end server-side check of the notarial document module. The notary f.p casts the
 * pact ability and walks the native choice menus to pick two parties, a clause, a five-minute
 * deadline and a penalty, then receives one paper item whose archive is written as JSON under the
 * player's storage root. Helpers move that paper between hands so each party signs, the notary
 * authenticates, and a two-step shift confirmation settles it, with the archive file reread after
 * each step. run drives every clause once, then edge cases, writes a JSON report and returns the
 * fixture's check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;

/** Native-server proof for notarial terms, nonces, custody, sealing and settlement. */
public final class NotarialPactsSmoke {
   /**
    * Pairs the archive UUID read from the paper's token with the exact ItemStack instance, so
    * later checks can compare identity and inspect the same stack's components.
    */
   private record Document(UUID id, ItemStack paper) {
   }

   /**
    * Resets the fixture, notary and both probes to a known baseline; every scene calls it before
    * issuing, because earlier scenes leave damage, effects, inventory and changed sequences
    * behind.
    */
   private static void ready(final SeaFixture f, final SeaFixture.Probe first, final SeaFixture.Probe second) {
      f.ready(6, "");
      // Moves the clock forward 1000 ticks so each scene starts at a fresh game time, away from
      // deadlines set by earlier documents.
      f.clock.setGameTime(f.clock.getGameTime() + 1_000L);
      // Gives the notary sequence 6 on the sun path, while the parties below get sequence 8 on the
      // door path; the resistance scene later lowers one party to 5.
      PlayerService.save(f.p, CharacterState.adminSequence("sun", 6));
      f.bind("revamp_sol_pacto");
      f.p.pvp = true;
      f.p.setSprinting(false);
      // Both parties get the same cleanup; without clearing runtime state, inventory and effects,
      // penalties from the previous clause would leak into the next health or effect assertions.
      for (final SeaFixture.Probe q : List.of(first, second)) {
         RevampRuntime.clear(q);
         q.getInventory().clearContent();
         q.removeAllEffects();
         q.setGameMode(GameType.SURVIVAL);
         PlayerService.save(q, CharacterState.adminSequence("door", 8));
         q.pvp = true;
         f.fresh(q);
         q.setShiftKeyDown(false);
      }
      // Places the parties two blocks either side of the notary, close enough to pass the range
      // checks that the 80-block move later fails.
      first.snapTo(f.at.x + 2.0D, f.at.y, f.at.z, 0.0F, 0.0F);
      second.snapTo(f.at.x - 2.0D, f.at.y, f.at.z, 0.0F, 0.0F);
      f.area.ensureVisible();
   }

   /**
    * Completes one menu step and proves three things: a nonce exists, the server accepts it once,
    * and the same nonce is refused on a second use.
    */
   private static void choose(final SeaFixture f, final ServerPlayer p, final String choice) {
      String nonce = InteractionMenus.nonce(p);
      f.ck(!nonce.isEmpty(), "native choice menu exists: " + choice);
      f.ck(InteractionMenus.select(p, nonce, choice), "server accepts authorized choice: " + choice);
      f.ck(!InteractionMenus.select(p, nonce, choice), "consumed menu nonce cannot replay: " + choice);
   }

   /**
    * Reads the archive straight from disk at solar-documents/<id>.json, so assertions see what was
    * persisted rather than in-memory state; it throws if the file is absent.
    */
   private static JsonObject archive(final ServerPlayer p, final UUID id) throws Exception {
      return JsonParser.parseString(Files
            .readString(RevampStorage.root(p).resolve("solar-documents/" + id + ".json"))).getAsJsonObject();
   }

   private static String status(final ServerPlayer p, final UUID id) throws Exception {
      return archive(p, id).get("status").getAsString();
   }

   /**
    * Runs the full hotbar issuing flow and returns the single token-bearing paper found in the
    * notary's inventory, after checking fee, escrow, slot 5 and hand placement.
    */
   private static Document issue(final SeaFixture f, final SeaFixture.Probe first, final SeaFixture.Probe second,
         final SolarDocuments.Clause clause, final SolarDocuments.Penalty penalty) {
      // Three plain papers sit in slot 5 as a control: the count there must still be 3 afterwards,
      // showing issuing does not draw on ordinary paper.
      f.p.getInventory().setItem(5, new ItemStack(Items.PAPER, 3));
      // Only the delivery clause needs a sample; three iron ingots in the offhand become the
      // recorded item and quantity.
      if (clause == SolarDocuments.Clause.DELIVERY) {
         f.p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_INGOT, 3));
      }
      final double before = f.sp();
      f.cast();
      final String initial = InteractionMenus.nonce(f.p);
      f.ck(!initial.isEmpty(), "hotbar opens actual document party selector");
      // A random UUID stands in for a forged nonce and must be rejected before the real one is
      // used.
      f.ck(!InteractionMenus.select(f.p, UUID.randomUUID().toString(), first.getUUID().toString()),
            "forged nonce cannot choose a party");
      // Choosing the notary's own UUID with the real nonce must fail, and because it fails the
      // nonce stays valid for the first real choice.
      f.ck(!InteractionMenus.select(f.p, initial, f.p.getUUID().toString()), "notary cannot be their own party");
      choose(f, f.p, first.getUUID().toString());
      choose(f, f.p, second.getUUID().toString());
      choose(f, f.p, clause.name());
      // Picks the deadline in minutes as the string 5; run later checks the archive stores minutes
      // 5 and that create refuses 6.
      choose(f, f.p, "5");
      choose(f, f.p, penalty.name());
      ItemStack paper = ItemStack.EMPTY;
      int count = 0;
      // Scans every inventory slot and counts stacks that carry a document token; exactly one must
      // exist, otherwise paper would still hold the last match.
      for (int i = 0; i < f.p.getInventory().getContainerSize(); ++i) {
         final ItemStack item = f.p.getInventory().getItem(i);
         if (SolarDocuments.token(item) != null) {
            paper = item;
            ++count;
         }
      }
      f.ck(count == 1, "one physical document issued by completed hotbar flow");
      f.ck(f.p.getInventory().getItem(5).getCount() == 3, "spiritual document leaves unrelated paper untouched");
      // The spirit drop must equal the module's listed cost, which rules out both a missed and a
      // double charge across the five menu steps.
      f.near(before - f.sp(), RevampModules.get("revamp_sol_pacto").cost(), "document charges its displayed fee exactly once");
      f.ck(PlayerService.state(f.p).pactReserved() == 0.0D, "new documents do not create legacy escrow");
      // Reference equality proves the issued stack itself sits in the main hand, not a copy of it.
      f.ck(paper == f.p.getMainHandItem(), "physical document occupies the empty selected hand");
      return new Document(Objects.requireNonNull(SolarDocuments.token(paper)), paper);
   }

   /**
    * Moves the same stack instance from one main hand to another, clearing the sender first so
    * only one holder has it.
    */
   private static void hand(final ServerPlayer from, final ServerPlayer to, final ItemStack paper) {
      from.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
      to.setItemInHand(InteractionHand.MAIN_HAND, paper);
   }

   /**
    * Drives signing and sealing, proving the notary cannot sign, authentication needs both
    * signatures, and only the original notary may authenticate.
    */
   private static void signAndSeal(final SeaFixture f, final SeaFixture.Probe first, final SeaFixture.Probe second,
         final Document doc) throws Exception {
      f.ck(!SolarDocuments.act(f.p, doc.id, "sign"), "notary cannot forge either signature");
      // Checked while the notary still holds the paper and no one has signed, before any transfer.
      f.ck(!SolarDocuments.act(f.p, doc.id, "authenticate"), "zero signatures cannot authenticate");
      hand(f.p, first, doc.paper);
      SolarDocuments.open(first);
      choose(f, first, "sign");
      f.ck(!SolarDocuments.act(first, doc.id, "sign"), "first party cannot sign twice");
      hand(first, f.p, doc.paper);
      f.ck(!SolarDocuments.act(f.p, doc.id, "authenticate"), "one signature cannot authenticate");
      hand(f.p, second, doc.paper);
      SolarDocuments.open(second);
      choose(f, second, "sign");
      // The second party holds the paper with two signatures, so this fails only because they are
      // not the notary.
      f.ck(!SolarDocuments.act(second, doc.id, "authenticate"), "party cannot impersonate the original notary");
      hand(second, f.p, doc.paper);
      SolarDocuments.open(f.p);
      choose(f, f.p, "authenticate");
      final JsonObject saved = archive(f.p, doc.id);
      // Requires exactly two entries in the signatures object, keyed by the two parties' UUID
      // strings.
      f.ck(saved.getAsJsonObject("signatures").size() == 2
            && saved.getAsJsonObject("signatures").has(first.getUUID().toString())
            && saved.getAsJsonObject("signatures").has(second.getUUID().toString()),
            "both real UUID signatures persist on disk");
      f.ck(status(f.p, doc.id).equals("ACTIVE"), "two signatures authenticate the persisted document");
      // Boolean.TRUE.equals also fails cleanly when the glint component is absent or null.
      f.ck(Boolean.TRUE.equals(doc.paper.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE)),
            "authenticated physical paper has its sealed presentation");
   }

   /**
    * Settlement needs two menu rounds while sneaking: the first only swaps in a confirmation menu
    * with a fresh nonce, and the second applies the action.
    */
   private static void settle(final SeaFixture f, final Document doc, final String action) throws Exception {
      f.p.setShiftKeyDown(true);
      SolarDocuments.open(f.p);
      final String first = InteractionMenus.nonce(f.p);
      choose(f, f.p, action);
      // Status is still ACTIVE between the rounds, which shows the first click changed nothing on
      // disk.
      f.ck(status(f.p, doc.id).equals("ACTIVE"), "first settlement click only opens explicit confirmation");
      f.ck(!first.equals(InteractionMenus.nonce(f.p)), "confirmation receives a new nonce");
      choose(f, f.p, action);
      f.p.setShiftKeyDown(false);
   }

   /**
    * Runs every scene in order against the shared fixture; any failing f.ck is expected to stop
    * the run, so reaching the report means all checks passed.
    */
   public static int run(final MinecraftServer server) throws Exception {
      try (SeaFixture f = new SeaFixture(server, 27136)) {
         final SeaFixture.Probe first = new SeaFixture.Probe(f.l, "DocumentFirst");
         final SeaFixture.Probe second = new SeaFixture.Probe(f.l, "DocumentSecond");
         // Each probe is spawned at the fixture origin and registered in f.actors, presumably so
         // the fixture can clean it up when closed.
         for (final SeaFixture.Probe q : List.of(first, second)) {
            q.snapTo(f.at);
            f.l.addNewPlayer(q);
            f.actors.add(q);
         }
         f.area.ensureVisible();
         ready(f, first, second);
         // Moves both parties 100 blocks away so the first cast finds no eligible party; no menu
         // must open and no spirit must be spent.
         first.snapTo(f.at.add(100.0D, 0.0D, 0.0D));
         second.snapTo(f.at.add(-100.0D, 0.0D, 0.0D));
         double spirit = f.sp();
         f.cast();
         f.ck(InteractionMenus.nonce(f.p).isEmpty(), "two absent parties cannot start a contract");
         f.near(f.sp(), spirit, "missing parties do not charge");
         ready(f, first, second);
         f.p.getInventory().setItem(5, new ItemStack(Items.PAPER, 3));
         spirit = f.sp();
         f.cast();
         // Closing at the first menu cancels setup: spirit and the three papers in slot 5 must be
         // unchanged.
         choose(f, f.p, "close");
         f.near(f.sp(), spirit, "closing preparation is free");
         f.ck(f.p.getInventory().getItem(5).getCount() == 3, "cancelled setup preserves paper");

         int clauseCount = 0;
         final JsonArray rows = new JsonArray();
         for (final SolarDocuments.Clause clause : SolarDocuments.Clause.values()) {
            ready(f, first, second);
            // Cycles through penalties by clause ordinal; for example, with three penalties,
            // clause ordinal 4 gets penalty index 4 % 3 = 1.
            final SolarDocuments.Penalty penalty =
                  SolarDocuments.Penalty.values()[clause.ordinal() % SolarDocuments.Penalty.values().length];
            final Document doc = issue(f, first, second, clause, penalty);
            JsonObject saved = archive(f.p, doc.id);
            f.ck(saved.get("clause").getAsString().equals(clause.name())
                  && saved.get("penalty").getAsString().equals(penalty.name())
                  && saved.get("minutes").getAsInt() == 5,
                  "selected terms survive native choice flow");
            if (clause == SolarDocuments.Clause.DELIVERY) {
               f.ck(saved.get("item").getAsString().equals("minecraft:iron_ingot")
                     && saved.get("quantity").getAsInt() == 3,
                     "delivery records actual offhand sample");
               f.ck(f.p.getOffhandItem().getCount() == 3, "document never consumes the delivery sample");
            }
            signAndSeal(f, first, second, doc);
            float health = first.getHealth();
            // Advances 6001 ticks, one past the five-minute deadline at 20 ticks per second (5 ×
            // 60 × 20 = 6000), to show passing the deadline alone changes neither status nor
            // health.
            f.clock.setGameTime(f.clock.getGameTime() + 6_001L);
            f.ck(status(f.p, doc.id).equals("ACTIVE") && first.getHealth() == health,
                  "deadline alone does not invent automatic enforcement");
            settle(f, doc, "break_first");
            f.ck(status(f.p, doc.id).equals("BROKEN"), "manual confirmed settlement persists");
            switch (penalty) {
               // Rebuke must lower health by at most 6 HP (6.01 allows float error) and never
               // below 1.
               case REBUKE -> f.ck(first.getHealth() < health
                     && first.getHealth() >= health - 6.01F
                     && first.getHealth() >= 1.0F, "rebuke applies bounded real damage");
               // Effect durations are in ticks: 600 is 30 seconds of glowing and 200 is 10 seconds
               // of weakness.
               case EXPOSURE -> f.ck(first.hasEffect(MobEffects.GLOWING)
                     && first.getEffect(MobEffects.GLOWING).getDuration() == 600,
                     "exposure gives its real tenable glow lease");
               case WEAKNESS -> f.ck(first.hasEffect(MobEffects.WEAKNESS)
                     && first.getEffect(MobEffects.WEAKNESS).getDuration() == 200,
                     "weakness applies its real finite effect");
               // Other penalties have no observable effect to check here; their scene still covers
               // the persisted status.
               default -> {
               }
            }
            health = first.getHealth();
            // A copy of the settled paper keeps the same token, so it tests that authority comes
            // from the archive's status, not from holding a paper.
            final ItemStack replay = doc.paper.copy();
            f.p.setItemInHand(InteractionHand.MAIN_HAND, replay);
            f.ck(!SolarDocuments.act(f.p, doc.id, "break_first") && !SolarDocuments.act(f.p, doc.id, "complete")
                  && first.getHealth() == health,
                  "copied paper cannot settle an archived contract twice");
            // break_first names the first party as responsible, and that UUID must be archived.
            f.ck(archive(f.p, doc.id).get("responsible").getAsString().equals(first.getUUID().toString()),
                  "responsible real party is archived");
            final JsonObject row = new JsonObject();
            row.addProperty("clause", clause.name());
            row.addProperty("penalty", penalty.name());
            row.addProperty("status", "PASS");
            rows.add(row);
            ++clauseCount;
         }

         ready(f, first, second);
         // A peace contract finished with complete must reach COMPLETED with no damage, even
         // though its penalty is rebuke.
         final Document completed = issue(f, first, second, SolarDocuments.Clause.PEACE, SolarDocuments.Penalty.REBUKE);
         signAndSeal(f, first, second, completed);
         float hp = first.getHealth();
         settle(f, completed, "complete");
         f.ck(status(f.p, completed.id).equals("COMPLETED") && first.getHealth() == hp,
               "peaceful confirmed completion causes no punishment");
         // At this point the archive says COMPLETED, so a repeated complete must be refused.
         f.ck(!SolarDocuments.act(f.p, completed.id, "complete"), "completion cannot replay after archive reload");

         ready(f, first, second);
         final Document guarded = issue(f, first, second, SolarDocuments.Clause.PROTECTION,
               SolarDocuments.Penalty.REBUKE);
         signAndSeal(f, first, second, guarded);
         hp = first.getHealth();
         // Denies use permission everywhere; breaking then must fail and leave the document
         // ACTIVE, so the same document serves the next guards.
         WorldService.setUsePermission((who, at) -> false);
         f.ck(!SolarDocuments.act(f.p, guarded.id, "break_first") && status(f.p, guarded.id).equals("ACTIVE")
               && first.getHealth() == hp, "protected target denies punishment without consuming the document");
         WorldService.setUsePermission((who, at) -> true);
         // Turning off the notary's PVP flag must also block punishment; each guard is reset
         // before testing the next.
         f.p.pvp = false;
         f.ck(!SolarDocuments.act(f.p, guarded.id, "break_first") && status(f.p, guarded.id).equals("ACTIVE"),
               "player PVP consent is enforced");
         f.p.pvp = true;
         first.setGameMode(GameType.CREATIVE);
         f.ck(!SolarDocuments.act(f.p, guarded.id, "break_first"), "creative players are not punishable");
         first.setGameMode(GameType.SURVIVAL);
         // Moves the first party 80 blocks away, beyond the 2-block placement used for normal
         // settlement.
         first.snapTo(f.at.add(80.0D, 0.0D, 0.0D));
         f.ck(!SolarDocuments.act(f.p, guarded.id, "break_first"), "out-of-range parties are not remotely punished");
         first.snapTo(f.at.add(2.0D, 0.0D, 0.0D));
         // Sets 4 HP and clears the invulnerability and damage cooldown timers, so the hit lands
         // now; up to 6 HP of damage from 4 must stop at 1 HP.
         first.setHealth(4.0F);
         first.setInvulnerableTime(0);
         first.damageCooldownTime = 0;
         settle(f, guarded, "break_first");
         f.near(first.getHealth(), 1.0D, "rebuke preserves at least one real HP");

         ready(f, first, second);
         final Document resisted = issue(f, first, second, SolarDocuments.Clause.PEACE, SolarDocuments.Penalty.WEAKNESS);
         signAndSeal(f, first, second, resisted);
         // Lowering the first party to sequence 5 makes it stronger than the notary's 6;
         // settlement still archives BROKEN, but no weakness is applied.
         PlayerService.save(first, CharacterState.adminSequence("door", 5));
         settle(f, resisted, "break_first");
         f.ck(status(f.p, resisted.id).equals("BROKEN") && !first.hasEffect(MobEffects.WEAKNESS),
               "stronger sequence resists punishment but settlement remains single-use");

         ready(f, first, second);
         // Calls create directly, skipping the menus, to test validation; there is no offhand
         // sample, so delivery must return null.
         f.p.getInventory().setItem(5, new ItemStack(Items.PAPER, 3));
         spirit = f.sp();
         f.ck(SolarDocuments.create(f.p, first.getUUID(), second.getUUID(), SolarDocuments.Clause.DELIVERY, 5,
               SolarDocuments.Penalty.REBUKE) == null,
               "delivery requires an actual offhand sample");
         f.ck(SolarDocuments.create(f.p, first.getUUID(), second.getUUID(), SolarDocuments.Clause.PEACE, 6,
               SolarDocuments.Penalty.REBUKE) == null,
               "unsupported deadline is rejected");
         // Both rejected calls must leave spirit unchanged, showing validation runs before the fee
         // is taken.
         f.near(f.sp(), spirit, "invalid terms reject before payment");
         // With the inventory emptied, no plain paper is needed to issue, and the fee drops by
         // exactly the module cost.
         f.p.getInventory().clearContent();
         f.ck(SolarDocuments.create(f.p, first.getUUID(), second.getUUID(), SolarDocuments.Clause.PEACE, 5,
               SolarDocuments.Penalty.REBUKE) != null,
               "empty inventory can issue a physical spiritual document");
         f.near(f.sp(), spirit - RevampModules.get("revamp_sol_pacto").cost(), "new document charges exactly once");
         // Builds paper whose custom data holds a random UUID under the token key, with no archive
         // file behind it, so acting on it must fail.
         final ItemStack forged = new ItemStack(Items.PAPER);
         final CompoundTag tag = new CompoundTag();
         final UUID fake = UUID.randomUUID();
         tag.putString("lotm_solar_document", fake.toString());
         forged.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
         f.p.setItemInHand(InteractionHand.MAIN_HAND, forged);
         f.ck(!SolarDocuments.act(f.p, fake, "authenticate"), "forged paper without an archive has no authority");
         // The same forged stack raised to two items must no longer yield a token, so a document
         // is only valid as a single item.
         forged.setCount(2);
         f.ck(SolarDocuments.token(forged) == null, "stacked contract papers are invalid");

         // The report records the run's results and scope flags; the scenes array holds one PASS
         // row per clause tested above.
         final JsonObject report = new JsonObject();
         report.addProperty("status", "PASS");
         report.addProperty("checks", f.checks);
         report.addProperty("modulesExercised", 1);
         report.addProperty("clauses", clauseCount);
         report.addProperty("nativeHotbarChoiceFlow", true);
         report.addProperty("nativeDamageAndEffects", true);
         report.addProperty("physicalPaperTransfer", true);
         report.addProperty("archiveRereadAndReplayProtection", true);
         report.addProperty("automaticEnforcement", false);
         report.addProperty("legacyEscrow", false);
         report.addProperty("realClientRendered", false);
         report.addProperty("connectedMultiplayer", false);
         report.add("scenes", rows);
         final Path out = Path.of("build-reports/0330/notarial-server.json");
         Files.createDirectories(out.getParent());
         Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
         System.out.println("NotarialPactsSmoke PASS checks=" + f.checks + " clauses=" + clauseCount);
         return f.checks;
      } finally {
         // Restores permissive use permission even when a check throws, so the deny-all hook set
         // in the protection scene does not outlast this run.
         WorldService.setUsePermission((who, at) -> true);
      }
   }

   private NotarialPactsSmoke() {
   }
}
