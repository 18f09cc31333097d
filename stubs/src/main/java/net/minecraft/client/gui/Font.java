// Stand-in for Minecraft's Font: only what this mod calls. Every glyph is 6 px wide, lines are 9 px.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Bold text is no wider here, unlike Minecraft, where each bold glyph is a pixel wider.
     */
    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH; }
    public int width(Component text) { return text == null ? 0 : width(text.getString()); }
    public int width(FormattedCharSequence text) { return text == null ? 0 : width(FormattedCharSequence.plainText(text)); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        if (text == null) return "";
        int chars = Math.max(0, maxWidth / GLYPH_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public Component substrByWidth(Component text, int maxWidth) {
        return Component.literal(plainSubstrByWidth(text == null ? "" : text.getString(), maxWidth));
    }

    /**
     * Lines are cut from the plain string and carry Style.EMPTY, so colours and other styling are
     * lost, unlike Minecraft, whose split keeps each span's style.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text == null ? "" : text.getString(), maxWidth))
            out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return out;
    }

    public int wordWrapHeight(Component text, int maxWidth) {
        return wrap(text == null ? "" : text.getString(), maxWidth).size() * lineHeight;
    }

    /** Greedy word wrap on spaces; explicit newlines always break. */
    public List<String> wrap(String text, int maxWidth) {
        int chars = Math.max(1, maxWidth / GLYPH_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > chars) {
                    if (!line.isEmpty()) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, chars));
                    word = word.substring(chars);
                }
                if (line.isEmpty()) line.append(word);
                else if (line.length() + 1 + word.length() <= chars) line.append(' ').append(word);
                else { lines.add(line.toString()); line.setLength(0); line.append(word); }
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
