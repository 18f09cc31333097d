/*
 * Builds text components from perception readings and draws a perception overlay from data held by
 * OccultClient. hud runs after GUI rendering and draws only with a player and level present, no
 * screen open, the HUD shown and enabled, and recent data. It then draws up to three parts, each
 * with its own check: a danger-direction marker, an aura focus bar, and an aura reading panel. The
 * panel uses the vital and nature helpers here.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Presentation helpers and HUD for perception payloads. */
public final class PerceptionPresentation {
    /**
     * The translation key is the prefix plus the raw "nature" string, so the reading must contain
     * that field.
     */
    public static Component nature(JsonObject r) {
        return Component.translatable("lotm.perception.nature." + r.get("nature").getAsString());
    }

    public static Component vital(JsonObject r) {
        return Component.translatable("lotm.perception.vital." + r.get("vital").getAsString());
    }

    public static Component origin(JsonObject r) {
        String id = r.get("origin").getAsString();
        // Unknown ability ids fall back to a generic unknown-origin text.
        Catalog.Ability a = Catalog.INSTANCE.ability(id);
        return a == null ? Component.translatable("lotm.perception.unknown_origin")
                : L10n.component(a.name());
    }

    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) return;
        JsonObject data = OccultClient.data();
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int x = g.guiWidth() / 2, y = g.guiHeight() / 2;
        // The pulse shows only while the ticks since OccultClient's data arrived stay below the
        // pulse's own tick count.
        if (data.has("dangerPulse")
                && OccultClient.elapsed() < data.getAsJsonObject("dangerPulse").get("ticks").getAsLong()) {
            JsonObject p = data.getAsJsonObject("dangerPulse");
            double bearing = p.get("bearing").getAsDouble();
            // Picks a direction from the bearing magnitude, then its sign. For example, 30 gives
            // front, −90 gives left, 150 gives behind, and exactly 45 gives right.
            String d = Math.abs(bearing) < 45 ? "front" : Math.abs(bearing) > 135 ? "behind"
                    : bearing > 0 ? "right" : "left";
            int dx = d.equals("left") ? -36 : d.equals("right") ? 36 : 0;
            // The marker goes below the crosshair for behind, above it otherwise, and 36 pixels
            // sideways for left or right.
            int dy = d.equals("behind") ? 30 : -30;
            g.fill(x + dx - 10, y + dy - 2, x + dx + 10, y + dy + 2, 0xFFE9BC6A);
            g.centeredText(mc.font, Component.translatable("lotm.perception.danger." + d),
                    x, y - 46, 0xFFFFD187);
        }
        // Neither the focus bar nor the reading panel is drawn without the auraSight flag.
        if (!OccultClient.flag("auraSight")) return;
        double focus = OccultClient.number("auraFocus", 0);
        if (focus > 0) {
            // Scales focus to a 10-pixel bar, so 0.5 draws 5 pixels down from y−5.
            int filled = (int) (10 * focus);
            g.fill(x + 10, y - 5, x + 12, y - 5 + filled,
                    OccultClient.flag("solarEyes") ? 0xFFF2CB72 : 0xFF84CADF);
        }
        if (!data.has("auraReading")) return;
        JsonObject r = data.getAsJsonObject("auraReading");
        // Readings older than 100 game ticks are hidden.
        if (mc.level.getGameTime() - r.get("at").getAsLong() > 100) return;
        // For example, a GUI 320 wide gives a width of 136; a width under 70 skips the panel.
        int width = Math.min(180, g.guiWidth() / 2 - 24);
        if (width < 70) return;
        // The panel sits 9 pixels from the right edge, with its top at least at 12.
        int left = g.guiWidth() - width - 9, top = Math.max(12, g.guiHeight() / 2 - 40);
        g.fill(left - 5, top - 5, left + width, top + 38, 0xCE080B13);
        g.fill(left - 5, top - 5, left + width, top - 4, OccultClient.flag("solarEyes")
                ? 0xFFB99A55 : 0xFF578A9C);
        MutableComponent label = Component.literal(r.get("label").getAsString());
        // Each line is cut to the panel width minus 4 pixels.
        g.text(mc.font, mc.font.substrByWidth(label, width - 4).getString(), left, top, 0xFFF4E7C8);
        g.text(mc.font, mc.font.substrByWidth(vital(r), width - 4).getString(),
                left, top + 12, 0xFFE1D9C3);
        g.text(mc.font, mc.font.substrByWidth(nature(r), width - 4).getString(),
                left, top + 24, 0xFFA3CEE1);
    }

    private PerceptionPresentation() {}
}
