// Stand-in for Minecraft's SingleQuadParticle: only what this mod calls.
package net.minecraft.client.particle;

public class SingleQuadParticle {
}
