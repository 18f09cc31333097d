/*
 * Declares the "lotm" particle types and sound events used by the Undying Cycle, and provides two
 * server-side effects. Both registers must be attached to a bus through register(...) before any
 * holder's get() can resolve. cue plays a sound with a per-entity cooldown kept in persistent
 * data. feathers bursts one of two particle types around an entity.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Particles and sounds used by the Undying Cycle. */
public final class UndyingPresentation {
	private static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "lotm");
	private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "lotm");
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FEATHER = PARTICLES.register("undying_feather", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MEMORY = PARTICLES.register("undying_memory", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SEAL = PARTICLES.register("undying_seal", () -> new SimpleParticleType(false));
	public static final DeferredHolder<SoundEvent, SoundEvent> FUNERAL = SOUNDS.register("undying_funeral", SoundEvent::createVariableRangeEvent);
	public static final DeferredHolder<SoundEvent, SoundEvent> MURMUR = SOUNDS.register("undying_murmur", SoundEvent::createVariableRangeEvent);
	public static final DeferredHolder<SoundEvent, SoundEvent> WIND = SOUNDS.register("undying_wind", SoundEvent::createVariableRangeEvent);

	/**
	 * Call this once with the mod event bus; the holders above stay unresolved until this
	 * registration runs.
	 */
	public static void register(IEventBus bus) {PARTICLES.register(bus); SOUNDS.register(bus);}

	/**
	 * The level is cast to ServerLevel, so this must only run on the server side.
	 */
	static void cue(LivingEntity body, SoundEvent sound) {
		long now = UndyingArts.now(body);
		// The cooldown lives in the entity's persistent data, and a missing key reads as 0, so the
		// first call always plays.
		long next = body.getPersistentData().getLongOr("lotm_undying_sound_after", 0);
		// For example, a sound played at now=100 stores 130; calls at 101 through 129 return
		// early, and a call at 130 plays again.
		if (next > now) return; body.getPersistentData().putLong("lotm_undying_sound_after", now + 30);
		((ServerLevel)body.level()).playSound(null, body.blockPosition(), sound, SoundSource.PLAYERS, .65F, 1F);
	}

	/**
	 * dark selects FEATHER, otherwise MEMORY: 12 particles at 60% of the bounding-box height,
	 * spread 0.6 on each axis, speed 0.025.
	 */
	static void feathers(LivingEntity body, boolean dark) {
		((ServerLevel)body.level()).sendParticles(dark ? FEATHER.get() : MEMORY.get(), body.getX(), body.getY() + body.getBbHeight() * .6, body.getZ(), 12, .6, .6, .6, .025);
	}
	private UndyingPresentation() {}
}
