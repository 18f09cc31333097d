// Stand-in for Minecraft's CrafterBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

public class CrafterBlockEntity {
}
