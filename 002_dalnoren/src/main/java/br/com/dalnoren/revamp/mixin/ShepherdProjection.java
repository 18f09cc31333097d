/*
 * Makes an entity impossible for projectiles to hit whenever ShepherdArts.projection reports true
 * for it; otherwise the vanilla check decides.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.revamp.ShepherdArts;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ShepherdProjection {
    @Inject(method = "canBeHitByProjectile", at = @At("HEAD"), cancellable = true)
    private void lotm$etherealEcho(CallbackInfoReturnable<Boolean> cir) {
        if (ShepherdArts.projection((Entity) (Object) this)) cir.setReturnValue(false);
    }
}
