// Stand-in for Minecraft's TranslatableContents: only what this mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** A translation key with its arguments; resolves through {@link Language} (the key itself when it has no text). */
public class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override public String resolve() {
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        try {
            return format(pattern);
        } catch (IllegalArgumentException e) {
            // On a pattern that fails to format, this stub gives the fallback or the key.
            // Minecraft instead shows the looked-up pattern text as it stands.
            return fallback != null ? fallback : key;
        }
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int next = 0, last = 0;
        while (m.find(last)) {
            out.append(pattern, last, m.start());
            String type = m.group(2);
            if ("%".equals(type)) out.append('%');
            else if ("s".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) throw new IllegalArgumentException("Invalid index " + index + " in " + key);
                out.append(argText(args[index]));
            } else throw new IllegalArgumentException("Unsupported format '" + m.group() + "' in " + key);
            last = m.end();
            if (m.end() == pattern.length()) break;
        }
        if (last < pattern.length()) out.append(pattern, last, pattern.length());
        return out.toString();
    }

    private static String argText(Object arg) {
        if (arg instanceof Component c) return c.getString();
        return String.valueOf(arg);
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback) * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
