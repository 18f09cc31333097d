/*
 * Shows one body's profile and actions, looking the body up by uuid in the shared InfectedClient
 * data on every rebuild and every frame, so the screen follows updates without holding its own
 * copy. refresh lays out the action buttons, whose enabled state comes from flags in that data,
 * while extractRenderState draws identity, vitals and location lines plus a scrolled list of
 * either progression lines or skills. Most actions send a command through InfectedClient; several
 * also close the screen, and back returns to InfectedScreen.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Detailed profile of a single body, with its actions. */
public final class BodyProfileScreen extends Screen {
    /**
     * Id matched against each body's id field; fixed for the life of the screen.
     */
    private final String uuid;
    private int left;
    private int panel;
    /**
     * Scroll offset in rows, shared by both tabs and reset to 0 when switching; clamped only at
     * render time.
     */
    private int page;
    /**
     * True for the skills tab, false for progression.
     */
    private boolean abilities;

    public BodyProfileScreen(String uuid) {
        this(uuid, Minecraft.getInstance(), Minecraft.getInstance().font);
    }

    BodyProfileScreen(String uuid, Minecraft client, Font font) {
        super(client, font, Component.translatable("lotm.bodies.profile"));
        this.uuid = uuid;
    }

    static MutableComponent tr(String key, Object... args) {
        return Component.translatable("lotm.bodies." + key, args);
    }

    /**
     * These lookups turn a missing key into the fallback, 0 or false, so an empty object still
     * renders.
     */
    static String text(JsonObject row, String key, String fallback) {
        return row.has(key) ? row.get(key).getAsString() : fallback;
    }

    static double num(JsonObject row, String key) {
        return row.has(key) ? row.get(key).getAsDouble() : 0;
    }

    static boolean flag(JsonObject row, String key) {
        return row.has(key) && row.get(key).getAsBoolean();
    }

    /**
     * A path for which the catalog returns null shows as ordinary; the sequence is truncated to
     * int.
     */
    static Component identity(JsonObject body) {
        Catalog.Pathway path = Catalog.INSTANCE.pathway(text(body, "path", ""));
        return tr("identity", path == null ? tr("ordinary") : L10n.component(path.name()), (int) num(body, "sequence"));
    }

    /**
     * Returns an empty object when no body matches, so its flags read false and its text shows
     * defaults instead of failing.
     */
    private JsonObject body() {
        JsonObject data = InfectedClient.data();
        if (data.has("bodies")) for (JsonElement e : data.getAsJsonArray("bodies")) {
            JsonObject b = e.getAsJsonObject();
            if (text(b, "id", "").equals(uuid)) return b;
        }
        return new JsonObject();
    }

    /**
     * Disabled buttons get a generic reason tooltip; enabled ones get none.
     */
    private void button(String key, int x, int y, int w, Runnable action, boolean enabled) {
        Button b = addRenderableWidget(Button.builder(tr(key), v -> action.run())
                .bounds(x, y, w, 20).build());
        b.active = enabled;
        if (!enabled) b.setTooltip(Tooltip.create(tr("unavailable_reason")));
    }

    @Override
    protected void init() {
        refresh();
    }

    void refresh() {
        clearWidgets();
        // With width 400, panel is 384, left 8 and half 177; the panel is never narrower than 260.
        panel = Math.min(620, Math.max(260, width - 16));
        left = (width - panel) / 2;
        JsonObject b = body();
        int half = (panel - 30) / 2;
        button("assume", left + 12, 100, half, () -> { InfectedClient.command("select", uuid); onClose(); }, flag(b, "available"));
        button("observe", left + 18 + half, 100, half, () -> { InfectedClient.command("observe", uuid); onClose(); }, flag(b, "observable"));
        // Each tab button is disabled while its tab is active, and switching resets the scroll.
        button("progression", left + 12, 124, half, () -> { abilities = false; page = 0; refresh(); }, abilities);
        button("abilities", left + 18 + half, 124, half, () -> { abilities = true; page = 0; refresh(); }, !abilities);
        // The viewed body counts as current only when its id equals the top-level uuid and
        // observing is off; collect and drink both require that.
        boolean current = uuid.equals(text(InfectedClient.data(), "uuid", "")) && !flag(InfectedClient.data(), "observing");
        // Collect is also refused for a body flagged as player.
        button("collect", left + 12, height - 82, half, () -> InfectedClient.command("collect", uuid), current && !flag(b, "player"));
        button("drink", left + 18 + half, height - 82, half, () -> InfectedClient.command("drink", uuid), current);
        // Deepen is offered only for a body in the hidden stage.
        button("deepen", left + 12, height - 58, half, () -> { InfectedClient.command("deepen", uuid); onClose(); }, text(b, "stage", "").equals("hidden"));
        button("return", left + 18 + half, height - 58, half, () -> { InfectedClient.command("exit", ""); onClose(); }, InfectedClient.active());
        button("back", left + 12, height - 34, panel - 24, () -> minecraft.gui.setScreen(new InfectedScreen()), true);
    }

    private void line(GuiGraphicsExtractor g, Component text, int y, int color, int mx, int my) {
        g.text(font, font.plainSubstrByWidth(text.getString(), panel - 28), left + 14, y, color, false);
        // Shows the full text as tooltip while the pointer is inside this row's 11-pixel band,
        // recovering what truncation cut.
        if (mx >= left + 14 && mx < left + panel - 14 && my >= y && my < y + 11) g.setTooltipForNextFrame(text, mx, my);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xe8070810);
        GrimoireSkin.panel(g, left, 8, panel, height - 16);
        JsonObject data = InfectedClient.data();
        JsonObject b = body();
        line(g, tr("profile"), 19, 0xffd3b47c, mx, my);
        // The true and current body lines appear only when the data carries them.
        if (data.has("trueBody")) {
            JsonObject trueBody = data.getAsJsonObject("trueBody");
            line(g, tr("true").append(": ").append(identity(trueBody)).append(" · ")
                    .append(tr("vitals", Math.round(num(trueBody, "health")), Math.round(num(trueBody, "maxHealth")),
                            Math.round(num(trueBody, "sp")), Math.round(num(trueBody, "maxSp")))).append(" / ")
                    .append(tr("digestion", (int) num(trueBody, "digestion"))), 34, 0xffb7b8ae, mx, my);
        }
        if (data.has("currentBody"))
            line(g, tr("current").append(": ").append(identity(data.getAsJsonObject("currentBody"))), 47, 0xff9ed8cd, mx, my);
        line(g, Component.literal(text(b, "name", "—")).append(" · ").append(identity(b)).append(" / ")
                .append(Component.translatable(text(b, "species", "?"))), 63, 0xfff0e5cf, mx, my);
        line(g, tr("vitals", Math.round(num(b, "health")), Math.round(num(b, "maxHealth")),
                Math.round(num(b, "sp")), Math.round(num(b, "maxSp"))), 76, 0xfff0e5cf, mx, my);
        line(g, tr("location", text(b, "dimension", "?"), Math.round(num(b, "x")), Math.round(num(b, "y")),
                Math.round(num(b, "z"))).append(" · ").append(tr("state." + text(b, "bodyState", "unavailable"))), 88, 0xffb7b8ae, mx, my);
        // Visible rows below y 148, at least one: height 300 gives 68/14 = 4.
        int available = Math.max(1, (height - 232) / 14);
        if (abilities) {
            JsonArray list = b.has("skills") ? b.getAsJsonArray("skills") : new JsonArray();
            // Clamping here corrects any overscroll from mouseScrolled before rows are drawn.
            page = Math.clamp(page, 0, Math.max(0, list.size() - available));
            for (int i = page; i < Math.min(list.size(), page + available); i++) {
                JsonObject s = list.get(i).getAsJsonObject();
                // The name falls back to the id, then to a question mark.
                line(g, L10n.component(text(s, "name", text(s, "id", "?"))).append(" · ")
                        .append(tr("skill_cost", Math.round(num(s, "cost")))), 148 + (i - page) * 14, 0xfff0e5cf, mx, my);
            }
        } else {
            List<MutableComponent> lines = List.of(
                    tr("digestion", (int) num(b, "digestion")),
                    tr("next", text(b, "next", "-"), flag(b, "ritual") ? tr("ready") : tr("ritual_pending")),
                    tr("bag", (int) num(b, "bagSlots")),
                    tr("progression_help"),
                    tr("unavailable_reason"));
            // Clamped to size minus visible rows so the last view stays full; with 5 progression
            // lines and 4 rows, page runs 0..1.
            page = Math.clamp(page, 0, Math.max(0, lines.size() - available));
            for (int i = page; i < Math.min(lines.size(), page + available); i++)
                line(g, lines.get(i), 148 + (i - page) * 14, 0xfff0e5cf, mx, my);
        }
        super.extractRenderState(g, mx, my, delta);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Any vertical scroll is consumed: down advances one row and up goes back one, unbounded
        // until the next frame clamps it.
        if (dy != 0) { page += dy < 0 ? 1 : -1; return true; }
        return super.mouseScrolled(x, y, dx, dy);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the profile.
        return false;
    }
}
