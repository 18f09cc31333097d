// Stand-in for Minecraft's StructurePieceSerializationContext: only what this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;

public record StructurePieceSerializationContext(RegistryAccess registryAccess) {
    public static StructurePieceSerializationContext fromLevel(ServerLevel level) { return new StructurePieceSerializationContext(level.registryAccess()); }
}
