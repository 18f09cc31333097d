/*
 * Builds a Camera that mirrors a precomputed CameraRenderState, so renderer code that queries a
 * Camera sees the portal view's position, rotation, cull frustum, FOV and matrices rather than the
 * player's.
 */
package br.com.dalnoren.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;

final class PortalCamera extends Camera {
    private final CameraRenderState state;

    PortalCamera(CameraRenderState state) {
        this.state = state; Minecraft mc=Minecraft.getInstance();
        setLevel(mc.level); setEntity(mc.getCameraEntity()); update(mc.getDeltaTracker());
        // Position and rotation are set after update(), so the state's pose replaces whatever
        // update() derived from the camera entity; the attribute probe is then ticked at that same
        // position.
        setPosition(state.pos); setRotation(state.yRot,state.xRot); attributeProbe().tick(mc.level,state.pos);
    }
    @Override public boolean isInitialized() {return true;}
    @Override public boolean isDetached() {return true;}
    @Override public Frustum getCullFrustum() {return state.cullFrustum;}
    @Override public float getFov() {return state.hudFov;}
    @Override public Matrix4f getViewRotationMatrix(Matrix4f dest) {return dest.set(state.viewRotationMatrix);}
    @Override public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return dest.set(state.projectionMatrix).mul(state.viewRotationMatrix);
    }
}
