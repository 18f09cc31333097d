package br.com.dalnoren.client;

import br.com.dalnoren.revamp.SurfacePortals;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class PortalProjection {
    /**
     * Oblique near-plane clipping: replaces the projection's near plane with the plane of the exit
     * aperture, offset slightly. Falls back to an unchanged copy when the plane is degenerate.
     */
    public static Matrix4f clip(Matrix4f projection, Matrix4f rotation, Vec3 eye, SurfacePortals.Aperture exit) {
        Vec3 n = exit.normal().getUnitVec3();
        Vector4f plane = new Vector4f((float) n.x, (float) n.y, (float) n.z,
                (float) eye.subtract(exit.center()).dot(n) - 0.005F);
        // Planes transform by the inverse transpose, which carries the plane into view space.
        new Matrix4f(rotation).invert().transpose().transform(plane);
        // q is the clip-space corner in the plane's direction, taken back into view space.
        Vector4f q = new Vector4f(Math.copySign(1, plane.x), Math.copySign(1, plane.y), 0, 1);
        new Matrix4f(projection).invert().transform(q);
        float dot = plane.dot(q);
        if (Math.abs(dot) < 1.0E-5 || !Float.isFinite(dot)) return new Matrix4f(projection);
        plane.mul(1 / dot);
        Matrix4f out = new Matrix4f(projection);
        // JOML names are column then row. This rewrites only the depth row, from the w row minus
        // the scaled plane.
        out.m02(out.m03() - plane.x).m12(out.m13() - plane.y)
                .m22(out.m23() - plane.z).m32(out.m33() - plane.w);
        return out;
    }

    private PortalProjection() {}
}
