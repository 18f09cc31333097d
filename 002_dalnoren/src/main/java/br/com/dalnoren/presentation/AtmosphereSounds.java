/*
 * Declares the mod's three music sound events in the "lotm" namespace and hands them to NeoForge's
 * deferred registration. The holders only resolve after register has attached the deferred
 * register to the mod event bus during loading. Each event is created with variable range from its
 * registry id.
 */
package br.com.dalnoren.presentation;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registered Lotm music events. */
public final class AtmosphereSounds {
    private static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "lotm");

    /**
     * The explicit Function cast picks the single-argument createVariableRangeEvent overload, so
     * the id passed in becomes the sound's location.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MENU =
            REGISTER.register("music.menu", (Function<Identifier, SoundEvent>) SoundEvent::createVariableRangeEvent);
    public static final DeferredHolder<SoundEvent, SoundEvent> WORLD =
            REGISTER.register("music.overworld", (Function<Identifier, SoundEvent>) SoundEvent::createVariableRangeEvent);
    public static final DeferredHolder<SoundEvent, SoundEvent> VEIL =
            REGISTER.register("music.veil", (Function<Identifier, SoundEvent>) SoundEvent::createVariableRangeEvent);

    /**
     * Must be called once with the mod event bus before registries freeze, or MENU, WORLD and VEIL
     * never resolve.
     */
    public static void register(IEventBus bus) {
        REGISTER.register(bus);
    }

    private AtmosphereSounds() {
    }
}
