/*
 * Wires SurfacePortalRendering into the frame of GameRenderer. Before render calls renderLevel,
 * the portal system gets the camera render state and a callback that runs renderLevel again for
 * each extra view. While such a secondary view is being drawn, the redirected render target and
 * camera replace the main ones, and the 3D hand pass is skipped. In the primary pass, the
 * LevelRenderer.render wrapper calls after once the world is drawn. It then always calls endFrame.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.SurfacePortalRendering;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class PortalRenderTarget {

    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel()V"))
    private void lotm$prepareViews(GameRenderer renderer, Operation<Void> original) {
        Minecraft minecraft = Minecraft.getInstance();
        // The lambda ignores its portal argument and reruns renderLevel. Each nested pass
        // therefore also goes through lotm$sequentialViews and the target and camera hooks below.
        SurfacePortalRendering.before(minecraft.levelRenderer, null,
                minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState,
                null, null, true, portal -> minecraft.gameRenderer.renderLevel());
        // The player's own view is rendered only after before has returned, so the portal views
        // are prepared first.
        original.call(renderer);
    }

    @WrapOperation(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;render("
                    + "Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;"
                    + "ZLnet/minecraft/client/renderer/state/level/CameraRenderState;"
                    + "Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"
                    + "Lorg/joml/Vector4f;ZZ)V"))
    private void lotm$sequentialViews(LevelRenderer renderer,
            GraphicsResourceAllocator allocator, boolean frustum,
            CameraRenderState camera, GpuBufferSlice fog, Vector4f sky,
            boolean weatherFog, boolean solidX, Operation<Void> original) {
        // In a nested portal pass the world is simply drawn. The after and endFrame calls are left
        // to the primary pass, so a portal view never ends the frame.
        if (SurfacePortalRendering.secondary()) {
            original.call(renderer, allocator, frustum, camera, fog, sky,
                    weatherFog, solidX);
            return;
        }
        try {
            original.call(renderer, allocator, frustum, camera, fog, sky,
                    weatherFog, solidX);
            // The after call runs only if the main render returns normally. The endFrame call in
            // finally runs even when the render throws.
            SurfacePortalRendering.after(camera);
        } finally {
            SurfacePortalRendering.endFrame();
        }
    }

    @Inject(method = "render3dHud", at = @At("HEAD"), cancellable = true)
    private void lotm$skipViewHand(CameraRenderState camera,
            PlayerRenderState player, OptionsRenderState options,
            boolean lowerHand, CallbackInfo ci) {
        // Cancelling here drops the first-person hand and HUD items from portal views.
        if (SurfacePortalRendering.secondary()) ci.cancel();
    }

    @Inject(method = "mainRenderTarget", at = @At("HEAD"), cancellable = true)
    private void lotm$portalTarget(CallbackInfoReturnable<RenderTarget> ci) {
        RenderTarget target = SurfacePortalRendering.target();
        // A null target falls through to the vanilla main target. A null camera below does the
        // same for the vanilla camera.
        if (target != null) ci.setReturnValue(target);
    }

    @Inject(method = "mainCamera", at = @At("HEAD"), cancellable = true)
    private void lotm$portalCamera(CallbackInfoReturnable<Camera> ci) {
        Camera camera = SurfacePortalRendering.camera();
        if (camera != null) ci.setReturnValue(camera);
    }
}
