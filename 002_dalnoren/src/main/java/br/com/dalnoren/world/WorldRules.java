/*
 * Holds fixed world-simulation tuning numbers and pure helpers: grid keys for 256-block regions
 * and 32-block cells, a seeded hash for repeatable rolls, mapping of unit rolls to choices, and
 * renewal times for sources. Clock and Cycle are small mutable counters that callers advance by
 * ticks. Clock rolls over into numbered epochs of EPOCH ticks. Cycle saturates at its duration
 * until resolved() resets it and counts one more round.
 */
package br.com.dalnoren.world;

import java.util.List;

public final class WorldRules {
    public static final int REGION = 256, EPOCH = 400, REGION_FAUNA_CAP = 8, REGION_COMBAT_CAP = 20, GLOBAL_ACTOR_CAP = 192, SOURCE_CELL = 32, CHURCH_GRID_CHUNKS = 16,
        ORGANIZATION_REGION = 256, STRUCTURE_CHECK_TICKS = 200, STRUCTURE_RETRY_TICKS = 400, STRUCTURE_BUDGET = 4, STRUCTURE_ATTEMPTS = 24;
    public static final double ECOLOGY_CHANCE = 0.75;
    public static final int SOURCE_REPLENISH_TICKS = 400, SOURCE_REPLENISH_ATTEMPTS = 24, SOURCE_REGION_CAP = 96;

    /**
     * Tier 9 maps to index 0 and tier 5 to index 4, so lower tiers renew more slowly; the minutes
     * are multiplied by 1200 to give ticks, e.g. mineral at tier 7 is index 2, 15 minutes, 18000.
     */
    public static int sourceRenewal(String kind, int tier) {
        if (tier < 5 || tier > 9) throw new IllegalArgumentException("source tier");
        int index = 9 - tier;
        int minutes = switch (kind) {
            case "plant" -> new int[]{6, 8, 10, 12, 15}[index];
            case "mineral" -> new int[]{10, 12, 15, 18, 20}[index];
            case "anomaly" -> new int[]{15, 18, 20, 22, 25}[index];
            default -> throw new IllegalArgumentException("source kind");
        };
        return minutes * 1200;
    }

    private WorldRules() {}
    // Packs the grid coordinates into one key: x in the high 32 bits, z in the low 32 bits.
    public static long region(int x, int z) { return ((long) Math.floorDiv(x, REGION) << 32) ^ (Math.floorDiv(z, REGION) & 0xFFFFFFFFL); }
    /**
     * Same packing as region but on 32-block cells; floorDiv keeps negatives in the right cell,
     * e.g. x = -1 gives cell -1 rather than 0.
     */
    public static long cell(int x, int z) { return ((long) Math.floorDiv(x, SOURCE_CELL) << 32) ^ (Math.floorDiv(z, SOURCE_CELL) & 0xFFFFFFFFL); }
    // SplitMix64-style finalizer over the combined inputs.
    public static long mix(long seed, long key, long epoch) {
        // Multiplication binds before XOR, so key and epoch are each scaled by an odd constant
        // before being combined with the seed, spreading nearby keys and epochs across all bits.
        long x = seed ^ key * 0x9E3779B97F4A7C15L ^ epoch * 0x632BE59BD9B4E019L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }
    public static String siteCategory(double roll) {
        if (roll < 0 || roll >= 1) throw new IllegalArgumentException("roll");
        // Thresholds split the unit interval, e.g. 0.5 is mineral and 0.9 is none, which covers
        // the top 12% of rolls.
        return roll < 0.40 ? "plant" : roll < 0.68 ? "mineral" : roll < 0.88 ? "anomaly" : "none";
    }
    public static int weighted(double roll, List<Double> weights) {
        for (double w : weights) if (w < 0 || !Double.isFinite(w)) throw new IllegalArgumentException("weight");
        double total = weights.stream().mapToDouble(Double::doubleValue).sum();
        // Bad rolls or a weight total of zero return -1 instead of throwing, unlike the negative
        // or infinite weights checked above.
        if (!Double.isFinite(roll) || roll < 0 || roll >= 1 || total <= 0) return -1;
        double target = roll * total;
        // Subtracts weights until target drops below zero, e.g. roll 0.5 with weights [1, 3] gives
        // target 2, which becomes 1 and then -2, returning index 1; zero weights can never be
        // chosen.
        for (int i = 0; i < weights.size(); i++) { target -= weights.get(i); if (target < 0) return i; }
        // Reached only when rounding leaves target at or above zero after every weight.
        return weights.size() - 1;
    }
    /**
     * Looting is clamped to 0..3, giving 0.85, 0.90, 0.95 or 1.0.
     */
    public static double deathChance(int looting) { return Math.min(1.0, 0.85 + 0.05 * Math.min(3, Math.max(0, looting))); }
    public static boolean eligibleDistance(double distance) { return distance >= 32.0 && distance <= 96.0; }

    public static final class Clock {
        public long activeTicks, epoch;
        public Clock() {}
        public Clock(long activeTicks, long epoch) { this.activeTicks = activeTicks; this.epoch = epoch; }
        /**
         * Capping ticks at EPOCH allows at most one rollover per call while activeTicks stays
         * below EPOCH; the remainder carries over, e.g. 350 + 100 leaves 50 and increments epoch.
         */
        public boolean advance(int ticks) {
            if (ticks < 0 || ticks > EPOCH) throw new IllegalArgumentException("ticks");
            activeTicks += ticks;
            if (activeTicks < EPOCH) return false;
            activeTicks -= EPOCH;
            epoch++;
            return true;
        }
    }

    public static final class Cycle {
        public final int duration;
        public long number;
        public int age;

        public Cycle(int duration, long number, int age) {
            if (duration <= 0) throw new IllegalArgumentException("duration");
            this.duration = duration;
            this.number = Math.max(0, number);
            // Negative numbers and ages become zero and ages over duration become duration, so a
            // loaded cycle cannot start past readiness.
            this.age = Math.max(0, Math.min(duration, age));
        }

        public void advance(int ticks) {
            if (ticks < 0) throw new IllegalArgumentException("ticks");
            // Adding as long avoids int overflow before clamping to duration.
            age = (int) Math.min(duration, age + (long) ticks);
        }

        public boolean ready() {
            return age >= duration;
        }

        public void resolved() {
            number++;
            age = 0;
        }
    }
}
