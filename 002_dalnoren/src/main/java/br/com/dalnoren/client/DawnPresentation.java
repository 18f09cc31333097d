/*
 * Draws gauges around the screen centre from the "dawn" and "dawnArts" sections of the occult
 * snapshot. They are four plate bars, a guard bar and a pressure outline, plus either a repair
 * progress bar or a technique outline. It is skipped whenever the HUD is hidden or disabled, a
 * screen is open, or the snapshot is stale.
 */
package br.com.dalnoren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class DawnPresentation {
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()) {
            return;
        }
        JsonObject root = OccultClient.data();
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int x = g.guiWidth() / 2, y = g.guiHeight() / 2;
        if (root.has("dawn")) {
            JsonObject d = root.getAsJsonObject("dawn");
            JsonArray plates = d.getAsJsonArray("plates");
            // Exactly four plate entries are read. Each 5-pixel slot fills at ceil(hp × 5 / 3), so
            // hp 3 fills it and hp 1 draws 2 pixels.
            for (int i = 0; i < 4; i++) {
                double hp = plates.get(i).getAsDouble();
                if (hp > 0) {
                    g.fill(x + 20, y - 12 + i * 5, x + 25, y - 9 + i * 5, 0x99433625);
                    g.fill(x + 20, y - 12 + i * 5, x + 20 + (int) Math.ceil(hp * 5 / 3.0), y - 9 + i * 5, 0xFFF0D295);
                }
            }
            if (d.get("wall").getAsBoolean()) {
                g.fill(x - 24, y + 22, x + 24, y + 25, 0x99433625);
                // Guard fills its share of 48 pixels; 12 of 24 draws 24.
                g.fill(x - 24, y + 22, x - 24
                        + (int) Math.ceil(d.get("guard").getAsDouble() * 48 / d.get("guardMax").getAsDouble()),
                        y + 25, 0xFFF0D295);
            }
            // The gold outline appears once pressure reaches 8.
            if (d.get("pressure").getAsDouble() >= 8) {
                g.outline(x - 13, y - 13, 27, 27, 0xFFFFE2A1);
            }
        }
        if (root.has("dawnArts")) {
            JsonObject d = root.getAsJsonObject("dawnArts");
            int remaining = d.get("repairTicks").getAsInt();
            if (remaining > 0) {
                g.fill(x - 24, y + 31, x + 24, y + 34, 0x99433625);
                // Repair fills as the 120-tick countdown falls. With 30 ticks left it draws 90 ×
                // 48 / 120 = 36 pixels.
                g.fill(x - 24, y + 31, x - 24 + (120 - remaining) * 48 / 120, y + 34, 0xFFE4C486);
            } else if (d.get("techniqueTicks").getAsInt() > 0) {
                g.outline(x - 8, y - 8, 17, 17, 0xFFD4BB89);
            }
        }
    }

    private DawnPresentation() {
    }
}
