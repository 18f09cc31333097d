// Stand-in for Minecraft's VehicleEntity: only what this mod calls.
package net.minecraft.world.entity.vehicle;

public class VehicleEntity {
}
