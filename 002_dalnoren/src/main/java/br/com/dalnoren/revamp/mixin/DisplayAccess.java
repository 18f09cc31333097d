/*
 * Exposes Display's setTransformation as lotm$transform, so a display cast to this interface can
 * have its transformation set directly.
 */
package br.com.dalnoren.revamp.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayAccess {
    @Invoker("setTransformation")
    void lotm$transform(Transformation transformation);
}
