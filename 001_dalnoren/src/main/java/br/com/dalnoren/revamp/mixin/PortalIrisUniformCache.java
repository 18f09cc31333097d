package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.PortalIrisBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// ProgramUniforms skips updates within the same frame; a change of portal
// view generation resets that cache so uniforms are pushed again.
@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramUniforms", remap = false)
public class PortalIrisUniformCache {

    @Shadow private int lastFrame;

    /**
     * Starts at -1, so any other generation resets the cache on the first update.
     */
    @Unique private long lotm$view = -1L;

    @Inject(method = "update", at = @At("HEAD"))
    private void lotm$refreshView(final CallbackInfo ci) {
        final long generation = PortalIrisBridge.generation();
        if (lotm$view != generation) {
            // Makes the same-frame check miss once, so uniforms are pushed again within the
            // current frame.
            lastFrame = -1;
            lotm$view = generation;
        }
    }
}
