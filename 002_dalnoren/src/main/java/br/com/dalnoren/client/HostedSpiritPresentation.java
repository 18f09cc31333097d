/*
 * Draws a misty screen border and a centred translated message on the HUD. This happens only while
 * the occult snapshot is recent and carries the hostedMist flag, no screen is open, the HUD is
 * visible and the mod HUD is enabled. The border is skipped in TEXT mode and is 12 pixels deep in
 * FULL mode instead of 4.
 */
package br.com.dalnoren.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class HostedSpiritPresentation {
    public static void hud(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.gui.screen() != null
                || mc.gui.hud.isHidden() || !LotmClient.hudEnabled() || !OccultClient.recent()
                || !OccultClient.flag("hostedMist")) {
            return;
        }
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int width = g.guiWidth(), height = g.guiHeight();
        if (ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.TEXT) {
            int depth = ClientSkillEffects.visualMode() == ClientEffectPreferences.Mode.FULL ? 12 : 4;
            g.fill(0, 0, width, depth, 0x806B718A);
            g.fill(0, depth, depth, height - depth, 0x806B718A);
            g.fill(width - depth, depth, width, height - depth, 0x806B718A);
            g.fill(0, height - depth, width, height, 0x806B718A);
        }
        // The wrap width is the screen width minus 20, kept within 80..240: a width of 200 gives
        // 180, and 400 gives 240.
        List<FormattedCharSequence> lines = mc.font.split(Component.translatable("lotm.hosting.fog"),
                Math.max(80, Math.min(240, width - 20)));
        int y = 12;
        for (var line : lines) {
            // Each line is centred on its own width with a dark backdrop 3 pixels wider on each
            // side. Lines step down 12 pixels from y 12.
            int x = (width - mc.font.width(line)) / 2;
            g.fill(x - 3, y - 2, x + mc.font.width(line) + 3, y + 10, 0xD0090B14);
            g.text(mc.font, line, x, y, 0xFFE0E0EE);
            y += 12;
        }
    }

    private HostedSpiritPresentation() {}
}
