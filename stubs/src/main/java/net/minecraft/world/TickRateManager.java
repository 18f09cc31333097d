// Stand-in for Minecraft's TickRateManager: only what this mod calls.
package net.minecraft.world;

/** The tick rate of a level; kept as set (the stand-in never freezes on its own). */
public class TickRateManager {
    private float tickrate = 20.0F;
    private boolean frozen;

    public float tickrate() { return tickrate; }
    public void setTickRate(float rate) { tickrate = Math.max(rate, 1.0F); }
    public boolean isFrozen() { return frozen; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }
    public boolean runsNormally() { return !frozen; }
}
