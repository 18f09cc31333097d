/*
 * Computes four control points for one tentacle in model space from its index, time, attack frame
 * and combo, and rotates local points into world space by yaw.
 */
package br.com.dalnoren.revamp;

import net.minecraft.world.phys.Vec3;

public final class AbyssalGeometry {
    /** Pure model-local control points of one tentacle. */
    public static Vec3[] tentacle(int i, double time, int attack, int combo, boolean swimming) {
        double side = (i % 2 == 0 ? -1.0 : 1.0);
        // Even indices swing left and odd right, while pairs widen the angle: i=0 gives -0.65, i=2
        // gives -1.40.
        double angle = side * (0.65 + (i / 2) * 0.75);
        double reach = 3.7 + Math.sin(time * 0.11 + i) * 0.3;
        Vec3 root = new Vec3(side * 0.7, 2.3, ((i / 2) - 1) * 0.6);
        Vec3 tip = new Vec3(Math.sin(angle) * reach, 0.45 + Math.sin(time * 0.10 + i) * 0.3, Math.cos(angle) * reach);
        if (swimming) tip = new Vec3(side * (1.5 + i * 0.12), 1.8 + Math.sin(time * 0.20 + i) * 0.6, -3.5);
        // Attack frames 0 to 14 move the first two tentacles, or four in combo 2.
        if (attack >= 0 && attack <= 14 && (i < 2 || (combo == 2 && i < 4))) {
            double t = Math.clamp(attack / 14.0, 0.0, 1.0);
            // Sweeps from -1.15 to 1.15 radians over the attack, mirrored when combo is 0.
            double a = (combo == 0 ? -1 : 1) * (-1.15 + t * 2.30);
            if (combo == 1) tip = new Vec3(side * 0.25, 1.0 + Math.sin(Math.PI * t) * 5.0, 2.0 + t * 4.5);
            else tip = new Vec3(Math.sin(a) * 6.1, 1.2 + Math.sin(t * Math.PI) * 0.4, Math.cos(a) * 6.1);
            if (combo == 2 && i >= 2) tip = new Vec3(Math.sin(-a) * 5.8, 1.2, Math.cos(-a) * 5.8);
        }
        Vec3 bend = root.lerp(tip, 0.48).add(0, 0.55 + Math.sin(time * 0.10 + i) * 0.15, 0);
        return new Vec3[]{root, root.lerp(bend, 0.7), bend.lerp(tip, 0.45), tip};
    }
    public static Vec3 world(Vec3 local, Vec3 origin, float yaw) {
        return origin.add(local.yRot((float) -Math.toRadians(yaw)));
    }
    private AbyssalGeometry() {}
}
