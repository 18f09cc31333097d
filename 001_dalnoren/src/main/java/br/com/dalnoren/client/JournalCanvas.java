/*
 * Holds the journal screen's layout as an immutable record and supplies its colour palette. at
 * centres a box in the window and derives the body and footer positions from it. frame draws the
 * decorated border, and color swaps palette colours when high contrast is on.
 */
package br.com.dalnoren.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Geometry and palette for the journal screen. */
public record JournalCanvas(int x, int y, int width, int height,
        int bodyTop, int bodyBottom, int footer) {
    public static final int PAPER = 0xFF09090C;
    public static final int INK = 0xFFF3EBDD;
    public static final int MUTED = 0xFFC6C1B7;
    public static final int RULE = 0xFF675631;
    public static final int ACCENT = 0xFFE2C36B;
    public static final int DARK = 0xFF0D0D11;
    public static final int WHITE = 0xFFFFF6DC;
    public static final int SURFACE = 0xFF141418;
    public static final int TRACK = 0xFF303036;
    public static final int LINE_HEIGHT = 14;

    /**
     * Reserves 46 px at the bottom when binding is true and keeps an 8 px margin on each side, up
     * to 700×620. Example: 800×600 with binding gives available 554, box 700×538 at x 50, y 8,
     * bodyTop 95, bodyBottom 512, footer 519.
     */
    public static JournalCanvas at(int width, int height, boolean binding) {
        int available = height - (binding ? 46 : 0);
        int w = Math.min(700, width - 16), h = Math.min(620, available - 16);
        int y = (available - h) / 2;
        return new JournalCanvas((width - w) / 2, y, w, h, y + 87, y + h - 34, y + h - 27);
    }

    /**
     * Draws a drop shadow offset by 3,4, a dark border, the paper fill and an inset rule outline.
     * It then adds ornaments at the four corners and small marks down both sides every 32 px.
     */
    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x + 3, y + 4, x + w + 3, y + h + 4, 0xB0000000);
        g.fill(x, y, x + w, y + h, 0xFF020203);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, color(PAPER));
        g.outline(x + 3, y + 3, w - 6, h - 6, color(RULE));
        // For each corner, sx and sy point inward, so each corner gets two 16-pixel accent lines
        // along its edges plus a four-pixel diagonal in the rule colour.
        for (int cx : new int[]{x + 8, x + w - 9}) for (int cy : new int[]{y + 8, y + h - 9}) {
            int sx = cx == x + 8 ? 1 : -1, sy = cy == y + 8 ? 1 : -1;
            for (int i = 0; i < 16; i++) {
                int px = cx + sx * i, py = cy + sy * i;
                g.fill(px, cy, px + 1, cy + 1, ACCENT); g.fill(cx, py, cx + 1, py + 1, ACCENT);
            }
            for (int i = 0; i < 4; i++) {
                int px = cx + sx * (3 + i), py = cy + sy * (6 - i);
                g.fill(px, py, px + 1, py + 1, RULE);
            }
        }
        for (int cy = y + 40; cy < y + h - 30; cy += 32) {
            g.fill(x + 7, cy, x + 8, cy + 8, 0xFF403720);
            g.fill(x + w - 8, cy, x + w - 7, cy + 8, 0xFF403720);
        }
    }

    /**
     * Content width with 16 px taken off each side.
     */
    public int inner() { return width - 32; }

    /**
     * Returns the colour unchanged unless high contrast is on; TRACK and any colour outside the
     * palette also pass through unchanged.
     */
    static int color(int original) {
        if (!ClientSkillEffects.highContrast()) return original;
        return switch (original) {
            case PAPER, DARK, SURFACE -> 0xFF000000;
            case INK, WHITE -> 0xFFFFFFFF;
            case MUTED -> 0xFFE8E8E8;
            case RULE -> 0xFFAA9455;
            case ACCENT -> 0xFFFFE391;
            default -> original;
        };
    }
}
