// Stand-in for Minecraft's AbstractThrownPotion: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class AbstractThrownPotion {
}
