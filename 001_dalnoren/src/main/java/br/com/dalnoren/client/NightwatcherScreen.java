/*
 * Builds a menu from a JSON object sent by the server, where "kind" picks the layout: a paged
 * dream list, two veil actions, or a modes tab with domain or hair variants that can switch to
 * paged hair or spirit lists. Every action button sends a command carrying the JSON's nonce and
 * closes the screen, while paging, tab and back buttons only change page or tab and call build
 * again. Widgets are recreated from scratch on each build, and page and tab survive resizes.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.NightwatcherNetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NightwatcherScreen extends Screen {
    private final JsonObject data;
    /**
     * x and w are the panel's left edge and width, and page indexes the list currently shown.
     */
    private int x, w, page;
    /**
     * "modes" shows the action layout; "hairs" lists hairs, and any other value lists hosting
     * guests.
     */
    private String tab = "modes";
    public NightwatcherScreen(JsonObject json) {
        super(tr("title." + json.get("kind").getAsString()));
        data = json;
    }

    static Component tr(String key, Object... args) {
        return Component.translatable("lotm.nightwatcher." + key, args);
    }

    /**
     * The nonce from the received JSON is echoed back, and the screen closes after each command.
     */
    private void send(String action, String arg) {
        NightwatcherNetwork.command(data.get("nonce").getAsString(), action, arg);
        minecraft.gui.setScreen(null);
    }

    private void button(Component label, int y, Runnable action) {
        // The visible label is cut to w - 34 pixels, while the tooltip keeps the full text.
        var b = Button.builder(Component.literal(font.plainSubstrByWidth(label.getString(), w - 34)), pressed -> action.run())
                .bounds(x + 12, y, w - 24, 20).build();
        b.setTooltip(Tooltip.create(label));
        addRenderableWidget(b);
    }

    @Override
    protected void init() {
        build();
    }

    private void build() {
        clearWidgets();
        // A 300-wide screen gives w 284 and x 8; a 1000-wide one gives w 460 and x 270.
        w = Math.min(460, width - 16);
        x = (width - w) / 2;
        var kind = data.get("kind").getAsString();
        button(tr("close"), height - 32, this::onClose);
        if (kind.equals("dream")) {
            var rows = data.getAsJsonArray("dreams");
            // A height of 400 gives 250 / 25 = 10 rows per page, and 23 rows then clamp page to at
            // most 2.
            int rowsPerPage = Math.max(1, (height - 150) / 25);
            page = Math.clamp(page, 0, Math.max(0, (rows.size() - 1) / rowsPerPage));
            for (int i = page * rowsPerPage; i < Math.min(rows.size(), (page + 1) * rowsPerPage); i++) {
                var row = rows.get(i).getAsJsonObject();
                // Rows are placed by their index within the page, so each page starts again at y
                // 48.
                button(Component.literal((row.get("selected").getAsBoolean() ? "[x] " : "[ ] ") + row.get("name").getAsString()
                        + " ? " + row.get("distance").getAsInt() + "m"), 48 + (i % rowsPerPage) * 25,
                        () -> send("dream_select", row.get("id").getAsString()));
            }
            button(Component.literal("< " + (page + 1) + " >"), height - 108, () -> {
                // With 23 rows at 10 per page there are 3 pages, so the next click after page 3
                // wraps to page 1; an empty list still counts as one page.
                page = (page + 1) % Math.max(1, (rows.size() + rowsPerPage - 1) / rowsPerPage);
                build();
            });
            button(tr("dream_begin", data.get("selectedCount").getAsInt()), height - 80, () -> send("dream_begin", ""));
            return;
        }
        if (kind.equals("veil")) {
            button(tr("appearance"), 53, () -> send("appearance", ""));
            button(tr("connections"), 78, () -> send("connections", ""));
            return;
        }
        if (tab.equals("modes")) {
            if (kind.equals("domain")) {
                for (int i = 0; i < 3; i++) {
                    int mode = i;
                    // The mode index is sent as its decimal string.
                    button(tr("mode." + i), 48 + i * 25, () -> send("mode", Integer.toString(mode)));
                }
                button(tr("spirits", data.get("capacity").getAsInt()), 128, () -> {
                    tab = "spirits";
                    page = 0;
                    build();
                });
                button(tr("end"), 153, () -> send("end", ""));
            } else {
                button(tr("hair_mode"), 48, () -> send("hair", ""));
                button(tr("veil_mode"), 73, () -> send("veil", ""));
                button(tr("manage"), 103, () -> {
                    tab = "hairs";
                    page = 0;
                    build();
                });
            }
            return;
        }
        // Guests are read from the nested "hosting" object.
        var rows = tab.equals("hairs") ? data.getAsJsonArray("hairs") : data.getAsJsonObject("hosting").getAsJsonArray("guests");
        // List rows here are 26 pixels apart, and the reserved space is 139.
        int rowsPerPage = Math.max(1, (height - 139) / 26);
        page = Math.clamp(page, 0, Math.max(0, (rows.size() - 1) / rowsPerPage));
        for (int i = page * rowsPerPage; i < Math.min(rows.size(), (page + 1) * rowsPerPage); i++) {
            var row = rows.get(i).getAsJsonObject();
            var id = row.get("id").getAsString();
            Component label = tab.equals("hairs")
                    ? tr("hair_row", row.get("distance").getAsInt(), row.get("integrity").getAsInt(), tr(row.get("bound").getAsBoolean() ? "bound" : "trap"))
                    : Component.literal(Component.translatable("lotm.hosting.kind." + row.get("kind").getAsString()).getString()
                    + " \u00b7 " + row.get("stability").getAsInt() + "% \u00b7 " + (row.get("awake").getAsBoolean() ? tr("recall") : tr("manifest")).getString());
            button(label, 48 + (i % rowsPerPage) * 26,
                    () -> send(tab.equals("hairs") ? "remove" : "spirit", id));
        }
        button(Component.literal("<     " + (page + 1) + "     >"), height - 85, () -> {
            page = (page + 1) % Math.max(1, (rows.size() + rowsPerPage - 1) / rowsPerPage);
            build();
        });
        button(tr("back"), height - 60, () -> {
            tab = "modes";
            build();
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // The dark panel is filled first so the title and widgets draw on top of it.
        g.fill(x, 8, x + w, height - 7, 0xF00B1021);
        g.text(font, title, x + 12, 19, 0xFFB9D8FF, false);
        super.extractRenderState(g, mx, my, partial);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
