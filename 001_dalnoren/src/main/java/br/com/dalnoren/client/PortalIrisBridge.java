/*
 * Connects the portal renderer to Iris through reflection. It reports whether a shader pack is in
 * use, keeps a view-space clip plane for the current portal view, and registers a per-frame
 * lotmPortalClip uniform that reads it. begin and end bump generation so callers can tell the
 * plane changed.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.SurfacePortals;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class PortalIrisBridge {
    private static final Vector4f PLANE=new Vector4f();
    private static Method packInUse, uniform; private static Object perFrame; private static long generation;

    public static long generation() {return generation;}
    public static boolean shaders() {
        if (!PortalRenderPolicy.loaded("iris")) return false;
        try { if (packInUse==null) packInUse=Class.forName("net.irisshaders.iris.Iris").getMethod("isPackInUseQuick");
            return (Boolean)packInUse.invoke(null); } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Iris shader status API",exception);
        }
    }
    public static void begin(CameraRenderState camera, SurfacePortals.Aperture exit) {
        generation++; Vec3 n=exit.normal().getUnitVec3();
        // For a camera-relative point p, dot(PLANE,(p,1)) is its signed distance from the exit
        // plane plus 0.01. The inverse-transpose of the view rotation carries the plane into view
        // space.
        PLANE.set((float)n.x,(float)n.y,(float)n.z,(float)camera.pos.subtract(exit.center()).dot(n)+.01F);
        new Matrix4f(camera.viewRotationMatrix).invert().transpose().transform(PLANE);
    }
    /**
     * (0,0,0,1) gives every vertex a distance of 1, so nothing is clipped outside a portal view.
     */
    public static void end() {PLANE.set(0,0,0,1); generation++;}

    public static void uniforms(Object holder) {
        try { if (uniform==null) { Class<?> f=Class.forName("net.irisshaders.iris.gl.uniform.UniformUpdateFrequency");
            perFrame=f.getField("PER_FRAME").get(null);
            uniform=Class.forName("net.irisshaders.iris.gl.uniform.UniformHolder").getMethod(
                    "uniform4f",f,String.class,Supplier.class); }
            // The supplier copies PLANE on each update, so shaders see the current plane rather
            // than the one present at registration.
            uniform.invoke(holder,perFrame,"lotmPortalClip",(Supplier<Vector4f>)()->new Vector4f(PLANE));
        } catch(ReflectiveOperationException e){throw new IllegalStateException("Iris portal clip uniform API",e);}
    }
    private PortalIrisBridge() {}
}
