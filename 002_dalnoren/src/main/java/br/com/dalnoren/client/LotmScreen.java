/*
 * Draws a four-page journal screen (status, abilities, notes, settings) from the client snapshot
 * in LotmClient and the JSON in OccultClient, laying each page out as a vertical list of rows
 * whose pixel heights are fixed when they are added. build() recreates the canvas, page buttons,
 * footer buttons and, on two pages, the search box and filter button, then calls buildRows() to
 * fill rows for the current tab and placeRows() to turn visible clickable rows into widgets.
 * extractRenderState() paints the non-clickable rows, the scrollbar and the status vitals itself.
 * Expand and collapse state lives in one key set that survives every rebuild, and scroll offsets
 * are remembered per page. On the abilities page the mouse and key handlers work with an
 * AbilityDrag and nine hotbar slot widgets to bind or clear abilities through server actions.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.ExplorationNotes;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.presentation.IngredientDescriptions;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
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
 * Reports itself as not pausing (see isPauseScreen), so tick() keeps firing its periodic snapshot
 * and notes requests while the journal is open.
 */
public final class LotmScreen extends Screen {
    /**
     * The list position is the tab index used everywhere: 0 status, 1 abilities, 2 notes, 3
     * settings. Each entry is also the translation key of its page button, and the buildRows
     * switch and the four-slot pageScroll array both rely on there being exactly four entries.
     */
    public static final List<String> PAGES = List.of(
            "status", "abilities", "notes", "settings");

    /**
     * One laid-out line of a page. height is computed when the row is added, so summing heights
     * and locating rows by offset needs no font work. A null click means the row is only painted;
     * a non-null click makes placeRows create a button or card. meter below zero means no bar,
     * otherwise a fraction from 0 to 1 drawn under the text. section draws a heading band, and a
     * non-blank icon holds an ability id that makes placeRows build an AbilityCard.
     */
    private record Row(Component text, int color, int height, Runnable click, double meter,
                       boolean section, String icon) {
        /**
         * Shorthand for plain or clickable rows, with no section band and no ability icon.
         */
        Row(Component text, int color, int height, Runnable click, double meter) {
            this(text, color, height, click, meter, false, "");
        }
        /**
         * Shorthand used by heading() to mark a section row without an ability icon.
         */
        Row(Component text, int color, int height, Runnable click, double meter, boolean section) {
            this(text, color, height, click, meter, section, "");
        }
    }

    /**
     * Refilled from scratch by buildRows on every build. The list order is the top-to-bottom
     * order, and both placeRows and extractRenderState walk it while adding heights from bodyTop
     * minus scroll, so both must see the same list.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Holds the keys of toggled entries, each prefixed by its kind, such as "ability:", "ritual:"
     * or "closed:path:". For most prefixes, membership means the entry is open. For the "closed:"
     * prefixes it means the group is collapsed, so pathway and sequence groups start open. build
     * never clears this set, so states persist across rebuilds and tab switches for the life of
     * this screen.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Recomputed by build from the screen size; tabs 0 and 1 adjust its body bounds.
     */
    private JournalCanvas canvas;
    private int tab;
    /**
     * scroll is the pixel offset of the body content, kept in [0, contentHeight minus body
     * height]. contentHeight is the total of all row heights from the last buildRows.
     */
    private int scroll, contentHeight;
    /**
     * abilityFilter cycles 0 to 2 and noteFilter cycles 0 to 3. They are kept on the screen, so
     * rebuilds and tab switches keep the chosen filter.
     */
    private int abilityFilter, noteFilter;
    /**
     * The two queries are stored separately, so switching between abilities and notes restores
     * each page's own search text.
     */
    private String abilityQuery = "";
    private String noteQuery = "";
    /**
     * Exists only while tab 1 or 2 is shown and is null otherwise, which build and keyPressed
     * check before touching it.
     */
    private EditBox search;
    /**
     * Widgets that placeRows created for the clickable rows currently visible. Keeping them in a
     * separate list lets placeRows remove and recreate only these, so the search responder can
     * re-place rows without rebuilding the header widgets or the search box.
     */
    private final List<AbstractWidget> bodyButtons = new ArrayList<>();
    /**
     * The nine slot widgets added by bindings() on the abilities page. hotbarAt hit-tests them for
     * drops and right-click clears.
     */
    private final List<AbilityHotbarSlot> hotbarSlots = new ArrayList<>();
    /**
     * Shared with every AbilityHotbarSlot. It becomes pending when a card is pressed and dragging
     * once the mouse moves. Every path that leaves or relayouts the screen cancels it.
     */
    private final AbilityDrag abilityDrag = new AbilityDrag();

    /**
     * Counts ticks since this screen was created; only its multiples of 20 and 200 are used.
     */
    private int refreshTicks;

    public LotmScreen() {
        super(tr("title"));
    }

    /**
     * Opens directly on a given page. Out-of-range values are clamped, so 7 opens settings and -1
     * opens status.
     */
    public LotmScreen(int tab, String path) {
        this();
        this.tab = Math.clamp(tab, 0, 3);
    }

    /**
     * Resolves journal-specific keys through JournalText, while local() below passes catalog and
     * snapshot text through L10n.
     */
    private static Component tr(String key, Object... args) {
        return JournalText.tr(key, args);
    }

    private static Component local(String text) {
        return L10n.component(text);
    }

    /**
     * Scroll offset saved per tab. A page button stores the current scroll under the tab being
     * left and restores the saved value of the tab being entered; the array is indexed by tab, so
     * its length must match PAGES.
     */
    private final int[] pageScroll = new int[4];

    @Override
    protected void init() {
        // init runs when the screen opens and again on every resize. A drag left over from before
        // the relayout is cancelled, the LotmClient mode is reset, and everything is rebuilt at
        // the new size.
        abilityDrag.cancel();
        LotmClient.resetMode();
        build();
    }

    public void notesUpdated() {
        // Only the notes page shows note data, so other pages skip the rebuild.
        if (tab == 2) build();
    }

    public void snapshotUpdated() {
        // Any snapshot change can alter any page, so the visible page is always rebuilt.
        build();
    }

    @Override
    public void tick() {
        // Every 20th tick asks LotmClient for a fresh snapshot. The reply comes back through
        // snapshotUpdated, which rebuilds the page, so values refresh without user action.
        if (++refreshTicks % 20 == 0) LotmClient.request();
        // While the notes page is open, it also re-sends the notes "read" action every 200 ticks.
        if (tab == 2 && refreshTicks % 200 == 0)
            send("notes", "read", 0);
    }

    /**
     * Every server action from this screen passes through this gate. If JournalCommands rejects
     * the action and key pair, this throws instead of sending, so any new action sent from here
     * must first be allowed there.
     */
    private void send(String action, String key, int slot) {
        if (!JournalCommands.allowed(action, key)) {
            throw new IllegalArgumentException("Journal action is not a preference or query");
        }
        LotmNetwork.sendAction(action, key, slot);
    }

    /**
     * Adds the button as a renderable widget, sets whether it accepts input, and gives it a
     * tooltip with its own label text.
     */
    private JournalButton button(Component label, int x, int y, int w, int h, boolean selected,
                                 boolean active, Runnable click) {
        JournalButton b = addRenderableWidget(new JournalButton(label, x, y, w, h, selected, click));
        b.active = active;
        b.setTooltip(Tooltip.create(label));
        return b;
    }

    /**
     * Full rebuild of widgets and rows. clearWidgets drops the focused widget, so the method first
     * records what had focus: the search box and its cursor, a plain button by label and position,
     * an ability card by id, or a hotbar slot by index. After placement it gives focus to the
     * matching new widget.
     */
    private void build() {
        // build can be reached from update callbacks before init has given the screen a client and
        // font; in that case nothing is built.
        if (minecraft == null || font == null) return;
        boolean searchFocused = search != null && search.isFocused();
        // The cursor is read before the search box is discarded and is restored at the end of the
        // search setup.
        int cursor = search == null ? 0 : search.getCursorPosition();
        JournalButton focusedButton = getFocused() instanceof JournalButton b ? b : null;
        String focusedLabel = focusedButton == null ? "" : focusedButton.getMessage().getString();
        int focusedX = focusedButton == null ? -1 : focusedButton.getX();
        int focusedY = focusedButton == null ? -1 : focusedButton.getY();
        String focusedAbility = getFocused() instanceof AbilityCard card ? card.abilityId() : "";
        int focusedHotbar = getFocused() instanceof AbilityHotbarSlot slot ? slot.slot() : -1;
        // clearWidgets removes every widget from the screen. The lists below still hold references
        // to those removed widgets, so they are emptied too, and search is dropped so later null
        // checks see no box on tabs without one.
        clearWidgets();
        bodyButtons.clear();
        hotbarSlots.clear();
        rows.clear();
        search = null;
        // The third argument tells JournalCanvas.at whether the abilities page is being laid out.
        canvas = JournalCanvas.at(width, height, tab == 1);
        // The status page moves the body top down 26 pixels, leaving room for the three vital
        // cells that extractRenderState paints directly starting at canvas.y()+67.
        if (tab == 0) {
            canvas = new JournalCanvas(canvas.x(), canvas.y(), canvas.width(),
                    canvas.height(), canvas.bodyTop() + 26,
                    canvas.bodyBottom(), canvas.footer());
        }
        // The abilities page raises the body bottom by 14 pixels, leaving room below it for the
        // page buttons and hotbar slots that bindings() places from bodyBottom()+5.
        if (tab == 1) {
            canvas = new JournalCanvas(canvas.x(), canvas.y(), canvas.width(),
                    canvas.height(), canvas.bodyTop(),
                    canvas.bodyBottom() - 14, canvas.footer());
        }

        // Page buttons split the width minus 24 pixels of margin into four equal columns. For
        // w=320 each is 74 wide, at x+12, x+86, x+160 and x+234.
        int x = canvas.x(), y = canvas.y(), w = canvas.width();
        for (int i = 0; i < PAGES.size(); i++) {
            // The loop index is copied into a local that the click lambda can capture.
            int index = i;
            button(tr(PAGES.get(i)), x + 12 + i * (w - 24) / 4, y + 36,
                    (w - 24) / 4, 24, tab == i, true, () -> {
                // The handler saves the current scroll under the old tab and sends "notes close"
                // if leaving notes. It then switches tabs, restores the new tab's saved scroll,
                // and sends "notes read" when entering notes. Clicking the notes tab while already
                // on it sends close and then read.
                pageScroll[tab] = scroll;
                if (tab == 2) send("notes", "close", 0);
                tab = index;
                scroll = pageScroll[index];
                if (index == 2) send("notes", "read", 0);
                build();
            });
        }
        // Close is anchored to the right end of the footer line, and refresh to its left end.
        button(tr("close"), x + w - 80, canvas.footer(), 68, 19, false, true, this::onClose);
        // Refresh requests a new snapshot and, on the notes page, also asks for the notes again.
        button(tr("refresh"), x + 12, canvas.footer(), 92, 19, false, true, () -> {
            LotmClient.request();
            if (tab == 2) send("notes", "read", 0);
        });

        // Only the abilities and notes pages get a search box and a filter button.
        if (tab == 1 || tab == 2) {
            String query = tab == 1 ? abilityQuery : noteQuery;
            // The box width leaves 144 pixels at the right for the filter button, which sits at
            // x+w-120 and is 104 wide.
            search = addRenderableWidget(new EditBox(font, x + 16, y + 65, w - 144, 18, tr("search")));
            search.setTextColor(0xFFF3EBDD);
            search.setTextColorUneditable(0xFFC6C1B7);
            search.setMaxLength(80);
            search.setHint(tr("search"));
            // The value is set before the responder is attached, so restoring the stored query
            // does not trigger the row rebuild below.
            search.setValue(query);
            // Typing stores the text as the current tab's query, returns to the top, and re-runs
            // only buildRows and placeRows. The search box itself stays in place, so it keeps
            // focus and cursor while the list changes under it.
            search.setResponder(value -> {
                if (tab == 1) abilityQuery = value;
                else noteQuery = value;
                scroll = 0;
                buildRows();
                placeRows();
            });
            // The cursor is clamped to the query length because the saved position may come from
            // the other tab's query. For example, a cursor at 12 becomes 3 for the query "fox".
            search.moveCursorTo(Math.min(cursor, query.length()), false);
            if (searchFocused) {
                setFocused(search);
                search.setFocused(true);
            }
            // The label reflects the current filter. Each click advances it in a cycle, 0→1→2→0
            // for abilities and 0→1→2→3→0 for notes, resets scroll, and does a full build so the
            // button shows the new label.
            button(tab == 1
                            ? tr(switch (abilityFilter) {
                        case 1 -> "active";
                        case 2 -> "passive";
                        default -> "all";
                    })
                            : tr(switch (noteFilter) {
                        case 1 -> "ingredient";
                        case 2 -> "mob";
                        case 3 -> "structure";
                        default -> "all";
                    }),
                    x + w - 120, y + 64, 104, 20, false, true, () -> {
                        if (tab == 1) abilityFilter = (abilityFilter + 1) % 3;
                        else noteFilter = (noteFilter + 1) % 4;
                        scroll = 0;
                        build();
                    });
        }
        // Order matters: buildRows fixes contentHeight and clamps scroll before placeRows uses
        // that scroll, and bindings() adds the hotbar widgets that the focus restore below may
        // search.
        buildRows();
        if (tab == 1) bindings();
        placeRows();
        // When the search box was not focused, a plain button regains focus by label first.
        // Failing that, it falls back to the last button found at the same position, so a filter
        // button whose label changed from one filter name to the next keeps focus. A later label
        // match still wins over an earlier position match.
        if (!searchFocused && focusedButton != null) {
            JournalButton replacement = null;
            for (GuiEventListener child : children()) {
                if (!(child instanceof JournalButton b)) continue;
                if (b.getMessage().getString().equals(focusedLabel)) {
                    replacement = b;
                    break;
                }
                if (b.getX() == focusedX && b.getY() == focusedY) replacement = b;
            }
            if (replacement != null) setFocused(replacement);
        }
        // Ability cards are matched by ability id because expanding entries or scrolling can move
        // a card to a different position.
        if (!searchFocused && !focusedAbility.isBlank()) {
            for (AbstractWidget widget : bodyButtons) {
                if (widget instanceof AbilityCard card && card.abilityId().equals(focusedAbility)) {
                    setFocused(card);
                    break;
                }
            }
        }
        // Hotbar slots are matched by slot index, which stays the same across rebuilds.
        if (!searchFocused && focusedHotbar >= 0) {
            for (AbilityHotbarSlot slot : hotbarSlots) {
                if (slot.slot() == focusedHotbar) {
                    setFocused(slot);
                    break;
                }
            }
        }
    }

    /**
     * Removes the previous body widgets, then walks the rows from bodyTop minus scroll and creates
     * widgets only for clickable rows that overlap the body band. Painted rows get no widget. For
     * example, with bodyTop 100 and scroll 40, a first row of height 25 spans 60 to 85 and is
     * skipped, while a row starting at 95 overlaps the band and gets a widget.
     */
    private void placeRows() {
        bodyButtons.forEach(this::removeWidget);
        bodyButtons.clear();
        int cy = canvas.bodyTop() - scroll;
        for (Row row : rows) {
            if (row.click() != null && cy + row.height() > canvas.bodyTop() && cy < canvas.bodyBottom()) {
                // A row carrying an icon id is an ability row. If the current snapshot no longer
                // has that ability, it falls back to a plain button.
                ClientSnapshot.Ability ability = row.icon().isBlank() ? null : LotmClient.state().ability(row.icon());
                if (ability != null) {
                    // Card height is the row height minus 4, undoing the 4 that abilities() added
                    // for spacing. The card receives the body bounds and whether its "ability:"
                    // key is expanded.
                    AbilityCard card = addRenderableWidget(new AbilityCard(ability,
                            canvas.x() + 16,
                            cy, canvas.inner(), row.height() - 4,
                            canvas.bodyTop(), canvas.bodyBottom(),
                            expanded.contains("ability:" + ability.id()), row.click()));
                    // Tooltip choice: bindable abilities get the drag help, passive ones the
                    // automatic text, and anything else the unavailable text.
                    card.setTooltip(Tooltip.create(tr(AbilityLibrary.bindable(ability)
                            ? "ability_drag_help" : ability.passive() ? "automatic" : "unavailable")));
                    bodyButtons.add(card);
                } else {
                    // clip limits the button's drawing to the body band, so a row cut off at the
                    // top or bottom edge does not spill over the header or footer.
                    bodyButtons.add(button(row.text(), canvas.x() + 16, cy,
                            canvas.inner() - 8, row.height() - 3, false, true, row.click())
                            .clip(canvas.bodyTop(), canvas.bodyBottom()));
                }
            }
            // Every row advances the offset, including skipped and painted rows, so widget
            // positions match what extractRenderState paints.
            cy += row.height();
        }
    }

    /**
     * Wraps the text at the inner width minus 16. Height is 14 pixels per wrapped line plus 8,
     * with a floor of 17, so one line gives 22 and three lines give 50.
     */
    private void line(Component text, int color) {
        rows.add(new Row(text, color, Math.max(17, font.split(text, canvas.inner() - 16).size() * 14 + 8),
                null, -1));
    }

    /**
     * Copies the text in bold and wraps it 8 pixels narrower than a plain line, matching the
     * 25-pixel indent used when a section is painted. One line gives max(29, 26) = 29.
     */
    private void heading(Component text) {
        MutableComponent heading = text.copy().withStyle(style -> style.withBold(true));
        rows.add(new Row(heading, 0xFFE2C36B,
                Math.max(29, font.split(heading, canvas.inner() - 24).size() * 14 + 12),
                null, -1, true));
    }

    /**
     * A clickable row whose click flips the key in the expanded set (add returns false when the
     * key is already there, so the key is removed). It then rebuilds so the +/− prefix and any
     * child rows update.
     */
    private void toggle(String key, Component text) {
        rows.add(new Row(text, 0xFFF3EBDD,
                Math.max(25, font.split(text, canvas.inner() - 24).size() * 14 + 12),
                () -> {
                    if (!expanded.add(key)) expanded.remove(key);
                    build();
                }, -1));
    }

    /**
     * Height is 14 pixels per line plus 16, with no floor, leaving space for the meter under the
     * text. The amount is clamped to 0 to 1, so a value of 1.5 draws a full bar and a negative one
     * an empty bar.
     */
    private void progress(Component text, double amount) {
        rows.add(new Row(text, 0xFFF3EBDD, font.split(text, canvas.inner() - 16).size() * 14 + 16,
                null, Math.clamp(amount, 0, 1)));
    }

    /**
     * Dispatches to the page builder, then totals the heights and re-clamps scroll so shrinking
     * content pulls the view back. With 400 pixels of content and a 250-pixel body, the maximum
     * scroll is 150, so 300 becomes 150; if content drops to 200, scroll becomes 0.
     */
    private void buildRows() {
        rows.clear();
        ClientSnapshot s = LotmClient.state();
        switch (tab) {
            case 0 -> status(s);
            case 1 -> abilities(s);
            case 2 -> notes();
            case 3 -> settings(s);
            // The constructor clamps tab to 0 to 3 and page buttons only set 0 to 3, so this
            // branch is reached only if that rule is broken.
            default -> throw new IllegalStateException("four pages only");
        }
        contentHeight = rows.stream().mapToInt(Row::height).sum();
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - (canvas.bodyBottom() - canvas.bodyTop())));
    }

    /**
     * Until the first snapshot arrives, the page shows only the waiting line. After that, each
     * optional occult block appears only when its key exists in OccultClient data, and tick counts
     * are divided by 20 before display.
     */
    private void status(ClientSnapshot s) {
        if (!s.received) {
            line(tr("waiting"), 0xFFC6C1B7);
            return;
        }
        JsonObject data = OccultClient.data();
        if (data.has("lunarArts")) {
            JsonObject arts = data.getAsJsonObject("lunarArts");
            line(Component.translatable("lotm.lunar.status",
                    Component.translatable(arts.get("illuminated").getAsBoolean()
                            ? "lotm.lunar.yes" : "lotm.lunar.no"),
                    arts.get("domainTicks").getAsLong() / 20,
                    arts.get("formTicks").getAsLong() / 20,
                    arts.get("bladeTicks").getAsLong() / 20), 0xFFC6C1B7);
        }
        data = OccultClient.data();
        if (data.has("laboratory")) {
            JsonObject laboratory = data.getAsJsonObject("laboratory");
            line(Component.translatable("lotm.laboratory.status",
                    laboratory.get("scentSeconds").getAsLong(),
                    laboratory.get("wardCharges").getAsInt(),
                    laboratory.get("vigorSeconds").getAsLong(),
                    laboratory.get("fatigueSeconds").getAsLong()), 0xFFC6C1B7);
        }
        data = OccultClient.data();
        if (data.has("sanguine")) {
            JsonObject sanguine = data.getAsJsonObject("sanguine");
            line(Component.translatable("lotm.sanguine.reserve",
                    sanguine.get("blood").getAsInt(), sanguine.get("capacity").getAsInt()), 0xFFC6C1B7);
        }
        heading(local(s.sequenceName));
        // A sequence number of 10 or more is shown as the "ordinary" text rather than as a number.
        line(tr("identity", L10n.string(s.pathway),
                s.sequence >= 10 ? JournalText.text("ordinary")
                        : Integer.toString(s.sequence)), 0xFFF3EBDD);
        if (CrimsonMoonClient.active()) {
            line(CrimsonMoonClient.description(), 0xFFE2C36B);
        }
        // The liturgy line needs both the "liturgy" data and a sequence id beginning with "sun_".
        if (OccultClient.data().has("liturgy")
                && OccultClient.text("sequenceId").startsWith("sun_")) {
            JsonObject liturgy = OccultClient.data().getAsJsonObject("liturgy");
            line(Component.translatable("lotm.liturgy.status",
                    Math.round(liturgy.get("breath").getAsDouble()),
                    Component.translatable("lotm.liturgy.phrase."
                            + liturgy.get("phrase").getAsInt())), 0xFFC6C1B7);
        }
        line(Component.translatable("lotm.combat.vitals"), 0xFFC6C1B7);

        heading(tr("acting"));
        // Digestion is read as a percentage: 45 gives a meter of 0.45, and values above 100 are
        // clamped by progress().
        progress(tr("digestion", LotmClient.fmt(s.digestion)), s.digestion / 100.0);
        line(Component.translatable("lotm.crimson.credits_help"), 0xFFC6C1B7);
        line(Component.translatable("lotm.mind.acting", s.playedSeconds / 60,
                s.livedTimePoints, s.gainedExperience, s.livedExperiencePoints, s.livedRitualPoints), 0xFFC6C1B7);
        line(Component.translatable("lotm.mind.policy"), 0xFFC6C1B7);
        line(Component.translatable("lotm.mind.recovery"), 0xFFC6C1B7);
        if (s.actingOverride > 0) {
            line(Component.translatable("lotm.ritual.choices.admin_act", s.actingOverride), 0xFFE2C36B);
        }
        // An empty objective list gets a placeholder line. Otherwise each objective takes two
        // lines: a ✓ or ○ marker with its title, then its current and target values.
        if (s.acting.isEmpty()) line(tr("no_acting"), 0xFFC6C1B7);
        for (ClientSnapshot.Objective objective : s.acting) {
            line(Component.literal(objective.complete() ? "✓ " : "○ ")
                            .append(local(objective.title())),
                    objective.complete() ? 0xFFC6C1B7 : 0xFFF3EBDD);
            line(tr("objective", LotmClient.fmt(objective.current()),
                    LotmClient.fmt(objective.target())), 0xFFC6C1B7);
        }

        heading(tr("rituals"));
        // Three cases: no ritual required, required but not implemented, or the full destination,
        // status and ritual list.
        if (!s.ritualConditions.required()) {
            line(tr("no_ritual"), 0xFFC6C1B7);
        } else if (!s.ritualConditions.implemented()) {
            line(tr("unavailable"), 0xFFC6C1B7);
        } else {
            line(tr("destination", L10n.string(s.ritualConditions.targetName()),
                    s.ritualConditions.targetSequence()), 0xFFF3EBDD);
            if (s.ritualConditions.legacyAccepted()) {
                line(tr("legacy"), 0xFFC6C1B7);
            }
            line(Component.translatable("lotm.ritual.choices.choose_detail"), 0xFFF3EBDD);
            if (s.ritualConditions.complete()) {
                line(Component.translatable("lotm.ritual.choices.ready"), 0xFFE2C36B);
            }
            // Each ritual is a toggle showing its expand marker and completion marker. The
            // description line always follows, and the checklist rows from RitualChecklist appear
            // only while the ritual is expanded.
            for (ClientSnapshot.Ritual ritual : s.rituals) {
                String key = "ritual:" + ritual.id();
                toggle(key, Component.literal(
                        (expanded.contains(key) ? "− " : "+ ")
                                + (ritual.complete() ? "✓ " : "○ ")).append(local(ritual.title())));
                line(local(ritual.description()), 0xFFC6C1B7);
                if (expanded.contains(key)) {
                    for (String row : RitualChecklist.rows(ritual)) line(Component.literal(row), 0xFFC6C1B7);
                }
            }
            // The closing line shows whether the formula is known, together with the digestion
            // value.
            line(tr("separate",
                    s.ritualConditions.formulaKnown() ? "✓" : "○",
                    LotmClient.fmt(s.digestion)), 0xFFC6C1B7);
        }
    }

    /**
     * Groups come from AbilityLibrary already filtered by query and filter. A pathway header is
     * emitted whenever a group's pathway id differs from the previous group's, so groups of one
     * pathway must be consecutive to share one header.
     */
    private void abilities(ClientSnapshot s) {
        List<AbilityLibrary.Group> groups = AbilityLibrary.groups(s.abilities, abilityQuery, abilityFilter);
        if (groups.isEmpty()) line(tr("no_abilities"), 0xFFC6C1B7);
        String lastPath = "";
        boolean pathClosed = false;
        // While a query is typed, "closed:" keys are ignored, so matches are never hidden inside
        // collapsed groups. The saved collapse state returns once the query is cleared.
        boolean searching = !abilityQuery.isBlank();
        boolean first = true;
        for (AbilityLibrary.Group group : groups) {
            if (first || !lastPath.equals(group.pathwayId())) {
                first = false;
                lastPath = group.pathwayId();
                Catalog.Pathway pathway = Catalog.INSTANCE.pathway(lastPath);
                String key = "closed:path:" + lastPath;
                pathClosed = !searching && expanded.contains(key);
                String path = lastPath;
                // The header count totals abilities across every group of this pathway, not only
                // the current group.
                long count = groups.stream()
                        .filter(current -> current.pathwayId().equals(path))
                        .mapToLong(current -> current.abilities().size()).sum();
                toggle(key, Component.literal(pathClosed ? "+ " : "− ")
                        .append(tr("ability_pathway",
                                pathway == null ? tr("ability_other") : local(pathway.name()),
                                count))
                        .withStyle(style -> style.withBold(true)));
            }
            // A collapsed pathway skips every following group until the pathway id changes and a
            // new header is emitted.
            if (pathClosed) continue;
            String sequenceKey = "closed:sequence:" + group.sequenceId();
            boolean sequenceClosed = !searching && expanded.contains(sequenceKey);
            Catalog.Sequence sequence = Catalog.INSTANCE.sequence(group.sequenceId());
            // Groups with sequence 0 are labelled "other". Otherwise the label shows the number
            // and the catalog sequence name, falling back to "other" when the catalog lacks it.
            toggle(sequenceKey, Component.literal(sequenceClosed ? "  + " : "  − ")
                    .append(group.sequence() == 0 ? tr("ability_other")
                            : tr("ability_sequence", group.sequence(),
                                    sequence == null ? tr("ability_other") : local(sequence.name()))));
            if (sequenceClosed) continue;
            for (ClientSnapshot.Ability ability : group.abilities()) {
                String key = "ability:" + ability.id();
                boolean open = expanded.contains(key);
                // Each ability row is sized from AbilityCard.height plus 4 and carries the ability
                // id as its icon, so placeRows builds a card for it. Its click toggles the
                // "ability:" key.
                rows.add(new Row(local(ability.name()), 0xFFF3EBDD,
                        AbilityCard.height(font, ability, canvas.inner()) + 4, () -> {
                    if (!expanded.add(key)) expanded.remove(key);
                    build();
                }, -1, false, ability.id()));
                // An expanded ability adds painted detail lines under its card: description,
                // optional mechanic and target labels, combat details, current bindings, and for
                // non-passive abilities the key that enters use mode.
                if (open) {
                    line(local(ability.description()), 0xFFF3EBDD);
                    if (!ability.mechanicLabel().isBlank()) {
                        line(Component.translatable("lotm.experience.mechanic",
                                local(ability.mechanicLabel())), 0xFFC6C1B7);
                    }
                    if (!ability.targetLabel().isBlank()) {
                        line(Component.translatable("lotm.experience.target",
                                local(ability.targetLabel())), 0xFFC6C1B7);
                    }
                    for (String detail : ability.combatDetails()) {
                        line(local(detail), 0xFFC6C1B7);
                    }
                    line(local(AbilityLibrary.bindings(ability, s.bindings)), 0xFFC6C1B7);
                    if (!ability.passive()) {
                        line(Component.translatable("lotm.experience.use_world",
                                LotmClient.modeKeyLabel()), 0xFFC6C1B7);
                    }
                }
                // The unavailable marker is added whether or not the ability is expanded.
                if (!ability.implemented()) line(tr("unavailable"), 0xFFE2C36B);
            }
        }
        // These three sections follow all groups and ignore the ability query and filter; each
        // appears only when its snapshot JSON holds its key.
        grazing(s);
        door(s);
        scribe(s);
    }

    /**
     * Lists at most three souls. The counter is incremented before the limit check, so it ends at
     * 4 when more exist, and 0 only when the array is empty, which shows the empty line.
     */
    private void grazing(ClientSnapshot s) {
        if (!s.grazing.has("souls")) return;
        heading(Component.translatable("lotm.grazing.title"));
        int count = 0;
        for (var value : s.grazing.getAsJsonArray("souls")) {
            if (++count > 3) break;
            JsonObject row = value.getAsJsonObject();
            line(Component.translatable("lotm.grazing.row",
                    row.get("selected").getAsBoolean() ? ">" : " ",
                    L10n.component(row.get("pathway").getAsString()),
                    row.get("sequence").getAsInt(),
                    Component.translatable(row.get("pattern").getAsString()),
                    row.get("charges").getAsInt(),
                    row.get("seconds").getAsLong()), 0xFFF3EBDD);
        }
        if (count == 0) line(Component.translatable("lotm.grazing.empty"), 0xFFC6C1B7);
    }

    /**
     * Shows the selected anchor, the current trick, one line per anchor with no limit, then the
     * controls line.
     */
    private void door(ClientSnapshot s) {
        if (!s.door.has("anchors")) return;
        heading(Component.translatable("lotm.door.title"));
        line(Component.translatable("lotm.door.anchor_selected",
                s.door.get("selected").getAsInt()), 0xFFC6C1B7);
        line(Component.translatable("lotm.door.trick_cast",
                Component.translatable("lotm.door.trick." + s.door.get("trick").getAsInt())), 0xFFC6C1B7);
        for (var value : s.door.getAsJsonArray("anchors")) {
            JsonObject anchor = value.getAsJsonObject();
            line(Component.translatable("lotm.door.anchor_row",
                    anchor.get("slot").getAsInt(), anchor.get("x").getAsInt(),
                    anchor.get("y").getAsInt(), anchor.get("z").getAsInt(),
                    anchor.get("dimension").getAsString()), 0xFFF3EBDD);
        }
        line(Component.translatable("lotm.door.controls"), 0xFFC6C1B7);
    }

    /**
     * Lists at most six pages, each as a summary line plus a help line whose key is the pattern
     * key followed by ".help". An empty array shows the empty line before the controls line.
     */
    private void scribe(ClientSnapshot s) {
        if (!s.scribe.has("pages")) return;
        heading(Component.translatable("lotm.scribe.title"));
        JsonArray pages = s.scribe.getAsJsonArray("pages");
        if (pages.isEmpty()) line(Component.translatable("lotm.scribe.empty"), 0xFFC6C1B7);
        int count = 0;
        for (var value : pages) {
            if (++count > 6) break;
            JsonObject page = value.getAsJsonObject();
            String abilityId = page.get("ability").getAsString();
            // When the catalog has no ability for the id, a fixed translation key is shown in
            // place of its name.
            Catalog.Ability ability = Catalog.INSTANCE.ability(abilityId);
            Component abilityName = ability == null
                    ? Component.translatable("entity.minecraft.blaze") : local(ability.name());
            line(Component.translatable("lotm.scribe.page",
                    page.get("selected").getAsBoolean() ? ">" : " ",
                    Component.translatable("lotm.scribe.pattern."
                            + page.get("pattern").getAsString()),
                    abilityName,
                    page.get("seconds").getAsInt()), 0xFFF3EBDD);
            line(Component.translatable("lotm.scribe.pattern."
                    + page.get("pattern").getAsString() + ".help"), 0xFFC6C1B7);
        }
        line(Component.translatable("lotm.scribe.controls"), 0xFFC6C1B7);
    }

    /**
     * Builds the notes page from the OccultClient data sections, then from ClientNotebook search
     * results. Most sections appear only under filter 0, while fieldNotes and auraNotes also
     * appear under filter 2. For each entry, its display text is normalized with FieldGuideLibrary
     * and kept only if it contains the normalized query. Expand keys carry a per-section prefix so
     * entries from different sections cannot share a key.
     */
    private void notes() {
        JsonObject data = OccultClient.data();
        if (noteFilter == 0 && data.has("investigation")) {
            JsonObject investigation = data.getAsJsonObject("investigation");
            for (var value : investigation.getAsJsonArray("facts")) {
                JsonObject fact = value.getAsJsonObject();
                Component kind = Component.translatable("lotm.investigate.kind."
                        + fact.get("kind").getAsString());
                String title = Component.translatable("lotm.investigate.note",
                        kind, fact.get("actor").getAsString()).getString();
                // The filter tests the fully translated title, so the query matches what the
                // reader sees, including the translated kind.
                if (!FieldGuideLibrary.normalize(title).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                String key = "evidence:" + fact.get("id").getAsString();
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(title));
                if (expanded.contains(key)) {
                    line(Component.translatable("lotm.investigate.detail",
                            fact.get("age").getAsLong(), fact.get("x").getAsInt(),
                            fact.get("y").getAsInt(), fact.get("z").getAsInt(),
                            fact.get("material").getAsString(),
                            LotmClient.fmt(fact.get("damage").getAsDouble())), 0xFFC6C1B7);
                }
            }
            line(Component.translatable("lotm.investigate.controls"), 0xFFC6C1B7);
        }
        if (noteFilter == 0 && data.has("research")) {
            for (var value : data.getAsJsonObject("research").getAsJsonArray("notes")) {
                JsonObject note = value.getAsJsonObject();
                Catalog.Sequence sequence = Catalog.INSTANCE.sequence(note.get("sequence").getAsString());
                Component sequenceName = local(sequence.name());
                if (!FieldGuideLibrary.normalize(sequenceName.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) {
                    continue;
                }
                // Concatenating JsonElements uses their JSON text, so string values keep their
                // quotes. This does not matter because the key is only compared with keys built
                // the same way.
                String key = "research:" + note.get("sequence") + ":" + note.get("sample");
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ")
                        .append(Component.translatable("lotm.research.note", sequenceName)));
                if (expanded.contains(key)) {
                    // The sample id is parsed as a resource identifier, looked up in the item
                    // registry, and shown by the hover name of a one-item stack.
                    Item sample = BuiltInRegistries.ITEM.getValue(Identifier.parse(note.get("sample").getAsString()));
                    line(Component.translatable(note.get("matched").getAsBoolean()
                            ? "lotm.research.confirmed" : "lotm.research.contradicted",
                            new ItemStack(sample).getHoverName()), 0xFFF3EBDD);
                    line(Component.translatable(note.get("bookOwned").getAsBoolean()
                            ? "lotm.research.book_owned" : "lotm.research.book_missing"), 0xFFC6C1B7);
                    for (var material : note.getAsJsonArray("inputs")) {
                        JsonObject row = material.getAsJsonObject();
                        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(row.get("item").getAsString()));
                        line(Component.translatable("lotm.research.material", new ItemStack(item).getHoverName(),
                                row.get("have").getAsInt(), row.get("need").getAsInt()), 0xFFC6C1B7);
                    }
                }
            }
        }
        if (noteFilter == 0 && data.has("repertoire")) {
            // Repertoire favourites are plain lines, not toggles, and they are not tested against
            // the query.
            for (var value : data.getAsJsonObject("repertoire").getAsJsonArray("favorites")) {
                JsonObject favorite = value.getAsJsonObject();
                Component slot = Component.translatable("lotm.repertoire.category."
                        + favorite.get("slot").getAsInt());
                line(Component.translatable("lotm.repertoire.note", slot,
                        favorite.get("live").getAsBoolean()
                                ? (Catalog.INSTANCE.ability(favorite.get("source").getAsString()) == null
                                ? Component.translatable("lotm.revamp.blaze")
                                : local(Catalog.INSTANCE.ability(favorite.get("source").getAsString())
                                .name()))
                                : Component.translatable("lotm.repertoire.empty")), 0xFFC6C1B7);
            }
        }
        if (noteFilter == 0 && data.has("mind")) {
            for (var value : data.getAsJsonObject("mind").getAsJsonArray("notes")) {
                JsonObject note = value.getAsJsonObject();
                Component emotion = Component.translatable("lotm.mind.kind." + note.get("kind").getAsString());
                String title = Component.translatable("lotm.mind.note",
                        note.get("label").getAsString(), emotion).getString();
                if (!FieldGuideLibrary.normalize(title).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                String key = "emotion:" + note.get("actor");
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(title));
                if (expanded.contains(key)) {
                    // Ages are shown in seconds as (game time − at) / 20, floored at 0 so a
                    // timestamp ahead of the client clock shows 0. For example, game time 12400
                    // and at 10000 give 120.
                    line(Component.translatable("lotm.mind.note_detail",
                            note.get("intensity").getAsInt(),
                            Math.max(0, (minecraft.level.getGameTime() - note.get("at").getAsLong()) / 20)), 0xFFC6C1B7);
                }
            }
        }
        if (noteFilter == 0 && data.has("behavior")) {
            JsonObject behavior = data.getAsJsonObject("behavior");
            for (var value : behavior.getAsJsonArray("patterns")) {
                JsonObject pattern = value.getAsJsonObject();
                Component technique = BehaviorPresentation.technique(pattern.get("technique").getAsString());
                String title = Component.translatable("lotm.behavior.pattern_note",
                        pattern.get("label").getAsString(), technique,
                        pattern.get("count").getAsInt()).getString();
                if (!FieldGuideLibrary.normalize(title).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                // The key combines actor and technique, so each technique observed for an actor
                // expands independently.
                String key = "pattern:" + pattern.get("actor") + ":" + pattern.get("technique");
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(title));
                if (expanded.contains(key)) {
                    line(Component.translatable("lotm.behavior.pattern_detail",
                            String.format(Locale.ROOT, "%.1f", pattern.get("range").getAsDouble()),
                            Math.max(0, (minecraft.level.getGameTime() - pattern.get("at").getAsLong()) / 20)), 0xFFC6C1B7);
                }
            }
            // Relations are keyed by both actors and the relation kind, so a pair can hold several
            // relations at once.
            for (var value : behavior.getAsJsonArray("relations")) {
                JsonObject relation = value.getAsJsonObject();
                String title = Component.translatable("lotm.behavior.relation_note",
                        relation.get("label").getAsString(),
                        Component.translatable("lotm.behavior.relation." + relation.get("relation").getAsString()),
                        relation.get("otherLabel").getAsString()).getString();
                if (!FieldGuideLibrary.normalize(title).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                String key = "relation:" + relation.get("actor") + ":" + relation.get("other") + ":" + relation.get("relation");
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(title));
                if (expanded.contains(key)) {
                    line(Component.translatable("lotm.behavior.relation_detail",
                            Math.max(0, (minecraft.level.getGameTime() - relation.get("at").getAsLong()) / 20)), 0xFFC6C1B7);
                }
            }
            for (var value : behavior.getAsJsonArray("clues")) {
                JsonObject clue = value.getAsJsonObject();
                String title = Component.translatable("lotm.error.clue_note",
                        Component.translatable("lotm.error.evidence." + clue.get("kind").getAsString())).getString();
                if (!FieldGuideLibrary.normalize(title).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                // Clues are keyed by their signature element, independent of position or time.
                String key = "decipher:" + clue.get("signature");
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(title));
                if (expanded.contains(key)) {
                    line(Component.translatable("lotm.error.counter." + clue.get("counter").getAsString()), 0xFFF3EBDD);
                    line(Component.translatable("lotm.hunt.field_detail", clue.get("x").getAsInt(),
                            clue.get("y").getAsInt(), clue.get("z").getAsInt(),
                            Math.max(0, (minecraft.level.getGameTime() - clue.get("at").getAsLong()) / 20)), 0xFFC6C1B7);
                }
            }
        }
        if (noteFilter == 0 && data.has("waybook")) {
            for (var value : data.getAsJsonObject("waybook").getAsJsonArray("marks")) {
                JsonObject mark = value.getAsJsonObject();
                String title = Component.translatable("lotm.arcane.note_mark",
                        mark.get("x").getAsInt(), mark.get("y").getAsInt(),
                        mark.get("z").getAsInt()).getString();
                if (!FieldGuideLibrary.normalize(title).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                // Waybook marks are keyed by dimension and timestamp, so two marks at the same
                // coordinates stay separate.
                String key = "waybook:" + mark.get("dimension") + ":" + mark.get("at");
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(title));
                if (expanded.contains(key)) {
                    line(Component.translatable("lotm.arcane.note_detail",
                            mark.get("dimension").getAsString(),
                            Math.max(0, (minecraft.level.getGameTime() - mark.get("at").getAsLong()) / 20)), 0xFFC6C1B7);
                }
            }
        }
        if (noteFilter == 0 && data.has("occultStudies")) {
            for (var value : data.getAsJsonArray("occultStudies")) {
                JsonObject study = value.getAsJsonObject();
                String formulaId = study.get("formula").getAsString();
                Component formula = Component.translatable("lotm.arcane.formula." + formulaId);
                if (!FieldGuideLibrary.normalize(formula.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                String key = "study:" + formulaId;
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(
                        Component.translatable("lotm.arcane.note_study", formula,
                                Component.translatable("lotm.arcane." + (study.get("tested").getAsBoolean()
                                        ? "tested" : "untested")))));
                if (expanded.contains(key)) {
                    line(Component.translatable("lotm.arcane.study_detail",
                            local(Catalog.INSTANCE.sequence(study.get("source").getAsString()).name()),
                            Component.translatable("lotm.arcane." + (study.get("executable").getAsBoolean()
                                    ? "yes" : "no")),
                            Math.max(0, (minecraft.level.getGameTime() - study.get("at").getAsLong()) / 20)), 0xFFC6C1B7);
                }
            }
        }
        if (noteFilter == 0 && data.has("mysteryNotes")) {
            for (var value : data.getAsJsonArray("mysteryNotes")) {
                JsonObject note = value.getAsJsonObject();
                Component kind = Component.translatable("lotm.arcane.reading." + note.get("kind").getAsString());
                if (!FieldGuideLibrary.normalize(kind.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                // Mystery notes are keyed by time and x coordinate only.
                String key = "mystery:" + note.get("at") + ":" + note.get("x");
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(kind));
                if (expanded.contains(key)) {
                    line(Component.translatable("lotm.hunt.field_detail", note.get("x").getAsInt(),
                            note.get("y").getAsInt(), note.get("z").getAsInt(),
                            Math.max(0, (minecraft.level.getGameTime() - note.get("at").getAsLong()) / 20)), 0xFFC6C1B7);
                }
            }
        }
        if (noteFilter == 0 && OccultClient.data().has("balladNotes")) {
            for (var value : OccultClient.data().getAsJsonArray("balladNotes")) {
                JsonObject note = value.getAsJsonObject();
                String fact = note.get("fact").getAsString();
                // The fact is split at its first colon. The prefix "bioma" selects a biome
                // translation key and any other prefix an entity key, and remaining colons become
                // dots: "bioma:minecraft:plains" becomes "biome.minecraft.plains". A fact with no
                // colon is shown literally.
                String[] split = fact.split(":", 2);
                MutableComponent subject = split.length == 2
                        ? Component.translatable((split[0].equals("bioma") ? "biome." : "entity.")
                                + split[1].replace(':', '.')) : Component.literal(fact);
                if (!FieldGuideLibrary.normalize(subject.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                String key = "ballad:" + fact;
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(subject));
                if (expanded.contains(key)) {
                    line(Component.translatable(note.get("reported").getAsBoolean()
                            ? "lotm.liturgy.fact_reported" : "lotm.liturgy.fact_unreported"), 0xFFC6C1B7);
                }
            }
        }
        // Field notes also appear under filter 2, and their own kind string is used as the
        // translation key.
        if ((noteFilter == 0 || noteFilter == 2) && OccultClient.data().has("fieldNotes")) {
            for (var value : OccultClient.data().getAsJsonArray("fieldNotes")) {
                JsonObject note = value.getAsJsonObject();
                MutableComponent kind = Component.translatable(note.get("kind").getAsString());
                if (!FieldGuideLibrary.normalize(kind.getString()).contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                String key = "trace:" + note.get("at").getAsLong() + ":" + note.get("x");
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(
                        Component.translatable("lotm.hunt.field_note", kind)));
                if (expanded.contains(key)) {
                    line(Component.translatable("lotm.hunt.field_detail", note.get("x").getAsInt(),
                            note.get("y").getAsInt(), note.get("z").getAsInt(),
                            Math.max(0, (minecraft.level.getGameTime() - note.get("at").getAsLong()) / 20)), 0xFFC6C1B7);
                }
            }
        }
        // Aura notes are filtered by their raw label. Once a note is expanded, its detail lines
        // come from PerceptionPresentation and the note JSON.
        if ((noteFilter == 0 || noteFilter == 2) && OccultClient.data().has("auraNotes")) {
            for (var value : OccultClient.data().getAsJsonArray("auraNotes")) {
                JsonObject note = value.getAsJsonObject();
                if (!FieldGuideLibrary.normalize(note.get("label").getAsString())
                        .contains(FieldGuideLibrary.normalize(noteQuery))) continue;
                String key = "aura:" + note.get("key").getAsString();
                toggle(key, Component.literal(expanded.contains(key) ? "- " : "+ ").append(
                        Component.translatable("lotm.perception.note", note.get("label").getAsString())));
                // Collapsed aura notes end here, after their toggle row.
                if (!expanded.contains(key)) continue;
                line(Component.translatable("lotm.perception.observed",
                        Math.max(0, (minecraft.level.getGameTime() - note.get("at").getAsLong()) / 20)), 0xFFC6C1B7);
                line(PerceptionPresentation.vital(note), 0xFFF3EBDD);
                line(PerceptionPresentation.nature(note), 0xFFF3EBDD);
                line(Component.translatable(note.get("cleanse").getAsBoolean()
                        ? "lotm.perception.cleanse_known" : "lotm.perception.cleanse_unknown"), 0xFFC6C1B7);
                line(Component.translatable("lotm.perception.origin",
                        PerceptionPresentation.origin(note)), 0xFFC6C1B7);
                if (note.has("threads")) {
                    line(Component.translatable("lotm.perception.threads."
                            + note.get("threads").getAsString()), 0xFFC6C1B7);
                }
            }
        }
        // The filter name passed on is the entry at noteFilter's position in the same four-name
        // order as the filter button labels.
        List<ExplorationNotes.Note> searchResults = ClientNotebook.search(noteQuery,
                List.of("all", "ingredient", "mob", "structure").get(noteFilter));
        // The empty placeholder appears only when no rows were produced, the notebook search found
        // nothing, and there are no aura notes.
        if (rows.isEmpty() && searchResults.isEmpty() && (!OccultClient.data().has("auraNotes")
                || OccultClient.data().getAsJsonArray("auraNotes").isEmpty()))
            line(tr("notes_empty"), 0xFFC6C1B7);
        for (ExplorationNotes.Note note : searchResults) {
            // Notebook entries are keyed by kind and id, so one id can be expanded separately
            // under different kinds.
            String key = note.kind() + ":" + note.id();
            boolean open = expanded.contains(key);
            toggle(key, Component.literal(open ? "− " : "+ ").append(Component.literal(ClientNotebook.name(note))));
            if (!open) continue;
            line(tr("position", note.x(), note.y(), note.z(),
                    JournalNames.dimension(note.dimension())), 0xFFC6C1B7);
            if (note.kind().equals("mob")) {
                line(tr("combat", LotmClient.fmt(note.health()),
                        note.damage() < 0 ? JournalText.text("unknown")
                                : LotmClient.fmt(note.damage()),
                        LotmClient.fmt(note.armor()), note.kills()), 0xFFF3EBDD);
                // Strength rating: high if health is at least 80 or damage at least 10, medium if
                // health is at least 30 or damage at least 5, otherwise low. Health 40 with damage
                // 3 gives medium; health 20 with damage 12 gives high.
                line(tr("strength", JournalText.text(note.health() >= 80 || note.damage() >= 10 ? "high"
                        : note.health() >= 30 || note.damage() >= 5 ? "medium" : "low")), 0xFFC6C1B7);
                if (!note.drops().isEmpty()) {
                    line(tr("observed_drops", String.join(", ",
                            note.drops().stream().map(JournalNames::item).toList())), 0xFFC6C1B7);
                }
            }
            if (note.kind().equals("ingredient")) {
                for (Component detail : IngredientDescriptions.lines(note.id())) {
                    line(detail, 0xFFC6C1B7);
                }
            }
            // Guide lookup: ingredients by id. Mobs with a "wild:" id use "wild:" plus the second
            // colon-separated part; other mobs use "creature:" plus the id with "lotm:" removed,
            // so "lotm:x" becomes "creature:x". Other kinds get no guide.
            FieldGuideLibrary.Entry guide = note.kind().equals("ingredient")
                    ? FieldGuideLibrary.ingredient(note.id()) : note.kind().equals("mob")
                    ? FieldGuideLibrary.find((note.id().startsWith("wild:")
                            ? "wild:" + note.id().split(":")[1] : "creature:" + note.id().replace("lotm:", ""))) : null;
            if (guide != null) {
                for (String paragraph : guide.paragraphs()) line(local(paragraph), 0xFFF3EBDD);
            } else if (note.kind().equals("structure")) {
                MonumentalStructureCatalog.Definition definition = MonumentalStructureCatalog.definition(note.id());
                if (definition != null) {
                    if (definition.crop().has("lore")) {
                        line(local(definition.crop().get("lore").getAsString()), 0xFFF3EBDD);
                    }
                    line(tr(definition.pathway().isBlank()
                            ? "neutral_city" : "organization_services"), 0xFFF3EBDD);
                } else if (note.id().startsWith("organization:")) {
                    line(tr("organization_services"), 0xFFF3EBDD);
                } else {
                    line(tr("vanilla_notes"), 0xFFC6C1B7);
                }
            } else line(tr("vanilla_notes"), 0xFFC6C1B7);
        }
    }

    /**
     * A clickable settings row. Its height has a floor of 29 and is capped at the body height, so
     * a long label cannot make a row taller than the visible band.
     */
    private void setting(Component label, Runnable action) {
        rows.add(new Row(label, 0xFFF3EBDD,
                Math.min(canvas.bodyBottom() - canvas.bodyTop(),
                        Math.max(29, font.split(label, canvas.inner() - 24).size() * 14 + 12)),
                action, -1));
    }

    private void settings(ClientSnapshot s) {
        heading(tr("presentation"));
        // The night vision row appears only when the snapshot has that ability. It sends a server
        // action and does not rebuild, so its label changes when the next update rebuilds the
        // page.
        if (s.ability("revamp_escuridao_insone") != null) {
            setting(Component.translatable("lotm.hunt.night_setting",
                    Component.translatable("lotm.experience."
                            + (OccultClient.flag("nightVisionOff") ? "off" : "on"))),
                    () -> send("night_vision_setting", "", 0));
        }
        // Local preferences change client state and then rebuild at once, so the row label shows
        // the new value right away.
        setting(Component.translatable("lotm.mind.whispers",
                ClientSkillEffects.madnessVolume()), () -> {
            ClientSkillEffects.cycleMadnessVolume();
            build();
        });
        setting(Component.translatable("lotm.mind.visuals",
                Component.translatable("lotm.experience."
                        + (ClientSkillEffects.madnessVisuals() ? "on" : "off"))), () -> {
            ClientSkillEffects.toggleMadnessVisuals();
            build();
        });
        setting(tr(LotmClient.hudEnabled() ? "hud_on" : "hud_off"), () -> {
            LotmClient.toggleHud();
            build();
        });
        setting(local(ClientSkillEffects.preferenceLabel()), () -> {
            ClientSkillEffects.cyclePreference();
            build();
        });
        setting(Component.translatable("lotm.experience.volume", ClientSkillEffects.cueVolume()), () -> {
            ClientSkillEffects.cycleVolume();
            build();
        });
        setting(Component.translatable("lotm.experience.contrast",
                Component.translatable("lotm.experience." + (ClientSkillEffects.highContrast() ? "on" : "off"))), () -> {
            ClientSkillEffects.toggleContrast();
            build();
        });
        setting(Component.translatable("lotm.experience.hud_details",
                Component.translatable("lotm.experience." + (ClientSkillEffects.hudDetails() ? "on" : "off"))), () -> {
            ClientSkillEffects.toggleDetails();
            build();
        });
        // The four atmosphere toggles share one preferences object, and its saved() state drives
        // the save-failed line below.
        AtmospherePreferences atmosphere = AtmosphereClient.preferences();
        atmosphereSetting("landscapes", atmosphere.backgrounds(), atmosphere::toggleBackgrounds);
        atmosphereSetting("transitions", atmosphere.transitions(), atmosphere::toggleTransitions);
        atmosphereSetting("menu_music", atmosphere.menuMusic(), atmosphere::toggleMenuMusic);
        atmosphereSetting("world_music", atmosphere.worldMusic(), atmosphere::toggleWorldMusic);
        line(Component.translatable("lotm.atmosphere.volume_help"), 0xFFC6C1B7);
        if (!atmosphere.saved()) line(tr("save_failed"), 0xFFE2C36B);
        line(Component.translatable("lotm.experience.controls",
                LotmClient.modeKeyLabel(), LotmClient.cancelKeyLabel(),
                LotmClient.previousKeyLabel(), LotmClient.nextKeyLabel()), 0xFFC6C1B7);
        line(Component.translatable("lotm.hotbar.help"), 0xFFC6C1B7);
        line(Component.translatable("lotm.experience.audio_help"), 0xFFC6C1B7);
        if (!ClientSkillEffects.preferenceSaved()) {
            line(tr("save_failed"), JournalCanvas.color(0xFFE2C36B));
        }
        // Magician options appear when any ability id starts with "fool_7_". Each click sends the
        // next mode: air quick to charged and anything else to quick; paper blade to spear to
        // shield, anything else to blade; flame move to extinguish, anything else to move.
        if (s.abilities.stream().anyMatch(ability -> ability.id().startsWith("fool_7_"))) {
            heading(tr("skill_preferences"));
            setting(tr("air", tr("mode." + s.magicianAirMode)), () ->
                    send("magician_mode", "air:" + (s.magicianAirMode.equals("quick") ? "charged" : "quick"), 0));
            setting(tr("paper", tr("mode." + s.magicianPaperMode)), () -> send("magician_mode", "paper:"
                    + (s.magicianPaperMode.equals("blade") ? "spear"
                    : s.magicianPaperMode.equals("spear") ? "shield" : "blade"), 0));
            setting(tr("flame", tr("mode." + s.magicianFlameMode)), () ->
                    send("magician_mode", "flame:" + (s.magicianFlameMode.equals("move")
                            ? "extinguish" : "move"), 0));
        }
        // Expression cycles calm to joy to fearless, and any other value to calm.
        if (s.ability("fool_8_controle_de_expressao") != null) {
            setting(tr("expression", tr("mode." + s.clownExpression)), () ->
                    send("clown_expression", s.clownExpression.equals("calm") ? "joy"
                            : s.clownExpression.equals("joy") ? "fearless" : "calm", 0));
        }
        // Medicine cycles healing to antidote to vigor, and any other value to healing.
        if (s.ability("moon_9_bancada_de_campanha") != null) {
            setting(tr("medicine", tr("mode." + s.medicineMode)), () ->
                    send("power_option", "medicine:" + (s.medicineMode.equals("healing") ? "antidote"
                            : s.medicineMode.equals("antidote") ? "vigor" : "healing"), 0));
        }
        line(tr("settings_help"), 0xFFC6C1B7);
    }

    /**
     * Builds one atmosphere row labelled with its on or off state; the click runs the toggle and
     * rebuilds.
     */
    private void atmosphereSetting(String key, boolean enabled, Runnable action) {
        setting(Component.translatable("lotm.atmosphere." + key,
                Component.translatable("lotm.experience." + (enabled ? "on" : "off"))), () -> {
            action.run();
            build();
        });
    }

    /**
     * Adds the abilities page bar under the body: three page buttons, a help button, and nine
     * slots. Page button width is min(64, (w−144)/3), so w=320 gives 58. Slot i shows the binding
     * at index page×9+i, so slot 4 on page 1 reads index 13.
     */
    private void bindings() {
        ClientSnapshot s = LotmClient.state();
        int y = canvas.bodyBottom() + 5, w = canvas.width(), x = canvas.x();
        int width = Math.min(64, (w - 144) / 3);
        for (int i = 0; i < 3; i++) {
            int page = i;
            button(tr("page", i + 1), x + 16 + i * width, y, width - 3, 18,
                    s.page == i, s.received, () -> LotmClient.choosePage(page));
        }
        // The help button does nothing on click; it exists for its tooltip.
        JournalButton help = button(tr("ability_drag"), x + w - 120, y, 104, 18, false, true, () -> {});
        help.setTooltip(Tooltip.create(tr("ability_drag_help")));
        // Slot cells split the width minus 32 into nine columns; w=320 gives 32 pixels, each slot
        // 3 narrower.
        int cell = (w - 32) / 9;
        for (int i = 0; i < 9; i++) {
            hotbarSlots.add(addRenderableWidget(new AbilityHotbarSlot(i, s.ability(s.bindings.get(s.page * 9 + i)),
                    abilityDrag, x + 16 + i * cell, y + 21, cell - 3)));
        }
    }

    /**
     * Paint order: landscape, dim overlay, frame and header, status vitals, scissored body rows,
     * scrollbar, and footer rule. super then draws all widgets over that, and the drag ghost is
     * drawn last so it stays on top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        AtmosphereClient.drawLandscape(g, width, height);
        g.fill(0, 0, width, height, 0xD5101519);
        JournalCanvas.frame(g, canvas.x(), canvas.y(), canvas.width(), canvas.height());
        g.fill(canvas.x() + 6, canvas.y() + 6, canvas.x() + canvas.width() - 6, canvas.y() + 34, 0xFF0D0D11);
        g.text(font, "BEYOND THE VEIL", canvas.x() + 16, canvas.y() + 11, 0xFFFFF6DC);
        g.text(font, tr("title"), canvas.x() + 16, canvas.y() + 23, 0xFFCBBC9C);
        // The sigil uses the id of the catalog pathway whose name equals the snapshot pathway, or
        // an empty id when none matches.
        GrimoireSkin.sigil(g, Catalog.INSTANCE.pathways().stream()
                .filter(p -> p.name().equals(LotmClient.state().pathway))
                .map(Catalog.Pathway::id).findFirst().orElse(""), canvas.x() + canvas.width() - 42, canvas.y() + 8, 24);
        g.fill(canvas.x() + 12, canvas.y() + 61, canvas.x() + canvas.width() - 12, canvas.y() + 62, JournalCanvas.color(0xFF675631));
        if (tab == 3) g.text(font, tr("settings_caption"), canvas.x() + 16, canvas.y() + 72, 0xFFC6C1B7);
        // The status vitals are painted directly rather than built as rows, which is why build
        // moves the status body down by 26.
        if (tab == 0) {
            ClientSnapshot s = LotmClient.state();
            List<Component> labels = List.of(
                    tr("hp", LotmClient.fmt(s.health), LotmClient.fmt(s.maxHealth)),
                    tr("sanity", LotmClient.fmt(s.sanity)),
                    tr("spirituality", LotmClient.fmt(s.spirituality), LotmClient.fmt(s.maxSpirituality)));
            String[] progressText = {
                    LotmClient.fmt(s.health) + " / " + LotmClient.fmt(s.maxHealth),
                    LotmClient.fmt(s.sanity) + " / 100",
                    LotmClient.fmt(s.spirituality) + " / " + LotmClient.fmt(s.maxSpirituality)
            };
            // Ratios fall back to 0 when a maximum is not positive; sanity is always read out of
            // 100.
            double[] progress = {
                    s.maxHealth > 0 ? s.health / s.maxHealth : 0,
                    s.sanity / 100.0,
                    s.maxSpirituality > 0 ? s.spirituality / s.maxSpirituality : 0
            };
            int[] colors = {0xFFD26662, 0xFFB29AD7, 0xFF7BAFCD};
            int cellWidth = (canvas.width() - 32) / 3;
            for (int i = 0; i < labels.size(); i++) {
                int cellX = canvas.x() + 16 + i * cellWidth, cellY = canvas.y() + 67;
                g.fill(cellX, cellY, cellX + cellWidth - 5, cellY + 36, 0xFF141418);
                g.outline(cellX, cellY, cellWidth - 5, 36, 0xFF675631);
                // Removes everything from the first whitespace followed by a digit, so a label
                // such as "Sanity 73" shows as "Sanity" with the numbers on the line below.
                String label = labels.get(i).getString().replaceFirst("\\s+[0-9].*$", "");
                g.text(font, font.plainSubstrByWidth(label, cellWidth - 15), cellX + 5, cellY + 4, 0xFFF3EBDD);
                g.text(font, font.plainSubstrByWidth(progressText[i], cellWidth - 15), cellX + 5, cellY + 15, 0xFFF3EBDD);
                g.fill(cellX + 5, cellY + 27, cellX + cellWidth - 10, cellY + 31, 0xFF303036);
                // The bar is drawn as 3-pixel segments every 4 pixels. A 90-pixel bar at 0.5 fills
                // 45 pixels as 12 segments starting at 0, 4, …, 44, the last cut to 1 pixel.
                int bar = (int) ((cellWidth - 15) * Math.clamp(progress[i], 0, 1));
                for (int px = 0; px < bar; px += 4) {
                    g.fill(cellX + 5 + px, cellY + 27,
                            cellX + 5 + Math.min(px + 3, bar), cellY + 31, colors[i]);
                }
            }
        }
        // The scissor keeps painted rows from drawing over the header or footer when partly
        // scrolled out.
        g.enableScissor(canvas.x() + 12, canvas.bodyTop(), canvas.x() + canvas.width() - 12, canvas.bodyBottom());
        int cy = canvas.bodyTop() - scroll;
        for (Row row : rows) {
            // Only rows without a click are painted here; clickable rows are widgets that super
            // draws.
            if (row.click() == null && cy + row.height() >= canvas.bodyTop() && cy < canvas.bodyBottom()) {
                if (row.section()) {
                    g.fill(canvas.x() + 16, cy + 2, canvas.x() + canvas.width() - 16,
                            cy + row.height() - 6, 0xFF141418);
                    g.fill(canvas.x() + 16, cy + 2, canvas.x() + 19,
                            cy + row.height() - 6, 0xFFE2C36B);
                }
                // Section rows are indented 25 pixels and start 8 down, clear of the 3-pixel
                // accent strip; plain rows start at 16 and 5.
                int textY = cy + (row.section() ? 8 : 5);
                for (FormattedCharSequence line : font.split(row.text(), canvas.inner() - (row.section() ? 24 : 16))) {
                    g.text(font, line, canvas.x() + (row.section() ? 25 : 16),
                            textY, JournalCanvas.color(row.color()));
                    textY += 14;
                }
                // The meter sits under the last wrapped text line, spans the inner width minus 8,
                // and uses the same segmented fill as the vitals.
                if (row.meter() >= 0) {
                    int meterWidth = canvas.inner() - 8;
                    g.fill(canvas.x() + 16, textY + 1, canvas.x() + 16 + meterWidth,
                            textY + 6, JournalCanvas.color(0xFF675631));
                    int filled = (int) (meterWidth * row.meter());
                    for (int px = 0; px < filled; px += 4) {
                        g.fill(canvas.x() + 16 + px, textY + 1,
                                canvas.x() + 16 + Math.min(px + 3, filled), textY + 6,
                                JournalCanvas.color(0xFFE2C36B));
                    }
                }
            }
            cy += row.height();
        }
        g.disableScissor();
        // The scrollbar appears only when content exceeds the body. The thumb length is
        // track²/content with a floor of 8, and its offset scales scroll over the scroll range.
        // Track 200 and content 800 give a 50-pixel thumb, and scroll 300 of 600 puts it 75 below
        // bodyTop.
        int track = canvas.bodyBottom() - canvas.bodyTop();
        if (contentHeight > track) {
            int thumb = Math.max(8, track * track / contentHeight);
            int thumbY = canvas.bodyTop() + scroll * (track - thumb) / Math.max(1, contentHeight - track);
            g.fill(canvas.x() + canvas.width() - 10, thumbY, canvas.x() + canvas.width() - 8,
                    thumbY + thumb, JournalCanvas.color(0xFFE2C36B));
        }
        g.fill(canvas.x() + 12, canvas.footer() - 6, canvas.x() + canvas.width() - 12,
                canvas.footer() - 5, JournalCanvas.color(0xFF675631));
        super.extractRenderState(g, mx, my, partial);
        if (tab == 1 && abilityDrag.dragging()) {
            // The ghost is drawn 8 pixels up and left of the cursor and clamped to stay on screen.
            int ghostX = Math.clamp(mx - 8, 0, Math.max(0, width - 20));
            int ghostY = Math.clamp(my - 8, 0, Math.max(0, height - 20));
            g.fill(ghostX - 2, ghostY - 2, ghostX + 18, ghostY + 18, 0xEF09090C);
            g.outline(ghostX - 2, ghostY - 2, 20, 20, 0xFFE2C36B);
            SkillIconArt.paint(abilityDrag.abilityId(), ghostX, ghostY, g::fill);
        }
    }

    /**
     * Returns the first slot under the point, or null.
     */
    private AbilityHotbarSlot hotbarAt(double x, double y) {
        return hotbarSlots.stream().filter(slot -> slot.isMouseOver(x, y)).findFirst().orElse(null);
    }

    /**
     * Returns the first visible ability card under the point, or null.
     */
    private AbilityCard cardAt(double x, double y) {
        return bodyButtons.stream()
                .filter(widget -> widget instanceof AbilityCard && widget.isMouseOver(x, y))
                .map(widget -> (AbilityCard) widget)
                .findFirst().orElse(null);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // On the abilities page, a right click on a slot clears the binding at page×9+slot,
        // sending only once a snapshot has arrived, and consumes the click either way. A left
        // click on a card focuses it and starts a pending drag instead of pressing it;
        // mouseReleased presses it later if no drag happened.
        if (tab == 1) {
            AbilityHotbarSlot slot = hotbarAt(event.x(), event.y());
            if (slot != null && event.button() == 1) {
                abilityDrag.cancel();
                if (LotmClient.state().received) {
                    send("clear", "", LotmClient.state().page * 9 + slot.slot());
                }
                return true;
            }
            AbilityCard card = cardAt(event.x(), event.y());
            if (card != null && event.button() == 0) {
                setFocused(card);
                abilityDrag.start(card.abilityId(), event.x(), event.y());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // While a drag is pending, left-button motion moves it only for bindable abilities, so a
        // non-bindable card stays pending and still opens on release. The event is consumed either
        // way.
        if (abilityDrag.pending() && event.button() == 0) {
            if (AbilityLibrary.bindable(LotmClient.state().ability(abilityDrag.abilityId()))) {
                abilityDrag.move(event.x(), event.y());
            }
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The drag state and source ability are read before cancel clears them. drop turns the
        // slot under the cursor (−1 for none) into a binding to send. If nothing binds and the
        // mouse never moved, releasing over the same card forwards the press, which toggles it.
        if (event.button() == 0 && abilityDrag.pending()) {
            boolean dragging = abilityDrag.dragging();
            String sourceAbility = abilityDrag.abilityId();
            AbilityHotbarSlot slot = hotbarAt(event.x(), event.y());
            var binding = abilityDrag.drop(LotmClient.state(), slot == null ? -1 : slot.slot());
            abilityDrag.cancel();
            // Also clears the Screen's own dragging state.
            setDragging(false);
            if (binding != null) {
                send("bind", binding.abilityId(), binding.index());
            } else if (!dragging) {
                AbilityCard card = cardAt(event.x(), event.y());
                if (card != null && card.abilityId().equals(sourceAbility)) card.onPress(event);
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Clamps the new offset to the same range as buildRows, then does a full build so body widgets
     * move with the content.
     */
    private void scrollBy(int amount) {
        scroll = Math.clamp(scroll + amount, 0,
                Math.max(0, contentHeight - (canvas.bodyBottom() - canvas.bodyTop())));
        build();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double deltaX, double deltaY) {
        // The wheel scrolls only when the pointer is within the body's vertical band, by 30 pixels
        // per unit. The sign is inverted, so a positive deltaY lowers scroll.
        if (y >= canvas.bodyTop() && y < canvas.bodyBottom()) {
            scrollBy((int) (-deltaY * 30));
            return true;
        }
        return super.mouseScrolled(x, y, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key order: key 41 cancels a pending drag; a focused search box gets every other key
        // before any shortcut; then come binding and clearing shortcuts, the menu key, and finally
        // the scroll keys.
        if (abilityDrag.pending() && event.key() == 41) {
            abilityDrag.cancel();
            return true;
        }
        if (search != null && search.isFocused()) return super.keyPressed(event);
        // With a bindable ability card focused, key codes 30 to 38 bind it to slots 0 to 8 of the
        // current page. On page 2, key 33 gives index 2×9+3 = 21.
        if (tab == 1 && getFocused() instanceof AbilityCard card && event.key() >= 30 && event.key() <= 38
                && LotmClient.state().received && AbilityLibrary.bindable(LotmClient.state().ability(card.abilityId()))) {
            abilityDrag.cancel();
            send("bind", card.abilityId(), LotmClient.state().page * 9 + event.key() - 30);
            return true;
        }
        // Key 76 on a focused slot clears its binding once a snapshot exists, and is consumed
        // either way.
        if (tab == 1 && getFocused() instanceof AbilityHotbarSlot slot && event.key() == 76) {
            if (LotmClient.state().received) {
                send("clear", "", LotmClient.state().page * 9 + slot.slot());
            }
            return true;
        }
        // The menu key is always consumed but closes the screen only after it has been released
        // once. This way, a key still held from opening the screen cannot close it immediately.
        if (LotmClient.matchesMenuKey(event)) {
            if (menuReleased) {
                LotmClient.suppressMenuUntilRelease();
                onClose();
            }
            return true;
        }
        // Keys 74 and 77 scroll by the whole content height, which the clamp turns into top and
        // bottom.
        if (event.key() == 74) {
            scrollBy(-contentHeight);
            return true;
        }
        if (event.key() == 77) {
            scrollBy(contentHeight);
            return true;
        }
        // Keys 78 and 75 scroll by the body height minus 16, keeping 16 pixels of the previous
        // view in sight.
        if (event.key() == 78) {
            scrollBy(canvas.bodyBottom() - canvas.bodyTop() - 16);
            return true;
        }
        if (event.key() == 75) {
            scrollBy(-(canvas.bodyBottom() - canvas.bodyTop() - 16));
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected Component getUsageNarration() {
        return Component.translatable("lotm.experience.navigation");
    }

    /**
     * Set when the screen object is constructed: true only if the menu key is not held at that
     * moment.
     */
    private boolean menuReleased = !LotmClient.menuKeyDown();

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing the menu key allows the next press to close the screen.
        if (LotmClient.matchesMenuKey(event)) {
            menuReleased = true;
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Any removal of the screen drops an unfinished drag.
        abilityDrag.cancel();
        super.removed();
    }

    @Override
    public void onClose() {
        abilityDrag.cancel();
        // Always tells the server the notes are closed, even when another page was showing, then
        // resets the mode and clears the screen.
        send("notes", "close", 0);
        LotmClient.resetMode();
        minecraft.gui.setScreen(null);
    }
}
