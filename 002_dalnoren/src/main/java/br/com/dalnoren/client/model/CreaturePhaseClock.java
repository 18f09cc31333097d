/*
 * Turns phase timing into clip positions. elapsed rebuilds the ticks since a 24-bit start stamp,
 * and clipMillis maps elapsed ticks onto a clip length.
 */
package br.com.dalnoren.client.model;

public final class CreaturePhaseClock {
    public static final int MASK = 0xFFFFFF;

    private CreaturePhaseClock() {
    }

    public static float elapsed(long gameTime, int started, float partial) {
        // Start tick is stored in 24 bits; take the signed wrapped difference.
        int delta = (int) ((gameTime - (started & MASK) + 0x800000L) & MASK) - 0x800000;
        // A negative delta counts as 0. The partial tick is clamped to 0–1, and non-finite values
        // count as 0.
        return Math.max(0, delta) + Math.clamp(Float.isFinite(partial) ? partial : 0.0F, 0.0F, 1.0F);
    }

    public static long clipMillis(float elapsedTicks, int serverDurationTicks, float clipSeconds) {
        if (serverDurationTicks <= 0 || !Float.isFinite(clipSeconds) || clipSeconds <= 0.0F) return 0L;
        float elapsed = Float.isFinite(elapsedTicks) ? Math.max(0.0F, elapsedTicks) : 0.0F;
        // Example: 5 of 10 ticks on a 1.2 s clip gives 600 ms.
        float progress = Math.clamp(elapsed / serverDurationTicks, 0.0F, 1.0F);
        return Math.round(progress * clipSeconds * 1000.0F);
    }
}
