/*
 * Every entity's requested movement, on client and server alike, goes through
 * SecretConcealment.movement at the start of Entity.move. Whatever vector it returns is the one
 * move then uses.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.revamp.SecretConcealment;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
public abstract class SecretSpaceMovement {

    @ModifyVariable(
            method = "move",
            at = @At("HEAD"), argsOnly = true
    )
    private Vec3 lotm$secretBoundary(Vec3 requested) {
        return SecretConcealment.movement((Entity) (Object) this, requested);
    }
}
