/*
 * Pure geometry and clamping helpers for positions and velocities relative to an origin. They
 * cover the time of closest approach within a radius, whether motion has moved past the origin, a
 * capped step size and a fall-distance limit. Non-finite input yields NaN, false or 0 instead of
 * propagating.
 */
package br.com.dalnoren.server;

/** Small, side-effect-free mathematics. */
public final class ClownMath {
    private ClownMath() {}

    /** Time of closest approach to the origin along the motion when it lies within radius and maximumTicks; NaN otherwise. */
    public static double incomingTime(double x, double y, double z,
            double vx, double vy, double vz, double radius, double maximumTicks) {
        // This holds the squared speed, which is used both as the divisor and as the stillness
        // threshold.
        double speed = vx * vx + vy * vy + vz * vz;
        // Summing the inputs is a compact finiteness test, since a NaN or infinite term makes the
        // sum non-finite. A squared speed below 1e-4 means under 0.01 blocks per tick and counts
        // as not moving.
        if (!Double.isFinite(speed) || !Double.isFinite(x + y + z + radius + maximumTicks) || speed < 1.0E-4
                || radius <= 0 || maximumTicks <= 0) return Double.NaN;
        // This t minimizes the squared distance along the straight path. For example, x=10 with
        // vx=-1 and the other components zero gives t=10 and a closest point at the origin.
        double t = -(x * vx + y * vy + z * vz) / speed;
        // A negative t means the closest approach is already behind, because the motion leads away
        // from the origin.
        if (t < 0 || t > maximumTicks) return Double.NaN;
        double dx = x + vx * t;
        double dy = y + vy * t;
        double dz = z + vz * t;
        // Squared distance is compared with squared radius, which avoids a square root.
        return dx * dx + dy * dy + dz * dz <= radius * radius ? t : Double.NaN;
    }

    public static boolean passed(double x, double y, double z, double vx, double vy, double vz) {
        // A positive dot product of position and velocity means the motion now leads away from the
        // origin, so the closest point has passed.
        return Double.isFinite(x + y + z + vx + vy + vz) && x * vx + y * vy + z * vz > 0;
    }

    public static double step(double remaining) {
        // Clamps to the range 0 to 0.5, so 2.3 gives 0.5, -1 gives 0, and NaN or infinity gives 0.
        return Double.isFinite(remaining) ? Math.max(0, Math.min(.5, remaining)) : 0;
    }

    /**
     * Only finite distances from 0 to 8 inclusive count, so 8.0 passes and 8.01 fails.
     */
    public static boolean safeFall(double distance) { return Double.isFinite(distance) && distance >= 0 && distance <= 8; }
}
