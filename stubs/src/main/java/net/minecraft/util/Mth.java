// Stand-in for Minecraft's Mth: only what this mod calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180F;
    public static final float RAD_TO_DEG = 180F / PI;

    private Mth() {}

    /**
     * This stub computes sine and cosine exactly with Math, unlike Minecraft, which reads them
     * from a 65536-entry lookup table, so results here can differ slightly from the game's.
     */
    public static float sin(double v) { return (float) Math.sin(v); }
    public static float cos(double v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static int sign(double v) { return v == 0 ? 0 : v > 0 ? 1 : -1; }
    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }
    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }
    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static int square(int v) { return v * v; }
    public static double lengthSquared(double x, double y) { return x * x + y * y; }
    public static double length(double x, double y) { return Math.sqrt(x * x + y * y); }
    public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }
    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
    public static boolean equal(float a, float b) { return Math.abs(b - a) < 1.0E-5F; }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < 1.0E-5F; }
    /**
     * This stub hands straight to Math.atan2, unlike Minecraft's Mth.atan2, which uses its own
     * table-based approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int wrapDegrees(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float wrapDegrees(float deg) {
        float d = deg % 360F;
        if (d >= 180F) d -= 360F;
        if (d < -180F) d += 360F;
        return d;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360D;
        if (d >= 180D) d -= 360D;
        if (d < -180D) d += 360D;
        return d;
    }

    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }
    public static float rotLerpRad(float delta, float start, float end) {
        float d = end - start;
        while (d < -PI) d += 2 * PI;
        while (d >= PI) d -= 2 * PI;
        return start + delta * d;
    }
    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
    public static int lerpInt(float delta, int start, int end) { return start + floor(delta * (end - start)); }
    public static float inverseLerp(float v, float start, float end) { return (v - start) / (end - start); }
    public static double inverseLerp(double v, double start, double end) { return (v - start) / (end - start); }
    public static double clampedLerp(double start, double end, double delta) { return delta < 0 ? start : delta > 1 ? end : lerp(delta, start, end); }
    public static float clampedLerp(float start, float end, float delta) { return delta < 0 ? start : delta > 1 ? end : lerp(delta, start, end); }
    public static double map(double v, double fromMin, double fromMax, double toMin, double toMax) { return lerp(inverseLerp(v, fromMin, fromMax), toMin, toMax); }
    public static float approach(float v, float target, float step) { step = Math.abs(step); return v < target ? clamp(v + step, v, target) : clamp(v - step, target, v); }
    public static float approachDegrees(float v, float target, float step) { float d = degreesDifference(v, target); return approach(v, v + d, step); }
    public static int nextInt(RandomSource random, int min, int max) { return min >= max ? min : random.nextInt(max - min + 1) + min; }
    public static float nextFloat(RandomSource random, float min, float max) { return min >= max ? min : random.nextFloat() * (max - min) + min; }
    public static double nextDouble(RandomSource random, double min, double max) { return min >= max ? min : random.nextDouble() * (max - min) + min; }
    public static int hsvToRgb(float h, float s, float v) {
        int i = (int) (h * 6.0F) % 6;
        float f = h * 6.0F - (float) Math.floor(h * 6.0F);
        float p = v * (1.0F - s), q = v * (1.0F - f * s), t = v * (1.0F - (1.0F - f) * s);
        return switch (i < 0 ? i + 6 : i) {
            case 0 -> color(v, t, p);
            case 1 -> color(q, v, p);
            case 2 -> color(p, v, t);
            case 3 -> color(p, q, v);
            case 4 -> color(t, p, v);
            default -> color(v, p, q);
        };
    }
    public static int color(float r, float g, float b) { return (Math.round(r * 255) & 0xFF) << 16 | (Math.round(g * 255) & 0xFF) << 8 | (Math.round(b * 255) & 0xFF); }
}
