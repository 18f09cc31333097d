// Stand-in for Minecraft's ServerClockManager: only what this mod calls.
package net.minecraft.world.clock;

import java.util.Map;
import net.minecraft.core.Holder;

/** The world clocks of a server and the ticks each has counted. */
public class ServerClockManager {
    private final Map<WorldClock, ClockInstance> instances = new java.util.IdentityHashMap<>();
    private java.util.function.BooleanSupplier advance = () -> true;

    public ClockInstance getInstance(Holder<WorldClock> clock) { return instance(clock.value()); }
    public void setTotalTicks(Holder<WorldClock> clock, long ticks) { instance(clock.value()).totalTicks = ticks; }
    public long getTotalTicks(Holder<WorldClock> clock) { return instance(clock.value()).totalTicks; }

    /** The overworld clock's ticks (the time of day counts from it). */
    public long overworldTicks() { return instance(WorldClocks.OVERWORLD_CLOCK).totalTicks; }

    /** Whether the clocks run (the world's ADVANCE_TIME game rule, set by the level that keeps the time). */
    public void setAdvanceCondition(java.util.function.BooleanSupplier advance) { this.advance = advance; }

    /** Every clock advances one tick, unless time is stopped. */
    public void tick() {
        if (!advance.getAsBoolean()) return;
        instance(WorldClocks.OVERWORLD_CLOCK);
        for (ClockInstance instance : instances.values()) instance.totalTicks++;
    }

    private synchronized ClockInstance instance(WorldClock clock) { return instances.computeIfAbsent(clock, c -> new ClockInstance()); }

    public static final class ClockInstance {
        private long totalTicks;

        public long totalTicks() { return totalTicks; }
    }
}
