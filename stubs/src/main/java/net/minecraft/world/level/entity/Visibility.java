// Stand-in for Minecraft's Visibility: only what this mod calls.
package net.minecraft.world.level.entity;

public enum Visibility {
    HIDDEN, TRACKED, TICKING;

    public boolean isTicking() { return this == TICKING; }
    public boolean isAccessible() { return this != HIDDEN; }
}
