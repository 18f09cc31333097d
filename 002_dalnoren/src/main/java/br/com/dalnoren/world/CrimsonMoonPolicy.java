package br.com.dalnoren.world;

/** Pure Minecraft-time policy. */
public final class CrimsonMoonPolicy {
    public static final int START = 13_000;
    public static final int END = 23_000;

    /**
     * floorDiv keeps negative clocks on the earlier night. 23_778_000 gives night 990.
     */
    public static long night(long clockTime) { return Math.floorDiv(clockTime, 24_000L); }
    public static boolean nightTime(long clockTime) {
        // The night window is [13000, 23000) of each 24000-tick day.
        long t = Math.floorMod(clockTime, 24_000L);
        return t >= START && t < END;
    }
    /** Uses a stable 70 salt and the world seed; calendar time is never consulted. */
    public static boolean roll(long worldSeed, long night, int percent) {
        int chance = Math.clamp(percent, 0, 100);
        long value = WorldRules.mix(worldSeed ^ 0x4352494D534F4E4CL, night, 70L);
        // floorMod keeps the value in 0..99, so 100 always passes and 0 never does.
        return Math.floorMod(value, 100L) < chance;
    }
    /** Smoothstep ramp over the first and last 200 ticks of the night. */
    public static float strength(long clockTime) {
        if (!nightTime(clockTime)) return 0F;
        long t = Math.floorMod(clockTime, 24_000L);
        float edge = (float)Math.min(1D, Math.min((t - START) / 200D, (END - t) / 200D));
        // For t = 13050: edge = 0.25, giving 0.15625.
        return edge * edge * (3F - 2F * edge);
    }
    /**
     * The multiply is done in long so it cannot overflow. Negative input gives 0, and the result
     * is capped at one billion.
     */
    public static int credits(int authoritative, int actMultiplier) { return (int)Math.min(1_000_000_000L, Math.max(0L, authoritative) * Math.clamp(actMultiplier, 1, 4)); }
    private CrimsonMoonPolicy() {}
}
