/*
 * Draws the dream overlay while the "nightmare" data's dreamTicks is still ahead of
 * OccultClient.elapsed(). Unless the visual mode is TEXT, it draws a translucent violet frame and
 * two short accent rules. It then always shows centred text with the seconds left and the real
 * damage taken.
 */
package br.com.dalnoren.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class NightmarePresentation {
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.screen() != null || mc.gui.hud.isHidden()
                || !LotmClient.hudEnabled() || !OccultClient.recent()) {
            return;
        }
        JsonObject all = OccultClient.data();
        if (!all.has("nightmare")) {
            return;
        }
        JsonObject nightmare = all.getAsJsonObject("nightmare");
        if (!nightmare.has("dreamTicks") || nightmare.get("dreamTicks").getAsLong() <= OccultClient.elapsed()) {
            return;
        }
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        if (ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.TEXT) {
            // FULL mode uses an 8 px frame and any other non-text mode uses 3 px. The top strip
            // spans the full width and the other three start below it, so the corners are not
            // painted twice.
            int edge = ClientSkillEffects.visualMode() == ClientEffectPreferences.Mode.FULL ? 8 : 3;
            graphics.fill(0, 0, w, edge, 0xA524193C);
            graphics.fill(0, edge, edge, h, 0xA524193C);
            graphics.fill(w - edge, edge, w, h, 0xA524193C);
            graphics.fill(0, h - edge, w, h, 0xA524193C);
            graphics.fill(w / 2 - 34, 12, w / 2 + 34, 13, 0xFFBFB6DE);
            graphics.fill(w / 2 - 18, 16, w / 2 + 18, 17, 0xFF6C6197);
        }
        MutableComponent line = Component.translatable("lotm.dream.hud",
                Math.max(0L, (nightmare.get("dreamTicks").getAsLong() - OccultClient.elapsed() + 19) / 20),
                nightmare.has("realDamage") ? String.format(Locale.ROOT, "%.1f",
                        nightmare.get("realDamage").getAsFloat()) : "0");
        // The wrap width is the screen width minus 24, kept between 70 and 280.
        List<FormattedCharSequence> lines = mc.font.split(line, Math.max(70, Math.min(280, w - 24)));
        int y = 22;
        for (FormattedCharSequence text : lines) {
            // Each wrapped line is centred on its own and gets its own dark backing box, 4 px
            // wider on each side, and lines are spaced 12 px apart from y = 22.
            int x = (w - mc.font.width(text)) / 2;
            graphics.fill(x - 4, y - 2, x + mc.font.width(text) + 4, y + 10, 0xD0080910);
            graphics.text(mc.font, text, x, y, 0xFFE5DFEF);
            y += 12;
        }
    }

    private NightmarePresentation() {
    }
}
