/*
 * Derives a corrupted mob's stats, size and anatomy key from its pathway and sequence, and
 * converts game time into emergence progress for animation. The constructor rejects pathways
 * outside MadnessTimeline.PATHWAYS and ranks DemigodProgression refuses, so every getter works on
 * a checked pair.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.presentation.MadnessTimeline;
import br.com.dalnoren.progression.DemigodProgression;

import java.util.List;

/** Forma física da corrupção por caminho e sequência. */
public record CorruptionForm(String pathway, int sequence) {
    public static final int EMERGENCE_TICKS = 100;
    public static final List<String> PATHWAYS = MadnessTimeline.PATHWAYS;

    public CorruptionForm {
        if (!PATHWAYS.contains(pathway) || !DemigodProgression.rank(pathway, sequence))
            throw new IllegalArgumentException("Unsupported corrupted form");
    }

    /**
     * Mutation rises as sequence falls: sequence 9 gives 0 and sequence 6 gives 3.
     */
    public int mutation() { return 9 - sequence; }
    public double health() { return SequenceVitals.healthForLevel(sequence); }
    /**
     * The table is indexed by mutation, so sequence 9 deals 6 and sequence 4 deals 20.
     */
    public double damage() { return new double[]{6, 8, 10, 12, 15, 20}[mutation()]; }
    public float width() { return 0.65f + mutation() * 0.1f; }
    /**
     * With mutation 3, height is 1.95 + 0.51 = 2.46 and width is 0.95.
     */
    public float height() { return 1.95f + mutation() * 0.17f; }
    public float scale() { return 1f + mutation() * 0.055f; }

    /**
     * Adds the partial tick for smooth interpolation and clamps the result to 0 to 100, so a start
     * in the future reads as 0.
     */
    public static float elapsed(long now, long start, float partial) { return (float) Math.clamp((double) now - start + partial, 0, EMERGENCE_TICKS); }
    /**
     * A smoothstep from elapsed 18 to 90 that stays at 0 before 18 and at 1 after 90. Elapsed 54
     * gives t = 0.5 and growth 0.5.
     */
    public static float growth(float elapsed) { float t = Math.clamp((elapsed - 18f) / 72f, 0f, 1f); return t * t * (3f - 2f * t); }
    public static float humanScale(float elapsed) { return 1f - growth(elapsed); }
    /**
     * Phase 4 is reached only when elapsed hits the clamp ceiling of 100.
     */
    public static int phase(float elapsed) { return elapsed < 20 ? 0 : elapsed < 48 ? 1 : elapsed < 80 ? 2 : elapsed < 100 ? 3 : 4; }

    public String anatomy() {
        // Any pathway without a case throws IllegalStateException.
        return switch (pathway) {
            case "sun" -> "broken_solar_wheel"; case "moon" -> "lunar_bloodwing"; case "tyrant" -> "abyssal_crest";
            case "justiciar" -> "chained_verdict"; case "wheel_of_fortune" -> "ouroboros_wheel"; case "darkness" -> "night_mantle";
            case "death" -> "ribbed_ferryman"; case "error" -> "clock_parasite"; case "fool" -> "threaded_mask";
            case "door" -> "threshold_frame"; case "hanged_man" -> "grazing_maw"; case "hermit" -> "astral_observer";
            case "twilight_giant" -> "fallen_bulwark"; case "visionary" -> "many_eyed_crown"; case "paragon" -> "living_engine";
            case "mother" -> "root_womb"; case "demoness" -> "mirror_brood"; case "white_tower" -> "fractured_archive";
            case "red_priest" -> "war_furnace"; case "black_emperor" -> "crooked_throne"; case "abyss" -> "horned_appetite";
            case "chained" -> "shackled_wraith"; default -> throw new IllegalStateException();
        };
    }
}
