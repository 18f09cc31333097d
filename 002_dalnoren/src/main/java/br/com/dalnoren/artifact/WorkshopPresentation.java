/*
 * Computes the offsets of the workshop's three orbiting particle points from the remaining ticks,
 * plus the screen panel width.
 */
package br.com.dalnoren.artifact;

import java.util.ArrayList;
import java.util.List;

public final class WorkshopPresentation {
    public record Point(double x, double y, double z) {}

    public static List<Point> rails(int remaining) {
        // Progress runs from 0 to 1 as remaining falls. At remaining 120, progress is 0.5, radius
        // 0.26 and angle 4π; the three points sit 120° apart and bob between heights 0.03 and
        // 0.17.
        double progress = 1D - Math.clamp(remaining, 0, ArtifactWorkshopMenu.DURATION)
                / (double) ArtifactWorkshopMenu.DURATION;
        double radius = 0.40D * (1D - progress) + 0.06D;
        double angle = progress * Math.PI * 8D;
        ArrayList<Point> points = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            double a = angle + i * Math.PI * 2D / 3D;
            points.add(new Point(Math.cos(a) * radius,
                    0.10D + Math.sin(a * 2D) * 0.07D,
                    Math.sin(a) * radius));
        }
        return List.copyOf(points);
    }

    public static int panelWidth(int viewport) {
        // 390 pixels from a 414-pixel viewport up, otherwise 230.
        return viewport >= 414 ? 390 : 230;
    }

    private WorkshopPresentation() {}
}
