// Stand-in for Minecraft's ItemSupplier: only what this mod calls.
package net.minecraft.world.entity.projectile;

public interface ItemSupplier {
}
