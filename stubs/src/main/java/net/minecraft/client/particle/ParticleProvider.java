// Stand-in for Minecraft's ParticleProvider: only what this mod calls.
package net.minecraft.client.particle;

public interface ParticleProvider<T> {
}
