package br.com.dalnoren.revamp.mixin;

import com.mojang.renderpearl.api.textures.GpuTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// When a different depth texture is passed in, the cached depth buffer
// version is invalidated so Iris does not treat it as unchanged.
@Pseudo
@Mixin(targets = "net.irisshaders.iris.targets.RenderTargets", remap = false)
public class PortalIrisTargets {

    @Shadow private GpuTexture currentDepthTexture;

    @Shadow private int cachedDepthBufferVersion;

    @Inject(method = "resizeIfNeeded", at = @At("HEAD"))
    private void lotm$depthIdentity(final int version, final GpuTexture current,
            final int width, final int height, @Coerce final Object internal,
            @Coerce final Object renderScale,
            final CallbackInfoReturnable<Boolean> reply) {
        // This is a reference comparison: any other texture object counts, even one of the same
        // size.
        if (currentDepthTexture != current) {
            // ~version always differs from version (3 becomes -4). The cached version therefore
            // cannot match, and the depth buffer is treated as changed.
            cachedDepthBufferVersion = ~version;
        }
    }
}
