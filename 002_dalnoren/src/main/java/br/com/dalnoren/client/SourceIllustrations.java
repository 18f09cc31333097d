/*
 * Draws the four growth stages of a source ingredient as a grid of framed icons with wrapped
 * labels. It returns the y just below the grid, or y unchanged when the catalog has no node for
 * the ingredient.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.world.SourceArtCatalog;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class SourceIllustrations {
    private SourceIllustrations() {
    }

    public static int draw(GuiGraphicsExtractor g, Font font, String ingredient,
            int x, int y, int width) {
        var node = SourceArtCatalog.INSTANCE.node(ingredient);
        if (node == null) return y;
        g.text(font, Component.translatable("lotm.source.stages"), x, y, 0xFFD3B47C);
        y += 16;
        int columns = width >= 320 ? 4 : 2;
        int cellWidth = width / columns;
        // Wide panels get 4 columns and narrow ones 2. With width 200, cells are 100 wide, icons
        // 52 and rows 88 tall.
        int icon = Math.min(52, cellWidth - 10);
        int rowHeight = icon + 36;
        for (int stage = 0; stage < 4; stage++) {
            int atX = x + stage % columns * cellWidth;
            int atY = y + stage / columns * rowHeight;
            Identifier texture = Identifier.fromNamespaceAndPath("lotm",
                    "textures/gui/sources/p04/" + node.blockId() + "_stage" + stage + ".png");
            GrimoireSkin.well(g, atX + 2, atY, cellWidth - 5, icon + 4);
            g.blit(RenderPipelines.GUI_TEXTURED, texture, atX + (cellWidth - icon) / 2, atY + 2,
                    0, 0, icon, icon, 64, 64, 64, 64);
            int labelY = atY + icon + 8;
            for (FormattedCharSequence line : font.split(Component.translatable("lotm.source.stage." + stage),
                    cellWidth - 8)) {
                g.text(font, line, atX + 4, labelY, stage == 3 ? 0xFFD3B47C : 0xFFB7B8AE);
                labelY += 10;
            }
        }
        // The 4 stages are rounded up to whole rows. With 2 columns and 88-pixel rows that is 2
        // rows, so the result is y plus 176 plus 6 pixels of spacing.
        return y + (4 + columns - 1) / columns * rowHeight + 6;
    }
}
