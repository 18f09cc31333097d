/*
 * After vanilla draws a first-person right or left hand, the same hand is drawn again with the
 * texture that IronBloodedClient maps the skin to, shifted slightly on z. A crack layer is drawn
 * after that when one exists. The redraw calls renderRightHand or renderLeftHand again, which
 * reaches these same TAIL hooks. A per-thread flag makes those nested calls return at once.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.IronBloodedClient;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// After the vanilla first-person hand, draws the iron-blooded arm texture
// (and its cracks, if any) as slightly offset overlays.
@Mixin(AvatarRenderer.class)
public abstract class IronBloodedHands {

    /** Re-entrancy guard: our own re-issued hand renders fall straight
     *  through (lotm$steelHand checks it). */
    @Unique private static final ThreadLocal<Boolean> lotm$overlay =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Inject(method = "renderRightHand", at = @At("TAIL"))
    private void lotm$right(PoseStack pose, SubmitNodeCollector collector, int light,
                            Identifier skin, boolean sleeve, CallbackInfo ci) {
        // Both hooks hand over the same arguments and differ only in which hand method is called
        // again.
        lotm$steelHand(true, pose, collector, light, skin, sleeve);
    }

    @Inject(method = "renderLeftHand", at = @At("TAIL"))
    private void lotm$left(PoseStack pose, SubmitNodeCollector collector, int light,
                           Identifier skin, boolean sleeve, CallbackInfo ci) {
        lotm$steelHand(false, pose, collector, light, skin, sleeve);
    }

    @Unique
    private void lotm$steelHand(boolean right, PoseStack pose, SubmitNodeCollector collector,
            int light, Identifier original, boolean sleeve) {
        // The flag is true only inside the overlay block below, so the nested hand renders stop
        // here instead of recursing.
        if (lotm$overlay.get()) return;
        Identifier steel = IronBloodedClient.armTexture(original);
        // If the mapping returns the skin unchanged, no overlay applies, and the method returns
        // before the flag or the pose is touched.
        if (steel.equals(original)) return;
        lotm$overlay.set(true);
        // The pushPose, together with the popPose in finally, keeps both z shifts from leaking
        // into later rendering, even if a render call throws.
        pose.pushPose();
        try {
            pose.translate(0, 0, -0.001D);
            AvatarRenderer self = (AvatarRenderer) (Object) this;
            if (right) self.renderRightHand(pose, collector, light, steel, sleeve);
            else self.renderLeftHand(pose, collector, light, steel, sleeve);

            // Cracks are drawn full-bright, one step further out.
            Identifier cracks = IronBloodedClient.armCracks();
            if (cracks != null) {
                // This shift adds to the first one, so the cracks sit at a total z offset of
                // -0.002 and the steel texture at -0.001.
                pose.translate(0, 0, -0.001D);
                if (right) self.renderRightHand(pose, collector, 15728880, cracks, sleeve);
                else self.renderLeftHand(pose, collector, 15728880, cracks, sleeve);
            }
        } finally {
            pose.popPose();
            // The flag is cleared in finally. Otherwise an exception would leave it set and
            // suppress every later overlay on this thread.
            lotm$overlay.set(false);
        }
    }
}
