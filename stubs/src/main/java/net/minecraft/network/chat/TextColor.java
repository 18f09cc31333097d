// Stand-in for Minecraft's TextColor: only what this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) { this.value = value & 0xFFFFFF; this.name = name; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }
    /**
     * A new instance each call here; Minecraft returns one cached color per format.
     */
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.getColor() == null ? null : new TextColor(format.getColor(), format.getName());
    }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : String.format("#%06X", value); }
    @Override public String toString() { return serialize(); }
    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value && java.util.Objects.equals(t.name, name); }
    @Override public int hashCode() { return value * 31 + (name == null ? 0 : name.hashCode()); }
}
