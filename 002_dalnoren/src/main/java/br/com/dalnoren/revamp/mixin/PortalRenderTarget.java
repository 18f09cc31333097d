/*
 * Makes GameRenderer.mainRenderTarget return the portal target whenever SurfacePortalRendering
 * supplies one, so drawing during a portal view goes into it.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.SurfacePortalRendering;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class PortalRenderTarget {
    @Inject(method = "mainRenderTarget", at = @At("HEAD"), cancellable = true)
    private void lotm$portalTarget(CallbackInfoReturnable<RenderTarget> cir) {
        RenderTarget target = SurfacePortalRendering.target();
        // When the value is null the injection does nothing and the vanilla target is returned.
        if (target != null) cir.setReturnValue(target);
    }
}
