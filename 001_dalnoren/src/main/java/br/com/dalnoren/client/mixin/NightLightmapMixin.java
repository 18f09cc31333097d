/*
 * Dims the client lightmap after each extraction in proportion to NightwatcherClient's darkness
 * value, tints ambient light deep blue and, while darkness is light, mixes in a blue night-vision
 * effect.
 */
package br.com.dalnoren.client.mixin;

import br.com.dalnoren.client.NightwatcherClient;

import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightmapRenderStateExtractor.class)
abstract class NightLightmapMixin {
    @Inject(method = "extract", at = @At("TAIL"))
    private void lotm$night(LightmapRenderState s, float t, CallbackInfo c) {
        float n = NightwatcherClient.darkness();
        // A darkness of zero or less leaves the extracted lighting untouched.
        if (n <= 0) return;
        // Sky light and brightness scale by 1-n and block light by 1-0.8n, so at n=0.5 block light
        // keeps 60%; needsUpdate makes the lightmap rebuild with these values.
        s.needsUpdate = true; s.skyFactor *= 1 - n; s.blockFactor *= 1 - n * .8f; s.brightness *= 1 - n;
        s.ambientColor = new Vector3f(.025f,.04f,.09f);
        // Bluish night vision is only added below half darkness.
        if (n < .5f) { s.nightVisionEffectIntensity = Math.max(s.nightVisionEffectIntensity, .5f); s.nightVisionColor = new Vector3f(.5f,.65f,1f); }
    }
}
