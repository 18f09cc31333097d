/*
 * Static drawing helpers and a palette for the grimoire screens. Each method paints straight into
 * the given GuiGraphicsExtractor at the caller's coordinates and keeps no state. Because of that,
 * call order decides what ends up on top.
 */
package br.com.dalnoren.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class GrimoireSkin {
    private static final Identifier PANEL = Identifier.fromNamespaceAndPath("lotm",
            "textures/gui/grimoire_panel_091.png");
    static final int BRASS = 0xFFD3B47C;
    static final int INK = 0xED0E1720;
    static final int TEXT = 0xFFF0E5CF;
    static final int MUTED = 0xFFB7B8AE;
    static final int TEAL = 0xFF9ED8CD;

    private GrimoireSkin() {}

    /**
     * Draws the full 1536 by 1024 texture region over the rectangle, then darkens it with a
     * translucent fill and adds two outlines inset 3 and 6 pixels. Width and height should
     * therefore exceed 12.
     */
    static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, PANEL, x, y, 0.0F, 0.0F,
                width, height, 1536, 1024, 1536, 1024);
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0x4A050A12);
        graphics.outline(x + 3, y + 3, width - 6, height - 6, 0xAA9D8052);
        graphics.outline(x + 6, y + 6, width - 12, height - 12, 0x555D685F);
    }

    static void well(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xED0E1720);
        graphics.outline(x, y, width, height, 0x886E644F);
    }

    /**
     * Draws a one-pixel line with a 4 by 3 brass mark centred on it. At x 0 with width 100, the
     * mark spans 48 to 52.
     */
    static void rule(GuiGraphicsExtractor g, int x, int y, int width) {
        g.fill(x, y, x + width, y + 1, 0x887D6C4E);
        int cx = x + width / 2;
        g.fill(cx - 2, y - 1, cx + 2, y + 2, BRASS);
    }

    static void header(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        g.fill(x, y, x + width, y + height, 0xE80E1720);
    }

    /**
     * The texture path comes straight from the pathway name, and a null or blank name draws
     * nothing. The 64 by 64 image is scaled to size.
     */
    static void sigil(GuiGraphicsExtractor g, String pathway, int x, int y, int size) {
        if (pathway == null || pathway.isBlank()) {
            return;
        }
        var texture = Identifier.fromNamespaceAndPath("lotm",
                "textures/gui/pathways/" + pathway + ".png");
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0F, 0.0F,
                size, size, 64, 64, 64, 64);
    }

    static void meter(GuiGraphicsExtractor g, int x, int y, int width, double fraction, int color) {
        g.fill(x, y, x + width, y + 5, 0xFF273039);
        // The fraction is clamped to 0..1 before scaling: width 100 with 0.456 fills 46 pixels.
        // The end > x guard skips a zero-width fill when the result is 0.
        int end = x + (int) Math.round(Math.clamp(fraction, 0.0D, 1.0D) * width);
        if (end > x) {
            g.fill(x, y, end, y + 5, color);
        }
        g.outline(x, y, width, 5, 0x996E644F);
    }
}
