// Stand-in for Minecraft's FormattedCharSequence: only what this mod calls.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

/** Styled characters handed one by one to a sink (as the renderer reads a line of text). */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        if (parts.isEmpty()) return EMPTY;
        if (parts.size() == 1) return parts.getFirst();
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence part : copy) if (!part.accept(sink)) return false;
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) { return composite(List.of(first, second)); }

    /** The plain characters of a sequence. */
    static String plainText(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        sequence.accept((pos, style, cp) -> { out.appendCodePoint(cp); return true; });
        return out.toString();
    }
}
