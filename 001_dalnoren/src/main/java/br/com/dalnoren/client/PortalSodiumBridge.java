/*
 * Points Sodium's terrain setup at a given camera state through reflection. It overwrites the
 * projection matrix Sodium keeps on the game renderer, builds a Sodium frustum and viewport from
 * the state, and calls setupTerrain with them. The reflected members are resolved once and cached.
 * A missing class or signature surfaces as an IllegalStateException.
 */
package br.com.dalnoren.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3d;

final class PortalSodiumBridge {
    private record Api(Method renderer, Method projection, Method fog, Method setup,
                       Constructor<?> frustum, Constructor<?> viewport) {}
    /**
     * Stays null until every lookup succeeds, so a failed lookup is retried on the next call.
     */
    private static Api api;

    private static Api api() throws ReflectiveOperationException {
        if (api!=null) return api;
        Class<?> storage=Class.forName("net.caffeinemc.mods.sodium.client.util.GameRendererStorage");
        Class<?> renderer=Class.forName("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer");
        Class<?> viewport=Class.forName("net.caffeinemc.mods.sodium.client.render.viewport.Viewport");
        Class<?> frustum=Class.forName("net.caffeinemc.mods.sodium.client.render.viewport.frustum.Frustum");
        Class<?> simpleFrustum=Class.forName("net.caffeinemc.mods.sodium.client.render.viewport.frustum.SimpleFrustum");
        Class<?> fog=Class.forName("net.caffeinemc.mods.sodium.client.util.FogParameters");
        api=new Api(renderer.getMethod("instance"),storage.getMethod("sodium$getProjectionMatrix"),
                storage.getMethod("sodium$getFogParameters"),
                renderer.getMethod("setupTerrain",Camera.class,viewport,fog,boolean.class,boolean.class,Matrix4f.class),
                simpleFrustum.getConstructor(FrustumIntersection.class),
                viewport.getConstructor(frustum,Vector3d.class));
        return api;
    }

    static void prepare(Camera camera, CameraRenderState state, boolean portal) {
        if (!PortalRenderPolicy.loaded("sodium")) return;
        try {
            Api a=api(); GameRenderer gr=Minecraft.getInstance().gameRenderer;
            ((Matrix4f)a.projection.invoke(gr)).set(state.projectionMatrix);
            // The projection times view-rotation product drives both culling and setupTerrain; the
            // position goes to the viewport separately because the view matrix carries rotation
            // only.
            Matrix4f view=new Matrix4f(state.projectionMatrix).mul(state.viewRotationMatrix);
            Object frustum=a.frustum.newInstance(new FrustumIntersection(view));
            Vec3 pos=state.pos; Object viewport=a.viewport.newInstance(frustum,new Vector3d(pos.x,pos.y,pos.z));
            // The first flag is true only for a non-portal view of a non-spectator player.
            a.setup.invoke(a.renderer.invoke(null),camera,viewport,a.fog.invoke(gr),
                    !portal && !Minecraft.getInstance().player.isSpectator(),false,view);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("LotM portal: incompatible Sodium camera API", exception);
        }
    }
    private PortalSodiumBridge() {}
}
