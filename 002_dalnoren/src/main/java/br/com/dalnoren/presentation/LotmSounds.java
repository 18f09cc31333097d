/*
 * Registers one variable-range sound event per ActionAudio id, named skill_ plus the id, in the
 * lotm namespace. register hands the deferred register to the event bus. get expects an id from
 * ActionAudio.IDS and a completed registration.
 */
package br.com.dalnoren.presentation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LotmSounds {
	private static final DeferredRegister<SoundEvent> REGISTER =
			DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "lotm");
	private static final Map<String, Supplier<SoundEvent>> EVENTS = new HashMap<>();

	static {
		for (String id : ActionAudio.IDS)
			EVENTS.put(id, REGISTER.register("skill_" + id, SoundEvent::createVariableRangeEvent));
	}

	private LotmSounds() {}

	public static void register(IEventBus bus) {
		REGISTER.register(bus);
	}

	public static SoundEvent get(String id) {
		return EVENTS.get(id).get();
	}
}
