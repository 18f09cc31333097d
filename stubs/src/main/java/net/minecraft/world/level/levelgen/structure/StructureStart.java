// Stand-in for Minecraft's StructureStart: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
