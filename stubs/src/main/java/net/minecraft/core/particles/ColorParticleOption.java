// Stand-in for Minecraft's ColorParticleOption: only what this mod calls.
package net.minecraft.core.particles;

public class ColorParticleOption {
}
