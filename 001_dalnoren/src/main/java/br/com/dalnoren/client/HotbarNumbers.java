package br.com.dalnoren.client;

import java.util.Map;

/**
 * Pixel font for the costs and cooldowns printed over hotbar icons, stored as data like the skill
 * glyphs: digits and the symbols AbilityHud.number produces ('.', '?', '+', 'k'). Glyphs are 5
 * rows high, 3 columns wide ('.' is 1), with 1 px between them, so "999+" is 15 px wide.
 */
final class HotbarNumbers {
    private static final Map<Character, String[]> GLYPHS = Map.ofEntries(
            Map.entry('0', new String[] {"###", "#.#", "#.#", "#.#", "###"}),
            Map.entry('1', new String[] {".#.", "##.", ".#.", ".#.", "###"}),
            Map.entry('2', new String[] {"###", "..#", "###", "#..", "###"}),
            Map.entry('3', new String[] {"###", "..#", "###", "..#", "###"}),
            Map.entry('4', new String[] {"#.#", "#.#", "###", "..#", "..#"}),
            Map.entry('5', new String[] {"###", "#..", "###", "..#", "###"}),
            Map.entry('6', new String[] {"###", "#..", "###", "#.#", "###"}),
            Map.entry('7', new String[] {"###", "..#", "..#", "..#", "..#"}),
            Map.entry('8', new String[] {"###", "#.#", "###", "#.#", "###"}),
            Map.entry('9', new String[] {"###", "#.#", "###", "..#", "###"}),
            Map.entry('.', new String[] {".", ".", ".", ".", "#"}),
            Map.entry('?', new String[] {"###", "..#", ".##", "...", ".#."}),
            Map.entry('+', new String[] {"...", ".#.", "###", ".#.", "..."}),
            Map.entry('k', new String[] {"#..", "#.#", "##.", "#.#", "#.#"}));

    private HotbarNumbers() {}

    /**
     * Characters without a glyph are drawn as '?'.
     */
    private static String[] glyph(char c) { return GLYPHS.getOrDefault(c, GLYPHS.get('?')); }

    /**
     * Width in pixels, gaps included; an empty text is 0 wide.
     */
    static int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) width += glyph(text.charAt(i))[0].length() + (i > 0 ? 1 : 0);
        return width;
    }

    /**
     * Each glyph gets a dark shadow one pixel down and right, then its coloured pixels. Runs of set
     * pixels in a row are filled as one rectangle, end-exclusive as Ink expects.
     */
    static void paint(String text, int x, int y, int argb, SkillIconArt.Ink ink) {
        for (int pass = 0; pass < 2; pass++) {
            int cx = x + 1 - pass, cy = y + 1 - pass, color = pass == 0 ? 0xC0000000 : argb;
            for (int i = 0; i < text.length(); i++) {
                String[] rows = glyph(text.charAt(i));
                for (int row = 0; row < rows.length; row++) {
                    String bits = rows[row];
                    for (int col = 0; col < bits.length(); col++) {
                        if (bits.charAt(col) != '#') continue;
                        int end = col;
                        while (end < bits.length() && bits.charAt(end) == '#') end++;
                        ink.fill(cx + col, cy + row, cx + end, cy + row + 1, color);
                        col = end;
                    }
                }
                cx += rows[0].length() + 1;
            }
        }
    }
}
