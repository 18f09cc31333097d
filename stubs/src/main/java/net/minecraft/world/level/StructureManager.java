// Stand-in for Minecraft's StructureManager: only what this mod calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Finds the structure starts recorded in a level's chunks. */
public class StructureManager {
    private final LevelReader level;

    public StructureManager(LevelReader level) { this.level = level; }

    /** The recorded start of the structure whose box holds the position; INVALID_START if none. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (long chunk : level.getChunk(pos).getReferencesForStructure(structure)) {
            ChunkPos at = new ChunkPos(chunk);
            StructureStart start = level.getChunk(at.x(), at.z()).getStartForStructure(structure);
            if (start != null && start.isValid() && start.getBoundingBox().isInside(pos)) return start;
        }
        StructureStart here = level.getChunk(pos).getStartForStructure(structure);
        return here != null && here.isValid() && here.getBoundingBox().isInside(pos) ? here : StructureStart.INVALID_START;
    }

    /** The structures referenced by the position's chunk, with the chunks holding their starts. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        ChunkAccess chunk = level.getChunk(pos);
        Map<Structure, LongSet> out = new HashMap<>();
        chunk.getAllReferences().forEach((structure, refs) -> out.put(structure, new LongOpenHashSet(refs)));
        chunk.getAllStarts().forEach((structure, start) -> { if (start.isValid()) out.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(chunk.getPos().pack()); });
        return out;
    }

    public StructureStart getStartForStructure(ChunkPos pos, Structure structure) {
        StructureStart start = level.getChunk(pos.x(), pos.z()).getStartForStructure(structure);
        return start == null ? StructureStart.INVALID_START : start;
    }
}
