/*
 * Draws hunt cues around the crosshair from the hunt object of a recent occult snapshot: a
 * direction box and label while a signal lasts, aim ticks, and a counter square. The aim and
 * counter flags are read unconditionally, so the object is expected to carry both.
 */
package br.com.dalnoren.client;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class HuntPresentation {
    public static void hud(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()
                || !OccultClient.data().has("hunt")) {
            return;
        }
        JsonObject h = OccultClient.data().getAsJsonObject("hunt");
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        // The signal shows only while the elapsed time is below the object's ticks value.
        if (h.has("signal") && OccultClient.elapsed() < h.get("ticks").getAsLong()) {
            double bearing = h.get("bearing").getAsDouble();
            // A bearing under 45 either way is front and over 135 is behind; otherwise its sign
            // picks right or left. For example, 90 puts the box 30 pixels right and 28 up, and
            // -170 centres it 28 below.
            String side = Math.abs(bearing) < 45 ? "front"
                    : Math.abs(bearing) > 135 ? "behind" : bearing > 0 ? "right" : "left";
            int shift = side.equals("left") ? -30 : side.equals("right") ? 30 : 0;
            int dy = side.equals("behind") ? 28 : -28;
            // The mystic and cast signals share one colour and any other signal gets the other.
            // The signal name also completes the label key.
            int color = h.get("signal").getAsString().equals("mystic")
                    || h.get("signal").getAsString().equals("cast") ? 0xFFC2A7DC : 0xFFD3BD8B;
            g.outline(cx + shift - 3, cy + dy - 3, 7, 7, color);
            g.centeredText(mc.font, Component.translatable("lotm.hunt.signal."
                    + h.get("signal").getAsString()), cx, cy - 45, color);
        }
        if (h.get("aim").getAsBoolean()) {
            g.fill(cx - 8, cy - 1, cx - 5, cy + 1, 0xFFDBBB75);
            g.fill(cx + 5, cy - 1, cx + 8, cy + 1, 0xFFDBBB75);
            g.fill(cx - 1, cy - 8, cx + 1, cy - 5, 0xFFDBBB75);
        }
        if (h.get("counter").getAsBoolean()) {
            g.outline(cx - 12, cy - 12, 25, 25, 0xFFC29268);
        }
    }

    private HuntPresentation() {}
}
