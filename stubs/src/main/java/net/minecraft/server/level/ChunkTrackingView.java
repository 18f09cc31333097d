// Stand-in for Minecraft's ChunkTrackingView: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player is sent: none, or a square around a centre chunk. */
public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = (x, z) -> false;

    boolean contains(int x, int z);

    default boolean contains(ChunkPos pos) { return contains(pos.x(), pos.z()); }

    static ChunkTrackingView of(ChunkPos center, int viewDistance) { return new Positioned(center, viewDistance); }

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override public boolean contains(int x, int z) {
            return Math.abs(x - center.x()) <= viewDistance && Math.abs(z - center.z()) <= viewDistance;
        }
    }
}
