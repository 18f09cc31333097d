/*
 * Replaces the title-screen panorama with the mod's landscape. It hooks the start of Screen's
 * panorama extraction and cancels the normal drawing when no world is loaded and
 * AtmosphereClient.drawLandscape reports that it drew.
 */
package br.com.dalnoren.client.mixin;

import br.com.dalnoren.client.AtmosphereClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
abstract class MenuLandscapeMixin {
    @Inject(method = "extractPanorama", at = @At("HEAD"), cancellable = true)
    private void lotm$landscape(GuiGraphicsExtractor graphics, float partialTick, CallbackInfo callback) {
        var screen = (Screen) (Object) this;
        // drawLandscape runs only while no level is loaded, because the check short-circuits. If
        // it returns false, the normal panorama still draws.
        if (Minecraft.getInstance().level == null && AtmosphereClient.drawLandscape(graphics, screen.width, screen.height)) {
            callback.cancel();
        }
    }
}
