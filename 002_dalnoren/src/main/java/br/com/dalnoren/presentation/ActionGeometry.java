/*
 * Pure functions that turn visual state into lists of world-space points or a roll angle. They
 * read no game objects, so equal inputs always give equal outputs. Point counts drop when reduced
 * is set (24 to 8, 18 to 6, 2 to 6 down to 1). The profile and phase rules match ActionVisual and
 * ActionAudio, so quiet and terminal actions produce nothing here either.
 */
package br.com.dalnoren.presentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Pure 3D paths, signs and billboard orientation for the shared action language. */
public final class ActionGeometry {
    /** Deterministic closed rings. */
    public static List<ActionVisual.Point> signature(String art, ActionVisual.Point center, double radius,
                                                    long age, boolean reduced) {
        // Unknown art names return an empty list rather than failing.
        if (!Set.of("EYE", "SEED", "REBOUND").contains(art)) {
            return List.of();
        }
        ArrayList<ActionVisual.Point> points = new ArrayList<>();
        int n = reduced ? 8 : 24;
        // EYE draws a vertical ellipse 0.55 wide and 0.22 tall in the x-y plane and appends the
        // center as a final pupil point. It ignores both radius and age, so it never rotates.
        if (art.equals("EYE")) {
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2.0 / n;
                points.add(new ActionVisual.Point(center.x() + Math.cos(a) * 0.55,
                        center.y() + Math.sin(a) * 0.22, center.z()));
            }
            points.add(center);
            return List.copyOf(points);
        }
        // SEED and REBOUND draw a horizontal ring with radius clamped to 0..12. The ring turns
        // 0.01 rad per tick of age, so with 24 points it advances one point spacing (about 0.26
        // rad) every 26 ticks.
        double r = Math.clamp(radius, 0.0, 12.0);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2.0 / n + age * 0.01;
            points.add(new ActionVisual.Point(center.x() + Math.cos(a) * r,
                    center.y(), center.z() + Math.sin(a) * r));
        }
        return List.copyOf(points);
    }

    public static List<ActionVisual.Point> aura(String shape, ActionVisual.Point c, long age, boolean reduced) {
        // Points orbit at 0.025 rad per tick. halo, roots and any other shape use radii 0.48, 0.65
        // and 0.55. stars bob up to 0.3 and embers up to 0.18 vertically, while halo and other
        // shapes stay flat.
        int count = reduced ? 6 : 18;
        ArrayList<ActionVisual.Point> p = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2.0 / count + age * 0.025;
            double ring = shape.equals("halo") ? 0.48 : shape.equals("roots") ? 0.65 : 0.55;
            double y = shape.equals("halo") ? 0.0 : shape.equals("stars") ? Math.sin(a * 3 + age * 0.04) * 0.3
                : shape.equals("embers") ? Math.sin(a * 2 + age * 0.08) * 0.18 : 0.0;
            p.add(new ActionVisual.Point(c.x() + Math.cos(a) * ring, c.y() + y, c.z() + Math.sin(a) * ring));
        }
        return List.copyOf(p);
    }

    /** True camera roll so a symbol viewed obliquely cannot collapse into a line. */
    public static float billboardRoll(ActionVisual.Point center, ActionVisual.Point camera,
                                      ActionVisual.Point right, ActionVisual.Point up) {
        // Projects the center-to-camera vector onto the right and up axes and takes atan2(up,
        // right). For example, a camera straight along right gives 0 and one straight along up
        // gives pi/2. When both projections are near zero the angle is undefined, so 0 is
        // returned.
        double vx = camera.x() - center.x();
        double vy = camera.y() - center.y();
        double vz = camera.z() - center.z();
        double r = vx * right.x() + vy * right.y() + vz * right.z();
        double u = vx * up.x() + vy * up.y() + vz * up.z();
        return Math.abs(r) + Math.abs(u) < 1e-5 ? 0f : (float) Math.atan2(u, r);
    }

    public static List<ActionVisual.Point> samples(ActionVisual.Profile profile, String phase,
                                                   ActionVisual.Point from, ActionVisual.Point to,
                                                   long age, boolean reduced) {
        if (profile == ActionVisual.Profile.QUIET || ActionVisual.terminal(phase)) {
            return List.of();
        }
        // Counts are THREAD 6, PROJECTILE 4, WARD 3 and 2 otherwise, or 1 for every profile when
        // reduced.
        int count = reduced ? 1 : profile == ActionVisual.Profile.THREAD ? 6
                : profile == ActionVisual.Profile.WARD ? 3 : profile == ActionVisual.Profile.PROJECTILE ? 4 : 2;
        ArrayList<ActionVisual.Point> result = new ArrayList<>();
        boolean cast = phase.equals("cast");
        for (int i = 0; i < count; i++) {
            // t runs from 1/count to 1, so the last sample always sits at to and none sits at
            // from. For THREAD that is 1/6, 2/6, and so on up to 1.
            double t = (i + 1.0) / count;
            ActionVisual.Point p;
            // The cast phase ignores the profile and places every sample in a small cluster offset
            // from the caster, with a sine drift of up to 0.08.
            if (cast) {
                double drift = Math.sin(age * 0.18 + i) * 0.08;
                p = new ActionVisual.Point(from.x() + 0.28 + i * 0.035,
                        from.y() - 0.25 + drift, from.z() + 0.18);
            } else {
                p = switch (profile) {
                    case PROJECTILE -> (phase.equals("travel") ? from.lerp(to, t) : to);
                    case THREAD -> from.lerp(to, t);
                    // Spreads samples symmetrically around to. With 3 samples the offsets are
                    // -0.42, 0 and +0.42 on x.
                    case WARD -> new ActionVisual.Point(to.x() + (i - (count - 1) * 0.5) * 0.42,
                            to.y() + 0.12, to.z());
                    case READING -> new ActionVisual.Point(from.x(), from.y() + Math.sin(age * 0.15) * 0.04, from.z());
                    case IMPACT -> to;
                    // HEAL and RITUAL offset by i - 0.5, giving -0.5 and +0.5 spacing units for
                    // two samples. HEAL also rises to at most 0.25 above to after 10 ticks of age.
                    case HEAL -> new ActionVisual.Point(to.x() + (i - 0.5) * 0.18,
                            to.y() + Math.min(0.25, age * 0.025), to.z());
                    case RITUAL -> new ActionVisual.Point(from.x() + (i - 0.5) * 0.35, from.y() + 0.12, from.z());
                    default -> to;
                };
            }
            result.add(p);
        }
        return List.copyOf(result);
    }

    private ActionGeometry() {
    }
}
