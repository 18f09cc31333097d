// Stand-in for Minecraft's ChestBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity {
}
