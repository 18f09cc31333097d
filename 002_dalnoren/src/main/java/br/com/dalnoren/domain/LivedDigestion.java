/*
 * Tracks three digestion inputs (elapsed seconds, accumulated experience and a ritual flag) and
 * turns them into a rank-dependent score of up to 100 points. Both counters saturate at one
 * billion. snapshot() and restore() round-trip the state: restore() rejects out-of-range values
 * and treats a null snapshot as a fresh start.
 */
package br.com.dalnoren.domain;

public final class LivedDigestion {
    private long seconds;
    private long experience;
    private boolean ritual;

    public record Snapshot(long seconds, long experience, boolean ritual) {}

    public static LivedDigestion restore(Snapshot s) {
        LivedDigestion result = new LivedDigestion();
        if (s != null) {
            if (s.seconds() < 0 || s.seconds() > 1_000_000_000L || s.experience() < 0 || s.experience() > 1_000_000_000L) {
                throw new IllegalArgumentException("Invalid lived digestion");
            }
            result.seconds = s.seconds();
            result.experience = s.experience();
            result.ritual = s.ritual();
        }
        return result;
    }

    public Snapshot snapshot() {
        return new Snapshot(seconds, experience, ritual);
    }

    public void second() { seconds = Math.min(1_000_000_000L, seconds + 1); }
    public void experience(int amount) { if (amount > 0) experience = Math.min(1_000_000_000L, experience + amount); }
    public void ritual() { ritual = true; }

    public static int minutes(int rank) {
        // Ranks 9 down to 5 map to indices 0..4, and ranks outside that range clamp to the table
        // ends. For example, rank 7 needs 120 minutes.
        return new int[]{60, 90, 120, 180, 240}[Math.clamp(9 - rank, 0, 4)];
    }

    public static int experienceGoal(int rank) {
        return new int[]{250, 500, 900, 1400, 2200}[Math.clamp(9 - rank, 0, 4)];
    }

    public int timePoints(int rank) {
        // Grows linearly to 50 at the rank's full duration. For example, rank 9 (3600 s) with 1800
        // s elapsed gives 1800*50/3600 = 25. Anything past the goal stays at 50.
        return (int) Math.min(50, (seconds * 50) / (minutes(rank) * 60L));
    }

    public int experiencePoints(int rank) {
        // For example, rank 8 has a goal of 500, so 250 experience gives 250*30/500 = 15 points.
        return (int) Math.min(30, (experience * 30) / experienceGoal(rank));
    }

    public int ritualPoints() { return ritual ? 20 : 0; }

    public int points(int rank) {
        return timePoints(rank) + experiencePoints(rank) + ritualPoints();
    }
}
