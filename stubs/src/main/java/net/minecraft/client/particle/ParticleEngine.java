// Stand-in for Minecraft's ParticleEngine: only what this mod calls. Holds live particles and ticks
// them; nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) { if (particle != null) particles.add(particle); }

    public void tick() {
        for (Particle p : List.copyOf(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    public List<Particle> particles() { return particles; }
    public void clearParticles() { particles.clear(); }
}
