// Stand-in for Minecraft's SectionPos: only what this mod calls.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
    public static SectionPos of(ChunkPos chunk, int y) { return new SectionPos(chunk.x(), y, chunk.z()); }
    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int blockToSectionCoord(double block) { return (int) Math.floor(block) >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }
    public static int sectionRelative(int block) { return block & 15; }
    /**
     * Packs through BlockPos.asLong, so the long differs from Minecraft's, which packs section
     * coordinates in a bit layout of its own; longs made here do not match the game's section
     * keys.
     */
    public static long asLong(int x, int y, int z) { return BlockPos.asLong(x, y, z); }

    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return getX() << 4; }
    public int minBlockY() { return getY() << 4; }
    public int minBlockZ() { return getZ() << 4; }
    public int maxBlockX() { return (getX() << 4) + 15; }
    public int maxBlockY() { return (getY() << 4) + 15; }
    public int maxBlockZ() { return (getZ() << 4) + 15; }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public BlockPos center() { return origin().offset(8, 8, 8); }
    public ChunkPos chunk() { return new ChunkPos(getX(), getZ()); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
}
