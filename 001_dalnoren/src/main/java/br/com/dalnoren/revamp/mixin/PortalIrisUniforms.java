/*
 * Hooks the end of Iris's CommonUniforms.addNonDynamicUniforms and hands its uniform holder to
 * PortalIrisBridge. This makes the portal clipping uniforms register at the same time as Iris's
 * common set. The target is pseudo, so nothing applies when Iris is absent.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.PortalIrisBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Registers the portal clipping uniforms alongside Iris's common uniforms.
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
public class PortalIrisUniforms {

    @Inject(method = "addNonDynamicUniforms", at = @At("TAIL"))
    private static void lotm$clip(@Coerce final Object uniforms,
            @Coerce final Object region,
            @Coerce final Object textures,
            @Coerce final Object counter,
            final CallbackInfo ci) {
        // Only the first argument is used; the others are declared just to match the target
        // signature.
        PortalIrisBridge.uniforms(uniforms);
    }
}
