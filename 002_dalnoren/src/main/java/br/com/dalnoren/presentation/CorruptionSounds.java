/*
 * Registers one variable-range sound event per cue id in the lotm namespace, named corruption_
 * plus the id, and looks each up by id. register must receive the mod event bus so the deferred
 * entries get created. get only works for ids in IDS, and only once registration has run.
 */
package br.com.dalnoren.presentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Sound events for body corruption cues. */
public final class CorruptionSounds {
	public static final List<String> IDS = List.of("heartbeat", "fracture", "rupture", "emerge");
	private static final DeferredRegister<SoundEvent> REG =
			DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "lotm");
	private static final Map<String, Supplier<SoundEvent>> SOUNDS = new HashMap<>();
	static {
		for (String id : IDS)
			SOUNDS.put(id, REG.register("corruption_" + id, SoundEvent::createVariableRangeEvent));
	}

	public static void register(IEventBus bus) {
		REG.register(bus);
	}

	public static SoundEvent get(String id) {
		return SOUNDS.get(id).get();
	}

	private CorruptionSounds() {}
}
