/*
 * Gives maximum health and spirituality for a sequence or a bare rank. A null sequence gets the
 * base values, demigod-supported sequences get fixed values, and the rest are looked up by level
 * in parallel tables.
 */
package br.com.dalnoren.domain;

import br.com.dalnoren.progression.DemigodProgression;

public final class SequenceVitals {
    private static final int[] HEALTH = {30, 40, 52, 68, 88};
    private static final int[] SPIRIT = {120, 180, 260, 360, 500};

    private SequenceVitals() {}

    public static double health(Catalog.Sequence sequence) {
        return sequence == null ? 20.0
                : DemigodProgression.supported(sequence.id()) ? 120.0
                : HEALTH[index(sequence.level())];
    }

    public static double spirituality(Catalog.Sequence sequence) {
        return sequence == null ? 100.0
                : DemigodProgression.supported(sequence.id()) ? 750.0
                : SPIRIT[index(sequence.level())];
    }

    public static double spiritualityForLevel(int level) {
        // Unlike the sequence-based methods, which clamp any level into the table, these throw for
        // any rank outside 4 to 9.
        if (level == 4) return 750;
        if (level >= 5 && level <= 9) return SPIRIT[index(level)];
        throw new IllegalArgumentException("Playable rank required");
    }

    public static double healthForLevel(int level) {
        if (level == 4) return 120;
        if (level >= 5 && level <= 9) return HEALTH[index(level)];
        throw new IllegalArgumentException("Playable rank required");
    }

    // Sequence 9 maps to the first slot, Sequence 5 to the last.
    private static int index(int level) {
        // Levels below 5 also land on the last slot; for example, level 7 gives index 2, which
        // means 52 health and 260 spirituality.
        return Math.clamp(9 - level, 0, 4);
    }
}
