package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.PortalIrisBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// When the portal view generation changes, the stored depth texture id is
// marked stale so Iris reconnects its Distant Horizons textures.
@Pseudo
@Mixin(targets = "net.irisshaders.iris.compat.dh.DHCompatInternal", remap = false)
public class PortalIrisDistantDepth {

    @Shadow private int storedDepthTex;

    /**
     * Starts at 0, so nothing is reset until the bridge reports a generation other than 0.
     */
    @Unique private long lotm$viewGeneration;

    /**
     * Runs at HEAD so the reset takes effect in the same reconnect call.
     */
    @Inject(method = "reconnectDHTextures", at = @At("HEAD"))
    private void lotm$reconnectViewDepth(final int depth, final CallbackInfo ci) {
        final long generation = PortalIrisBridge.generation();
        if (lotm$viewGeneration != generation) {
            lotm$viewGeneration = generation;
            // -1 marks the stored id stale, as the class comment describes.
            storedDepthTex = -1;
        }
    }
}
