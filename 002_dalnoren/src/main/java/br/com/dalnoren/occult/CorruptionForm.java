/*
 * Holds fixed stats for a corrupted form, derived from a pathway and a sequence between 5 and 9.
 * The mutation step grows from 0 at sequence 9 to 4 at sequence 5 and scales damage, size and
 * render scale. The static helpers turn elapsed ticks into the 100-tick emergence animation:
 * growth, the shrinking human shell, and the phase.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.presentation.MadnessTimeline;

import java.util.List;

/**
 * Deterministic transformation data derived from the pathway and sequence.
 */
public record CorruptionForm(String pathway, int sequence) {
    public static final int EMERGENCE_TICKS = 100;
    public static final List<String> PATHWAYS = MadnessTimeline.PATHWAYS;

    /**
     * Rejects any pathway not in MadnessTimeline.PATHWAYS and any sequence outside 5..9, which
     * keeps mutation() a valid index of 0..4.
     */
    public CorruptionForm {
        if (!PATHWAYS.contains(pathway) || sequence < 5 || sequence > 9)
            throw new IllegalArgumentException("Unsupported corrupted form");
    }

    /**
     * Sequence 7 gives mutation 2.
     */
    public int mutation() {
        return 9 - sequence;
    }

    public double health() {
        return SequenceVitals.healthForLevel(sequence);
    }

    public double damage() {
        // Indexed by mutation: sequence 9 deals 6 damage and sequence 5 deals 15.
        return new double[]{6, 8, 10, 12, 15}[mutation()];
    }

    public float width() {
        // Sequence 5 gives width 1.05 and height 2.63.
        return 0.65F + mutation() * 0.10F;
    }

    public float height() {
        return 1.95F + mutation() * 0.17F;
    }

    /** Render scale, growing with each mutation step. */
    public float scale() {
        return 1.0F + mutation() * 0.055F;
    }

    public static float elapsed(long now, long start, float partialTick) {
        // The partial tick is added in double arithmetic, and the result is clamped to 0..100, so
        // negative or very late values stay inside the animation.
        return (float) Math.clamp((double) now - start + partialTick, 0.0, EMERGENCE_TICKS);
    }

    /** Smoothstep growth from tick 18 to tick 90. */
    public static float growth(float elapsedTicks) {
        // Growth stays 0 until tick 18 and reaches 1 at tick 90; at tick 54, t is 0.5 and growth
        // is 0.5.
        float t = Math.clamp((elapsedTicks - 18F) / 72F, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /** Human shell scale, shrinking as growth advances. */
    public static float humanScale(float elapsedTicks) {
        return 1F - growth(elapsedTicks);
    }

    /**
     * Emergence phase 0 to 4, with boundaries at ticks 20, 48, 80 and 100.
     */
    public static int phase(float elapsedTicks) {
        return elapsedTicks < 20 ? 0 : elapsedTicks < 48 ? 1 : elapsedTicks < 80 ? 2
                : elapsedTicks < 100 ? 3 : 4;
    }

    public String anatomy() {
        // Each supported pathway maps to one anatomy name; the default branch throws if PATHWAYS
        // holds a pathway not listed here.
        return switch (pathway) {
            case "sun" -> "broken_solar_wheel";
            case "visionary" -> "many_eyed_crown";
            case "hanged_man" -> "grazing_maw";
            case "darkness" -> "night_mantle";
            case "death" -> "ribbed_ferryman";
            case "fool" -> "threaded_mask";
            case "error" -> "clock_parasite";
            case "door" -> "threshold_frame";
            case "tyrant" -> "abyssal_crest";
            case "white_tower" -> "fractured_archive";
            case "twilight_giant" -> "fallen_bulwark";
            case "red_priest" -> "war_furnace";
            case "demoness" -> "mirror_brood";
            case "hermit" -> "astral_observer";
            case "paragon" -> "living_engine";
            case "wheel_of_fortune" -> "ouroboros_wheel";
            case "justiciar" -> "chained_verdict";
            case "black_emperor" -> "crooked_throne";
            case "abyss" -> "horned_appetite";
            case "chained" -> "shackled_wraith";
            case "moon" -> "lunar_bloodwing";
            case "mother" -> "root_womb";
            default -> throw new IllegalStateException();
        };
    }
}
