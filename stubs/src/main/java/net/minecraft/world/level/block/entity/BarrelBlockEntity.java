// Stand-in for Minecraft's BarrelBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity {
}
