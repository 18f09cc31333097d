// Stand-in for Minecraft's ServerChunkCache: only what this mod calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * A server level's chunks. Every chunk is present (nothing is generated or unloaded); tickets are kept as
 * added, and the chunks of FORCED tickets are the force-loaded ones.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final ChunkGenerator generator = new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator();
    private final List<Ticket> tickets = new ArrayList<>();

    private record Ticket(TicketType type, long chunk, int radius) {}

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, 10);
    }

    public ServerLevel getLevel() { return level; }
    public ChunkMap chunkMap() { return chunkMap; }
    public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }
    public ChunkGenerator getGenerator() { return generator; }
    public boolean hasChunk(int x, int z) { return true; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }
    public LevelChunk getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }

    public synchronized void addTicketWithRadius(TicketType type, ChunkPos chunk, int radius) { tickets.add(new Ticket(type, chunk.pack(), radius)); }
    public synchronized void removeTicketWithRadius(TicketType type, ChunkPos chunk, int radius) { tickets.remove(new Ticket(type, chunk.pack(), radius)); }
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos chunk, int radius) {
        addTicketWithRadius(type, chunk, radius);
        return CompletableFuture.completedFuture(level.getChunk(chunk.x(), chunk.z()));
    }
    public synchronized LongSet getForceLoadedChunks() {
        LongSet out = new LongOpenHashSet();
        for (Ticket ticket : tickets) if (ticket.type() == TicketType.FORCED) out.add(ticket.chunk());
        return out;
    }

    /** A player moved: the chunks it is sent follow it. */
    public void move(ServerPlayer player) { chunkMap.move(player); }
}
