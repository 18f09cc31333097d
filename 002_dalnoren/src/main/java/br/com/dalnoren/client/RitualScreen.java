/*
 * Shows one Sequence's ritual requirements and its in-world ceremony state, reading both from the
 * client snapshot in LotmClient and sending ritual actions to the server. init fills an empty
 * sequence from the ceremony target, builds the widgets and asks the server to inspect that
 * sequence. snapshotUpdated rebuilds only when the ready and busy flags or the list of requirement
 * ids change. build lays out buttons, while extractRenderState draws the text each frame, clamps
 * the scroll offset and records the contentHeight that scrollBy later uses as its limit.
 * Requirement buttons open the vanilla advancements screen on a matching tab, and closing sends
 * "close" before returning to the parent screen.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.network.LotmNetwork;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Native ceremony, requirement guide and advancement bridge for one Sequence. */
public final class RitualScreen extends Screen {
    private final Screen parent;
    private String sequence;
    /**
     * True shows the ceremony tab and false the requirements tab; switching either way resets
     * scroll and rebuilds.
     */
    private boolean physical;
    /**
     * left and panel are the horizontal geometry set in build, scroll is a pixel offset into the
     * content, contentHeight is measured by the last render, and lastState is the hash of ready,
     * busy and requirement ids taken at the last build.
     */
    private int left, panel, scroll, contentHeight, lastState;

    public RitualScreen(String sequence, Screen parent) {
        super(tr("title"));
        this.sequence = sequence;
        this.parent = parent;
    }

    private static Component tr(String key, Object... args) {
        return RitualChecklist.tr(key, args);
    }

    private void send(String action) {
        LotmNetwork.sendAction("ritual", action, 0);
    }

    private JsonObject ceremony() {
        JsonObject o = LotmClient.state().ceremony;
        // A ceremony aimed at another sequence yields an empty object, so every flag reads false,
        // every text reads "" and has("checks") is false.
        return text(o, "target").equals(sequence) ? o : new JsonObject();
    }

    private static String text(JsonObject o, String key) {
        // Missing keys and non-primitive values (objects, arrays, JSON null) all read as "".
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static boolean flag(JsonObject o, String key) {
        // Only a real JSON boolean true counts; the string "true" or a number reads false.
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isBoolean() && o.get(key).getAsBoolean();
    }

    /**
     * A missing key gives 0, and a value getAsInt cannot convert (for example "abc" or an array)
     * throws a RuntimeException that also maps to 0.
     */
    private static int number(JsonObject o, String key) {
        try {
            return o.has(key) ? o.get(key).getAsInt() : 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private ClientSnapshot.Book book() {
        // Returns the first book whose sequenceId matches, or null when none does.
        return LotmClient.state().books.stream().filter(b -> b.sequenceId().equals(sequence)).findFirst().orElse(null);
    }

    /**
     * A known book's own ritual list wins; otherwise the snapshot's current rituals are used only
     * when the ceremony targets this sequence; in every other case the list is empty.
     */
    private List<ClientSnapshot.FormulaRitual> requirements() {
        ClientSnapshot.Book b = book();
        if (b != null && b.known()) {
            return b.rituals();
        }
        if (sequence.equals(text(LotmClient.state().ceremony, "target"))) {
            return LotmClient.state().rituals.stream()
                    .map(r -> new ClientSnapshot.FormulaRitual(r.id(), r.title(), r.description(), r.source()))
                    .toList();
        }
        return List.of();
    }

    @Override
    protected void init() {
        LotmClient.resetMode();
        // A blank sequence is replaced by the ceremony target, which may itself be "", leaving the
        // sequence empty.
        if (sequence.isBlank()) {
            sequence = text(LotmClient.state().ceremony, "target");
        }
        build();
        // The inspect request goes out after the first build, so the screen shows whatever the
        // snapshot already holds until the server answers.
        send("inspect:" + sequence);
    }

    public void snapshotUpdated() {
        // Must use the same hash inputs as build; if the two drift apart, every update either
        // rebuilds or none does.
        int state = Objects.hash(flag(ceremony(), "ready"), flag(ceremony(), "busy"),
                requirements().stream().map(ClientSnapshot.FormulaRitual::id).toList());
        if (state != lastState) {
            build();
        }
    }

    private void button(Component title, int x, int y, int w, Runnable run, boolean enabled) {
        OccultButton b = addRenderableWidget(new OccultButton(title.getString(), x, y, w, 20, run));
        b.active = enabled;
        b.setTooltip(Tooltip.create(title));
    }

    private void build() {
        // Clearing first keeps repeated builds from stacking duplicate widgets.
        clearWidgets();
        // The panel is at most 700 wide with an 8 pixel margin on narrow windows: width 500 gives
        // panel 484 and left 8, width 1000 gives panel 700 and left 150.
        panel = Math.min(700, width - 16);
        left = (width - panel) / 2;
        JsonObject data = ceremony();
        lastState = Objects.hash(flag(data, "ready"), flag(data, "busy"),
                requirements().stream().map(ClientSnapshot.FormulaRitual::id).toList());
        // Two tab buttons fill the panel with 10 pixel padding and an 8 pixel gap: 10 + half + 8 +
        // half + 10 equals panel.
        int half = (panel - 28) / 2;
        // Each tab button is enabled only while the other tab is shown, so the current tab appears
        // disabled.
        button(tr("requirements"), left + 10, 54, half, () -> {
            physical = false;
            scroll = 0;
            build();
        }, physical);
        button(tr("ceremony"), left + 18 + half, 54, half, () -> {
            physical = true;
            scroll = 0;
            build();
        }, !physical);
        button(tr("back"), left + 10, height - 29, 80, this::onClose, true);
        button(tr("refresh"), left + 94, height - 29, 90, () -> send("refresh"), true);
        // This width makes the button end 10 pixels before the panel's right edge, with a floor of
        // 60 on narrow panels.
        button(tr("formula"), left + 188, height - 29, Math.max(60, panel - 198),
                () -> minecraft.gui.setScreen(new FormulaBookScreen(sequence, this)),
                book() != null && book().known());
        if (physical) {
            // The disabled button with an empty action serves only as a label in the ceremony tab.
            button(JournalText.tr("ritual_in_world"), left + 10, height - 53, panel - 20, () -> {}, false);
        } else {
            List<ClientSnapshot.FormulaRitual> requirements = requirements();
            // Three cells with 4 pixel gaps fit between the 10 pixel paddings; only the first
            // three requirements get buttons, and the rest appear only in the text.
            int cell = (panel - 28) / 3;
            for (int i = 0; i < Math.min(3, requirements.size()); i++) {
                ClientSnapshot.FormulaRitual r = requirements.get(i);
                button(L10n.component(r.title()), left + 10 + i * (cell + 4), height - 53, cell,
                        () -> openNative(r.id()), minecraft.getConnection() != null);
            }
        }
    }

    /**
     * A node found in the client tree selects its own tree's root tab; otherwise a root id is
     * derived, so "minecraft:story/mine_stone" becomes "minecraft:story/root" and any other id
     * falls back to "lotm:progression/root".
     */
    private void openNative(String id) {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) {
            return;
        }
        ClientAdvancements manager = connection.getAdvancements();
        AdvancementNode node = manager.tree().get(Identifier.parse(id));
        String root = id.startsWith("minecraft:") && id.indexOf('/') >= 0
                ? id.substring(0, id.indexOf('/')) + "/root" : "lotm:progression/root";
        AdvancementHolder holder = node != null ? node.root().holder() : manager.get(Identifier.parse(root));
        if (holder != null) {
            manager.setSelectedTab(holder, true);
        }
        // The advancements screen opens even when no tab holder was found, with this screen as its
        // parent.
        minecraft.gui.setScreen(new AdvancementsScreen(manager, this));
    }

    /**
     * Wraps text to panel - 40 pixels, advances 12 per line and adds 6 after the block: three
     * lines starting at y 82 return 124.
     */
    private int paragraph(GuiGraphicsExtractor g, Component text, int y, int color) {
        for (FormattedCharSequence line : font.split(text, panel - 40)) {
            g.text(font, line, left + 17, y, color);
            y += 12;
        }
        return y + 6;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xE808101A);
        GrimoireSkin.panel(g, left, 8, panel, height - 14);
        GrimoireSkin.header(g, left + 10, 13, panel - 20, 35);
        Catalog.Sequence target = Catalog.INSTANCE.sequence(sequence);
        // Falls back to the generic title when the catalog has no entry for the sequence.
        Component title = target == null ? tr("title")
                : L10n.component("Sequência " + target.level() + " · " + target.name());
        g.text(font, font.plainSubstrByWidth(title.getString(), panel - 30), left + 14, 19, 0xFFD3B47C);
        g.text(font, tr(physical ? "ceremony" : "requirements"), left + 14, 35, 0xFF9ED8CD);
        // Content lives between 82 and height - 64 and starts shifted up by scroll; the scissor
        // hides anything drawn outside that band.
        int top = 82, bottom = height - 64, y = top - scroll;
        g.enableScissor(left + 10, top, left + panel - 10, bottom);
        JsonObject data = ceremony();
        if (physical) {
            y = paragraph(g, tr("ceremony_help"), y, 0xFFF0E5CF);
            int gridY = y, tile = 12, cx = left + panel / 2 - 30;
            // Maps each check id to its completion so grid tiles can be colored by id.
            HashMap<String, Boolean> complete = new HashMap<>();
            if (data.has("checks")) {
                for (JsonElement value : data.getAsJsonArray("checks")) {
                    JsonObject c = value.getAsJsonObject();
                    complete.put(text(c, "id"), flag(c, "complete"));
                }
            }
            // A 5 by 5 grid of 12 pixel tiles, 60 pixels wide, centered by cx; the middle of each
            // edge is a compass point and the center is the site, each filled with the completed
            // color once its check is done.
            for (int z = 0; z < 5; z++) {
                for (int x = 0; x < 5; x++) {
                    int atX = cx + x * tile, atY = gridY + z * tile;
                    g.outline(atX, atY, 11, 11, 0x664F6269);
                    String key = x == 2 && z == 0 ? "north" : x == 4 && z == 2 ? "east"
                            : x == 2 && z == 4 ? "south" : x == 0 && z == 2 ? "west"
                            : x == 2 && z == 2 ? "site" : "";
                    if (!key.isBlank()) {
                        int color = complete.getOrDefault(key, false) ? 0xFF9ED8CD : 0xFFC58562;
                        g.fill(atX + 3, atY + 3, atX + 8, atY + 9, color);
                        if (!key.equals("site")) {
                            g.fill(atX + 5, atY + 1, atX + 7, atY + 3, 0xFFFFDC8A);
                        }
                    }
                }
            }
            // The grid takes 5 × 12 = 60 pixels, plus a 5 pixel gap.
            y = gridY + 65;
            y = paragraph(g, tr("layout"), y, 0xFFB7B8AE);
            // Coordinates appear only when the site flag is true; missing or bad coordinates read
            // as 0.
            if (flag(data, "site")) {
                y = paragraph(g, tr("position", number(data, "x"), number(data, "y"), number(data, "z")), y, 0xFFF0E5CF);
            }
            if (data.has("checks")) {
                for (JsonElement value : data.getAsJsonArray("checks")) {
                    JsonObject c = value.getAsJsonObject();
                    boolean done = flag(c, "complete");
                    y = paragraph(g, Component.literal(done ? "✓ " : "○ ").append(tr("check." + text(c, "id"))),
                            y, done ? 0xFF9ED8CD : 0xFFF0E5CF);
                }
            } else {
                y = paragraph(g, tr("hold_potion"), y, 0xFFB7B8AE);
            }
        } else {
            y = paragraph(g, tr("independent"), y, 0xFFB7B8AE);
            // Level 9 always shows the first-sequence note; the unavailable note appears only for
            // other levels with no requirements.
            if (target != null && target.level() == 9) {
                y = paragraph(g, tr("first"), y, 0xFF9ED8CD);
            } else if (requirements().isEmpty()) {
                y = paragraph(g, tr("unavailable"), y, 0xFFB7B8AE);
            }
            if (!requirements().isEmpty()) {
                y = paragraph(g, Component.translatable("lotm.ritual.choices.choose_detail"), y, 0xFFF0E5CF);
            }
            for (ClientSnapshot.FormulaRitual r : requirements()) {
                // Rituals without a progress entry show as not done and get no checklist rows.
                ClientSnapshot.Ritual progress = LotmClient.state().ritualProgress.get(r.id());
                boolean done = progress != null && progress.complete();
                y = paragraph(g, Component.literal(done ? "✓ " : "○ ").append(L10n.component(r.title())),
                        y, done ? 0xFF9ED8CD : 0xFFD3B47C);
                y = paragraph(g, L10n.component(r.description()), y, 0xFFF0E5CF);
                if (progress != null) {
                    for (String line : RitualChecklist.rows(progress)) {
                        y = paragraph(g, L10n.component(line), y, 0xFFB7B8AE);
                    }
                }
            }
            y = paragraph(g, tr("native_link"), y, 0xFFB7B8AE);
            if (data.has("checks")) {
                for (JsonElement value : data.getAsJsonArray("checks")) {
                    JsonObject c = value.getAsJsonObject();
                    // Only these four check ids appear in the requirements tab; other checks are
                    // listed only in the ceremony tab.
                    if (Set.of("previous", "digestion", "formula", "potion").contains(text(c, "id"))) {
                        y = paragraph(g, Component.literal(flag(c, "complete") ? "✓ " : "○ ")
                                .append(tr("check." + text(c, "id"))), y,
                                flag(c, "complete") ? 0xFF9ED8CD : 0xFFF0E5CF);
                    }
                }
            }
        }
        // Adding scroll back gives the unscrolled height: scroll 40 with y ending at 500 yields
        // 500 - 82 + 40 = 458.
        contentHeight = y - top + scroll;
        g.disableScissor();
        int area = bottom - top;
        // Clamping after measuring pulls scroll back when content shrinks, such as after a tab
        // switch or rebuild.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - area));
        if (contentHeight > area) {
            // The thumb is proportional with a floor of 8: area 300 and content 600 give thumb
            // 150, and scroll 150 of the 300 maximum puts it at 82 + 150 × 150 / 300 = 157.
            int thumb = Math.max(8, area * area / contentHeight);
            int sy = top + scroll * (area - thumb) / Math.max(1, contentHeight - area);
            g.fill(left + panel - 8, sy, left + panel - 6, sy + thumb, 0xFF9ED8CD);
        }
        // Widgets are drawn last, over the panel and text.
        super.extractRenderState(g, mx, my, delta);
    }

    private void scrollBy(int amount) {
        // height - 146 equals bottom - top, so this limit matches the clamp in extractRenderState;
        // before the first render contentHeight is 0 and scrolling is held at 0.
        scroll = Math.clamp(scroll + amount, 0, Math.max(0, contentHeight - (height - 146)));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Only wheel movement over the content band scrolls, 30 pixels per notch, with negative dy
        // moving the text down the page.
        if (y >= 82 && y < height - 64) {
            scrollBy((int) (-dy * 30));
            return true;
        }
        return super.mouseScrolled(x, y, dx, dy);
    }

    // N pages down, K pages up.
    @Override
    public boolean keyPressed(KeyEvent e) {
        if (e.key() == 78) {
            // A page is the content area height, at least 24 pixels.
            scrollBy(Math.max(24, height - 146));
            return true;
        }
        if (e.key() == 75) {
            scrollBy(-Math.max(24, height - 146));
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // The server is told the screen closed before the client leaves it.
        send("close");
        LotmClient.resetMode();
        minecraft.gui.setScreen(parent);
    }
}
