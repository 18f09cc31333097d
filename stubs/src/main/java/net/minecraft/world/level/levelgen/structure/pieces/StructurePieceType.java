// Stand-in for Minecraft's StructurePieceType: only what this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceType {
}
