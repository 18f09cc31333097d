/*
 * Hooks the level renderer so that portal views are drawn first, each one as a nested call to
 * render with a different camera. SurfacePortalRendering.after then runs when the main render
 * ends. While a secondary view is rendering, the camera reposition, section compilation and
 * occlusion-graph update are all skipped. As a result, the nested passes reuse the main view's
 * section state instead of replacing it.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.SurfacePortalRendering;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.ChunkLoadingRenderState;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class PortalWorldRendering {
    /**
     * The portal pass runs before the main level render, with the same allocator, camera and fog;
     * each portal view is drawn by a nested render of this renderer.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void lotm$views(GraphicsResourceAllocator allocator, boolean renderBlockOutline,
                            CameraRenderState camera, GpuBufferSlice fog, Vector4f fogColor,
                            boolean renderSky, boolean profiler, CallbackInfo ci) {
        // The nested render passes false for block outline and profiler, while allocator, fog and
        // sky come from the outer call.
        SurfacePortalRendering.before((LevelRenderer) (Object) this, allocator, camera, fog, fogColor, renderSky,
                view -> ((LevelRenderer) (Object) this).render(allocator, false, view, fog, fogColor, renderSky, false));
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void lotm$surfaces(GraphicsResourceAllocator allocator, boolean renderBlockOutline,
                               CameraRenderState camera, GpuBufferSlice fog, Vector4f fogColor,
                               boolean renderSky, boolean profiler, CallbackInfo ci) {
        // Runs at RETURN, so it always happens after the main scene has finished drawing.
        SurfacePortalRendering.after(camera);
    }

    /**
     * Cancelling both methods during a secondary pass keeps the main camera's section origin and
     * compile queue unchanged.
     */
    @Inject(method = {"repositionCamera", "compileSections"}, at = @At("HEAD"), cancellable = true)
    private void lotm$keepMainView(CameraRenderState camera, CallbackInfo ci) {
        if (SurfacePortalRendering.secondary()) ci.cancel();
    }

    @WrapOperation(method = "render", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/client/renderer/SectionOcclusionGraph;update(Lnet/minecraft/client/renderer/state/level/CameraRenderState;ILnet/minecraft/client/renderer/state/level/ChunkLoadingRenderState;)V"))
    private void lotm$keepMainOcclusion(SectionOcclusionGraph graph, CameraRenderState camera, int viewDistance,
                                       ChunkLoadingRenderState chunks, Operation<Void> original) {
        // When secondary, the occlusion graph is left as the main view built it.
        if (!SurfacePortalRendering.secondary()) original.call(graph, camera, viewDistance, chunks);
    }
}
