/*
 * Builds and draws a four-page journal screen (status, abilities, notes, settings) that is rebuilt
 * from the latest client snapshot and occult JSON data whenever the tab, search text, filter,
 * expansion state or server data changes. build() records the current focus, clears every widget,
 * lays out the tab, footer, search and filter controls, then runs buildRows() to fill the shared
 * row list for the active page, bindings() on the abilities page, and placeRows() to turn visible
 * clickable rows into widgets. extractRenderState() walks the same rows with the same heights, so
 * text rows and widgets line up. On the abilities page a press on a card starts a pending drag,
 * and a release over a hotbar slot sends a bind action. Every server action goes through send().
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.ExplorationNotes;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.presentation.IngredientDescriptions;
import br.com.dalnoren.presentation.RecordedSkillNames;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Screen state lives in plain fields that survive rebuilds: scroll offsets, filters, queries and
 * the expanded-key set. Widgets and rows are thrown away and recreated on every build().
 */
public final class LotmScreen extends Screen {
  /**
   * The list index is the tab value. The constructor clamps tabs to 0..3, buildRows switches on
   * 0..3, and pageScroll is sized from this list, so adding a page means touching all three.
   */
  public static final List<String> PAGES = List.of("status", "abilities", "notes", "settings");
  /**
   * A row's height is its full vertical slot in pixels. A null click means the row is drawn as
   * text by the renderer, and a non-null click means placeRows makes a widget for it. A meter
   * below zero means no bar. section draws a shaded band. A non-blank icon holds an ability id
   * that turns the row into an AbilityCard.
   */
  private record Row(Component text, int color, int height, Runnable click, double meter, boolean section, String icon) {
    /**
     * Shorter constructors default to a non-section row with a blank icon, so the row renders as
     * plain text or a plain button.
     */
    Row(Component text, int color, int height, Runnable click, double meter) { this(text, color, height, click, meter, false, ""); }
    Row(Component text, int color, int height, Runnable click, double meter, boolean section) {
      this(text, color, height, click, meter, section, "");
    }
  }
  /**
   * Rows are in top-to-bottom order. placeRows and the renderer both start at bodyTop minus scroll
   * and add each height in turn, so both compute identical y positions from this list.
   */
  private final List<Row> rows = new ArrayList<>();
  /**
   * Holds prefixed keys such as "ability:", "ritual:" or "evidence:" plus an id. Toggle rows add
   * or remove them. build() never clears the set, so expansions persist across rebuilds and tab
   * switches.
   */
  private final Set<String> expanded = new HashSet<>();
  private JournalCanvas canvas;
  /**
   * scroll is the pixel offset of the body. contentHeight is the sum of row heights. abilityFilter
   * cycles 0..2 and noteFilter cycles 0..3 through the filter button.
   */
  private int tab, scroll, contentHeight, abilityFilter, noteFilter;
  /**
   * Each searchable page keeps its own query, so switching between abilities and notes restores
   * each page's search text.
   */
  private String abilityQuery = "", noteQuery = "";
  private EditBox search;
  /**
   * The widgets created by placeRows are tracked apart from the other widgets, so a search or
   * scroll can replace just the body widgets without recreating the tabs or the search box.
   */
  private final List<AbstractWidget> bodyButtons = new ArrayList<>();
  private final List<AbilityHotbarSlot> hotbarSlots = new ArrayList<>();
  private final AbilityDrag abilityDrag = new AbilityDrag();
  private final AbilityMenuState abilityMenu = new AbilityMenuState();
  private int refreshTicks;
  /**
   * Stores the scroll offset of each tab when the player leaves it and restores it on return.
   */
  private final int[] pageScroll = new int[PAGES.size()];
  /**
   * Starts false when the menu key is held as the screen opens, so the same held key cannot close
   * the screen until keyReleased has seen it go up.
   */
  private boolean menuReleased = !LotmClient.menuKeyDown();
  /**
   * Uses the running client instance and its font, so the screen can be opened from anywhere on
   * the client.
   */
  public LotmScreen() { this(Minecraft.getInstance(), Minecraft.getInstance().font); }
  LotmScreen(Minecraft client, Font font) { super(client, font, tr("title")); }
  public LotmScreen(int tab, String notebookQuery) {
    // An out-of-range tab is clamped, so 7 opens settings and -1 opens status. A null notebook
    // query becomes an empty search.
    this(); this.tab = Math.clamp(tab, 0, 3); this.noteQuery = notebookQuery == null ? "" : notebookQuery;
  }
  private static Component tr(String key, Object... values) {
    return JournalText.tr(key, values);
  }
  private static Component local(String value) { return L10n.component(value); }

  /**
   * Screen calls init on first open and on every resize. Cancelling the drag first keeps a resized
   * layout from carrying positions of widgets that build() is about to replace.
   */
  @Override protected void init() {
    abilityDrag.cancel();
    LotmClient.resetMode();
    build();
  }

  /**
   * Notes arrive independently of the snapshot. Rebuilding only when the notes tab is showing
   * avoids resetting widgets on other pages.
   */
  public void notesUpdated() { if (tab == 2) build(); }
  /**
   * The menu state takes the new snapshot even during a drag, but the rebuild waits. A rebuild
   * would clear and recreate the card and slot widgets under the pointer in the middle of the
   * gesture.
   */
  public void snapshotUpdated() {
    abilityMenu.receive(LotmClient.state());
    if (!abilityDrag.pending()) build();
  }

  @Override public void tick() {
    // refreshTicks counts screen ticks: every 20th tick requests a fresh snapshot, and on the
    // notes page every 200th tick also re-reads the notes.
    if (++refreshTicks % 20 == 0) LotmClient.request();
    if (tab == 2 && refreshTicks % 200 == 0) send("notes", "read", 0);
  }

  /**
   * Each network action of the screen passes through here. A pair that JournalCommands does not
   * allow raises IllegalArgumentException, and nothing is sent.
   */
  private void send(String action, String argument, int target) {
    if (!JournalCommands.allowed(action, argument)) throw new IllegalArgumentException("Journal action is not a preference or query");
    LotmNetwork.sendAction(action, argument, target);
  }

  /**
   * The tooltip repeats the label so text clipped by a narrow button stays readable. The button is
   * returned so callers can clip it or swap the tooltip.
   */
  private JournalButton button(Component text, int x, int y, int w, int h, boolean selected, boolean enabled, Runnable action) {
    JournalButton b = addRenderableWidget(new JournalButton(text, x, y, w, h, selected, action));
    b.active = enabled;
    b.setTooltip(Tooltip.create(text));
    return b;
  }

  /**
   * Full rebuild of the screen. Anything that changes layout or labels (tab, filter, expansion,
   * settings, scroll) ends up here.
   */
  private void build() {
    if (minecraft == null || font == null) return;
    // Focus details are captured before clearWidgets() destroys the widgets: search focus and
    // cursor, the focused button's label and position, a focused ability card's id and a focused
    // hotbar slot index.
    boolean focusedSearch = search != null && search.isFocused();
    int cursor = search == null ? 0 : search.getCursorPosition();
    JournalButton focused = getFocused() instanceof JournalButton b ? b : null;
    String label = focused == null ? "" : focused.getMessage().getString();
    int fx = focused == null ? -1 : focused.getX(), fy = focused == null ? -1 : focused.getY();
    String focusedAbility = getFocused() instanceof AbilityCard card ? card.abilityId() : "";
    int focusedSlot = getFocused() instanceof AbilityHotbarSlot slot ? slot.slot() : -1;
    abilityMenu.receive(LotmClient.state());
    // search is reset so later code can tell whether the current page has a search box at all.
    clearWidgets(); bodyButtons.clear(); hotbarSlots.clear(); rows.clear(); search = null;
    // The third argument is true only on the abilities page.
    canvas = JournalCanvas.at(width, height, tab == 1);
    // The status page keeps room above the body for the vitals panel.
    if (tab == 0) canvas = new JournalCanvas(canvas.x(), canvas.y(), canvas.width(), canvas.height(), canvas.bodyTop() + 26, canvas.bodyBottom(), canvas.footer());
    // Tab buttons split the width minus 24 into four equal cells. For w = 400 each is 94 wide, at
    // x+12, x+106, x+200 and x+294.
    int x = canvas.x(), w = canvas.width(), y = canvas.y();
    for (int i = 0; i < PAGES.size(); i++) {
      int page = i;
      button(tr(PAGES.get(i)), x + 12 + i * (w - 24) / 4, y + 36, (w - 24) / 4, 24, tab == i, true, () -> {
        // Switching tabs cancels any drag, saves the old tab's scroll, closes notes when leaving
        // the notes page, restores the new tab's saved scroll, and asks for notes when entering
        // the notes page, before rebuilding.
        abilityDrag.cancel(); setDragging(false); pageScroll[tab] = scroll;
        if (tab == 2) send("notes", "close", 0);
        tab = page; scroll = pageScroll[page];
        if (page == 2) send("notes", "read", 0); build();
      });
    }
    // Close sits at the right end of the footer and Refresh at the left; the abilities-page hint
    // is drawn in the gap between them.
    button(tr("close"), x + w - 80, canvas.footer(), 68, 19, false, true, this::onClose);
    // Refresh also re-reads notes on the notes page, because notes do not come with the snapshot
    // request.
    button(tr("refresh"), x + 12, canvas.footer(), 92, 19, false, true, () -> { LotmClient.request(); if (tab == 2) send("notes", "read", 0); });
    if (tab == 1 || tab == 2) {
      String query = tab == 1 ? abilityQuery : noteQuery;
      // The box is 144 pixels narrower than the canvas, leaving room for the 104-wide filter
      // button at x + w - 120.
      search = addRenderableWidget(new EditBox(font, x + 16, y + 65, w - 144, 18, tr("search")));
      search.setTextColor(-791587); search.setTextColorUneditable(-3751497); search.setMaxLength(80);
      search.setHint(tr("search")); search.setValue(query);
      // Typing updates the query of the current page and resets scroll, but only rebuilds rows and
      // row widgets. A full build() would clear the search box itself and break typing.
      search.setResponder(value -> { if (tab == 1) abilityQuery = value; else noteQuery = value; scroll = 0; buildRows(); placeRows(); });
      // The cursor from before the rebuild is clamped to the query length, so a shorter restored
      // query cannot put it past the end.
      search.moveCursorTo(Math.min(cursor, query.length()), false);
      if (focusedSearch) { setFocused(search); search.setFocused(true); }
      // The label comes from the current filter index. A click advances it modulo 3 on abilities
      // or modulo 4 on notes, resets scroll and rebuilds.
      button(tr(tab == 1 ? List.of("all", "active", "passive").get(abilityFilter) : List.of("all", "ingredient", "mob", "structure").get(noteFilter)),
          x + w - 120, y + 64, 104, 20, false, true, () -> { if (tab == 1) abilityFilter = (abilityFilter + 1) % 3; else noteFilter = (noteFilter + 1) % 4; scroll = 0; build(); });
    }
    // Rows must exist before placeRows, and buildRows also clamps scroll, so placeRows positions
    // widgets with a valid offset.
    buildRows();
    if (tab == 1) bindings();
    placeRows();
    // When the search box had focus it already has it again, and restoring another widget's focus
    // would take it away mid-typing.
    if (focusedSearch) return;
    // Restore focus to the rebuilt widget matching the previously focused one.
    if (focused != null) {
      JournalButton replacement = null;
      // A button with the same label wins at once. Otherwise the last button at the same position
      // is kept, so a setting whose label flips between on and off keeps focus after its click.
      for (var child : children()) if (child instanceof JournalButton b) {
        if (b.getMessage().getString().equals(label)) { replacement = b; break; }
        if (b.getX() == fx && b.getY() == fy) replacement = b;
      }
      if (replacement != null) setFocused(replacement);
    }
    // The card only exists if its row is within the visible body, so focus is lost when the card
    // has scrolled out of view.
    if (!focusedAbility.isBlank()) for (var widget : bodyButtons) if (widget instanceof AbilityCard card && card.abilityId().equals(focusedAbility)) {
      setFocused(card);
      break;
    }
    // Hotbar slots are rebuilt on each abilities-page build, so the slot with the same index takes
    // focus again.
    if (focusedSlot >= 0) for (AbilityHotbarSlot slot : hotbarSlots) if (slot.slot() == focusedSlot) {
      setFocused(slot);
      break;
    }
  }

  /**
   * Replaces only the body widgets. A clickable row gets a widget only if it overlaps the body.
   * For example, with bodyTop 100 and scroll 40, a first row of height 25 spans 60..85, which is
   * not below 100, so it is skipped.
   */
  private void placeRows() {
    bodyButtons.forEach(this::removeWidget); bodyButtons.clear();
    int cy = canvas.bodyTop() - scroll;
    for (Row row : rows) {
      if (row.click() != null && cy + row.height() > canvas.bodyTop() && cy < canvas.bodyBottom()) {
        // Only rows whose icon names an ability that is in the current snapshot become cards. Any
        // other clickable row becomes a plain button.
        ClientSnapshot.Ability ability = row.icon().isBlank() ? null : LotmClient.state().ability(row.icon());
        if (ability != null) {
          // The card is 4 pixels shorter than its row, which undoes the +4 added in abilities()
          // and leaves a gap between cards. It also receives the body bounds and the expanded
          // state.
          AbilityCard card = addRenderableWidget(new AbilityCard(ability, canvas.x() + 16, cy,
              canvas.inner(), row.height() - 4, canvas.bodyTop(), canvas.bodyBottom(), expanded.contains("ability:" + ability.id()), row.click()));
          // The tooltip key depends on the ability: bindable abilities get drag help, passive ones
          // the automatic text, and the rest the unavailable text.
          card.setTooltip(Tooltip.create(tr(AbilityLibrary.bindable(ability) ? "ability_drag_help"
              : ability.passive() ? "automatic" : "unavailable")));
          bodyButtons.add(card);
        } else bodyButtons.add(button(row.text(), canvas.x() + 16, cy, canvas.inner() - 8, row.height() - 3, false, true, row.click()).clip(canvas.bodyTop(), canvas.bodyBottom()));
      }
      cy += row.height();
    }
  }
  /**
   * Height is 14 pixels per wrapped line plus 8, with a minimum of 17. Three lines give 50 and one
   * line gives 22. The wrap width of inner minus 16 matches what the renderer uses for non-section
   * rows.
   */
  private void line(Component text, int color) { rows.add(new Row(text, color, Math.max(17, font.split(text, canvas.inner() - 16).size() * 14 + 8), null, -1)); }
  private void heading(Component text) {
    // Headings are section rows: the renderer indents them by 25 and wraps at inner minus 24, so
    // the height here is measured the same way. One line gives 26, which the minimum raises to 29.
    MutableComponent title = text.copy().withStyle(ChatFormatting.BOLD);
    rows.add(new Row(title, -1916053, Math.max(29, font.split(title, canvas.inner() - 24).size() * 14 + 12),
        null, -1, true));
  }
  /**
   * Set.add returns false for a key already present, so one click opens and the next click closes,
   * each followed by a full rebuild.
   */
  private void toggle(String key, Component text) {
    rows.add(new Row(text, -791587, Math.max(25, font.split(text, canvas.inner() - 24).size() * 14 + 12), () -> {
      if (!expanded.add(key)) expanded.remove(key); build();
    }, -1));
  }
  /**
   * Unlike toggle, the open state of pathway and sequence headers is kept by abilityMenu rather
   * than the expanded set.
   */
  private void abilitySection(String key, Component text) {
    rows.add(new Row(text, -791587, Math.max(25, font.split(text, canvas.inner() - 24).size() * 14 + 12), () -> {
      abilityMenu.toggle(key); build();
    }, -1));
  }
  /**
   * No minimum height. The extra 16 pixels hold the bar drawn below the text, and the value is
   * clamped to 0..1, so for example 1.4 draws a full bar.
   */
  private void progress(Component text, double value) {
    rows.add(new Row(text, -791587, font.split(text, canvas.inner() - 16).size() * 14 + 16, null, Math.clamp(value, 0, 1)));
  }

  /**
   * Fills rows for the active page and then re-derives the scroll limit from the new content
   * height.
   */
  private void buildRows() {
    rows.clear(); ClientSnapshot s = LotmClient.state();
    switch (tab) {
      case 0 -> status(s);
      case 1 -> abilities(s);
      case 2 -> notes();
      case 3 -> settings(s);
      default -> throw new IllegalStateException("four pages only");
    }
    contentHeight = rows.stream().mapToInt(Row::height).sum();
    // The maximum scroll is the content height minus the body height, never below zero. With 900
    // pixels of content in a 300-pixel body, scroll is capped at 600; with 200 pixels it is forced
    // to 0.
    scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - (canvas.bodyBottom() - canvas.bodyTop())));
  }

  private void status(ClientSnapshot s) {
    // Until the first snapshot arrives, the page shows only a waiting line.
    if (!s.received) { line(tr("waiting"), -3751497); return; }
    // Each of the three blocks reads the occult data on its own and runs only when its key is
    // present. Tick counts are divided by 20 to give seconds.
    JsonObject lunar = OccultClient.data();
    if (lunar.has("lunarArts")) {
      JsonObject arts = lunar.getAsJsonObject("lunarArts");
      line(Component.translatable("lotm.lunar.status", Component.translatable(arts.get("illuminated").getAsBoolean()
          ? "lotm.lunar.yes" : "lotm.lunar.no"), arts.get("domainTicks").getAsLong() / 20L,
          arts.get("formTicks").getAsLong() / 20L, arts.get("bladeTicks").getAsLong() / 20L), -3751497);
    }
    JsonObject laboratory = OccultClient.data();
    if (laboratory.has("laboratory")) {
      JsonObject lab = laboratory.getAsJsonObject("laboratory");
      line(Component.translatable("lotm.laboratory.status", lab.get("scentSeconds").getAsLong(),
          lab.get("wardCharges").getAsInt(), lab.get("vigorSeconds").getAsLong(),
          lab.get("fatigueSeconds").getAsLong()), -3751497);
    }
    JsonObject blood = OccultClient.data();
    if (blood.has("sanguine")) {
      JsonObject value = blood.getAsJsonObject("sanguine");
      line(Component.translatable("lotm.sanguine.reserve", value.get("blood").getAsInt(),
          value.get("capacity").getAsInt()), -3751497);
    }
    heading(local(s.sequenceName));
    // A sequence of 10 or more is shown with the ordinary text instead of a number.
    line(tr("identity", L10n.string(s.pathway), s.sequence >= 10 ? JournalText.text("ordinary") : Integer.toString(s.sequence)), -791587);
    if (OccultClient.data().has("undying")) {
      JsonObject undying = OccultClient.data().getAsJsonObject("undying");
      heading(Component.translatable("lotm.undying.cycle_title"));
      // Age divided by 1200 is shown with two decimals, so 2400 gives "2.00". Remaining divided by
      // 60 is rounded, so 150 gives 3.
      line(Component.translatable("lotm.undying.cycle_status", String.format(Locale.ROOT, "%.2f",
          undying.get("age").getAsDouble() / 1_200.0), Math.round(undying.get("remaining").getAsDouble() / 60.0),
          Math.round(undying.get("integrity").getAsDouble()), undying.get("marks").getAsInt(),
          Math.round(undying.get("stability").getAsDouble())), -3751497);
      // Reads exactly five memory entries, indices 0 to 4, each with its own translated label.
      for (int i = 0; i < 5; i++) line(Component.translatable("lotm.undying.memory_row",
          Component.translatable("lotm.undying.memory." + i), undying.getAsJsonArray("memories").get(i).getAsInt()), -3751497);
    }
    if (CrimsonMoonClient.active()) line(CrimsonMoonClient.description(), -1916053);
    // The liturgy line needs both the data block and a sequence id starting with "sun_".
    if (OccultClient.data().has("liturgy") && OccultClient.text("sequenceId").startsWith("sun_")) {
      JsonObject liturgy = OccultClient.data().getAsJsonObject("liturgy");
      line(Component.translatable("lotm.liturgy.status", Math.round(liturgy.get("breath").getAsDouble()),
          Component.translatable("lotm.liturgy.phrase." + liturgy.get("phrase").getAsInt())), -3751497);
    }
    line(Component.translatable("lotm.combat.vitals"), -3751497);
    heading(tr("acting"));
    // Digestion is a percentage, so 45 fills the bar to 0.45.
    progress(tr("digestion", LotmClient.fmt(s.digestion)), s.digestion / 100.0);
    line(Component.translatable("lotm.crimson.credits_help"), -3751497);
    // playedSeconds divided by 60 gives whole minutes.
    line(Component.translatable("lotm.mind.acting", s.playedSeconds / 60L, s.livedTimePoints,
        s.gainedExperience, s.livedExperiencePoints, s.livedRitualPoints), -3751497);
    line(Component.translatable("lotm.mind.policy"), -3751497);
    line(Component.translatable("lotm.mind.recovery"), -3751497);
    if (s.actingOverride > 0) line(Component.translatable("lotm.ritual.choices.admin_act", s.actingOverride), -1916053);
    if (s.acting.isEmpty()) line(tr("no_acting"), -3751497);
    // Each objective takes two rows: a check or circle mark with the title, then its
    // current/target progress.
    for (ClientSnapshot.Objective o : s.acting) {
      line(Component.literal(o.complete() ? "✓ " : "○ ").append(local(o.title())), o.complete() ? -3751497 : -791587);
      line(tr("objective", LotmClient.fmt(o.current()), LotmClient.fmt(o.target())), -3751497);
    }
    heading(tr("rituals"));
    // Three exclusive cases: no ritual required, a required ritual that is not implemented, or the
    // full ritual breakdown.
    if (!s.ritualConditions.required()) line(tr("no_ritual"), -3751497);
    else if (!s.ritualConditions.implemented()) line(tr("unavailable"), -3751497);
    else {
      line(tr("destination", L10n.string(s.ritualConditions.targetName()), s.ritualConditions.targetSequence()), -791587);
      if (s.ritualConditions.legacyAccepted()) line(tr("legacy"), -3751497);
      line(Component.translatable("lotm.ritual.choices.choose_detail"), -791587);
      if (s.ritualConditions.complete()) line(Component.translatable("lotm.ritual.choices.ready"), -1916053);
      // Each ritual gets a toggle row and its description. Checklist rows are added only while its
      // "ritual:" key is expanded.
      for (ClientSnapshot.Ritual r : s.rituals) {
        String key = "ritual:" + r.id();
        toggle(key, Component.literal((expanded.contains(key) ? "− " : "+ ")
            + (r.complete() ? "✓ " : "○ ")).append(local(r.title())));
        line(local(r.description()), -3751497);
        if (expanded.contains(key)) for (String text : RitualChecklist.rows(r)) line(Component.literal(text), -3751497);
      }
      line(tr("separate", s.ritualConditions.formulaKnown() ? "✓" : "○", LotmClient.fmt(s.digestion)), -3751497);
    }
    // The optional rehearsals of the Clown (8) and Magician (7) rituals; a standing arena keeps
    // its controls after the sequence changes.
    for (int target = 8; target >= 7; target--) {
      // Only controls that RehearsalControls reports are added. They use setting rows, so each
      // becomes a clickable button in placeRows.
      RehearsalControls rehearsal = RehearsalControls.forTarget(s, target);
      if (!rehearsal.available()) continue;
      // The Clown rehearsal (target 8) and the Magician rehearsal (target 7) use different action
      // names and snapshot trial fields.
      String action = target == 8 ? "trial" : "magician_trial";
      ClientSnapshot.Trial trial = target == 8 ? s.trial : s.magicianTrial;
      if (!trial.description().isEmpty()) line(local(trial.description()), -3751497);
      if (rehearsal.canPrepare()) setting(tr("rehearsal.prepare"), () -> send(action, "prepare", 0));
      if (rehearsal.canStart()) setting(tr("rehearsal." + rehearsal.startAction()), () -> send(action, rehearsal.startAction(), 0));
      if (rehearsal.canRecover()) setting(tr("rehearsal.recover"), () -> send(action, rehearsal.recoverAction(), 0));
      if (rehearsal.canCancel()) setting(tr("rehearsal.cancel"), () -> send(action, "cancel", 0));
    }
  }

  private void abilities(ClientSnapshot s) {
    // Groups come already filtered by the query and the filter index. A new pathway header is
    // added whenever a group's pathway id differs from the previous group's, so groups of one
    // pathway must be adjacent to share one header.
    List<AbilityLibrary.Group> groups = AbilityLibrary.groups(s.abilities, abilityQuery, abilityFilter);
    if (groups.isEmpty()) line(tr("no_abilities"), -3751497);
    String lastPath = "";
    boolean first = true;
    boolean pathClosed = false;
    for (AbilityLibrary.Group group : groups) {
      if (first || !lastPath.equals(group.pathwayId())) {
        first = false;
        lastPath = group.pathwayId();
        Catalog.Pathway p = Catalog.INSTANCE.pathway(lastPath);
        String pathKey = "path:" + lastPath;
        // Whether a pathway is open comes from abilityMenu, which is also given the current query.
        pathClosed = !abilityMenu.open(pathKey, abilityQuery);
        String path = lastPath;
        // The header count sums abilities over every group of that pathway, so groups of 3 and 2
        // abilities give 5.
        long count = groups.stream().filter(g -> g.pathwayId().equals(path))
            .mapToLong(g -> g.abilities().size()).sum();
        abilitySection(pathKey, Component.literal(pathClosed ? "+ " : "− ").append(tr("ability_pathway",
            p == null ? tr("ability_other") : local(p.name()), count)).withStyle(ChatFormatting.BOLD));
      }
      // A closed pathway hides all of its sequence groups until the next pathway header.
      if (pathClosed) continue;
      String sequenceKey = "sequence:" + group.sequenceId();
      boolean sequenceClosed = !abilityMenu.open(sequenceKey, abilityQuery);
      Catalog.Sequence sequence = Catalog.INSTANCE.sequence(group.sequenceId());
      // Sequence headers are indented by two spaces under their pathway. Sequence 0 is labelled as
      // other.
      abilitySection(sequenceKey, Component.literal(sequenceClosed ? "  + " : "  − ").append(
          group.sequence() == 0 ? tr("ability_other") : tr("ability_sequence", group.sequence(),
          sequence == null ? tr("ability_other") : local(sequence.name()))));
      if (sequenceClosed) continue;
      for (ClientSnapshot.Ability a : group.abilities()) {
        String key = "ability:" + a.id();
        boolean open = expanded.contains(key);
        // Setting the icon to the ability id makes placeRows draw this row as an AbilityCard. The
        // height adds 4 to the card's own height, and a click toggles its details.
        rows.add(new Row(local(a.name()), -791587, AbilityCard.height(font, a, canvas.inner()) + 4, () -> {
          if (!expanded.add(key)) expanded.remove(key); build();
        }, -1, false, a.id()));
        // Details follow the card only while its "ability:" key is expanded. Mechanic and target
        // lines appear only when their labels are non-blank.
        if (open) { line(local(a.description()), -791587);
          if (!a.mechanicLabel().isBlank()) line(Component.translatable("lotm.experience.mechanic",
              local(a.mechanicLabel())), -3751497);
          if (!a.targetLabel().isBlank()) line(Component.translatable("lotm.experience.target",
              local(a.targetLabel())), -3751497);
          for (String detail : a.combatDetails()) line(local(detail), -3751497);
          line(local(AbilityLibrary.bindings(a, s.bindings)), -3751497);
          if (!a.passive()) line(Component.translatable("lotm.experience.use_world", LotmClient.modeKeyLabel()), -3751497); }
        // The unavailable line is shown whether or not the ability is expanded.
        if (!a.implemented()) line(tr("unavailable"), -1916053);
      }
    }
    // The three extra panels follow the ability list in this order, each adding rows only when its
    // JSON holds its key.
    grazing(s); door(s); scribe(s);
  }

  private void grazing(ClientSnapshot s) {
    if (!s.grazing.has("souls")) return;
    heading(Component.translatable("lotm.grazing.title"));
    int count = 0;
    for (var raw : s.grazing.getAsJsonArray("souls")) {
      // At most three souls are listed. count is incremented before the check, so it is zero
      // afterwards only when the array was empty.
      if (++count > 3) break;
      JsonObject row = raw.getAsJsonObject();
      line(Component.translatable("lotm.grazing.row", row.get("selected").getAsBoolean() ? ">" : " ",
          L10n.component(row.get("pathway").getAsString()), row.get("sequence").getAsInt(),
          Component.translatable(row.get("pattern").getAsString()), row.get("charges").getAsInt(),
          row.get("seconds").getAsLong()), -791587);
    }
    // The empty message appears only for a present but empty souls array.
    if (count == 0) line(Component.translatable("lotm.grazing.empty"), -3751497);
  }

  private void door(ClientSnapshot s) {
    // Nothing is shown unless the door data has an anchors array. Each anchor row lists its slot,
    // coordinates and dimension.
    if (!s.door.has("anchors")) return;
    heading(Component.translatable("lotm.door.title"));
    line(Component.translatable("lotm.door.anchor_selected", s.door.get("selected").getAsInt()), -3751497);
    line(Component.translatable("lotm.door.trick_cast", Component.translatable("lotm.door.trick." + s.door.get("trick").getAsInt())), -3751497);
    for (var raw : s.door.getAsJsonArray("anchors")) {
      JsonObject a = raw.getAsJsonObject();
      line(Component.translatable("lotm.door.anchor_row", a.get("slot").getAsInt(), a.get("x").getAsInt(),
          a.get("y").getAsInt(), a.get("z").getAsInt(), a.get("dimension").getAsString()), -791587);
    }
    line(Component.translatable("lotm.door.controls"), -3751497);
  }

  private void scribe(ClientSnapshot s) {
    if (!s.scribe.has("pages")) return;
    heading(Component.translatable("lotm.scribe.title"));
    // At most six pages are listed, each with a summary line and a help line for its pattern.
    JsonArray pages = s.scribe.getAsJsonArray("pages"); int i = 0;
    if (pages.isEmpty()) line(Component.translatable("lotm.scribe.empty"), -3751497);
    for (var raw : pages) {
      if (++i > 6) break;
      JsonObject p = raw.getAsJsonObject();
      String ability = p.get("ability").getAsString();
      Catalog.Ability a = Catalog.INSTANCE.ability(ability);
      // An ability id missing from the catalog falls back to the fixed entity translation key.
      Component label = a == null ? Component.translatable("entity.minecraft.blaze") : local(a.name());
      line(Component.translatable("lotm.scribe.page", p.get("selected").getAsBoolean() ? ">" : " ",
          Component.translatable("lotm.scribe.pattern." + p.get("pattern").getAsString()), label,
          p.get("seconds").getAsInt()), -791587);
      line(Component.translatable("lotm.scribe.pattern." + p.get("pattern").getAsString() + ".help"), -3751497);
    }
    line(Component.translatable("lotm.scribe.controls"), -3751497);
  }

  /**
   * Builds notebook rows from the occult data sections and then from ClientNotebook entries. Most
   * sections appear only under filter 0 (all), field and aura notes also under filter 2, and each
   * entry is matched by its normalized label containing the normalized query.
   */
  private void notes() {
    JsonObject occult = OccultClient.data();
    if (noteFilter == 0 && occult.has("investigation")) {
      JsonObject archive = occult.getAsJsonObject("investigation");
      for (var value : archive.getAsJsonArray("facts")) {
        JsonObject f = value.getAsJsonObject();
        MutableComponent kind = Component.translatable("lotm.investigate.kind." + f.get("kind").getAsString());
        // The search runs on the translated label, so it matches text in the player's language.
        String label = Component.translatable("lotm.investigate.note", kind, f.get("actor").getAsString()).getString();
        if (!FieldGuideLibrary.normalize(label).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
        String key = "evidence:" + f.get("id").getAsString();
        toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(label));
        // The age is shown as given; later sections instead derive seconds from the level game
        // time.
        if (expanded.contains(key)) line(Component.translatable("lotm.investigate.detail", f.get("age").getAsLong(),
            f.get("x").getAsInt(), f.get("y").getAsInt(), f.get("z").getAsInt(),
            f.get("material").getAsString(), LotmClient.fmt(f.get("damage").getAsDouble())), -3751497);
      }
      line(Component.translatable("lotm.investigate.controls"), -3751497);
    }
    if (noteFilter == 0 && occult.has("research")) for (var value : occult.getAsJsonObject("research").getAsJsonArray("notes")) {
      JsonObject n = value.getAsJsonObject();
      Catalog.Sequence seq = Catalog.INSTANCE.sequence(n.get("sequence").getAsString());
      MutableComponent name = L10n.component(seq.name());
      if (!FieldGuideLibrary.normalize(name.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
      // The key combines the sequence and sample, so one sequence can have several independently
      // expandable notes.
      String key = "research:" + n.get("sequence") + ":" + n.get("sample");
      toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(Component.translatable("lotm.research.note", name)));
      if (!expanded.contains(key)) continue;
      // Sample and input item ids are resolved through the item registry to show their display
      // names.
      Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(n.get("sample").getAsString()));
      line(Component.translatable(n.get("matched").getAsBoolean() ? "lotm.research.confirmed" : "lotm.research.contradicted",
          new ItemStack(item).getHoverName()), -791587);
      line(Component.translatable(n.get("bookOwned").getAsBoolean() ? "lotm.research.book_owned" : "lotm.research.book_missing"), -3751497);
      for (var input : n.getAsJsonArray("inputs")) {
        JsonObject r = input.getAsJsonObject();
        Item i = BuiltInRegistries.ITEM.getValue(Identifier.parse(r.get("item").getAsString()));
        line(Component.translatable("lotm.research.material", new ItemStack(i).getHoverName(),
            r.get("have").getAsInt(), r.get("need").getAsInt()), -3751497);
      }
    }
    if (noteFilter == 0 && occult.has("repertoire")) for (var value : occult.getAsJsonObject("repertoire").getAsJsonArray("favorites")) {
      JsonObject n = value.getAsJsonObject();
      MutableComponent category = Component.translatable("lotm.repertoire.category." + n.get("slot").getAsInt());
      line(Component.translatable("lotm.repertoire.note", category, n.get("live").getAsBoolean()
          ? L10n.component(RecordedSkillNames.key(n.get("source").getAsString())) : Component.translatable("lotm.repertoire.empty")), -3751497);
    }
    if (noteFilter == 0 && occult.has("mind")) for (var value : occult.getAsJsonObject("mind").getAsJsonArray("notes")) {
      JsonObject n = value.getAsJsonObject();
      MutableComponent emotion = Component.translatable("lotm.mind.kind." + n.get("kind").getAsString());
      String label = Component.translatable("lotm.mind.note", n.get("label").getAsString(), emotion).getString();
      if (!FieldGuideLibrary.normalize(label).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
      String key = "emotion:" + n.get("actor");
      toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(label));
      // Elapsed seconds are game time minus the note's tick divided by 20 and floored at zero.
      // With game time 12000 and a note at 11000 this is 50.
      if (expanded.contains(key)) line(Component.translatable("lotm.mind.note_detail", n.get("intensity").getAsInt(),
          Math.max(0L, (minecraft.level.getGameTime() - n.get("at").getAsLong()) / 20L)), -3751497);
    }
    if (noteFilter == 0 && occult.has("behavior")) {
      JsonObject behavior = occult.getAsJsonObject("behavior");
      for (var value : behavior.getAsJsonArray("patterns")) {
        JsonObject n = value.getAsJsonObject();
        Component technique = BehaviorPresentation.technique(n.get("technique").getAsString());
        String label = Component.translatable("lotm.behavior.pattern_note", n.get("label").getAsString(),
            technique, n.get("count").getAsInt()).getString();
        if (!FieldGuideLibrary.normalize(label).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
        // The key includes both actor and technique, so each pattern of one actor toggles
        // separately.
        String key = "pattern:" + n.get("actor") + ":" + n.get("technique");
        toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(label));
        if (expanded.contains(key)) line(Component.translatable("lotm.behavior.pattern_detail",
            String.format(Locale.ROOT, "%.1f", n.get("range").getAsDouble()),
            Math.max(0L, (minecraft.level.getGameTime() - n.get("at").getAsLong()) / 20L)), -3751497);
      }
      for (var value : behavior.getAsJsonArray("relations")) {
        JsonObject n = value.getAsJsonObject();
        String label = Component.translatable("lotm.behavior.relation_note", n.get("label").getAsString(),
            Component.translatable("lotm.behavior.relation." + n.get("relation").getAsString()),
            n.get("otherLabel").getAsString()).getString();
        if (!FieldGuideLibrary.normalize(label).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
        // Relation keys combine both actors and the relation type.
        String key = "relation:" + n.get("actor") + ":" + n.get("other") + ":" + n.get("relation");
        toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(label));
        if (expanded.contains(key)) line(Component.translatable("lotm.behavior.relation_detail",
            Math.max(0L, (minecraft.level.getGameTime() - n.get("at").getAsLong()) / 20L)), -3751497);
      }
      for (var value : behavior.getAsJsonArray("clues")) {
        JsonObject n = value.getAsJsonObject();
        String label = Component.translatable("lotm.error.clue_note", Component.translatable("lotm.error.evidence."
            + n.get("kind").getAsString())).getString();
        if (!FieldGuideLibrary.normalize(label).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
        // Clues are keyed by their signature.
        String key = "decipher:" + n.get("signature");
        toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(label));
        if (expanded.contains(key)) {
          line(Component.translatable("lotm.error.counter." + n.get("counter").getAsString()), -791587);
          line(Component.translatable("lotm.hunt.field_detail", n.get("x").getAsInt(), n.get("y").getAsInt(),
              n.get("z").getAsInt(), Math.max(0L, (minecraft.level.getGameTime() - n.get("at").getAsLong()) / 20L)), -3751497);
        }
      }
    }
    if (noteFilter == 0 && occult.has("waybook")) for (var value : occult.getAsJsonObject("waybook").getAsJsonArray("marks")) {
      JsonObject n = value.getAsJsonObject();
      String label = Component.translatable("lotm.arcane.note_mark", n.get("x").getAsInt(), n.get("y").getAsInt(), n.get("z").getAsInt()).getString();
      if (!FieldGuideLibrary.normalize(label).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
      // Marks are keyed by dimension and tick.
      String key = "waybook:" + n.get("dimension") + ":" + n.get("at");
      toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(label));
      if (expanded.contains(key)) line(Component.translatable("lotm.arcane.note_detail", n.get("dimension").getAsString(),
          Math.max(0L, (minecraft.level.getGameTime() - n.get("at").getAsLong()) / 20L)), -3751497);
    }
    if (noteFilter == 0 && occult.has("occultStudies")) for (var value : occult.getAsJsonArray("occultStudies")) {
      JsonObject n = value.getAsJsonObject(); String formula = n.get("formula").getAsString();
      MutableComponent name = Component.translatable("lotm.arcane.formula." + formula);
      if (!FieldGuideLibrary.normalize(name.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
      String key = "study:" + formula;
      toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ")
          .append(Component.translatable("lotm.arcane.note_study", name,
          Component.translatable("lotm.arcane." + (n.get("tested").getAsBoolean() ? "tested" : "untested")))));
      // The detail line looks up the source sequence name in the catalog.
      if (expanded.contains(key)) line(Component.translatable("lotm.arcane.study_detail",
          L10n.component(Catalog.INSTANCE.sequence(n.get("source").getAsString()).name()),
          Component.translatable("lotm.arcane." + (n.get("executable").getAsBoolean() ? "yes" : "no")),
          Math.max(0L, (minecraft.level.getGameTime() - n.get("at").getAsLong()) / 20L)), -3751497);
    }
    if (noteFilter == 0 && occult.has("mysteryNotes")) for (var value : occult.getAsJsonArray("mysteryNotes")) {
      JsonObject n = value.getAsJsonObject();
      MutableComponent name = Component.translatable("lotm.arcane.reading." + n.get("kind").getAsString());
      if (!FieldGuideLibrary.normalize(name.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
      // Mystery notes are keyed by tick and x coordinate.
      String key = "mystery:" + n.get("at") + ":" + n.get("x");
      toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(name));
      if (expanded.contains(key)) line(Component.translatable("lotm.hunt.field_detail", n.get("x").getAsInt(),
          n.get("y").getAsInt(), n.get("z").getAsInt(), Math.max(0L, (minecraft.level.getGameTime() - n.get("at").getAsLong()) / 20L)), -3751497);
    }
    if (noteFilter == 0 && OccultClient.data().has("balladNotes")) for (var value : OccultClient.data().getAsJsonArray("balladNotes")) {
      JsonObject n = value.getAsJsonObject();
      String fact = n.get("fact").getAsString();
      // The fact is split at its first colon. "bioma" facts get a "biome." key and others an
      // "entity." key, with any further colons turned into dots, so "bioma:minecraft:plains"
      // becomes "biome.minecraft.plains". A fact without a colon is shown literally.
      String[] part = fact.split(":", 2);
      MutableComponent label = part.length == 2 ? Component.translatable((part[0].equals("bioma")
          ? "biome." : "entity.") + part[1].replace(':', '.')) : Component.literal(fact);
      if (!FieldGuideLibrary.normalize(label.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
      String key = "ballad:" + fact; toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(label));
      if (expanded.contains(key)) line(Component.translatable(n.get("reported").getAsBoolean()
          ? "lotm.liturgy.fact_reported" : "lotm.liturgy.fact_unreported"), -3751497);
    }
    // Field notes are shown under "all" and under filter 2.
    if ((noteFilter == 0 || noteFilter == 2) && OccultClient.data().has("fieldNotes")) for (var value : OccultClient.data().getAsJsonArray("fieldNotes")) {
      JsonObject n = value.getAsJsonObject();
      MutableComponent name = Component.translatable(n.get("kind").getAsString());
      if (!FieldGuideLibrary.normalize(name.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
      String key = "trace:" + n.get("at").getAsLong() + ":" + n.get("x");
      toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(Component.translatable("lotm.hunt.field_note", name)));
      if (expanded.contains(key)) line(Component.translatable("lotm.hunt.field_detail", n.get("x").getAsInt(),
          n.get("y").getAsInt(), n.get("z").getAsInt(), Math.max(0L, (minecraft.level.getGameTime() - n.get("at").getAsLong()) / 20L)), -3751497);
    }
    // Aura notes are searched on their raw label. When expanded they show elapsed time, vital and
    // nature lines, cleanse knowledge, origin and optional threads.
    if ((noteFilter == 0 || noteFilter == 2) && OccultClient.data().has("auraNotes")) for (var value : OccultClient.data().getAsJsonArray("auraNotes")) {
      JsonObject n = value.getAsJsonObject();
      if (!FieldGuideLibrary.normalize(n.get("label").getAsString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
      String key = "aura:" + n.get("key").getAsString();
      toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ")
          .append(Component.translatable("lotm.perception.note", n.get("label").getAsString())));
      if (!expanded.contains(key)) continue;
      line(Component.translatable("lotm.perception.observed", Math.max(0L, (minecraft.level.getGameTime() - n.get("at").getAsLong()) / 20L)), -3751497);
      line(PerceptionPresentation.vital(n), -791587);
      line(PerceptionPresentation.nature(n), -791587);
      line(Component.translatable(n.get("cleanse").getAsBoolean() ? "lotm.perception.cleanse_known" : "lotm.perception.cleanse_unknown"), -3751497);
      line(Component.translatable("lotm.perception.origin", PerceptionPresentation.origin(n)), -3751497);
      if (n.has("threads")) line(Component.translatable("lotm.perception.threads." + n.get("threads").getAsString()), -3751497);
    }
    // The filter index selects the kind name passed to the notebook search, matching the filter
    // button's labels.
    List<ExplorationNotes.Note> entries = ClientNotebook.search(noteQuery, List.of("all", "ingredient", "mob", "structure").get(noteFilter));
    // The empty message needs no rows and no notebook entries.
    if (rows.isEmpty() && entries.isEmpty()) line(tr("notes_empty"), -3751497);
    // Notebook entries are keyed by kind and id. Details follow only while the entry is expanded.
    for (var n : entries) {
      String key = n.kind() + ":" + n.id();
      boolean open = expanded.contains(key);
      toggle(key, Component.literal(open ? "− " : "+ ").append(Component.literal(ClientNotebook.name(n))));
      if (!open) continue;
      line(tr("position", n.x(), n.y(), n.z(), JournalNames.dimension(n.dimension())), -3751497);
      if (n.kind().equals("mob")) {
        line(tr("combat", LotmClient.fmt(n.health()), n.damage() < 0 ? JournalText.text("unknown") : LotmClient.fmt(n.damage()),
            LotmClient.fmt(n.armor()), n.kills()), -791587);
        // A mob is high when health is 80 or more or damage is 10 or more, and medium when health
        // is 30 or more or damage is 5 or more. Health 40 with damage 2 gives medium.
        line(tr("strength", JournalText.text(n.health() >= 80 || n.damage() >= 10 ? "high" : n.health() >= 30 || n.damage() >= 5 ? "medium" : "low")), -3751497);
        if (!n.drops().isEmpty()) line(tr("observed_drops", String.join(", ", n.drops().stream().map(JournalNames::item).toList())), -3751497);
      }
      if (n.kind().equals("ingredient")) {
        for (Component detail : IngredientDescriptions.lines(n.id())) line(detail, -3751497);
      }
      // Ingredients look up the field guide by id. Mobs whose id starts with "wild:" use "wild:"
      // plus the second colon-separated part, and other mobs use "creature:" plus the id without
      // "lotm:", so "lotm:specter" becomes "creature:specter".
      FieldGuideLibrary.Entry entry = n.kind().equals("ingredient") ? FieldGuideLibrary.ingredient(n.id())
          : n.kind().equals("mob") ? FieldGuideLibrary.find(n.id().startsWith("wild:") ? "wild:" + n.id().split(":")[1] : "creature:" + n.id().replace("lotm:", "")) : null;
      // A field guide entry replaces every fallback text, so the structure and vanilla lines below
      // are skipped.
      if (entry != null) { for (String paragraph : entry.paragraphs()) line(local(paragraph), -791587); continue; }
      // Structures in the monumental catalog show optional lore and a neutral-city or services
      // line depending on whether they have a pathway. "organization:" ids show the services line,
      // and anything else gets the vanilla text.
      if (n.kind().equals("structure")) {
        MonumentalStructureCatalog.Definition d = MonumentalStructureCatalog.definition(n.id());
        if (d != null) { if (d.crop().has("lore")) line(local(d.crop().get("lore").getAsString()), -791587);
          line(tr(d.pathway().isBlank() ? "neutral_city" : "organization_services"), -791587); continue; }
        if (n.id().startsWith("organization:")) { line(tr("organization_services"), -791587); continue; }
        line(tr("vanilla_notes"), -3751497);
        continue;
      }
      line(tr("vanilla_notes"), -3751497);
    }
  }

  /**
   * Setting rows are clickable and at least 29 pixels tall, but never taller than the body, so a
   * very long label still fits in one screen of scroll.
   */
  private void setting(Component name, Runnable action) {
    rows.add(new Row(name, -791587, Math.min(canvas.bodyBottom() - canvas.bodyTop(),
        Math.max(29, font.split(name, canvas.inner() - 24).size() * 14 + 12)), action, -1));
  }

  /**
   * Local preferences toggle, then rebuild at once so their label updates. Server-side options
   * only call send, and their label changes on a later rebuild.
   */
  private void settings(ClientSnapshot s) {
    setting(Component.translatable("lotm.holy.terrain_setting",
        Component.translatable("lotm.experience." + (OccultClient.flag("holyTerrainOff") ? "off" : "on"))),
        () -> send("holy_terrain_setting", "", 0));
    heading(tr("presentation"));
    if (s.ability("revamp_escuridao_insone") != null) setting(Component.translatable("lotm.hunt.night_setting",
        Component.translatable("lotm.experience." + (!OccultClient.flag("nightVisionOff") ? "on" : "off"))),
        () -> send("night_vision_setting", "", 0));
    setting(Component.translatable("lotm.mind.whispers", ClientSkillEffects.madnessVolume()), () -> {
      ClientSkillEffects.cycleMadnessVolume(); build(); });
    setting(Component.translatable("lotm.mind.visuals", Component.translatable("lotm.experience."
        + (ClientSkillEffects.madnessVisuals() ? "on" : "off"))), () -> {
      ClientSkillEffects.toggleMadnessVisuals(); build(); });
    setting(tr(LotmClient.hudEnabled() ? "hud_on" : "hud_off"), () -> { LotmClient.toggleHud(); build(); });
    setting(local(ClientSkillEffects.preferenceLabel()), () -> {
      ClientSkillEffects.cyclePreference(); build(); });
    setting(Component.translatable("lotm.experience.volume", ClientSkillEffects.cueVolume()),
        () -> { ClientSkillEffects.cycleVolume(); build(); });
    setting(Component.translatable("lotm.experience.contrast", Component.translatable("lotm.experience."
        + (ClientSkillEffects.highContrast() ? "on" : "off"))), () -> { ClientSkillEffects.toggleContrast(); build(); });
    setting(Component.translatable("lotm.experience.hud_details", Component.translatable("lotm.experience."
        + (ClientSkillEffects.hudDetails() ? "on" : "off"))), () -> { ClientSkillEffects.toggleDetails(); build(); });
    AtmospherePreferences atmosphere = AtmosphereClient.preferences();
    atmosphereSetting("landscapes", atmosphere.backgrounds(), atmosphere::toggleBackgrounds);
    atmosphereSetting("transitions", atmosphere.transitions(), atmosphere::toggleTransitions);
    atmosphereSetting("menu_music", atmosphere.menuMusic(), atmosphere::toggleMenuMusic);
    atmosphereSetting("world_music", atmosphere.worldMusic(), atmosphere::toggleWorldMusic);
    line(Component.translatable("lotm.atmosphere.volume_help"), -3751497);
    if (!atmosphere.saved()) line(tr("save_failed"), -1916053);
    line(Component.translatable("lotm.experience.controls", LotmClient.modeKeyLabel(), LotmClient.cancelKeyLabel(),
        LotmClient.previousKeyLabel(), LotmClient.nextKeyLabel()), -3751497);
    line(Component.translatable("lotm.hotbar.help"), -3751497);
    line(Component.translatable("lotm.experience.audio_help"), -3751497);
    if (!ClientSkillEffects.preferenceSaved()) line(tr("save_failed"), JournalCanvas.color(-1916053));
    // The Magician preferences appear when any ability id starts with "fool_7_". Air swaps quick
    // and charged, paper cycles blade, spear, shield and back, and flame sends extinguish only
    // from move, otherwise move.
    if (s.abilities.stream().anyMatch(a -> a.id().startsWith("fool_7_"))) {
      heading(tr("skill_preferences"));
      setting(tr("air", tr("mode." + s.magicianAirMode)), () ->
          send("magician_mode", "air:" + (s.magicianAirMode.equals("quick") ? "charged" : "quick"), 0));
      setting(tr("paper", tr("mode." + s.magicianPaperMode)), () ->
          send("magician_mode", "paper:" + (s.magicianPaperMode.equals("blade") ? "spear" : s.magicianPaperMode.equals("spear") ? "shield" : "blade"), 0));
      setting(tr("flame", tr("mode." + s.magicianFlameMode)), () ->
          send("magician_mode", "flame:" + (s.magicianFlameMode.equals("move") ? "extinguish" : "move"), 0));
    }
    // The Clown expression cycles calm, joy, fearless, then calm again; any other value sends
    // calm.
    if (s.ability("fool_8_controle_de_expressao") != null) setting(tr("expression", tr("mode." + s.clownExpression)), () ->
        send("clown_expression", s.clownExpression.equals("calm") ? "joy" : s.clownExpression.equals("joy") ? "fearless" : "calm", 0));
    // Medicine cycles healing, antidote, vigor, then healing; any unexpected value sends healing.
    if (s.ability("moon_9_bancada_de_campanha") != null) setting(tr("medicine", tr("mode." + s.medicineMode)), () ->
        send("power_option", "medicine:" + (s.medicineMode.equals("healing") ? "antidote" : s.medicineMode.equals("antidote") ? "vigor" : "healing"), 0));
    line(tr("settings_help"), -3751497);
  }
  /**
   * Shared helper for the four atmosphere switches: shows on or off, runs the toggle, then
   * rebuilds.
   */
  private void atmosphereSetting(String key, boolean enabled, Runnable toggle) {
    setting(Component.translatable("lotm.atmosphere." + key, Component.translatable("lotm.experience."
        + (enabled ? "on" : "off"))), () -> { toggle.run(); build(); });
  }

  /**
   * Adds three page buttons, 60 wide and 61 apart, enabled only after a snapshot arrives, and nine
   * hotbar slots. Each slot shows the ability bound at abilityMenu.index(i) for the current page.
   */
  private void bindings() {
    ClientSnapshot s = LotmClient.state();
    AbilityHud.Layout at = AbilityHud.layout(width, height);
    for (int i = 0; i < 3; i++) {
      int page = i;
      JournalButton b = button(tr("page", i + 1), at.x() + i * 61, at.pageY(), 60, 18,
          abilityMenu.page() == i, s.received, () -> chooseBindingPage(page));
      b.setTooltip(Tooltip.create(tr("ability_pages_help")));
    }
    for (int i = 0; i < 9; i++) hotbarSlots.add(addRenderableWidget(
        new AbilityHotbarSlot(i, s.ability(s.bindings.get(abilityMenu.index(i))), abilityDrag, at.slotX(i), at.slotY())));
  }

  /**
   * Changes page only when the snapshot has arrived and abilityMenu accepts the choice; the client
   * is then told the page and the screen rebuilds.
   */
  private void chooseBindingPage(int page) {
    if (LotmClient.state().received && abilityMenu.choose(page)) {
      LotmClient.choosePage(page);
      build();
    }
  }

  /**
   * A null slot becomes index -1. The drag is cancelled whether or not a binding results, and a
   * bind action is sent only when abilityDrag returns one.
   */
  private void dropOn(AbilityHotbarSlot slot) {
    AbilityDrag.Binding binding = abilityDrag.drop(LotmClient.state(), abilityMenu.page(), slot == null ? -1 : slot.slot());
    abilityDrag.cancel(); setDragging(false);
    if (binding != null) send("bind", binding.abilityId(), binding.index());
  }

  /**
   * Draws in layers: background and frame, header, pathway sigil, vitals on the status page,
   * scissored text rows, scrollbar, footer hint, then the widgets through super, and the drag
   * ghost last so it sits on top.
   */
  @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float tick) {
    trackAbilityPointer(mx, my);
    AtmosphereClient.drawLandscape(g, width, height);
    g.fill(0, 0, width, height, -720366311);
    JournalCanvas.frame(g, canvas.x(), canvas.y(), canvas.width(), canvas.height());
    g.fill(canvas.x() + 6, canvas.y() + 6, canvas.x() + canvas.width() - 6, canvas.y() + 34, -15921903);
    g.text(font, "BEYOND THE VEIL", canvas.x() + 16, canvas.y() + 11, -2340);
    g.text(font, tr("title"), canvas.x() + 16, canvas.y() + 23, -3425124);
    // The snapshot holds the pathway name, so the catalog is searched for the pathway with that
    // name to get its id. An empty id is passed when none matches.
    String pathway = Catalog.INSTANCE.pathways().stream().filter(p -> p.name().equals(LotmClient.state().pathway))
        .map(Catalog.Pathway::id).findFirst().orElse("");
    GrimoireSkin.sigil(g, pathway, canvas.x() + canvas.width() - 42, canvas.y() + 8, 24);
    g.fill(canvas.x() + 12, canvas.y() + 61, canvas.x() + canvas.width() - 12, canvas.y() + 62, JournalCanvas.color(-10004943));
    if (tab == 3) g.text(font, tr("settings_caption"), canvas.x() + 16, canvas.y() + 72, -3751497);
    if (tab == 0) {
      ClientSnapshot s = LotmClient.state();
      List<Component> texts = List.of(
          tr("hp", LotmClient.fmt(s.health), LotmClient.fmt(s.maxHealth)),
          tr("sanity", LotmClient.fmt(s.sanity)),
          tr("spirituality", LotmClient.fmt(s.spirituality), LotmClient.fmt(s.maxSpirituality)));
      String[] values = {LotmClient.fmt(s.health) + " / " + LotmClient.fmt(s.maxHealth),
          LotmClient.fmt(s.sanity) + " / 100", LotmClient.fmt(s.spirituality) + " / " + LotmClient.fmt(s.maxSpirituality)};
      // Health and spirituality ratios return 0 when their maximum is not positive, so a zero
      // maximum shows an empty bar. Sanity is out of 100.
      double[] meters = {s.maxHealth > 0 ? s.health / s.maxHealth : 0, s.sanity / 100.0, s.maxSpirituality > 0 ? s.spirituality / s.maxSpirituality : 0};
      int[] colors = {-2988446, -5072169, -8671283};
      // Three vitals panels share the width minus 32. For a 400-wide canvas each cell is 122 and
      // each panel 117.
      int cell = (canvas.width() - 32) / 3;
      for (int n = 0; n < 3; n++) {
        int vx = canvas.x() + 16 + n * cell, vy = canvas.y() + 67;
        g.fill(vx, vy, vx + cell - 5, vy + 36, -15461352);
        g.outline(vx, vy, cell - 5, 36, -10004943);
        // Keep only the label part of the translated text, dropping its numbers.
        String label = texts.get(n).getString().replaceFirst("\\s+[0-9].*$", "");
        g.text(font, font.plainSubstrByWidth(label, cell - 15), vx + 5, vy + 4, -791587);
        g.text(font, font.plainSubstrByWidth(values[n], cell - 15), vx + 5, vy + 15, -791587);
        g.fill(vx + 5, vy + 27, vx + cell - 10, vy + 31, -13619146);
        // The fill is the bar width times the clamped ratio, drawn as 3-pixel segments every 4
        // pixels, so a ratio above 1 cannot overflow the panel.
        int filled = (int) ((cell - 15) * Math.clamp(meters[n], 0, 1));
        for (int px = 0; px < filled; px += 4) g.fill(vx + 5 + px, vy + 27, vx + 5 + Math.min(px + 3, filled), vy + 31, colors[n]);
      }
    }
    // Only rows without a click are drawn here; clickable rows are widgets placed by placeRows.
    // The scissor keeps partly scrolled rows inside the body.
    g.enableScissor(canvas.x() + 12, canvas.bodyTop(), canvas.x() + canvas.width() - 12, canvas.bodyBottom());
    int y = canvas.bodyTop() - scroll;
    for (Row row : rows) {
      if (row.click() == null && y + row.height() >= canvas.bodyTop() && y < canvas.bodyBottom()) {
        if (row.section()) {
          g.fill(canvas.x() + 16, y + 2, canvas.x() + canvas.width() - 16, y + row.height() - 6, -15461352);
          g.fill(canvas.x() + 16, y + 2, canvas.x() + 19, y + row.height() - 6, -1916053);
        }
        // Section rows start 8 pixels down and 25 in, other rows 5 down and 16 in. The wrap widths
        // match those used when the row heights were computed.
        int ty = y + (row.section() ? 8 : 5);
        for (FormattedCharSequence line : font.split(row.text(), canvas.inner()
            - (row.section() ? 24 : 16))) {
          g.text(font, line, canvas.x() + (row.section() ? 25 : 16), ty, JournalCanvas.color(row.color())); ty += 14;
        }
        // The meter bar sits just below the last text line, inner minus 8 wide, filled in 3-pixel
        // segments.
        if (row.meter() >= 0) {
          int w = canvas.inner() - 8;
          g.fill(canvas.x() + 16, ty + 1, canvas.x() + 16 + w, ty + 6, JournalCanvas.color(-10004943));
          int amount = (int) (w * row.meter());
          for (int pixel = 0; pixel < amount; pixel += 4) g.fill(canvas.x() + 16 + pixel, ty + 1,
              canvas.x() + 16 + Math.min(pixel + 3, amount), ty + 6, JournalCanvas.color(-1916053));
        }
      }
      y += row.height();
    }
    g.disableScissor();
    int area = canvas.bodyBottom() - canvas.bodyTop();
    if (contentHeight > area) {
      // The thumb is area squared over content height, at least 8, and moves in proportion to
      // scroll. With area 300 and content 900 the thumb is 100, and scroll 300 places it at
      // bodyTop + 300 * 200 / 600 = bodyTop + 100.
      int thumb = Math.max(8, area * area / contentHeight);
      int sy = canvas.bodyTop() + scroll * (area - thumb) / Math.max(1, contentHeight - area);
      g.fill(canvas.x() + canvas.width() - 10, sy, canvas.x() + canvas.width() - 8, sy + thumb, JournalCanvas.color(-1916053));
    }
    g.fill(canvas.x() + 12, canvas.footer() - 6, canvas.x() + canvas.width() - 12, canvas.footer() - 5, JournalCanvas.color(-10004943));
    if (tab == 1) {
      VanillaAbilityBar.background(g, AbilityHud.layout(width, height));
      String notice = LotmClient.notice();
      Component hint = notice.isBlank() ? tr("ability_drag") : local(notice);
      // The hint fills the footer gap: it starts at x+112, past the refresh button that ends at
      // x+104, and is w-204 wide, ending at x+w-92 before close at x+w-80.
      int hx = canvas.x() + 112, hy = canvas.footer() + 5, hw = canvas.width() - 204;
      g.text(font, font.plainSubstrByWidth(hint.getString(), hw), hx, hy, -3751497);
      if (mx >= hx && mx < hx + hw && my >= hy - 4 && my < hy + 12) {
        g.setTooltipForNextFrame(notice.isBlank() ? tr("ability_drag_help") : hint, mx, my);
      }
    }
    super.extractRenderState(g, mx, my, tick);
    if (tab == 1 && abilityDrag.dragging()) {
      // The ghost icon is offset by 8 to sit under the pointer and clamped so its 20-pixel frame
      // stays on screen.
      int gx = Math.clamp(mx - 8, 0, Math.max(0, width - 20));
      int gy = Math.clamp(my - 8, 0, Math.max(0, height - 20));
      g.fill(gx - 2, gy - 2, gx + 18, gy + 18, -284620532);
      g.outline(gx - 2, gy - 2, 20, 20, -1916053);
      SkillIconArt.paint(abilityDrag.abilityId(), gx, gy, g::fill);
    }
  }

  /**
   * Returns the first hotbar slot under the point, or null.
   */
  private AbilityHotbarSlot hotbarAt(double x, double y) {
    return hotbarSlots.stream().filter(slot -> slot.isMouseOver(x, y)).findFirst().orElse(null);
  }

  /**
   * Searches only the body widgets, so only cards currently placed in the visible body can be hit.
   */
  private AbilityCard cardAt(double x, double y) {
    return bodyButtons.stream().filter(widget -> widget instanceof AbilityCard card && card.isMouseOver(x, y))
        .map(AbilityCard.class::cast).findFirst().orElse(null);
  }

  /**
   * Position updates happen only on the abilities page for a pending drag of a bindable ability,
   * so pressing a non-bindable card never becomes a drag.
   */
  private void trackAbilityPointer(double x, double y) {
    if (tab == 1 && abilityDrag.pending() && AbilityLibrary.bindable(LotmClient.state().ability(abilityDrag.abilityId()))) {
      abilityDrag.move(x, y);
    }
  }

  /**
   * Tracking also runs on plain mouse moves, as render does each frame, so the drag follows the
   * pointer without a drag event.
   */
  @Override public void mouseMoved(double x, double y) {
    super.mouseMoved(x, y);
    trackAbilityPointer(x, y);
  }

  /**
   * Abilities-page handling comes first. Button 3 on a slot clears its binding for the current
   * page. Button 1 on a slot during a drag drops there. Button 1 on a card starts a pending drag
   * and returns true, so the card's own press is not fired now; mouseReleased replays it if no
   * drag happened.
   */
  @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    if (tab == 1) {
      AbilityHotbarSlot slot = hotbarAt(event.x(), event.y());
      if (slot != null && event.button() == 3) {
        abilityDrag.cancel();
        setDragging(false);
        if (LotmClient.state().received) send("clear", "", abilityMenu.index(slot.slot()));
        return true;
      }
      if (slot != null && event.button() == 1 && abilityDrag.dragging()) {
        dropOn(slot);
        return true;
      }
      AbilityCard card = cardAt(event.x(), event.y());
      if (card != null && event.button() == 1) {
        setFocused(card);
        setDragging(true);
        abilityDrag.start(card.abilityId(), event.x(), event.y());
        return true;
      }
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override public boolean mouseDragged(MouseButtonEvent event, double x, double y) {
    // While a drag is pending, button 1 drag events only move the drag and are not passed to the
    // focused widget.
    if (abilityDrag.pending() && event.button() == 1) {
      trackAbilityPointer(event.x(), event.y());
      return true;
    }
    return super.mouseDragged(event, x, y);
  }

  @Override public boolean mouseReleased(MouseButtonEvent event) {
    if (event.button() == 1 && abilityDrag.pending()) {
      trackAbilityPointer(event.x(), event.y());
      // The drag state and id are read before dropOn, because dropOn cancels the drag and clears
      // them.
      boolean wasDrag = abilityDrag.dragging();
      String id = abilityDrag.abilityId();
      AbilityHotbarSlot slot = hotbarAt(event.x(), event.y());
      dropOn(slot);
      // A press released without dragging acts as a click on the same card.
      if (!wasDrag) {
        AbilityCard card = cardAt(event.x(), event.y());
        if (card != null && card.abilityId().equals(id)) card.onPress(event);
      }
      return true;
    }
    return super.mouseReleased(event);
  }

  /**
   * Clamps to the same range as buildRows and rebuilds, because widgets are placed for the new
   * offset.
   */
  private void scrollBy(int delta) {
    scroll = Math.clamp(scroll + delta, 0, Math.max(0, contentHeight - (canvas.bodyBottom() - canvas.bodyTop())));
    build();
  }

  @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
    // On the abilities page, scrolling at or below the page row changes binding page with
    // floorMod, so scrolling up on page 0 goes to page 2.
    if (tab == 1 && y >= AbilityHud.layout(width, height).pageY() && vertical != 0) {
      chooseBindingPage(Math.floorMod(abilityMenu.page() + (vertical < 0 ? 1 : -1), 3));
      return true;
    }
    // Inside the body each wheel step moves 30 pixels; a vertical value of -1 scrolls down by 30.
    if (y >= canvas.bodyTop() && y < canvas.bodyBottom()) { scrollBy((int) (-vertical * 30)); return true; }
    return super.mouseScrolled(x, y, horizontal, vertical);
  }

  /**
   * Checks run in order: key 41 cancels a pending drag, a focused search box gets every key so
   * typing triggers no shortcuts, then page keys, keyboard pick-up and drop, the menu key, and the
   * scroll keys.
   */
  @Override public boolean keyPressed(KeyEvent event) {
    if (abilityDrag.pending() && event.key() == 41) {
      abilityDrag.cancel();
      setDragging(false);
      return true;
    }
    if (search != null && search.isFocused()) return super.keyPressed(event);
    if (tab == 1 && (LotmClient.previousKeyMatches(event) || LotmClient.nextKeyMatches(event))) {
      chooseBindingPage(Math.floorMod(abilityMenu.page() + (LotmClient.previousKeyMatches(event) ? -1 : 1),
          3));
      return true;
    }
    // Key 44 on a focused bindable card picks the ability up without the mouse, once a snapshot
    // has arrived.
    if (tab == 1 && getFocused() instanceof AbilityCard card
        && (event.key() == 44 && LotmClient.state().received
        && AbilityLibrary.bindable(LotmClient.state().ability(card.abilityId())))) {
      abilityDrag.pickUp(card.abilityId());
      return true;
    }
    if (tab == 1 && getFocused() instanceof AbilityHotbarSlot slot) {
      // With a slot focused, key 40 or 44 drops a carried ability and key 76 clears the slot's
      // binding for the current page.
      if (abilityDrag.dragging() && (event.key() == 40 || event.key() == 44)) {
        dropOn(slot);
        return true;
      }
      if (event.key() == 76) {
        if (LotmClient.state().received) send("clear", "", abilityMenu.index(slot.slot()));
        return true;
      }
    }
    // The menu key is always consumed, but closes the screen only after a release has been seen,
    // and the client then ignores it until it is released again.
    if (LotmClient.matchesMenuKey(event)) { if (menuReleased) { LotmClient.suppressMenuUntilRelease(); onClose(); } return true; }
    // Passing the full content height lets scrollBy's clamp jump straight to the top or bottom.
    if (event.key() == 74) { scrollBy(-contentHeight); return true; }
    if (event.key() == 77) { scrollBy(contentHeight); return true; }
    // Page moves use the body height minus 16, so 16 pixels of the previous view stay visible.
    if (event.key() == 78) { scrollBy(canvas.bodyBottom() - canvas.bodyTop() - 16); return true; }
    if (event.key() == 75) { scrollBy(-canvas.bodyBottom() + canvas.bodyTop() + 16); return true; }
    return super.keyPressed(event);
  }

  @Override protected Component getUsageNarration() {
    return Component.translatable("lotm.experience.navigation");
  }

  @Override public boolean keyReleased(KeyEvent event) {
    // Records that the menu key went up, which lets the next press close the screen.
    if (LotmClient.matchesMenuKey(event)) { menuReleased = true; return true; }
    return super.keyReleased(event);
  }
  /**
   * The game keeps running while the journal is open.
   */
  @Override public boolean isPauseScreen() { return false; }
  /**
   * A drag never outlives the screen, even when it is replaced without onClose.
   */
  @Override public void removed() { abilityDrag.cancel(); super.removed(); }
  /**
   * Closing sends the notes close action on any tab, resets the mode and returns to the game with
   * no screen.
   */
  @Override public void onClose() { abilityDrag.cancel(); send("notes", "close", 0); LotmClient.resetMode(); minecraft.gui.setScreen(null); }
}
