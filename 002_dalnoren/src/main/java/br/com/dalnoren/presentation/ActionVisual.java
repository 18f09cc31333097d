/*
 * Immutable description of one visual action as sent between server and client. The canonical
 * constructor rejects out-of-range data, so any instance that exists is already bounded. Points
 * must be finite and within 30,000,000 horizontally and 4096 vertically. The record also requires
 * a namespaced dimension id of at most 160 characters, a sample tick not before the start tick, a
 * 24-bit colour, and endpoints no more than 128 blocks apart. The static phase helpers are shared
 * with ActionAudio and ActionGeometry.
 */
package br.com.dalnoren.presentation;

import java.util.UUID;

/**
 * Server-authored, spatial and bounded visual action state.
 */
public record ActionVisual(
        long id,
        int revision,
        UUID caster,
        String dimension,
        Profile profile,
        long startedTick,
        long sampleTick,
        Point from,
        Point to,
        int rgb
) {
    public enum Profile { QUIET, PROJECTILE, THREAD, WARD, READING, RITUAL, HEAL, IMPACT }

    /** Finite virtual-stage coordinate. */
    public record Point(double x, double y, double z) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
                    || Math.abs(y) > 4096) throw new IllegalArgumentException("invalid_visual_point");
        }
        /**
         * Linear interpolation with t not clamped. Values outside 0..1 extrapolate, and the
         * constructor throws if the result leaves the allowed range.
         */
        public Point lerp(Point other, double t) {
            return new Point(x + (other.x - x) * t, y + (other.y - y) * t, z + (other.z - z) * t);
        }
        /**
         * Squared distance, compared against 128 squared so no square root is needed.
         */
        public double distanceSquared(Point p) {
            double a = x - p.x, b = y - p.y, c = z - p.z;
            return a * a + b * b + c * c;
        }
    }

    public ActionVisual {
        // Dimension must look like namespace:path in lowercase letters, digits and _ . - (plus /
        // in the path), for example minecraft:overworld.
        if (id < 0 || revision < 0 || caster == null || dimension == null
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || dimension.length() > 160
                || profile == null || startedTick < 0 || sampleTick < startedTick
                || from == null || to == null || rgb < 0 || rgb > 0xFFFFFF
                || from.distanceSquared(to) > 128.0 * 128.0) throw new IllegalArgumentException("invalid_action_visual");
    }

    /**
     * Smallest valid instance: a QUIET action from the origin to itself with a zero UUID.
     */
    public static ActionVisual fixture() {
        return new ActionVisual(0, 0, new UUID(0, 0), "minecraft:overworld", Profile.QUIET, 0, 0,
                new Point(0, 0, 0), new Point(0, 0, 0), 0xFFFFFF);
    }

    /** Reading and quiet visuals are private to the caster. */
    public boolean privateOnly() { return profile == Profile.READING || profile == Profile.QUIET; }
    /**
     * cast, travel, link and ward are the phases treated as ongoing. Any other string, including
     * unknown phases, is not persistent.
     */
    public static boolean persistent(String phase) {
        return phase.equals("cast") || phase.equals("travel") || phase.equals("link") || phase.equals("ward");
    }
    public static boolean terminal(String phase) { return phase.equals("cancel") || phase.equals("end"); }
}
