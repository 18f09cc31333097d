// Stand-in for Minecraft's Tool: only what this mod calls.
package net.minecraft.world.item.component;

/** Mining behaviour of a tool item; the stand-in keeps its default speed and damage per block. */
public record Tool(float defaultMiningSpeed, int damagePerBlock) {
}
