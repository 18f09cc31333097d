/*
 * Holds the travel rules: parsing typed coordinates, pricing gate opening, upkeep and passengers
 * by distance, and tracking two blink charges. The charges are stored as ready-at ticks and saved
 * as a JSON array. Every cost method passes its distance through one shared range check first.
 */
package br.com.dalnoren.domain;

import com.google.gson.Gson;

public final class TravellerRules {
    public record Coordinates(int x, int y, int z) {}

    public static Coordinates parse(String text) {
        // Accepts exactly three signed integers of at most 8 digits, separated by whitespace. The
        // length cap runs before the regex, and 8 digits always fit in an int, so parseInt cannot
        // overflow.
        if (text == null || text.length() > 64 || !text.trim()
                .matches("[+-]?\\d{1,8}\\s+[+-]?\\d{1,8}\\s+[+-]?\\d{1,8}"))
            throw new IllegalArgumentException("coordinates");
        var parts = text.trim().split("\\s+");
        int x = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);
        int z = Integer.parseInt(parts[2]);
        // Horizontal axes are limited to ±29,999,984 and height to -2048..2048, checked after
        // parsing.
        if (Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984 || y < -2048 || y > 2048)
            throw new IllegalArgumentException("bounds");
        return new Coordinates(x, y, z);
    }

    private static double distance(double distance) {
        // Rejects NaN, infinities, negative distances and anything over 90,000,000 before any cost
        // is computed.
        if (!Double.isFinite(distance) || distance < 0 || distance > 90_000_000)
            throw new IllegalArgumentException("distance");
        return distance;
    }

    public static double opening(double distance) {
        // For example, a distance of 1,000 costs 25.6 + 20 = 45.6; at the same distance upkeep is
        // 3.0 and a passenger costs 7.0.
        return OPEN_COST + distance(distance) * 0.02;
    }

    public static double upkeep(double distance) {
        return 2 + distance(distance) / 1000.0;
    }

    public static double passenger(double distance) {
        return 2 + distance(distance) * 0.005;
    }

    /** Two blink charges, each holding the tick at which it becomes ready again. */
    public static final class Charges {
        private static final Gson JSON = new Gson();
        /**
         * A zero entry counts as ready for any valid clock value, so new Charges start with both
         * available.
         */
        private final long[] ready;

        public Charges() {
            ready = new long[2];
        }

        private Charges(long[] ready) {
            this.ready = ready;
        }

        public int available(long now) {
            return (ready[0] <= now ? 1 : 0) + (ready[1] <= now ? 1 : 0);
        }

        public long remaining(long now) {
            // Gives zero while any charge is ready; otherwise gives the ticks until the earlier of
            // the two recharges.
            return available(now) > 0 ? 0 : Math.max(0, Math.min(ready[0], ready[1]) - now);
        }

        public boolean consume(long now) {
            return consume(now, BLINK_RECHARGE);
        }

        public boolean consume(long now, long recharge) {
            if (recharge < 1 || recharge > BLINK_RECHARGE) throw new IllegalArgumentException("recharge");
            // Together with the recharge limit, this bound keeps now + recharge from overflowing a
            // long.
            if (now < 0 || now > Long.MAX_VALUE - BLINK_RECHARGE) throw new IllegalArgumentException("clock");
            // Uses the first ready slot. With now = 100 and both slots ready, slot 0 becomes 300
            // and available drops to 1.
            for (int i = 0; i < 2; i++) {
                if (ready[i] <= now) {
                    ready[i] = now + recharge;
                    return true;
                }
            }
            return false;
        }

        public String write() {
            return JSON.toJson(ready);
        }

        public static Charges read(String raw) {
            if (raw == null || raw.isEmpty()) return new Charges();
            // Null or empty input means no saved state; the length cap limits what reaches the
            // parser.
            if (raw.length() > 80) throw new IllegalArgumentException("charges");
            var values = JSON.fromJson(raw, long[].class);
            if (values == null
                    || values.length != 2
                    || values[0] < 0
                    || values[1] < 0) throw new IllegalArgumentException("charges");
            return new Charges(values.clone());
        }
    }

    public static final int BLINK_RECHARGE = 200;
    public static final double OPEN_COST = 25.6;
    public static final double BLINK_COST = 12.8;

    private TravellerRules() {}
}
