/*
 * Declares eight particle types in the "lotm" namespace through a NeoForge deferred register, and
 * exposes each one as a holder that resolves only after registration has run. register(bus)
 * attaches the register to the mod event bus. It must be called during mod setup, before the
 * registry event fires, or none of the holders will bind.
 */
package br.com.dalnoren.world;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SkillParticles {
	/**
	 * Private, so entries can reach the game only through register below; every holder in this
	 * class is added to it when the class initializes.
	 */
	private static final DeferredRegister<ParticleType<?>> TYPES = DeferredRegister.create(Registries.PARTICLE_TYPE,
			"lotm");
	/**
	 * The false flag is SimpleParticleType's limiter override, so these particles stay subject to
	 * the client's normal particle limits.
	 */
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CAST = TYPES.register("skill_cast",
			() -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> IMPACT = TYPES.register("skill_impact",
			() -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DIVINATION = TYPES.register(
			"skill_divination", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RITUAL = TYPES.register("skill_ritual",
			() -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOLT = TYPES.register("action_bolt",
			() -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> THREAD = TYPES.register("action_thread",
			() -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WARD = TYPES.register("action_ward",
			() -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> READING = TYPES.register("action_reading",
			() -> new SimpleParticleType(false));

	private SkillParticles() {
	}

	/**
	 * Call this once with the mod's event bus; a DeferredRegister cannot be attached to a second
	 * bus.
	 */
	public static void register(IEventBus bus) {
		TYPES.register(bus);
	}
}
