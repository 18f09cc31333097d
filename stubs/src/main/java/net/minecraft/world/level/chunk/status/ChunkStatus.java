// Stand-in for Minecraft's ChunkStatus: only what this mod calls.
package net.minecraft.world.level.chunk.status;

/** How far a chunk was generated; the stand-in's chunks are always FULL. */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
