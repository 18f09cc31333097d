// Stand-in for Minecraft's Node: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** One block position on a path. */
public class Node {
    public final int x;
    public final int y;
    public final int z;

    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }
    public Vec3 asVec3() { return new Vec3(x, y, z); }
    public float distanceTo(Node o) { float dx = o.x - x, dy = o.y - y, dz = o.z - z; return (float) Math.sqrt(dx * dx + dy * dy + dz * dz); }
    public float distanceTo(BlockPos p) { float dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z; return (float) Math.sqrt(dx * dx + dy * dy + dz * dz); }
    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    /**
     * Mixes the coordinates with the multiplier 31, unlike the game's Node, which packs the bits
     * of x, y and z.
     */
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
}
