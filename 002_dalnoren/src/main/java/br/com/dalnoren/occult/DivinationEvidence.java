/*
 * Keeps two size-limited lists on an OccultState: divination readings ordered by receipt number,
 * and witnessed mob and ore events, at most one per kind, target and dimension. Both records check
 * every field in their compact constructors. observe and remember insert entries and trim to the
 * limits, and last returns the newest matching event. validate rechecks a whole state by
 * rebuilding each record, so stored data must meet the same rules as new data.
 */
package br.com.dalnoren.occult;

import java.util.Comparator;
import java.util.Set;
import java.util.UUID;

/** Bounded history of divination readings and witnessed mob and ore events. */
public final class DivinationEvidence {
    /**
     * Maximum readings kept; remember drops the lowest receipts beyond it and validate rejects
     * more.
     */
    public static final int HISTORY_LIMIT = 12;
    /**
     * Maximum events kept; observe drops from the front, the oldest insertions, beyond it.
     */
    public static final int EVENT_LIMIT = 32;
    /**
     * Allowed values of Reading.result; anything else is rejected.
     */
    private static final Set<String> RESULTS = Set.of("found", "empty", "uncertain",
            "changed", "interrupted", "memory", "unrecorded", "observed");

    public record Reading(long receipt, long tick, String method, String kind,
            String target, String result, String dimension, boolean located,
            int x, int y, int z, int range, int vertical, String entity,
            String title, String summary) {
        public Reading {
            // Coordinates are widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
            // stays negative and would slip past the bounds check.
            if (receipt < 1L || tick < 0L || !id(method)
                    || !Set.of("mob", "ore", "player", "world", "prospecting",
                        "dream", "omens", "creature", "place", "block").contains(kind)
                    || target == null || target.length() > 160
                    || !RESULTS.contains(result) || !id(dimension)
                    || Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L
                    || Math.abs((long) y) > 4096L || range < 0 || range > 256
                    || vertical < 0 || vertical > 64
                    || entity == null || title == null || summary == null
                    || title.length() > 256 || summary.length() > 2400) {
                throw new IllegalArgumentException("invalid_reading_evidence");
            }
            // An empty entity string is allowed; any other value must parse as a UUID, or
            // fromString throws IllegalArgumentException.
            if (!entity.isEmpty()) UUID.fromString(entity);
            // Mob and ore readings need a namespaced target such as "minecraft:zombie".
            if ((kind.equals("ore") || kind.equals("mob")) && !id(target)) {
                throw new IllegalArgumentException("invalid_reading_target");
            }
            // Player readings carry the player's UUID as their target.
            if (kind.equals("player")) UUID.fromString(target);
        }
    }

    public record Event(String kind, String target, String dimension,
            int x, int y, int z, long tick) {
        public Event {
            if (!Set.of("mob", "ore").contains(kind) || !id(target) || !id(dimension)
                    || tick < 0L || Math.abs((long) x) > 30_000_000L
                    || Math.abs((long) z) > 30_000_000L || Math.abs((long) y) > 4096L) {
                throw new IllegalArgumentException("invalid_witnessed_event");
            }
        }
    }

    public static boolean id(String s) {
        // Matches namespace:path, where the namespace has no slash and the path may contain them;
        // null or longer than 160 characters fails.
        return s != null && s.length() <= 160 && s.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    public static void observe(OccultState state, Event event) {
        // Earlier event for the same kind, target and dimension, if any.
        Event old = state.evidence.stream().filter(e -> e.kind.equals(event.kind)
                && e.target.equals(event.target) && e.dimension.equals(event.dimension))
                .findFirst().orElse(null);
        // A repeat at the same coordinates less than 200 ticks later is ignored. With an old tick
        // of 1000, a tick of 1150 is dropped and 1200 replaces it; an earlier tick or a moved
        // position always replaces.
        if (old != null && event.tick >= old.tick && event.tick - old.tick < 200
                && old.x == event.x && old.y == event.y && old.z == event.z) return;
        // Removing the old entry and appending keeps one event per key, with the newest at the
        // end, so trimming from the front drops the oldest.
        state.evidence.removeIf(e -> e.kind.equals(event.kind)
                && e.target.equals(event.target) && e.dimension.equals(event.dimension));
        state.evidence.add(event);
        while (state.evidence.size() > EVENT_LIMIT) state.evidence.removeFirst();
    }

    public static Event last(OccultState s, String kind, String target, String dimension) {
        // Searching the reversed view returns the most recently appended match.
        return s.evidence.reversed().stream().filter(e -> e.kind.equals(kind)
                && e.target.equals(target) && e.dimension.equals(dimension)).findFirst().orElse(null);
    }

    public static void remember(OccultState s, Reading r) {
        // A reading with an existing receipt replaces the old one; the sort keeps receipts
        // ascending, so trimming removes the lowest.
        s.readings.removeIf(o -> o.receipt == r.receipt);
        s.readings.add(r);
        var sorted = s.readings.stream().sorted(Comparator.comparingLong(Reading::receipt)).toList();
        s.readings.clear();
        s.readings.addAll(sorted);
        while (s.readings.size() > HISTORY_LIMIT) s.readings.removeFirst();
        // Keeps the counter past every stored receipt: storing receipt 5 while nextReading is 3
        // raises it to 6.
        s.nextReading = Math.max(s.nextReading, r.receipt + 1L);
    }

    public static void validate(OccultState s) {
        // nextReading must be at least 1 and below Long.MAX_VALUE.
        if (s.readings == null || s.evidence == null || s.readings.size() > HISTORY_LIMIT
                || s.evidence.size() > EVENT_LIMIT || s.nextReading < 1L || s.nextReading == Long.MAX_VALUE) {
            throw new IllegalArgumentException("invalid_evidence_bounds");
        }
        long previous = 0L;
        for (var r : s.readings) {
            if (r == null) throw new IllegalArgumentException("null_reading");
            // Rebuilt only to rerun the constructor checks; the new instance is thrown away.
            new Reading(r.receipt, r.tick, r.method, r.kind, r.target, r.result, r.dimension,
                    r.located, r.x, r.y, r.z, r.range, r.vertical, r.entity, r.title, r.summary);
            // Receipts must strictly increase and stay below nextReading.
            if (r.receipt <= previous || r.receipt >= s.nextReading) {
                throw new IllegalArgumentException("invalid_reading_order");
            }
            previous = r.receipt;
        }
        for (var e : s.evidence) {
            if (e == null) throw new IllegalArgumentException("null_event");
            new Event(e.kind, e.target, e.dimension, e.x, e.y, e.z, e.tick);
        }
    }

    private DivinationEvidence() {}
}
