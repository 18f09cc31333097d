// Stand-in for Minecraft's DistanceManager: only what this mod calls.
package net.minecraft.server.level;

/** Chunk ticket levels: the host loads chunks on demand, so there are no pending level updates. */
public class DistanceManager {
    public boolean runAllUpdates(ChunkMap chunkMap) { return false; }
}
