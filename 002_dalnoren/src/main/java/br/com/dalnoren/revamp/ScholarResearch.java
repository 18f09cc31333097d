/*
 * Lets a player who has the archive module study a formula book's recipe at an enchanting table,
 * holding the book in the main hand and a sample item in the off hand. It records whether that
 * sample is one of the recipe's inputs. A sneaking right-click starts or resumes a study kept per
 * player in STUDIES. The caller-driven tick then advances it by one step per game-time value until
 * 80 steps complete, writes a ResearchNotes entry and marks the book discovered. Broken inputs or
 * damage pause the study when the focus module is owned and drop it otherwise, and snapshot
 * exposes progress and stored notes as JSON.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.item.FormulaBookItem;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Deliberate ritual table study plus sequence-indexed contradiction notebook. */
public final class ScholarResearch {
  /**
   * Progress counts study steps toward 80. Resume is the earliest time a paused study may restart,
   * and last is the time of the latest step, so at most one step is taken per time value.
   */
  private static final class Study { final RevampRuntime.Context context; final String recipe, sample; final Item book, item; final BlockPos table; int progress; long resume, last; boolean paused;
    /**
     * The captured context is later checked against the player, and the table position is made
     * immutable so that a caller's mutable BlockPos cannot move it.
     */
    Study(ServerPlayer p, Catalog.Recipe recipe, Item book, Item item, BlockPos table) { context = RevampRuntime.Context.capture(p); this.recipe = recipe.id(); sample = BuiltInRegistries.ITEM.getKey(item).toString(); this.book = book; this.item = item; this.table = table.immutable(); last = RevampSupport.now(p); }
  }
  /**
   * Weak keys let an entry disappear once its player object is no longer referenced elsewhere.
   */
  private static final Map<ServerPlayer, Study> STUDIES = new WeakHashMap<>();
  public static void register() { NeoForge.EVENT_BUS.register(ScholarResearch.class); }
  public static Set<String> ids() { return Set.of("revamp_white_tower_arquivo", "revamp_white_tower_foco"); }
  private static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(Component.translatable("lotm.research." + key, args)); }
  /**
   * Returns true only for a running study, while sustained also counts a paused one.
   */
  public static boolean busy(ServerPlayer p) { var s = STUDIES.get(p); return s != null && !s.paused; }
  public static boolean sustained(ServerPlayer p) { return STUDIES.containsKey(p); }

  @SubscribeEvent public static void use(PlayerInteractEvent.RightClickBlock e) {
    // Returns without touching the event unless every precondition for a study attempt holds, so
    // ordinary table use is unaffected.
    if (e.getHand() != InteractionHand.MAIN_HAND || !(e.getEntity() instanceof ServerPlayer p) || !p.isShiftKeyDown() || !RevampModules.acquired(PlayerService.state(p), "revamp_white_tower_arquivo") || !(p.getMainHandItem().getItem() instanceof FormulaBookItem book) || book.sequenceId().isBlank() || !p.level().getBlockState(e.getPos()).is(Blocks.ENCHANTING_TABLE)) return;
    // Once the attempt is recognised, the click is consumed even if the checks below then refuse
    // it with a message.
    e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS);
    // 16 is the squared distance, so the table centre must be within 4 blocks.
    if (!RevampSupport.usable(p) || p.distanceToSqr(Vec3.atCenterOf(e.getPos())) > 16 || !WorldService.mayUse(p, e.getPos()) || RevampLaw.blocks(p, "revamp_white_tower_arquivo")) { say(p, "unavailable"); return; }
    // Loading the notes first means a player whose stored notes fail to parse can neither start
    // nor resume a study.
    try { ResearchNotes.load(p); } catch (RuntimeException damaged) { say(p, "damaged"); return; }
    Catalog.Recipe recipe = Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence(book.sequenceId()).recipeId());
    ItemStack sample = p.getOffhandItem(); if (sample.isEmpty()) { say(p, "sample"); return; }
    Study old = STUDIES.get(p);
    // Only a study with the same context, recipe, sample item, book and table is resumed. Any
    // difference falls through, and a new study replaces the old one.
    if (old != null && old.context.valid(p) && old.recipe.equals(recipe.id()) && old.item == sample.getItem() && old.book == book && old.table.equals(e.getPos())) {
      // Resuming requires the 40-tick wait to have passed. Feedback gets the remaining steps and
      // the message gets a percentage; for example, progress 40 shows 40 * 100 / 80 = 50.
      if (old.paused && RevampSupport.now(p) >= old.resume) { if (PlayerService.channeling(p)) { say(p, "unavailable"); return; } old.paused = false; old.last = RevampSupport.now(p); SkillFeedback.begin(p, "revamp_white_tower_arquivo", 80 - old.progress); say(p, "resumed", old.progress * 100 / 80); }
      else if (old.paused) say(p, "wait");
      return;
    }
    if (PlayerService.channeling(p)) { say(p, "unavailable"); return; }
    Study s = new Study(p, recipe, book, sample.getItem(), e.getPos()); STUDIES.put(p, s); SkillFeedback.begin(p, "revamp_white_tower_arquivo", 80); say(p, "started");
  }
  /**
   * Inputs stay valid only while the same book and sample are held and the table is within 4
   * blocks, loaded, still an enchanting table, usable, and reachable along a line to just above
   * its centre.
   */
  private static boolean inputs(ServerPlayer p, Study s) { return p.getMainHandItem().is(s.book) && p.getOffhandItem().is(s.item) && p.distanceToSqr(Vec3.atCenterOf(s.table)) <= 16 && p.level().hasChunkAt(s.table) && p.level().getBlockState(s.table).is(Blocks.ENCHANTING_TABLE) && WorldService.mayUse(p, s.table) && ArcaneGeometry.line(p, p.getEyePosition(), Vec3.atCenterOf(s.table).add(0, .51, 0)); }
  public static void tick(ServerPlayer p) {
    Study s = STUDIES.get(p); if (s == null) return;
    // Losing the context or the module, or being blocked by law or transfers, ends the study
    // outright instead of pausing it.
    if (!s.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), "revamp_white_tower_arquivo") || RevampLaw.blocks(p, "revamp_white_tower_arquivo") || RevampTransfers.blocked(p, "revamp_white_tower_arquivo")) { clear(p); return; }
    if (!inputs(p, s)) { pause(p, s); return; }
    // Comparing against last keeps progress at one step per time value, even if tick runs more
    // than once for the same time.
    if (s.paused || s.last == RevampSupport.now(p)) return; s.last = RevampSupport.now(p); s.progress++;
    // Progress is announced every 20 player ticks.
    if (p.tickCount % 20 == 0) say(p, "progress", s.progress * 100 / 80);
    if (s.progress < 80) return;
    // The sample matches when any recipe input resolves to the same Item instance. A failure
    // anywhere here, whether in catalog lookup or in loading or saving notes, clears the study and
    // reports damage.
    try { ResearchNotes n = ResearchNotes.load(p); Catalog.Recipe recipe = Catalog.INSTANCE.recipe(s.recipe); boolean matches = recipe.inputItemIds().stream().map(LotmMod::item).anyMatch(i -> i == s.item); n.remember(new ResearchNotes.Entry(s.recipe, s.sample, matches, RevampSupport.now(p))); n.save(p); CharacterState c = PlayerService.state(p); c.discoverBook(recipe.bookItemId()); PlayerService.save(p, c); STUDIES.remove(p); CastingFocus.clear(p); say(p, matches ? "confirmed" : "contradicted", new ItemStack(s.item).getHoverName()); SkillFeedback.success(p, "revamp_white_tower_arquivo", p.getEyePosition()); OccultService.sync(p, false, ""); }
    catch (RuntimeException invalid) { clear(p); say(p, "damaged"); }
  }
  /**
   * Without the focus module, pausing means losing the study. With it, the first pause sets a
   * 40-tick wait and clears the casting focus, and later calls while paused change nothing.
   */
  private static void pause(ServerPlayer p, Study s) { if (!RevampModules.acquired(PlayerService.state(p), "revamp_white_tower_foco")) { clear(p); return; } if (!s.paused) { s.paused = true; s.resume = RevampSupport.now(p) + 40; CastingFocus.clear(p); say(p, "bookmarked", s.progress * 100 / 80); } }
  /**
   * Only damage that actually reduced health counts. If the study survived the pause, its wait
   * restarts at 40 ticks, so repeated hits keep extending it.
   */
  @SubscribeEvent public static void damage(LivingDamageEvent.Post e) { if (e.getHealthDamage() <= 0 || !(e.getEntity() instanceof ServerPlayer p)) return; var s = STUDIES.get(p); if (s != null) { pause(p, s); if (STUDIES.containsKey(p)) s.resume = RevampSupport.now(p) + 40; } }
  public static void cancel(ServerPlayer p) { var s = STUDIES.get(p); if (s != null) pause(p, s); }
  /**
   * The focus is cleared only for a running study, because pause already cleared it for a paused
   * one.
   */
  public static void clear(ServerPlayer p) { var s = STUDIES.remove(p); if (s != null && !s.paused) CastingFocus.clear(p); }

  public static void snapshot(ServerPlayer p, JsonObject out) {
    if (!RevampModules.acquired(PlayerService.state(p), "revamp_white_tower_arquivo")) return;
    // waitTicks is 0 for a study that never paused, since resume stays 0. If stored notes fail to
    // parse, damaged is set and notes holds only the entries built before the failure. Each input
    // row lists a need of 1 beside ArcaneGeometry.count for that item.
    var d = new JsonObject(); Study s = STUDIES.get(p); d.addProperty("reading", s != null); d.addProperty("paused", s != null && s.paused); d.addProperty("progress", s == null ? 0 : s.progress); d.addProperty("waitTicks", s == null ? 0 : Math.max(0, s.resume - RevampSupport.now(p))); JsonArray notes = new JsonArray(); try { for (ResearchNotes.Entry entry : ResearchNotes.load(p).entries) { Catalog.Recipe recipe = Catalog.INSTANCE.recipe(entry.recipe()); var n = new JsonObject(); n.addProperty("sequence", recipe.sequenceId()); n.addProperty("sample", entry.sample()); n.addProperty("matched", entry.matched()); n.addProperty("at", entry.at()); n.addProperty("bookOwned", ArcaneGeometry.count(p, LotmMod.item(recipe.bookItemId())) > 0); JsonArray inputs = new JsonArray(); for (String id : recipe.inputItemIds()) { Item item = LotmMod.item(id); var row = new JsonObject(); row.addProperty("item", BuiltInRegistries.ITEM.getKey(item).toString()); row.addProperty("have", ArcaneGeometry.count(p, item)); row.addProperty("need", 1); inputs.add(row); } n.add("inputs", inputs); notes.add(n); } } catch (RuntimeException malformed) { d.addProperty("damaged", true); } d.add("notes", notes); out.add("research", d);
  }
  private ScholarResearch() {}
}
