/*
 * Tracks three kinds of progress: seconds spent, experience gained and whether a ritual was
 * performed. Each converts to points against targets that grow as the rank number falls, capped at
 * 50, 30 and 20 for a total of at most 100. Snapshot and restore carry the state across saves.
 */
package br.com.dalnoren.domain;

public final class LivedDigestion {
    public record Snapshot(long seconds, long experience, boolean ritual) {}

    private long seconds;
    private long experience;
    private boolean ritual;

    public static LivedDigestion restore(Snapshot snapshot) {
        var digestion = new LivedDigestion();
        // A null snapshot yields a fresh instance with everything at zero; out-of-range values
        // throw rather than being clamped.
        if (snapshot == null) return digestion;
        if (snapshot.seconds() < 0 || snapshot.seconds() > 1_000_000_000L
                || snapshot.experience() < 0 || snapshot.experience() > 1_000_000_000L) {
            throw new IllegalArgumentException("Invalid lived digestion");
        }
        digestion.seconds = snapshot.seconds();
        digestion.experience = snapshot.experience();
        digestion.ritual = snapshot.ritual();
        return digestion;
    }

    public Snapshot snapshot() {
        return new Snapshot(seconds, experience, ritual);
    }

    public void second() {
        // Saturates at the same ceiling restore checks, so any snapshot taken later can always be
        // restored.
        seconds = Math.min(1_000_000_000L, seconds + 1);
    }

    public void experience(int amount) {
        if (amount > 0) experience = Math.min(1_000_000_000L, experience + amount);
    }

    public void ritual() {
        ritual = true;
    }

    public static int minutes(int rank) {
        // Rank 9 picks slot 0 (60 minutes) and rank 4 picks slot 5 (360 minutes); ranks above 9
        // clamp to slot 0 and ranks below 4 clamp to slot 5.
        return new int[] {60, 90, 120, 180, 240, 360}[Math.clamp(9 - rank, 0, 5)];
    }

    public static int experienceGoal(int rank) {
        return new int[] {250, 500, 900, 1_400, 2_200, 3_200}[Math.clamp(9 - rank, 0, 5)];
    }

    public int timePoints(int rank) {
        // Integer division rounds down: at rank 9, 1,800 seconds gives 1800*50/3600 = 25 points.
        return (int) Math.min(50, seconds * 50 / (minutes(rank) * 60L));
    }

    public int experiencePoints(int rank) {
        return (int) Math.min(30, experience * 30 / experienceGoal(rank));
    }

    public int ritualPoints() {
        return ritual ? 20 : 0;
    }

    public int points(int rank) {
        return timePoints(rank) + experiencePoints(rank) + ritualPoints();
    }
}
