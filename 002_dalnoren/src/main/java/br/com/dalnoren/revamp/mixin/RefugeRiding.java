/*
 * Lets BodyRefuge choose where a passenger sits on a living entity; whenever it returns a
 * position, that position replaces the vanilla riding offset.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.revamp.BodyRefuge;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class RefugeRiding {
    @Inject(method = "getPassengerRidingPosition", at = @At("HEAD"), cancellable = true)
    private void lotm$refugePosition(Entity passenger, CallbackInfoReturnable<Vec3> cir) {
        Vec3 position = BodyRefuge.ridingPosition((Entity) (Object) this, passenger);
        // A null result falls through to the vanilla calculation.
        if (position != null) cir.setReturnValue(position);
    }
}
