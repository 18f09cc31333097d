// Stand-in for Minecraft's ParticleEngine: only what this mod calls. Holds live particles and ticks
// them, and the providers made from the sprite sets mods register; nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    public void add(Particle particle) { if (particle != null) particles.add(particle); }

    public void tick() {
        for (Particle p : List.copyOf(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    public List<Particle> particles() { return particles; }
    public void clearParticles() { particles.clear(); }

    /** As the engine does once the particle sprites are loaded: the registration gets the type's sprites (one, named after the type) and makes its provider. */
    public void registerSpriteSet(ParticleType<?> type, Function<SpriteSet, ? extends ParticleProvider<?>> registration) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(BuiltInRegistries.PARTICLE_TYPE.getKey(type));
        SpriteSet sprites = new SpriteSet() {
            @Override public TextureAtlasSprite get(int age, int lifetime) { return sprite; }
            @Override public TextureAtlasSprite get(RandomSource random) { return sprite; }
            @Override public TextureAtlasSprite first() { return sprite; }
        };
        providers.put(type, registration.apply(sprites));
    }

    public ParticleProvider<?> provider(ParticleType<?> type) { return providers.get(type); }
}
