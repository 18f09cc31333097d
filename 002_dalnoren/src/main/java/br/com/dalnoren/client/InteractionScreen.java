/*
 * Shows one menu sent by the server as JSON, with its rows as buttons in pages that fit the panel
 * height. receive rejects oversized or malformed payloads and replaces the current screen.
 * Choosing a row replies once with the menu's nonce and the row id, then closes; closing without a
 * choice replies "close" instead. Three specific titles also reserve a right-hand column for a
 * rotating creature preview.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.BioCreature;
import br.com.dalnoren.revamp.InteractionMenus;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** One server-driven interaction menu; rows page instead of overflowing the panel. */
public final class InteractionScreen extends Screen {

    private final JsonObject data;
    private int first, x, y, w, h;
    /**
     * Guards the single reply per menu: send sets it, and onClose checks it.
     */
    private boolean sent;
    private BioCreature preview;
    /**
     * Index of the title among the three preview keys, or -1 for none; when it is 0 or higher, 100
     * pixels are taken from the row width for the preview.
     */
    private int previewKind = -1;

    private InteractionScreen(JsonObject data) {
        super(text(data.get("title").getAsString()));
        this.data = data;
        previewKind = List.of("lotm.interactive.bio.ossuary", "lotm.interactive.bio.cinder",
            "lotm.interactive.bio.thorn").indexOf(data.get("title").getAsString());
    }

    /**
     * Strings starting with "lotm." are translation keys; anything else is shown as literal text.
     */
    private static Component text(String raw) {
        return raw.startsWith("lotm.") ? Component.translatable(raw) : Component.literal(raw);
    }

    public static void receive(String raw) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        try {
            JsonObject data = JsonParser.parseString(raw).getAsJsonObject();
            // Menus with more than 128 rows, or a nonce that is not exactly 36 characters long,
            // are dropped silently; malformed JSON is ignored the same way, and the current screen
            // stays.
            if (data.getAsJsonArray("rows").size() > 128 || data.get("nonce").getAsString().length() != 36) return;
            mc.gui.setScreen(new InteractionScreen(data));
        } catch (RuntimeException ignored) {
        }
    }

    private void send(String id) {
        if (sent) return;
        sent = true;
        InteractionMenus.request(data.get("nonce").getAsString(), id);
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Override
    protected void init() {
        w = Math.min(440, width - 16);
        h = Math.min(300, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // Rows are 30 pixels tall after 100 are reserved: a height of 300 fits 6 rows, with at
        // least 1.
        int count = Math.max(1, (h - 100) / 30);
        JsonArray rows = data.getAsJsonArray("rows");
        // Keeps the last page full: 10 rows at 6 per page cap first at 4. So ">" from 0 first
        // computes 6, and the rebuild clamps it back to 4.
        first = Math.clamp(first, 0, Math.max(0, rows.size() - count));
        for (int i = 0; i < count && first + i < rows.size(); i++) {
            JsonObject r = rows.get(first + i).getAsJsonObject();
            Component name = text(r.get("title").getAsString());
            String id = r.get("id").getAsString();
            // The label is cut to fit the button with padding, while the tooltip keeps the full
            // title and detail.
            var b = addRenderableWidget(Button.builder(Component.literal(
                    font.plainSubstrByWidth(name.getString(), w - 58 - (previewKind >= 0 ? 100 : 0))), v -> send(id))
                .bounds(x + 12, y + 62 + i * 30, w - 24 - (previewKind >= 0 ? 100 : 0), 24).build());
            b.active = r.get("enabled").getAsBoolean();
            b.setTooltip(Tooltip.create(Component.empty().append(name).append("\n")
                .append(text(r.get("detail").getAsString()))));
        }
        var previous = addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            first = Math.max(0, first - count);
            // rebuildWidgets runs init again, which re-applies the clamp above.
            rebuildWidgets();
        }).bounds(x + 12, y + h - 28, 32, 20).build());
        previous.active = first > 0;
        var next = addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            first = Math.min(rows.size() - 1, first + count);
            rebuildWidgets();
        }).bounds(x + w - 44, y + h - 28, 32, 20).build());
        next.active = first + count < rows.size();
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(x + 50, y + h - 28, w - 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        g.fill(0, 0, width, height, 0xB8000000);
        g.fill(x, y, x + w, y + h, 0xFF0A0C10);
        g.fill(x, y, x + w, y + 1, 0xFFBFA56B);
        g.fill(x, y + h - 1, x + w, y + h, 0xFFBFA56B);
        g.text(font, title, x + 12, y + 10, 0xFFFFE2A0, false);
        int line = 0;
        // The detail text wraps to the row width and shows at most three lines.
        for (FormattedCharSequence t : font.split(text(data.get("detail").getAsString()), w - 24 - (previewKind >= 0 ? 100 : 0))) {
            if (line == 3) break;
            g.text(font, t, x + 12, y + 27 + line++ * 10, 0xFFE1DFDA, false);
        }
        if (previewKind >= 0 && minecraft.level != null) {
            // The preview entity is created lazily once a level exists and is then reused on every
            // frame.
            if (preview == null) preview = new BioCreature(BioCreature.TYPE.get(), minecraft.level);
            preview.preview(previewKind);
            // tickCount follows game time wrapped into the range 0 to 23999.
            preview.tickCount = (int) (minecraft.level.getGameTime() % 24000L);
            InventoryScreen.extractEntityInInventoryFollowsMouse(g, x + w - 100, y + 62,
                x + w - 8, y + h - 32, 32, 0.3F, mx, my, preview);
        }
        super.extractRenderState(g, mx, my, a);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Only sends "close" when no row was chosen, so the server never gets two replies for one
        // nonce.
        if (!sent) InteractionMenus.request(data.get("nonce").getAsString(), "close");
        super.onClose();
    }
}
