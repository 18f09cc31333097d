/*
 * Registers one harmful "reaping_wound" mob effect in the lotm namespace through a deferred
 * register. register(bus) must be called with the mod event bus before WOUND can resolve.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WarpathContent {
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "lotm");
    public static final DeferredHolder<MobEffect, MobEffect> WOUND =
            EFFECTS.register("reaping_wound", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xB94B40) {});
    public static void register(IEventBus bus) { EFFECTS.register(bus); }
    private WarpathContent() {}
}
