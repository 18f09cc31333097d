/*
 * Draws small marks around the crosshair from the latest occult data, but only when a player and
 * level exist, no screen is open, the HUD is shown and enabled, and the data is recent. The witch
 * state adds purple pips on the left, one per coat, and an outline around the crosshair while its
 * substitute value exceeds the elapsed ticks. The silk state adds an integrity bar below the
 * crosshair when closed, and pips on the right, one per strand.
 */
package br.com.dalnoren.client;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Compact HUD marks for the witch and silk states around the crosshair. */
public final class WitchPresentation {
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) return;
        JsonObject r = OccultClient.data();
        GuiGraphicsExtractor g = e.getGuiGraphics();
        int x = g.guiWidth() / 2, y = g.guiHeight() / 2;
        if (r.has("witch")) {
            JsonObject s = r.getAsJsonObject("witch");
            // Each pip is 3 by 3 pixels, stepping 5 pixels down from 18 above the centre.
            for (int i = 0; i < s.get("coats").getAsInt(); i++) g.fill(x - 30, y - 18 + i * 5, x - 27, y - 15 + i * 5, 0xFF9250AD);
            if (s.get("substitute").getAsInt() > OccultClient.elapsed()) g.outline(x - 9, y - 9, 19, 19, 0x889CC8DE);
        }
        if (r.has("silk")) {
            JsonObject s = r.getAsJsonObject("silk");
            if (s.get("closed").getAsBoolean()) {
                g.fill(x - 20, y + 24, x + 20, y + 27, 0xAA221A29);
                // Integrity is scaled so that 12 fills all 40 pixels; 6 gives 20, and anything
                // above 12 is capped at 40.
                g.fill(x - 20, y + 24, x - 20 + Math.min(40, (int) Math.ceil(s.get("integrity").getAsDouble() * 40 / 12)), y + 27, 0xFFCEC1DF);
            }
            for (int i = 0; i < s.get("strands").getAsInt(); i++) g.fill(x + 27, y - 18 + i * 5, x + 30, y - 15 + i * 5, 0xFFC497D5);
        }
    }

    private WitchPresentation() {}
}
