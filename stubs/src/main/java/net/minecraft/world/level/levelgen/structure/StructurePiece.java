// Stand-in for Minecraft's StructurePiece: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** One part of a structure, with its box; builds itself chunk by chunk and saves to a tag. */
public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    protected StructurePiece(StructurePieceType type, CompoundTag tag) {
        // A missing or malformed BB array gives a one-block box at the origin in this stub;
        // Minecraft fails to load the piece instead.
        this(type, tag.getIntOr("GD", 0), tag.getIntArray("BB").filter(a -> a.length == 6)
                .map(a -> new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5])).orElse(new BoundingBox(0, 0, 0, 0, 0, 0)));
    }

    public StructurePieceType getType() { return type; }
    public int getGenDepth() { return genDepth; }
    public BoundingBox getBoundingBox() { return boundingBox; }

    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        Identifier id = BuiltInRegistries.STRUCTURE_PIECE.getKey(type);
        if (id != null) tag.putString("id", id.toString());
        // Unlike Minecraft, this stub writes no O orientation entry.
        tag.putIntArray("BB", new int[]{boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(), boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ()});
        tag.putInt("GD", genDepth);
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
                                     BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos);
}
