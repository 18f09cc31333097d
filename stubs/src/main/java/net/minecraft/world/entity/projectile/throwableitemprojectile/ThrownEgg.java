// Stand-in for Minecraft's ThrownEgg: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownEgg {
}
