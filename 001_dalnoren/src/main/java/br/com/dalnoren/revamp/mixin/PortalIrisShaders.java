/*
 * Post-processes shader sources that Iris has already patched, through a pseudo mixin on Iris's
 * TransformPatcher. The mixin is applied only when that class is present. When Sodium terrain
 * patching or vanilla program patching returns, the resulting source map is replaced by
 * PortalShaderClipping.transform. That method receives the map and the original source, plus true
 * for terrain and false for vanilla programs. The other parameters only match the target
 * signatures; @Coerce lets Iris's own types appear as Object.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.PortalShaderClipping;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.transform.TransformPatcher", remap = false)
public class PortalIrisShaders {
    @Inject(method = "patchSodium", at = @At("RETURN"), cancellable = true)
    private static void lotm$terrain(final String source, final String attributes,
            final String terrain, final String tessControl,
            final String tessEvaluation, final String geometry,
            @Coerce final Object transform,
            final Object2ObjectMap<?, ?> identity, final Set<String> texture,
            final boolean shadow,
            final CallbackInfoReturnable<Map<?, String>> reply) {
        // Shadow-pass terrain shaders keep Iris's output as it is; only non-shadow terrain goes
        // through the clipping transform.
        if (!shadow) {
            // The raw Map cast drops the wildcard key type so that Iris's result can be passed in
            // and set back.
            reply.setReturnValue(PortalShaderClipping.transform(
                    (Map) reply.getReturnValue(), source, true));
        }
    }

    @Inject(method = "patchVanilla", at = @At("RETURN"), cancellable = true)
    private static void lotm$objects(final String source, final String attributes,
            final String geometry, final String tessControl,
            final String tessEvaluation, final String reserved,
            @Coerce final Object transform, final boolean fullbright,
            final boolean main, final boolean generateTangents,
            @Coerce final Object entityData,
            final Object2ObjectMap<?, ?> identity, final Set<String> texture,
            final CallbackInfoReturnable<Map<?, String>> reply) {
        // Vanilla programs have no shadow check here, so every patched vanilla source goes through
        // the transform.
        reply.setReturnValue(PortalShaderClipping.transform(
                (Map) reply.getReturnValue(), source, false));
    }
}
