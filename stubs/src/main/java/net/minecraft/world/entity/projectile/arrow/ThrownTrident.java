// Stand-in for Minecraft's ThrownTrident: only what this mod calls.
package net.minecraft.world.entity.projectile.arrow;

public class ThrownTrident {
}
