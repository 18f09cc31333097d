// Stand-in for Minecraft's LevelTicks: only what this mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.core.BlockPos;

/** Ticks scheduled for positions, each due at a game time; one per position and type. */
public class LevelTicks<T> {
    private final List<Due<T>> scheduled = new ArrayList<>();

    public record Due<T>(BlockPos pos, T type, long time) {}

    public synchronized void schedule(BlockPos pos, T type, long time) {
        if (!hasScheduledTick(pos, type)) scheduled.add(new Due<>(pos, type, time));
    }

    public synchronized boolean hasScheduledTick(BlockPos pos, T type) {
        for (Due<T> due : scheduled) if (due.pos().equals(pos) && due.type() == type) return true;
        return false;
    }

    public synchronized int count() { return scheduled.size(); }

    /** Removes and answers the ticks due at or before the time, earliest first. */
    public synchronized List<Due<T>> takeDue(long now) {
        List<Due<T>> due = new ArrayList<>();
        for (Iterator<Due<T>> it = scheduled.iterator(); it.hasNext(); ) {
            Due<T> next = it.next();
            if (next.time() <= now) { due.add(next); it.remove(); }
        }
        due.sort(java.util.Comparator.comparingLong(Due::time));
        return due;
    }
}
