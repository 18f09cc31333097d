// Stand-in for Minecraft's ChatFormatting: only what this mod calls.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    OBFUSCATED('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char PREFIX_CODE = '\u00a7';
    private final char code;
    private final Integer color;
    private final boolean format;

    ChatFormatting(char code, int color) { this.code = code; this.color = color; this.format = false; }
    ChatFormatting(char code) { this.code = code; this.color = null; this.format = this.code != 'r'; }

    public char getChar() { return code; }
    public boolean isFormat() { return format; }
    public boolean isColor() { return !format && this != RESET; }
    public Integer getColor() { return color; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String toString() { return "" + PREFIX_CODE + code; }

    public static ChatFormatting getByName(String name) {
        if (name == null) return null;
        for (ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(Locale.ROOT))) return f;
        return null;
    }

    public static ChatFormatting getByCode(char code) {
        char c = Character.toLowerCase(code);
        for (ChatFormatting f : values()) if (f.code == c) return f;
        return null;
    }

    /**
     * Drops the section sign and whatever character follows it; Minecraft removes a section sign
     * only when a valid formatting code follows, so a sign before an unknown letter stays there.
     */
    public static String stripFormatting(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == PREFIX_CODE && i + 1 < text.length()) { i++; continue; }
            out.append(c);
        }
        return out.toString();
    }
}
