// Stand-in for Minecraft's TriState: only what this mod calls.
package net.minecraft.util;

public enum TriState {
    TRUE, FALSE, DEFAULT;

    public boolean isTrue() { return this == TRUE; }
    public boolean isFalse() { return this == FALSE; }
    public boolean isDefault() { return this == DEFAULT; }
    public boolean toBoolean(boolean fallback) { return this == DEFAULT ? fallback : this == TRUE; }
}
