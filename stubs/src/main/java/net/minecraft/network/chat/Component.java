// Stand-in for Minecraft's Component: only what this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A chat text: its own contents and style, then its siblings. getString() gives the whole text. */
public interface Component {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    default String getString() {
        StringBuilder out = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    /**
     * Siblings are copied deeply here, whereas the game's copy puts the same sibling components
     * into a new list.
     */
    default MutableComponent copy() {
        MutableComponent c = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) c.append(sibling.copy());
        return c;
    }

    /** The text in parts, each with its effective style, as the renderer reads it. */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    private static void collect(Component c, Style parent, List<FormattedCharSequence> into) {
        Style style = c.getStyle().applyTo(parent);
        into.add(FormattedCharSequence.forward(c.getContents().resolve(), style));
        for (Component sibling : c.getSiblings()) collect(sibling, style, into);
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static Component nullToEmpty(String text) { return text != null ? literal(text) : empty(); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, null)); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    /**
     * Args pass through unchanged here, whereas the game's version first turns any arg that is not
     * a Component or an allowed primitive into its String form.
     */
    static MutableComponent translatableEscape(String key, Object... args) { return translatable(key, args); }

    static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, null)); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }
}
