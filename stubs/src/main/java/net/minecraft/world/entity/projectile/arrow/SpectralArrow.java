// Stand-in for Minecraft's SpectralArrow: only what this mod calls.
package net.minecraft.world.entity.projectile.arrow;

public class SpectralArrow {
}
