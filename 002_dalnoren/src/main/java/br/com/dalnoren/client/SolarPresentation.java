/*
 * Draws the solar HUD near the screen centre from the occult data's solar object. It needs a
 * player, a level, a visible HUD and recent data. It shows a translated charge count when charges
 * are above zero, and a halo timer bar while the halo is on.
 */
package br.com.dalnoren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** HUD for solar charges and halo status. */
public final class SolarPresentation {
    private SolarPresentation() {
    }

    public static void hud(RenderGuiEvent.Post e) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) {
            return;
        }
        var root = OccultClient.data();
        if (!root.has("solar")) return;
        var s = root.getAsJsonObject("solar");
        var g = e.getGuiGraphics();
        int x = g.guiWidth() / 2;
        int y = g.guiHeight() / 2;
        int charges = s.get("charges").getAsInt();
        if (charges > 0) {
            g.centeredText(mc.font, Component.translatable("lotm.solar.charges", charges), x, y + 46, 0xFFE8CF9A);
        }
        if (s.has("halo") && s.get("halo").getAsBoolean()) {
            int ticks = s.get("haloTicks").getAsInt();
            int left = x - 25;
            int top = y + 29;
            g.fill(left, top, left + 50, top + 3, 0xAA30291B);
            // The bar fills one pixel per 4 halo ticks, capped at the 50-pixel track. 120 ticks
            // fill 30 pixels, and 200 or more fill the whole track.
            g.fill(left, top, left + Math.clamp(ticks / 4, 0, 50), top + 3, 0xFFE7CA83);
        }
    }
}
