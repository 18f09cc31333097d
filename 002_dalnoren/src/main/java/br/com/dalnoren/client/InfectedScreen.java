/*
 * Shows the bodies listed under "bodies" in the InfectedClient snapshot as a paged list. Each row
 * gets a name button that selects it and reveals a release button, and an assume button that is
 * enabled only when the row is available. build() clears and recreates every widget; init and
 * refresh both call it, and refresh runs when a new snapshot arrives while the screen is open.
 * extractRenderState repeats build's page math to draw each row's details under its buttons.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;

import com.google.gson.JsonArray;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Chooser listing the infected bodies the player can assume or release. */
public final class InfectedScreen extends Screen {

    /**
     * page and selected live on the instance, so they survive the rebuilds triggered by refresh.
     */
    private int left, panel, page;
    /**
     * Absolute row index across all pages; -1 means no row is selected.
     */
    private int selected = -1;

    public InfectedScreen() { super(tr("title")); }
    private static Component tr(String key, Object... args) {
        return Component.translatable("lotm.infected." + key, args);
    }
    private JsonArray rows() {
        return InfectedClient.data().has("bodies") ? InfectedClient.data().getAsJsonArray("bodies") : new JsonArray();
    }
    public void refresh() { build(); }
    @Override protected void init() { build(); }
    /**
     * Not a pause screen, so opening it does not pause the game; InfectedClient's tick sends
     * "exit" when the game is paused.
     */
    @Override public boolean isPauseScreen() { return false; }

    private void button(Component label, int x, int y, int w, Runnable run, boolean enabled) {
        var b = addRenderableWidget(Button.builder(label, k -> run.run()).bounds(x, y, w, 20).build());
        b.active = enabled;
    }

    private void build() {
        clearWidgets();
        panel = Math.min(480, width - 16);
        left = (width - panel) / 2;
        var rows = rows();
        // Each row takes 53 pixels after 146 are reserved for the header and footer: a height of
        // 360 fits 4 rows, with at least 1.
        int per = Math.max(1, (height - 146) / 53);
        // Re-clamped on every build because the row count can shrink between snapshots: 5 rows at
        // 4 per page allow pages 0 and 1, and no rows force page 0.
        page = Math.clamp(page, 0, Math.max(0, (rows.size() - 1) / per));
        for (int i = page * per; i < Math.min(rows.size(), (page + 1) * per); i++) {
            int index = i;
            var row = rows.get(i).getAsJsonObject();
            int y = 68 + (i - page * per) * 53;
            button(Component.literal(row.get("name").getAsString()), left + 12, y, panel - 140, () -> {
                // Selecting a row rebuilds the screen so the release button appears under it.
                selected = index;
                build();
            }, true);
            button(tr("assume"), left + panel - 122, y, 110,
                () -> InfectedClient.command("select", row.get("id").getAsString()), row.get("available").getAsBoolean());
            if (selected == index) button(tr("release"), left + panel - 122, y + 23, 110,
                () -> { InfectedClient.command("release", row.get("id").getAsString()); selected = -1; }, true);
        }
        button(Component.literal("<"), left + 12, height - 34, 24, () -> { page--; build(); }, page > 0);
        button(Component.literal(">"), left + 42, height - 34, 24, () -> { page++; build(); }, (page + 1) * per < rows.size());
        button(tr(InfectedClient.active() ? "return" : "close"), left + panel - 122, height - 34, 110,
            () -> { if (InfectedClient.active()) InfectedClient.command("exit", ""); onClose(); }, true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xE8070810);
        GrimoireSkin.panel(g, left, 8, panel, height - 16);
        g.text(font, title, left + 14, 21, 0xFFD3B47C);
        g.textWithWordWrap(font, tr("help"), left + 14, 38, panel - 28, 0xFFB7B8AE);
        var rows = rows();
        // Must match the formula in build so the text lines up with the buttons.
        int per = Math.max(1, (height - 146) / 53);
        if (rows.isEmpty()) g.textWithWordWrap(font, tr("empty"), left + 18, 78, panel - 36, 0xFFF0E5CF);
        for (int i = page * per; i < Math.min(rows.size(), (page + 1) * per); i++) {
            var row = rows.get(i).getAsJsonObject();
            int y = 94 + (i - page * per) * 53;
            // Falls back to the raw path string when the catalog has no matching pathway.
            var path = Catalog.INSTANCE.pathway(row.get("path").getAsString());
            var pathName = L10n.component(path == null ? row.get("path").getAsString() : path.name());
            g.text(font, tr("row", pathName, row.get("sequence").getAsInt(),
                Math.round(row.get("health").getAsDouble()), Math.round(row.get("maxHealth").getAsDouble())),
                left + 14, y, 0xFFF0E5CF);
            if (!row.get("available").getAsBoolean())
                g.text(font, tr("offline"), left + 14, y + 12, 0xFFB7B8AE);
        }
        super.extractRenderState(g, mx, my, delta);
    }
}
