// Stand-in for Minecraft's WorldClock: only what this mod calls.
package net.minecraft.world.clock;

/** A clock of the world, counting ticks over a day of a given length. */
public final class WorldClock {
    private final long ticksPerDay;

    public WorldClock(long ticksPerDay) { this.ticksPerDay = ticksPerDay; }

    public long ticksPerDay() { return ticksPerDay; }
}
