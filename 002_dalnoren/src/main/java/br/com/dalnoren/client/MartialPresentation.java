/*
 * Draws a small HUD panel for martial combat state, read from the martial object in OccultClient's
 * data. It shows only while a guard stance, rage, a combo or breath recovery is active. It expects
 * stance, rageTicks, combo, recovering, guard and fatigue fields, plus rage or mode when those
 * labels show.
 */
package br.com.dalnoren.client;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class MartialPresentation {
    public static void hud(RenderGuiEvent.Post e) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null || mc.gui.hud.isHidden()
                || !LotmClient.hudEnabled() || !OccultClient.recent() || !OccultClient.data().has("martial")) return;
        JsonObject m = OccultClient.data().getAsJsonObject("martial");
        boolean guard = !m.get("stance").getAsString().isEmpty();
        boolean rage = m.get("rageTicks").getAsLong() > 0;
        boolean combo = m.get("combo").getAsInt() > 0;
        boolean breath = m.get("recovering").getAsBoolean();
        if (!guard && !rage && !combo && !breath) return;
        GuiGraphicsExtractor g = e.getGuiGraphics();
        // The 116-wide panel is centred horizontally and sits 38 below centre, pulled up so it
        // stays at least 85 above the screen bottom.
        int x = g.guiWidth() / 2 - 58;
        int y = Math.min(g.guiHeight() / 2 + 38, g.guiHeight() - 85);
        int width = 116;
        g.fill(x - 5, y - 4, x + width + 5, y + 38, 0xC5_09_0C_13);
        g.fill(x - 5, y - 4, x + width + 5, y - 3, 0xFF_AC_92_58);
        // Only one label shows, in the priority guard, rage, breath, combo, so an active stance
        // hides the rage count.
        Component label = guard
                ? Component.translatable("lotm.martial.hud_guard", Math.round(m.get("guard").getAsDouble()))
                : rage
                ? Component.translatable("lotm.martial.hud_rage", m.get("rage").getAsInt())
                : breath ? Component.translatable("lotm.martial.hud_breath")
                : Component.translatable("lotm.martial.hud_combo", m.get("combo").getAsInt());
        g.centeredText(mc.font, label, x + width / 2, y, 0xFF_F2_DE_B7);
        g.fill(x, y + 12, x + width, y + 16, 0xFF_29_2E_36);
        // Guard fills toward 20, so a guard of 10 fills 58 of the 116 pixels; four dividers then
        // split the bar into fifths.
        g.fill(x, y + 12, x + (int) (width * Math.clamp(m.get("guard").getAsDouble() / 20.0, 0, 1)), y + 16, 0xFF_CE_B3_75);
        // Vigor is full at 0 fatigue and empty from 12 up; a fatigue of 3 leaves 0.75, an 87-pixel
        // bar.
        double vigor = 1.0 - Math.clamp(m.get("fatigue").getAsDouble() / 12.0, 0, 1);
        g.fill(x, y + 20, x + width, y + 23, 0xFF_29_2E_36);
        g.fill(x, y + 20, x + (int) (width * vigor), y + 23, 0xFF_89_C1_C5);
        for (int i = 1; i < 5; i++) g.fill(x + i * width / 5, y + 12, x + i * width / 5 + 1, y + 16, 0xFF_29_2E_36);
        // The finish hint's translation key ends in the integer mode value.
        if (combo)
            g.centeredText(mc.font, Component.translatable("lotm.martial.finish." + m.get("mode").getAsInt()), x + width / 2, y + 26, 0xFF_B3_C9_D4);
    }
    private MartialPresentation() {}
}
