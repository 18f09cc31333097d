/*
 * Draws sea-related bars and pips around the screen centre from the latest occult snapshot. It
 * draws nothing when there is no player or level, a screen is open, the HUD is hidden, the mod HUD
 * is off, or the snapshot is not recent.
 */
package br.com.dalnoren.client;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class SeaPresentation {

    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) return;
        JsonObject root = OccultClient.data(); GuiGraphicsExtractor g = event.getGuiGraphics(); int x = g.guiWidth() / 2, y = g.guiHeight() / 2;
        if (root.has("seaArts")) {
            JsonObject s = root.getAsJsonObject("seaArts");
            if (mc.player.isUnderWater()) {
                // The air bar shows only underwater and is ceil(air * 48 / 3600) pixels wide, so
                // an air value of 1800 fills 24 of the 48 pixels.
                g.fill(x - 24, y + 23, x + 24, y + 26, 0xAA102B35); g.fill(x - 24, y + 23, x - 24 + (int) Math.ceil(s.get("air").getAsDouble() * 48 / 3600), y + 26, 0xFF92DDEB);
            }
            // Integer division here gives a flight value of 80 a width of 80 * 48 / 160 = 24
            // pixels. The bar is skipped at zero.
            int flight = s.get("flight").getAsInt(); if (flight > 0) { g.fill(x - 24, y + 29, x + 24, y + 32, 0xAA102B35); g.fill(x - 24, y + 29, x - 24 + flight * 48 / 160, y + 32, 0xFFC5F0F4); }
            // Draws one 3x3 pip per charge, each 5 pixels to the right of the previous one.
            for (int i = 0; i < s.get("charges").getAsInt(); i++) g.fill(x + 20 + i * 5, y + 6, x + 23 + i * 5, y + 9, 0xFFB2E9EC);
            // The width is ceil(plane * 4), so a plane value of 12 fills the whole 48 pixels.
            if (s.get("plane").getAsDouble() > 0) { g.fill(x - 24, y + 35, x + 24, y + 38, 0xAA102B35); g.fill(x - 24, y + 35, x - 24 + (int) Math.ceil(s.get("plane").getAsDouble() * 4), y + 38, 0xFF70BCD6); }
        }
        if (root.has("seaTempest")) {
            // Scales are rounded up, so 2.1 draws 3 pips stacked downward at 5-pixel steps.
            JsonObject s = root.getAsJsonObject("seaTempest"); int n = (int) Math.ceil(s.get("scales").getAsDouble());
            for (int i = 0; i < n; i++) g.fill(x + 21, y - 13 + i * 5, x + 25, y - 10 + i * 5, 0xFF75A8D3);
            if (s.get("zone").getAsInt() > 0) g.outline(x - 12, y - 12, 25, 25, 0x9966CDE8);
        }
    }

    private SeaPresentation() {}
}
