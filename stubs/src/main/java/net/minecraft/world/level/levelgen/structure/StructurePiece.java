// Stand-in for Minecraft's StructurePiece: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
}
