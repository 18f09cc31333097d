/*
 * Registers, for every MadnessTimeline pathway, PHRASES_PER_PATHWAY whisper events and one bed
 * event, all variable-range in the lotm namespace. Whisper keys join pathway and variant, so
 * ("fool", 3) resolves madness_fool_3, and beds are madness_bed_ plus the pathway. get and bed
 * return null for unknown keys rather than failing.
 */
package br.com.dalnoren.presentation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Six whisper variants and one background bed per madness pathway. */
public final class MadnessSounds {
	private static final DeferredRegister<SoundEvent> REGISTER =
			DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "lotm");
	/**
	 * Linked maps keep registration order: all whispers pathway by pathway, then all beds.
	 */
	private static final Map<String, Supplier<SoundEvent>> EVENTS = new LinkedHashMap<>();
	private static final Map<String, Supplier<SoundEvent>> BEDS = new LinkedHashMap<>();
	static {
		for (String path : MadnessTimeline.PATHWAYS)
			for (int n = 0; n < MadnessTimeline.PHRASES_PER_PATHWAY; ++n) {
				String key = path + "_" + n;
				EVENTS.put(key, REGISTER.register("madness_" + key, SoundEvent::createVariableRangeEvent));
			}
		for (String path : MadnessTimeline.PATHWAYS)
			BEDS.put(path, REGISTER.register("madness_bed_" + path, SoundEvent::createVariableRangeEvent));
	}

	public static void register(IEventBus bus) {
		REGISTER.register(bus);
	}

	public static SoundEvent get(String path, int variant) {
		Supplier<SoundEvent> e = EVENTS.get(path + "_" + variant);
		return e == null ? null : e.get();
	}

	public static SoundEvent bed(String path) {
		Supplier<SoundEvent> e = BEDS.get(path);
		return e == null ? null : e.get();
	}

	private MadnessSounds() {}
}
