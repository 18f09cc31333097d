/*
 * Shows a menu sent as JSON by the server as a paged list of action buttons. receive checks and
 * parses the payload and opens the screen. Clicking an enabled row passes its id and the menu
 * nonce to InteractionMenus.request, and closing without a choice sends "close" instead. The sent
 * flag allows only one reply per screen. For three known titles a BioCreature preview is drawn in
 * a 100-pixel column on the right, and the buttons and detail text are narrowed to make room.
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

public final class InteractionScreen extends Screen {
    private final JsonObject data;
    private int first, x, y, w, h;
    private boolean sent;
    private BioCreature preview;
    /**
     * Index into the three preview titles, or -1 when the title is not one of them; every width
     * calculation below subtracts 100 pixels when this is 0 or more.
     */
    private int previewKind = -1;

    private InteractionScreen(JsonObject data) {
        super(text(data.get("title").getAsString()));
        this.data = data;
        previewKind = List.of(
                "lotm.interactive.bio.ossuary",
                "lotm.interactive.bio.cinder",
                "lotm.interactive.bio.thorn").indexOf(data.get("title").getAsString());
    }

    /**
     * Strings beginning with "lotm." are treated as translation keys and anything else is shown
     * verbatim, so the server can send either kind.
     */
    private static Component text(String value) {
        return value.startsWith("lotm.") ? Component.translatable(value) : Component.literal(value);
    }
    public static void receive(String raw) {
        Minecraft mc = Minecraft.getInstance(); if (mc.player == null) return;
        try {
            JsonObject data = JsonParser.parseString(raw).getAsJsonObject();
            // Payloads with more than 128 rows or a nonce that is not exactly 36 characters are
            // dropped without opening anything. Missing fields or wrong JSON types throw and are
            // swallowed by the catch below.
            if (data.getAsJsonArray("rows").size() > 128 || data.get("nonce").getAsString().length() != 36) return;
            mc.gui.setScreen(new InteractionScreen(data));
        } catch (RuntimeException ignored) {}
    }
    /**
     * sent is set before the request, so a second click or a later onClose cannot send a second
     * reply for the same nonce.
     */
    private void send(String id) { if (sent) return; sent = true; InteractionMenus.request(data.get("nonce").getAsString(), id); Minecraft.getInstance().gui.setScreen(null); }
    @Override protected void init() {
        // The panel is at most 440x300 and keeps an 8-pixel margin on each side of smaller
        // windows, centred in the screen.
        w = Math.min(440, width - 16); h = Math.min(300, height - 16); x = (width - w) / 2; y = (height - h) / 2;
        // Rows are 30 pixels apart, and 100 pixels are kept for the header and the footer buttons.
        // For example, h=300 gives (300-100)/30 = 6 rows, and there is never fewer than one.
        int rows = Math.max(1, (h - 100) / 30);
        JsonArray actions = data.getAsJsonArray("rows");
        // Keeps the page start valid after a resize or a page change, so the last page is always
        // full when there are enough rows.
        first = Math.clamp(first, 0, Math.max(0, actions.size() - rows));
        for (int i = 0; i < rows && first + i < actions.size(); i++) {
            JsonObject a = actions.get(first + i).getAsJsonObject(); Component label = text(a.get("title").getAsString()); String id = a.get("id").getAsString();
            Button b = addRenderableWidget(Button.builder(Component.literal(font.plainSubstrByWidth(label.getString(), w - 58 - (previewKind >= 0 ? 100 : 0))), x -> send(id)).bounds(x + 12, y + 62 + i * 30, w - 24 - (previewKind >= 0 ? 100 : 0), 24).build());
            // Disabled rows stay visible but cannot be clicked; the tooltip shows the full,
            // untruncated title followed by the detail text.
            b.active = a.get("enabled").getAsBoolean(); b.setTooltip(Tooltip.create(Component.empty().append(label).append("\n").append(text(a.get("detail").getAsString()))));
        }
        Button previous = addRenderableWidget(Button.builder(Component.literal("<"), b -> { first = Math.max(0, first - rows); rebuildWidgets(); }).bounds(x + 12, y + h - 28, 32, 20).build()); previous.active = first > 0;
        // The next button may set first past the last full page; the clamp in init pulls it back.
        // For example, with 10 rows and 6 per page, 0 becomes min(9, 6) = 6 and is clamped to 4,
        // which shows rows 4 to 9.
        Button next = addRenderableWidget(Button.builder(Component.literal(">"), b -> { first = Math.min(actions.size() - 1, first + rows); rebuildWidgets(); }).bounds(x + w - 44, y + h - 28, 32, 20).build()); next.active = first + rows < actions.size();
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(x + 50, y + h - 28, w - 100, 20).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xB8000000); g.fill(x, y, x + w, y + h, 0xFF0A0C10); g.fill(x, y, x + w, y + 1, 0xFFBFA56B); g.fill(x, y + h - 1, x + w, y + h, 0xFFBFA56B);
        g.text(font, title, x + 12, y + 10, 0xFFFFE2A0, false); int line = 0;
        // Only the first three wrapped lines of the menu detail are drawn; line is counted for
        // every line, so later lines are skipped.
        for (FormattedCharSequence s : font.split(text(data.get("detail").getAsString()), w - 24 - (previewKind >= 0 ? 100 : 0))) if (line++ < 3) g.text(font, s, x + 12, y + 27 + (line - 1) * 10, 0xFFE1DFDA, false);
        if (previewKind >= 0 && minecraft.level != null) {
            // The preview entity is created lazily and created again whenever the client level
            // changes, so it never refers to an old level.
            if (preview == null || preview.level() != minecraft.level) preview = DetachedClientEntities.create(new BioCreature(BioCreature.TYPE.get(), minecraft.level));
            // tickCount is tied to game time modulo 24000 so the preview keeps animating while the
            // screen is open.
            preview.preview(previewKind); preview.tickCount = (int) (minecraft.level.getGameTime() % 24000L);
            InventoryScreen.extractEntityInInventoryFollowsMouse(g, x + w - 100, y + 62, x + w - 8, y + h - 32, 32, 0.30F, mx, my, preview);
        }
        super.extractRenderState(g, mx, my, pt);
    }

    /**
     * Tells the server the menu was dismissed, unless an action reply was already sent.
     */
    @Override public void onClose() { if (!sent) InteractionMenus.request(data.get("nonce").getAsString(), "close"); super.onClose(); }
    /**
     * The game keeps running behind the menu.
     */
    @Override public boolean isPauseScreen() { return false; }
}
