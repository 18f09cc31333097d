// Stand-in for Minecraft's LargeFireball: only what this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class LargeFireball {
}
