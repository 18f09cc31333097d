/*
 * Defines integer rules for a blood reservoir capped at 12: clamping, meal gain and when passive
 * recovery may run.
 */
package br.com.dalnoren.revamp;

/** Pure blood reservoir and recovery rules. */
public final class SanguinePolicy {
    public static final int CAPACITY = 12;
    public static final int MEAL_GAIN = 2;
    public static final int HEAL_BLOOD = 1;
    public static final int RECOVERY_WAIT = 80;
    public static final int RECOVERY_INTERVAL = 360;
    public static final int PULSE_INTERVAL = 40;

    public static int reserve(int value) { return Math.clamp(value, 0, CAPACITY); }
    /**
     * Example: 11 becomes 12 because of the cap, and -3 is clamped to 0, then rises to 2.
     */
    public static int fed(int value) { return Math.min(CAPACITY, reserve(value) + MEAL_GAIN); }

    public static boolean recovery(float health, float maxHealth, int food, int blood, long sinceHit) {
        // Recovery requires finite health that is above zero and below maximum, food above 6, at
        // least 4 clamped blood and at least RECOVERY_WAIT since the last hit.
        return Float.isFinite(health) && Float.isFinite(maxHealth) && health > 0 && health < maxHealth
                && food > 6 && reserve(blood) >= 4 && sinceHit >= RECOVERY_WAIT;
    }

    public static boolean mode(int value) { return value == 1; }

    private SanguinePolicy() {}
}
