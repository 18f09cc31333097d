/*
 * Sizes and draws the journal's framed page and adapts its palette for high contrast. at centres a
 * page capped at 700 by 620, keeps at least 8 pixels free on each side, and derives the body and
 * footer bands from it. frame paints the shadow, border, corner ornaments and side ticks. color
 * substitutes palette constants only while ClientSkillEffects reports high contrast.
 */
package br.com.dalnoren.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public record JournalCanvas(int x, int y, int width, int height, int bodyTop, int bodyBottom, int footer) {
    public static final int PAPER = 0xFF09090C, INK = 0xFFF3EBDD, MUTED = 0xFFC6C1B7, RULE = 0xFF675631;
    public static final int ACCENT = 0xFFE2C36B, DARK = 0xFF0D0D11, WHITE = 0xFFFFF6DC, SURFACE = 0xFF141418;
    public static final int TRACK = 0xFF303036;
    public static final int LINE_HEIGHT = 14;

    /**
     * Example: a 1000 by 700 screen gives w 700, h 620, x 150, y 40 and a body from 127 to 576
     * with binding (626 without). The footer is at 633, so binding reserves 50 more pixels above
     * the page bottom.
     */
    public static JournalCanvas at(int width, int height, boolean binding) {
        int w = Math.min(700, width - 16), h = Math.min(620, height - 16), y = (height - h) / 2;
        return new JournalCanvas((width - w) / 2, y, w, h, y + 87, y + h - (binding ? 84 : 34), y + h - 27);
    }

    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x + 3, y + 4, x + w + 3, y + h + 4, 0xB0000000);
        g.fill(x, y, x + w, y + h, 0xFF020203); g.fill(x + 2, y + 2, x + w - 2, y + h - 2, color(PAPER));
        g.outline(x + 3, y + 3, w - 6, h - 6, color(RULE));
        // Each corner anchor sits 8 pixels inside the border, and sx and sy are +1 or -1 so the
        // 16-pixel accent arms and the 4-pixel diagonal grow toward the page centre.
        for (int cx : new int[] {x + 8, x + w - 9}) for (int cy : new int[] {y + 8, y + h - 9}) {
            int sx = cx == x + 8 ? 1 : -1, sy = cy == y + 8 ? 1 : -1;
            for (int n = 0; n < 16; n++) {
                int px = cx + sx * n, py = cy + sy * n;
                g.fill(px, cy, px + 1, cy + 1, ACCENT); g.fill(cx, py, cx + 1, py + 1, ACCENT);
            }
            for (int n = 0; n < 4; n++) {
                int px = cx + sx * (3 + n), py = cy + sy * (6 - n);
                g.fill(px, py, px + 1, py + 1, RULE);
            }
        }
        for (int cy = y + 40; cy < y + h - 30; cy += 32) {
            g.fill(x + 7, cy, x + 8, cy + 8, 0xFF403720); g.fill(x + w - 8, cy, x + w - 7, cy + 8, 0xFF403720);
        }
    }

    public int inner() { return width - 32; }

    /**
     * Matching is by value, so any argument equal to a palette constant is remapped; anything else
     * is returned unchanged.
     */
    static int color(int original) {
        if (!ClientSkillEffects.highContrast()) return original;
        return switch (original) {
            case PAPER, DARK, SURFACE -> 0xFF000000;
            case MUTED -> 0xFFE8E8E8;
            case RULE -> 0xFFAA9455;
            case ACCENT -> 0xFFFFE391;
            case INK, WHITE -> 0xFFFFFFFF;
            default -> original;
        };
    }
}
