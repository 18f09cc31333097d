/*
 * Lets BodyProgression take over the experience drop of any living entity. At the head of
 * LivingEntity.dropExperience it receives the entity, level and killer. A true result cancels the
 * vanilla drop; a false one leaves vanilla to drop as usual.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.revamp.BodyProgression;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class BodyExperience {

    @Inject(method = "dropExperience", at = @At("HEAD"), cancellable = true)
    private void lotm$bodyExperience(ServerLevel level, Entity killer, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class itself is not a LivingEntity
        // at compile time.
        if (BodyProgression.dropExperience((LivingEntity) (Object) this, level, killer)) ci.cancel();
    }
}
