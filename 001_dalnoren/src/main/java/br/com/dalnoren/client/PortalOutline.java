/*
 * Generates outline points in an aperture's plane: a 0.92 by 1.92 rectangle with 4 or 8 points per
 * edge, plus four points on an ellipse that turn once every 120 ticks.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.SurfacePortals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class PortalOutline {
    static List<Vec3> points(SurfacePortals.Aperture aperture, long tick, boolean reduced) {
        int sides=reduced?4:8; ArrayList<Vec3> result=new ArrayList<>(sides*4+4);
        // A 0.035 offset along the normal keeps the points just in front of the surface.
        Vec3 center=aperture.center().add(aperture.normal().getUnitVec3().scale(.035));
        for (int i=0;i<sides;i++) {
            double a=(double)i/sides;
            add(result,aperture,center,-.46+.92*a,-.96); add(result,aperture,center,.46,-.96+1.92*a);
            add(result,aperture,center,.46-.92*a,.96); add(result,aperture,center,-.46,.96-1.92*a);
        }
        // floorMod keeps the phase in 0..119 even for negative ticks; for example, tick 30 gives
        // an offset of π/2, a quarter turn.
        double offset=Math.floorMod(tick,120)*Math.PI/60.0;
        for (int i=0;i<4;i++) {
            double angle=offset+i*Math.PI/2.0; add(result,aperture,center,.26*Math.cos(angle),.68*Math.sin(angle));
        }
        return List.copyOf(result);
    }
    private static void add(List<Vec3> result, SurfacePortals.Aperture a, Vec3 center, double x, double y) {
        result.add(center.add(a.right().scale(x)).add(a.up().scale(y)));
    }
    private PortalOutline() {}
}
