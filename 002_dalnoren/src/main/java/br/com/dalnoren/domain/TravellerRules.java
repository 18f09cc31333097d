/*
 * Parses typed coordinates, prices travel costs linearly in a validated distance, and tracks two
 * blink charges. Each charge becomes usable again 200 time units after it is spent. Charges
 * serialises as a two-element JSON array, and empty input restores full charges.
 */
package br.com.dalnoren.domain;

import com.google.gson.Gson;

public final class TravellerRules {
    public static final int BLINK_RECHARGE = 200;
    public static final double OPEN_COST = 25.6;
    public static final double BLINK_COST = 12.8;

    public record Coordinates(int x, int y, int z) {}

    public static Coordinates parse(String text) {
        // The trimmed text must be exactly three whitespace-separated integers. At most eight
        // digits per axis keeps parseInt from overflowing.
        if (text == null || text.length() > 64 || !text.trim().matches("[+-]?\\d{1,8}\\s+[+-]?\\d{1,8}\\s+[+-]?\\d{1,8}")) {
            throw new IllegalArgumentException("coordinates");
        }
        String[] parts = text.trim().split("\\s+");
        int x = Integer.parseInt(parts[0]), y = Integer.parseInt(parts[1]), z = Integer.parseInt(parts[2]);
        // Horizontal axes allow up to ±29,999,984 and height allows -2048..2048.
        if (Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984 || y < -2048 || y > 2048) {
            throw new IllegalArgumentException("bounds");
        }
        return new Coordinates(x, y, z);
    }

    private static double distance(double distance) {
        // Every cost method passes its distance through here, so NaN, negative or huge distances
        // throw.
        if (!Double.isFinite(distance) || distance < 0 || distance > 90_000_000) {
            throw new IllegalArgumentException("distance");
        }
        return distance;
    }

    public static double opening(double distance) {
        // For example, a distance of 1000 costs 25.6 + 20 = 45.6.
        return OPEN_COST + distance(distance) * 0.02;
    }

    public static double upkeep(double distance) {
        return 2.0 + distance(distance) / 1_000.0;
    }

    public static double passenger(double distance) {
        return 2.0 + distance(distance) * 0.005;
    }

    public static final class Charges {
        private static final Gson JSON = new Gson();
        /**
         * Each slot holds the time at which it becomes usable, and 0 means it is ready now.
         */
        private final long[] ready;

        public Charges() { this.ready = new long[2]; }
        private Charges(long[] ready) { this.ready = ready; }

        public int available(long now) { return (ready[0] <= now ? 1 : 0) + (ready[1] <= now ? 1 : 0); }

        public long remaining(long now) {
            // Returns zero while any slot is ready; otherwise the wait until the earlier slot
            // recharges.
            return available(now) > 0 ? 0 : Math.max(0, Math.min(ready[0], ready[1]) - now);
        }

        public boolean consume(long now) {
            // This guard stops now + BLINK_RECHARGE from overflowing.
            if (now < 0 || now > Long.MAX_VALUE - BLINK_RECHARGE) throw new IllegalArgumentException("clock");
            // Spends the first ready slot, so slot 0 is used in preference to slot 1.
            for (int i = 0; i < ready.length; i++) {
                if (ready[i] <= now) {
                    ready[i] = now + BLINK_RECHARGE;
                    return true;
                }
            }
            return false;
        }

        public String write() { return JSON.toJson(ready); }

        public static Charges read(String raw) {
            if (raw == null || raw.isEmpty()) return new Charges();
            if (raw.length() > 80) throw new IllegalArgumentException("charges");
            long[] values = JSON.fromJson(raw, long[].class);
            // Requires exactly two non-negative ready times.
            if (values == null || values.length != 2 || values[0] < 0 || values[1] < 0) {
                throw new IllegalArgumentException("charges");
            }
            return new Charges(values.clone());
        }
    }

    private TravellerRules() {}
}
