/*
 * Provides a menu for the shepherd's held souls and their techniques, built entirely from JSON
 * snapshots that the server sends as strings. receive parses each snapshot and either refreshes
 * the open screen in place or opens a new one. The screen has two views, a paged soul list and a
 * paged technique list for the selected soul, and init rebuilds every button for the current view
 * and page. Every request goes through send, which sets waiting until the next snapshot clears it,
 * and carries the snapshot's nonce. Closing the screen sends a close action.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.revamp.ShepherdNetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shepherd menu built from JSON snapshots sent by the server. */
public final class ShepherdScreen extends Screen {
    /**
     * first is the index of the top visible row. x, y, w and h are the panel bounds. detail
     * selects the technique view. technique is the locally highlighted technique id.
     */
    private JsonObject data; private int first, x, y, w, h; private boolean detail, waiting; private String technique = "";
    private ShepherdScreen(JsonObject data) { super(Component.translatable("lotm.shepherd.menu.title")); this.data = data; }

    public static void receive(String raw) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Malformed JSON or a field of the wrong type throws a RuntimeException, and the snapshot
        // is then dropped silently.
        try {
            JsonObject next = JsonParser.parseString(raw).getAsJsonObject();
            // A close message closes the screen only when a shepherd screen is the one open.
            if (next.has("close")) { if (mc.gui.screen() instanceof ShepherdScreen) mc.gui.setScreen(null); return; }
            // Snapshots with more than 7 rows, or with any row holding more than 10 techniques,
            // are rejected before any widget is built.
            if (!next.has("nonce") || !next.has("rows") || next.getAsJsonArray("rows").size() > 7) return;
            for (JsonElement r : next.getAsJsonArray("rows")) if (r.getAsJsonObject().getAsJsonArray("techniques").size() > 10) return;
            // Reusing the open screen keeps its view, page and highlighted technique. Only data
            // changes, waiting is cleared and the widgets are rebuilt.
            if (mc.gui.screen() instanceof ShepherdScreen old) { old.data = next; old.waiting = false; old.rebuildWidgets(); }
            else { LotmClient.resetMode(); mc.gui.setScreen(new ShepherdScreen(next)); }
        } catch (RuntimeException ignored) {}
    }

    private JsonArray rows() { return data.getAsJsonArray("rows"); }
    /**
     * Finds the row whose source equals the snapshot's "selected" string, or returns null when
     * none matches.
     */
    private JsonObject selected() { String id = data.get("selected").getAsString(); for (JsonElement r : rows()) if (r.getAsJsonObject().get("source").getAsString().equals(id)) return r.getAsJsonObject(); return null; }
    /**
     * Allows at most one request in flight: further calls do nothing until receive clears waiting.
     */
    private void send(String action, String source, String spell) { if (waiting) return; waiting = true; ShepherdNetwork.request(new ShepherdNetwork.Action(data.get("nonce").getAsString(), action, source, spell)); }
    private String source() { JsonObject s = selected(); return s == null ? "" : s.get("source").getAsString(); }
    private Button button(Component text, int bx, int by, int bw, Consumer<Button> action) { return addRenderableWidget(Button.builder(text, action::accept).bounds(bx, by, bw, 20).build()); }
    /**
     * The text is flattened to plain text, which drops styling, and cut to fit the width; the
     * width is never below 1.
     */
    private Component clipped(Component text, int width) { return Component.literal(font.plainSubstrByWidth(text.getString(), Math.max(1, width))); }

    /**
     * Looks up the highlighted technique id in the selected soul, returning null if the soul or
     * the id is missing.
     */
    private JsonObject chosen() { JsonObject s = selected(); if (s == null) return null; for (JsonElement t : s.getAsJsonArray("techniques")) if (t.getAsJsonObject().get("id").getAsString().equals(technique)) return t.getAsJsonObject(); return null; }

    @Override protected void init() {
        // The panel is capped at 480x290 and centred, with at least 8 and 6 pixels of margin per
        // side.
        w = Math.min(480, width - 16); h = Math.min(290, height - 12); x = (width - w) / 2; y = (height - h) / 2;
        // Leaving the detail view when the selected soul is gone ensures soul is non-null wherever
        // detail is used below.
        JsonObject soul = selected(); if (soul == null) detail = false;
        // The default highlight is the first technique flagged selected, otherwise the first one
        // in the list.
        if (detail && technique.isEmpty()) {
            for (JsonElement value : soul.getAsJsonArray("techniques")) { JsonObject row = value.getAsJsonObject(); if (row.get("selected").getAsBoolean()) { technique = row.get("id").getAsString(); break; } }
            if (technique.isEmpty() && !soul.getAsJsonArray("techniques").isEmpty()) technique = soul.getAsJsonArray("techniques").get(0).getAsJsonObject().get("id").getAsString();
        }
        // Rows per page are (h - 158) / 23, clamped to 1..4 in detail or 1..7 in the list. At h =
        // 290 that is 132 / 23 = 5, so the list shows 5 rows and detail shows 4.
        int count = Math.max(1, Math.min(detail ? 4 : 7, (h - 158) / 23)); JsonArray list = detail ? soul.getAsJsonArray("techniques") : rows();
        // Clamps first so a shrunken list still shows a full last page.
        first = Math.clamp(first, 0, Math.max(0, list.size() - count));
        for (int n = 0; n < count && first + n < list.size(); n++) {
            JsonObject row = list.get(first + n).getAsJsonObject(); String id = row.get(detail ? "id" : "source").getAsString();
            Component name = detail ? L10n.component(row.get("name").getAsString()) : Component.literal(row.get("name").getAsString());
            boolean picked = detail ? id.equals(technique) : row.get("active").getAsBoolean();
            // In detail, a click only moves the local highlight. In the list, a click opens that
            // soul's detail and sends a select request.
            Button b = button(clipped(Component.literal(picked ? "> " : "").append(name), w - 58), x + 10, y + 48 + n * 23, w - 54, v -> { if (detail) { technique = id; rebuildWidgets(); } else { detail = true; first = 0; technique = ""; send("select", id, ""); } });
            // Row buttons are disabled while a request is pending.
            b.active = !waiting; if (detail) b.setTooltip(Tooltip.create(techniqueHint(row))); else b.setTooltip(Tooltip.create(Component.translatable("lotm.shepherd.menu.identity", L10n.component(Catalog.INSTANCE.pathway(row.get("path").getAsString()).name()), row.get("rank").getAsInt(), row.getAsJsonArray("techniques").size())));
        }
        // Paging moves by a whole page. Down stops at the start of the last full page.
        Button up = button(Component.literal("^"), x + w - 38, y + 48, 28, b -> { first = Math.max(0, first - count); rebuildWidgets(); }); up.active = first > 0;
        Button down = button(Component.literal("v"), x + w - 38, y + 72, 28, b -> { first = Math.min(Math.max(0, list.size() - count), first + count); rebuildWidgets(); }); down.active = first + count < list.size();
        int half = (w - 30) / 2;
        if (detail) {
            // Choosing is possible only when the soul is active and the snapshot mode is
            // TECHNIQUES.
            JsonObject t = chosen(); boolean active = soul.get("active").getAsBoolean(); boolean skills = active && data.get("mode").getAsString().equals("TECHNIQUES");
            // Only a retained technique can be chosen.
            Button use = button(Component.translatable("lotm.shepherd.menu.choose"), x + 10, y + h - 98, half, b -> send("technique", source(), technique)); use.active = !waiting && skills && t != null && t.get("retained").getAsBoolean();
            Button retain = button(Component.translatable(t != null && t.get("retained").getAsBoolean() ? "lotm.shepherd.menu.forget" : "lotm.shepherd.menu.retain"), x + 20 + half, y + h - 98, half, b -> send("retain", source(), technique)); retain.active = !waiting && active && t != null;
            Button skillMode = button(Component.translatable("lotm.shepherd.menu.techniques"), x + 10, y + h - 74, half, b -> send("techniques", source(), "")); skillMode.active = !waiting; skillMode.setTooltip(Tooltip.create(Component.translatable("lotm.shepherd.menu.techniques_hint", data.get("switchCost").getAsDouble())));
            Button physique = button(Component.translatable("lotm.shepherd.menu.physique"), x + 20 + half, y + h - 74, half, b -> send("physique", source(), "")); physique.active = !waiting && soul.has("physique"); physique.setTooltip(Tooltip.create(physiqueHint(soul)));
            // The label switches to a confirmation once the server's releaseConfirm equals this
            // soul's source, but the same release action is sent both times.
            Button release = button(Component.translatable(data.get("releaseConfirm").getAsString().equals(source()) ? "lotm.shepherd.menu.confirm_release" : "lotm.shepherd.menu.release"), x + 10, y + h - 50, half, b -> send("release", source(), "")); release.active = !waiting;
            // Back is handled locally and sends no request.
            button(Component.translatable("gui.back"), x + 20 + half, y + h - 50, half, b -> { detail = false; first = 0; technique = ""; rebuildWidgets(); });
        } else {
            Button rest = button(Component.translatable("lotm.shepherd.menu.rest"), x + 10, y + h - 50, w - 20, b -> send("rest", "", "")); rest.active = !waiting;
        }
        button(Component.translatable("gui.done"), x + 10, y + h - 26, w - 20, b -> onClose());
    }
    /**
     * The tooltip has one line each for the name, description, metrics, form, retained/remaining
     * and condition. Form and condition become translation-key suffixes.
     */
    private Component techniqueHint(JsonObject t) { return Component.empty().append(L10n.component(t.get("name").getAsString())).append("\n").append(L10n.component(t.get("description").getAsString())).append("\n").append(Component.translatable("lotm.shepherd.menu.metrics", LotmClient.fmt(t.get("cost").getAsDouble()), LotmClient.fmt(t.get("cooldown").getAsDouble()), LotmClient.fmt(t.get("damage").getAsDouble()), LotmClient.fmt(t.get("heal").getAsDouble()), LotmClient.fmt(t.get("range").getAsDouble()))).append("\n").append(Component.translatable("lotm.shepherd.form." + t.get("form").getAsString())).append("\n").append(Component.translatable("lotm.shepherd.menu.retained", Component.translatable(t.get("retained").getAsBoolean() ? "gui.yes" : "gui.no"), LotmClient.fmt(t.get("remaining").getAsDouble()))).append("\n").append(Component.translatable("lotm.shepherd.menu.condition." + t.get("condition").getAsString())); }
    /**
     * A soul without physique data shows the legacy text instead of its stats.
     */
    private Component physiqueHint(JsonObject soul) { if (!soul.has("physique")) return Component.translatable("lotm.shepherd.menu.legacy"); JsonObject stats = soul.getAsJsonObject("physique"); return Component.translatable("lotm.shepherd.menu.physique_hint", LotmClient.fmt(stats.get("health").getAsDouble()), LotmClient.fmt(stats.get("attack").getAsDouble()), LotmClient.fmt(stats.get("armor").getAsDouble()), LotmClient.fmt(stats.get("speed").getAsDouble()), LotmClient.fmt(stats.get("spirituality").getAsDouble())); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Draws a dimmed backdrop, the panel, and one-pixel borders along its top and bottom
        // edges.
        g.fill(0, 0, width, height, 0xB8000000); g.fill(x, y, x + w, y + h, 0xFF10100F); g.fill(x, y, x + w, y + 1, 0xFFBAA56B); g.fill(x, y + h - 1, x + w, y + h, 0xFFBAA56B);
        g.text(font, title, x + 10, y + 9, 0xFFFFDE96);
        JsonObject s = selected(); Component line = detail && s != null ? Component.translatable("lotm.shepherd.menu.identity", L10n.component(Catalog.INSTANCE.pathway(s.get("path").getAsString()).name()), s.get("rank").getAsInt(), s.getAsJsonArray("techniques").size()) : Component.translatable("lotm.shepherd.menu.summary", rows().size(), data.get("capacity").getAsInt());
        g.text(font, clipped(line, w - 20), x + 10, y + 24, 0xFFEAE8DF);
        // Help text shows only in the list view. It starts at h - 91 and stops past h - 58, so at
        // most four lines (-91, -80, -69, -58) are drawn, all above the rest button at h - 50.
        if (rows().isEmpty()) { int at = y + 48; for (FormattedCharSequence wrapped : font.split(Component.translatable("lotm.shepherd.menu.empty"), w - 24)) { g.text(font, wrapped, x + 12, at, 0xFFD4D1C4); at += 11; } }
        else if (!detail) { int at = y + h - 91; for (FormattedCharSequence wrapped : font.split(Component.translatable("lotm.shepherd.menu.help"), w - 24)) { if (at > y + h - 58) break; g.text(font, wrapped, x + 12, at, 0xFFD4D1C4); at += 11; } }
        // Widgets are drawn after the text so they sit on top of it.
        super.extractRenderState(g, mx, my, partial);
    }
    /**
     * The close action bypasses the waiting check, so it is sent even while another request is
     * pending.
     */
    @Override public void onClose() { ShepherdNetwork.request(new ShepherdNetwork.Action(data.get("nonce").getAsString(), "close", "", "")); super.onClose(); }
    @Override public boolean isPauseScreen() { return false; }
}
