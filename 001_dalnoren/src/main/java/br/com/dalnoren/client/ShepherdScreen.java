/*
 * Shows a server-supplied JSON snapshot as a two-level menu: first a list of rows, then the
 * techniques of the selected row with action buttons. receive checks each snapshot and closes the
 * menu when it carries a close flag. Otherwise the snapshot needs a nonce and at most 9 rows of at
 * most 10 techniques each. A valid snapshot either replaces the data of the open screen or opens a
 * new one, and malformed JSON is dropped silently. send tags each action with the snapshot's nonce
 * and sets waiting, which blocks further actions until the next snapshot arrives. init rebuilds
 * every widget from data, detail, technique and the scroll offset, so each local state change is
 * followed by rebuildWidgets.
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

/** Menu rendered from the server's current state; every action is sent back with the snapshot's nonce. */
public final class ShepherdScreen extends Screen {
    /**
     * data is replaced as a whole by each accepted snapshot. first is the index of the top visible
     * list entry, and x, y, w and h are the panel bounds computed in init.
     */
    private JsonObject data;
    private int first, x, y, w, h;
    /**
     * detail switches from the row list to the selected row's techniques, and waiting is true from
     * an action send until the next snapshot.
     */
    private boolean detail, waiting;
    /**
     * This is the technique id highlighted in the detail view, and the empty string means init
     * should pick a default.
     */
    private String technique = "";

    private ShepherdScreen(JsonObject data) {
        super(Component.translatable("lotm.shepherd.menu.title"));
        this.data = data;
    }

    /** Opens or updates the menu from a server snapshot. Oversized snapshots are ignored. */
    public static void receive(String raw) {
        Minecraft mc = Minecraft.getInstance();
        // Snapshots that arrive while no world is loaded are dropped.
        if (mc.player == null || mc.level == null) return;
        try {
            JsonObject next = JsonParser.parseString(raw).getAsJsonObject();
            if (next.has("close")) {
                if (mc.gui.screen() instanceof ShepherdScreen) mc.gui.setScreen(null);
                return;
            }
            if (!next.has("nonce") || !next.has("rows") || next.getAsJsonArray("rows").size() > 9) return;
            for (JsonElement row : next.getAsJsonArray("rows"))
                if (row.getAsJsonObject().getAsJsonArray("techniques").size() > 10) return;
            if (mc.gui.screen() instanceof ShepherdScreen open) {
                // An in-place update keeps detail, technique and first, so the view stays where it
                // was, and init re-clamps first against the new data.
                open.data = next; open.waiting = false; open.rebuildWidgets();
            } else { LotmClient.resetMode(); mc.gui.setScreen(new ShepherdScreen(next)); }
        } catch (RuntimeException ignored) { }
    }

    private JsonArray rows() { return data.getAsJsonArray("rows"); }

    /**
     * The row whose source matches the snapshot's selected field is returned, or null if no row
     * matches.
     */
    private JsonObject selected() {
        String id = data.get("selected").getAsString();
        for (JsonElement e : rows()) if (e.getAsJsonObject().get("source").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private void send(String action, String source, String value) {
        // Actions are ignored while a reply is pending, which prevents double sends even from
        // buttons that have not been rebuilt as disabled.
        if (waiting) return;
        waiting = true;
        ShepherdNetwork.request(new ShepherdNetwork.Action(data.get("nonce").getAsString(), action, source, value));
    }

    private String source() { JsonObject s = selected(); return s == null ? "" : s.get("source").getAsString(); }

    private Button button(Component label, int left, int top, int width, Consumer<Button> onPress) {
        return addRenderableWidget(Button.builder(label, onPress::accept).bounds(left, top, width, 20).build());
    }

    private Component clipped(Component text, int width) {
        // Text is cut to fit the pixel width without wrapping, and Math.max keeps the width at
        // least 1 on very narrow screens.
        return Component.literal(font.plainSubstrByWidth(text.getString(), Math.max(1, width)));
    }

    private JsonObject chosen() {
        JsonObject s = selected(); if (s == null) return null;
        for (JsonElement e : s.getAsJsonArray("techniques")) if (e.getAsJsonObject().get("id").getAsString().equals(technique)) return e.getAsJsonObject();
        return null;
    }

    @Override
    protected void init() {
        // The panel is at most 480 by 290 and keeps an 8- and 6-pixel margin. For example, a
        // 400-wide screen gives w = 384 and x = 8.
        w = Math.min(480, width - 16); h = Math.min(290, height - 12);
        x = (width - w) / 2; y = (height - h) / 2;
        // If the snapshot no longer names a valid row, the screen falls back to the list view so s
        // is never dereferenced as null below.
        JsonObject s = selected(); if (s == null) detail = false;
        // The default technique is the one the server flags as selected, otherwise the first one,
        // and it stays empty if the row has no techniques.
        if (detail && technique.isEmpty()) {
            for (JsonElement e : s.getAsJsonArray("techniques")) {
                JsonObject t = e.getAsJsonObject(); if (t.get("selected").getAsBoolean()) { technique = t.get("id").getAsString(); break; }
            }
            if (technique.isEmpty() && !s.getAsJsonArray("techniques").isEmpty()) technique = s.getAsJsonArray("techniques").get(0).getAsJsonObject().get("id").getAsString();
        }
        // Visible entries are (h - 158) / 23, capped at 4 in detail view and 7 in the list, with
        // at least 1. With h = 290 that is 132 / 23 = 5, so the list shows 5 entries and the
        // detail view shows 4.
        int visible = Math.max(1, Math.min(detail ? 4 : 7, (h - 158) / 23)), listTop = y + 48;
        JsonArray source = detail ? s.getAsJsonArray("techniques") : rows();
        // Clamping keeps the last page full. For example, 9 rows with 5 visible allow first from 0
        // to 4.
        first = Math.clamp(first, 0, Math.max(0, source.size() - visible));
        for (int offset = 0; offset < visible && first + offset < source.size(); offset++) {
            JsonObject r = source.get(first + offset).getAsJsonObject();
            String id = r.get(detail ? "id" : "source").getAsString();
            Component caption = detail ? L10n.component(r.get("name").getAsString()) : Component.literal(r.get("name").getAsString());
            boolean current = detail ? id.equals(technique) : r.get("active").getAsBoolean();
            Button row = button(clipped(Component.literal(current ? "> " : "").append(caption), w - 58),
                x + 10, listTop + offset * 23, w - 54, b -> {
                    // Choosing a technique is local only. Choosing a row sends select and switches
                    // to detail at once, with technique cleared so the next init picks the
                    // default.
                    if (detail) { technique = id; rebuildWidgets(); }
                    else { detail = true; first = 0; technique = ""; send("select", id, ""); }
                });
            row.active = !waiting;
            if (detail) row.setTooltip(Tooltip.create(techniqueHint(r)));
            else row.setTooltip(Tooltip.create(Component.translatable("lotm.shepherd.menu.identity",
                L10n.component(Catalog.INSTANCE.pathway(r.get("path").getAsString()).name()),
                r.get("rank").getAsInt(), r.getAsJsonArray("techniques").size())));
        }
        // Both arrows move a whole page, and down stops so that the last page stays full.
        Button up = button(Component.literal("^"), x + w - 38, listTop, 28, b -> { first = Math.max(0, first - visible); rebuildWidgets(); });
        up.active = first > 0;
        Button down = button(Component.literal("v"), x + w - 38, listTop + 24, 28, b -> { first = Math.min(Math.max(0, source.size() - visible), first + visible); rebuildWidgets(); });
        down.active = first + visible < source.size();
        // bw splits the panel into two columns with 10-pixel gaps, so w = 480 gives bw = 225.
        int bw = (w - 30) / 2, bottom = y + h;
        if (detail) {
            JsonObject t = chosen(); boolean active = s.get("active").getAsBoolean(),
                skills = active && data.get("mode").getAsString().equals("TECHNIQUES");
            // Using a technique needs an active row, the TECHNIQUES mode and a retained technique.
            Button use = button(Component.translatable("lotm.shepherd.menu.choose"), x + 10, bottom - 98, bw, b -> send("technique", source(), technique));
            use.active = !waiting && skills && t != null && t.get("retained").getAsBoolean();
            Button retain = button(Component.translatable(t != null && t.get("retained").getAsBoolean()
                ? "lotm.shepherd.menu.forget" : "lotm.shepherd.menu.retain"), x + 20 + bw, bottom - 98, bw, b -> send("retain", source(), technique));
            retain.active = !waiting && active && t != null;
            Button techniques = button(Component.translatable("lotm.shepherd.menu.techniques"), x + 10, bottom - 74, bw, b -> send("techniques", source(), ""));
            techniques.active = !waiting;
            techniques.setTooltip(Tooltip.create(Component.translatable("lotm.shepherd.menu.techniques_hint", data.get("switchCost").getAsDouble())));
            Button physique = button(Component.translatable("lotm.shepherd.menu.physique"), x + 20 + bw, bottom - 74, bw, b -> send("physique", source(), ""));
            physique.active = !waiting && s.has("physique"); physique.setTooltip(Tooltip.create(physiqueHint(s)));
            // The label becomes the confirm text when the snapshot's releaseConfirm names this
            // row's source.
            Button release = button(Component.translatable(data.get("releaseConfirm").getAsString().equals(source())
                ? "lotm.shepherd.menu.confirm_release" : "lotm.shepherd.menu.release"), x + 10, bottom - 50, bw, b -> send("release", source(), ""));
            release.active = !waiting;
            // Back only changes local view state and sends nothing.
            button(Component.translatable("gui.back"), x + 20 + bw, bottom - 50, bw, b -> { detail = false; first = 0; technique = ""; rebuildWidgets(); });
        } else {
            Button rest = button(Component.translatable("lotm.shepherd.menu.rest"), x + 10, bottom - 50, w - 20, b -> send("rest", "", ""));
            rest.active = !waiting;
        }
        // Done goes through onClose, so the server is told the menu closed.
        button(Component.translatable("gui.done"), x + 10, bottom - 26, w - 20, b -> onClose());
    }

    /**
     * The tooltip is built from snapshot fields, with the form and condition strings appended to
     * translation key prefixes.
     */
    private Component techniqueHint(JsonObject t) {
        return Component.empty().append(L10n.component(t.get("name").getAsString())).append("\n")
            .append(L10n.component(t.get("description").getAsString())).append("\n")
            .append(Component.translatable("lotm.shepherd.menu.metrics", LotmClient.fmt(t.get("cost").getAsDouble()),
                LotmClient.fmt(t.get("cooldown").getAsDouble()), LotmClient.fmt(t.get("damage").getAsDouble()),
                LotmClient.fmt(t.get("heal").getAsDouble()), LotmClient.fmt(t.get("range").getAsDouble()))).append("\n")
            .append(Component.translatable("lotm.shepherd.form." + t.get("form").getAsString())).append("\n")
            .append(Component.translatable("lotm.shepherd.menu.retained", Component.translatable(t.get("retained").getAsBoolean() ? "gui.yes" : "gui.no"),
                LotmClient.fmt(t.get("remaining").getAsDouble()))).append("\n")
            .append(Component.translatable("lotm.shepherd.menu.condition." + t.get("condition").getAsString()));
    }

    private Component physiqueHint(JsonObject row) {
        // Rows without a physique object show the legacy text instead.
        if (!row.has("physique")) return Component.translatable("lotm.shepherd.menu.legacy");
        JsonObject p = row.getAsJsonObject("physique");
        return Component.translatable("lotm.shepherd.menu.physique_hint", LotmClient.fmt(p.get("health").getAsDouble()),
            LotmClient.fmt(p.get("attack").getAsDouble()), LotmClient.fmt(p.get("armor").getAsDouble()),
            LotmClient.fmt(p.get("speed").getAsDouble()), LotmClient.fmt(p.get("spirituality").getAsDouble()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // These fills draw a translucent full-screen backdrop, an opaque panel and gold top and
        // bottom borders.
        graphics.fill(0, 0, width, height, 0xB8000000);
        graphics.fill(x, y, x + w, y + h, 0xFF10100F);
        graphics.fill(x, y, x + w, y + 1, 0xFFBAA56B);
        graphics.fill(x, y + h - 1, x + w, y + h, 0xFFBAA56B);
        graphics.text(font, title, x + 10, y + 9, 0xFFFFDE96);
        JsonObject s = selected();
        // The detail view summarises the selected row, and the list view shows the row count
        // against the capacity.
        Component summary = detail && s != null
            ? Component.translatable("lotm.shepherd.menu.identity", L10n.component(Catalog.INSTANCE.pathway(s.get("path").getAsString()).name()),
                s.get("rank").getAsInt(), s.getAsJsonArray("techniques").size())
            : Component.translatable("lotm.shepherd.menu.summary", rows().size(), data.get("capacity").getAsInt());
        graphics.text(font, clipped(summary, w - 20), x + 10, y + 24, 0xFFEAE8DF);
        if (rows().isEmpty()) {
            int textY = y + 48; for (FormattedCharSequence line : font.split(Component.translatable("lotm.shepherd.menu.empty"), w - 24)) { graphics.text(font, line, x + 12, textY, 0xFFD4D1C4); textY += 11; }
        } else if (!detail) {
            // Help text fills the band above the rest button and stops after at most four lines,
            // at y + h - 91, -80, -69 and -58.
            int textY = y + h - 91;
            for (FormattedCharSequence line : font.split(Component.translatable("lotm.shepherd.menu.help"), w - 24)) {
                if (textY > y + h - 58) break;
                graphics.text(font, line, x + 12, textY, 0xFFD4D1C4); textY += 11; }
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // The close request bypasses the waiting guard and carries the current nonce.
        ShepherdNetwork.request(new ShepherdNetwork.Action(data.get("nonce").getAsString(), "close", "", ""));
        super.onClose();
    }

    /**
     * Opening this menu does not pause the game.
     */
    @Override public boolean isPauseScreen() { return false; }
}
