// Stand-in for Minecraft's ThrowableItemProjectile: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrowableItemProjectile {
}
