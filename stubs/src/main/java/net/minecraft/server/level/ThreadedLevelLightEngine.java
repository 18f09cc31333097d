// Stand-in for Minecraft's ThreadedLevelLightEngine: only what this mod calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The light engine: the host computes no light, so every light task is already done. */
public class ThreadedLevelLightEngine {
    public ThreadedLevelLightEngine() {}

    public void tryScheduleUpdate() {}

    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lighted) { return CompletableFuture.completedFuture(chunk); }

    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) { return CompletableFuture.completedFuture(null); }
}
