// Stand-in for Minecraft's ParticleProvider: only what this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    Particle createParticle(T options, ClientLevel level, double x, double y, double z, double dx, double dy, double dz, RandomSource random);

    @FunctionalInterface
    interface Sprite<T extends ParticleOptions> {
        SingleQuadParticle createParticle(T options, ClientLevel level, double x, double y, double z, double dx, double dy, double dz, RandomSource random);
    }
}
