/*
 * Looks up base health and spirituality for sequence levels 9 down to 5, indexing by 9 minus the
 * level and clamping to the table ends. A null sequence gets 20 health and 100 spirituality. The
 * ForLevel variants reject levels outside 5–9 instead of clamping.
 */
package br.com.dalnoren.domain;

public final class SequenceVitals {
    private static final int[] HEALTH = {30, 40, 52, 68, 88};
    private static final int[] SPIRIT = {120, 180, 260, 360, 500};

    private SequenceVitals() {
    }

    public static double health(Catalog.Sequence sequence) {
        return sequence == null ? 20.0 : HEALTH[index(sequence.level())];
    }

    public static double spirituality(Catalog.Sequence sequence) {
        return sequence == null ? 100.0 : SPIRIT[index(sequence.level())];
    }

    public static double spiritualityForLevel(int level) {
        if (level < 5 || level > 9) {
            throw new IllegalArgumentException("Playable rank required");
        }
        return SPIRIT[index(level)];
    }

    public static double healthForLevel(int level) {
        if (level < 5 || level > 9) {
            throw new IllegalArgumentException("Playable rank required");
        }
        return HEALTH[index(level)];
    }

    private static int index(int level) {
        return Math.clamp(9 - level, 0, 4);
    }
}
