package br.com.dalnoren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Beyonder health outgrows the vanilla heart rows, which stack into an unreadable pile. Once the
 * hearts would need more than one row, the health layer is replaced by one numeric bar in the same
 * place.
 */
final class CompactHealthHud {
    private CompactHealthHud() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(CompactHealthHud::layer);
    }

    private static void layer(RenderGuiLayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH) || mc.player == null
                || mc.player.isCreative() || mc.player.isSpectator() || !LotmClient.hudEnabled()) return;
        float health = mc.player.getHealth(), max = mc.player.getMaxHealth(), absorption = mc.player.getAbsorptionAmount();
        // One vanilla row holds 20 health (ten hearts), absorption included; up to that the hearts
        // stay.
        if (max + absorption <= 20) return;
        event.setCanceled(true);
        GuiGraphicsExtractor g = event.getGuiGraphics();
        // The bar takes the hearts' 81 px at the left of the hotbar, on the row the left stack has
        // reached, and claims that row as the hearts would.
        int x = g.guiWidth() / 2 - 91, y = g.guiHeight() - mc.gui.hud.leftHeight, width = 81;
        g.fill(x, y, x + width, y + 9, 0xC0100A0C);
        g.fill(x + 1, y + 1, x + 1 + (int) ((width - 2) * Math.clamp(health / max, 0, 1)), y + 8, 0xFFB8282E);
        // Absorption is laid over the end of the bar in gold, scaled against the same maximum.
        if (absorption > 0) {
            int gold = (int) ((width - 2) * Math.clamp(absorption / max, 0, 1));
            g.fill(x + width - 1 - gold, y + 1, x + width - 1, y + 3, 0xFFE8C04A);
        }
        String text = LotmClient.fmt(Math.ceil(health)) + (absorption > 0 ? "+" + LotmClient.fmt(Math.ceil(absorption)) : "")
                + " / " + LotmClient.fmt(max);
        g.text(mc.font, text, x + (width - mc.font.width(text)) / 2, y + 1, 0xFFFFF6DC);
        mc.gui.hud.leftHeight += 10;
    }
}
