/*
 * Registers three variable-range sound events, lotm:cataclysm_wind, lotm:cataclysm_surge and
 * lotm:cataclysm_roar, through one deferred register. register must attach it to the mod bus
 * before any holder is used.
 */
package br.com.dalnoren.revamp;

import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CataclysmSounds
{
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "lotm");
    /**
     * The cast selects the register overload that takes an Identifier-to-entry function, so each
     * event gets its full identifier.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> WIND = SOUNDS.register("cataclysm_wind", (Function<Identifier, SoundEvent>) SoundEvent::createVariableRangeEvent);
    public static final DeferredHolder<SoundEvent, SoundEvent> SURGE = SOUNDS.register("cataclysm_surge", (Function<Identifier, SoundEvent>) SoundEvent::createVariableRangeEvent);
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = SOUNDS.register("cataclysm_roar", (Function<Identifier, SoundEvent>) SoundEvent::createVariableRangeEvent);

    public static void register(IEventBus bus) { SOUNDS.register(bus); }
    private CataclysmSounds() { }
}
