// Stand-in for Minecraft's ChunkAccess: only what this mod calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A 16x16 column of a level: the blocks placed in it (by column and height; air elsewhere), its block
 * entities, its biomes (in sections) and the structure starts and references recorded for it.
 */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    private final int minY;
    private final int height;
    protected final LevelChunkSection[] sections;
    @SuppressWarnings("unchecked")
    private final NavigableMap<Integer, BlockState>[] columns = new NavigableMap[256];
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private long inhabitedTime;

    protected ChunkAccess(ChunkPos chunkPos, int minY, int height, Holder<Biome> biome) {
        this.chunkPos = chunkPos;
        this.minY = minY;
        this.height = height;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biome);
    }

    public ChunkPos getPos() { return chunkPos; }
    public int getMinY() { return minY; }
    public int getHeight() { return height; }
    public LevelChunkSection[] getSections() { return sections; }
    public int getSectionIndex(int y) { return (y >> 4) - (minY >> 4); }
    public LevelChunkSection getSection(int index) { return sections[index]; }

    private NavigableMap<Integer, BlockState> column(BlockPos pos, boolean create) {
        int i = (pos.getZ() & 15) << 4 | (pos.getX() & 15);
        if (columns[i] == null && create) columns[i] = new TreeMap<>();
        return columns[i];
    }

    public BlockState getBlockState(BlockPos pos) {
        NavigableMap<Integer, BlockState> column = column(pos, false);
        BlockState state = column == null ? null : column.get(pos.getY());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Stores the state (plain air removes the entry; cave air and the like are kept) and answers the one it replaced. */
    protected BlockState putBlockState(BlockPos pos, BlockState state) {
        NavigableMap<Integer, BlockState> column = column(pos, true);
        BlockState old = state.getBlock() == Blocks.AIR ? column.remove(pos.getY()) : column.put(pos.getY(), state);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    /** One above the highest block of the column that counts for the heightmap type; the bottom if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Scans the stored blocks each call and answers one above the top matching block, or minY
        // if none; Minecraft's ChunkAccess reads its heightmap and answers one less, the top
        // block's own height (minY - 1 if none).
        NavigableMap<Integer, BlockState> column = column(new BlockPos(x, 0, z), false);
        if (column != null)
            for (Map.Entry<Integer, BlockState> e : column.descendingMap().entrySet())
                if (type.isOpaque().test(e.getValue())) return e.getKey() + 1;
        return minY;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return Collections.unmodifiableMap(blockEntities); }
    public Set<BlockPos> getBlockEntitiesPos() { return Collections.unmodifiableSet(blockEntities.keySet()); }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int index = Math.clamp(getSectionIndex(QuartPos.toBlock(quartY)), 0, sections.length - 1);
        return sections[index].getNoiseBiome(quartX, quartY, quartZ);
    }

    /** Sets every 4x4x4 cell of the chunk to the biome the resolver answers for it (quart coordinates). */
    public void fillBiomesFromNoise(BiomeResolver resolver) {
        int baseX = QuartPos.fromBlock(chunkPos.getMinBlockX()), baseZ = QuartPos.fromBlock(chunkPos.getMinBlockZ());
        for (int s = 0; s < sections.length; s++) {
            int baseY = QuartPos.fromBlock(minY + (s << 4));
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++)
                sections[s].setNoiseBiome(x, y, z, resolver.getNoiseBiome(baseX + x, baseY + y, baseZ + z));
        }
    }

    public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }
    public void setStartForStructure(Structure structure, StructureStart start) { structureStarts.put(structure, start); }
    public Map<Structure, StructureStart> getAllStarts() { return Collections.unmodifiableMap(structureStarts); }
    public LongSet getReferencesForStructure(Structure structure) { return structureReferences.getOrDefault(structure, new LongOpenHashSet()); }
    public void addReferenceForStructure(Structure structure, long reference) { structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference); }
    public Map<Structure, LongSet> getAllReferences() { return Collections.unmodifiableMap(structureReferences); }

    public long getInhabitedTime() { return inhabitedTime; }
    public void setInhabitedTime(long time) { inhabitedTime = time; }
}
