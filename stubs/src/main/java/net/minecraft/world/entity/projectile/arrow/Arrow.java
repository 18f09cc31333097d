// Stand-in for Minecraft's Arrow: only what this mod calls.
package net.minecraft.world.entity.projectile.arrow;

public class Arrow {
}
