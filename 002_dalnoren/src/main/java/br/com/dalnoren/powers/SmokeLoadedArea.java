/*
 * Force-loads the chunks around a block position and keeps the 3x3 chunk neighbourhood's entity
 * sections ticking while an instance is open, then restores their earlier visibility on close. The
 * constructor reads the level's entity manager and its per-chunk visibility map by reflection and
 * records the current visibility of each of the nine chunks. It then adds a forced ticket of
 * radius 2, waits on the server thread until loading completes, and switches the nine chunks to
 * ticking. Use it in try-with-resources so close always runs.
 */
package br.com.dalnoren.powers;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.Visibility;

/**
 * Test-only fixture that force-loads the chunks around a position and keeps the
 * surrounding 3x3 entity sections ticking until closed. Requires the
 * {@code lotm.smoke} system property.
 */
public final class SmokeLoadedArea implements AutoCloseable {
    private final ServerLevel level;
    private final ChunkPos center;
    private final boolean owned;
    private final PersistentEntitySectionManager<?> entities;
    /**
     * Insertion order makes close restore the chunks in the same order they were captured.
     */
    private final Map<ChunkPos, Visibility> prior = new LinkedHashMap<>();

    public SmokeLoadedArea(ServerLevel level, BlockPos center) {
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("isolated smoke fixture only");
        }
        this.level = level;
        this.center = ChunkPos.containing(center);
        try {
            Field field = ServerLevel.class.getDeclaredField("entityManager");
            field.setAccessible(true);
            this.entities = (PersistentEntitySectionManager<?>) field.get(level);
            Field visibility = PersistentEntitySectionManager.class.getDeclaredField("chunkVisibility");
            visibility.setAccessible(true);
            Long2ObjectMap<?> states = (Long2ObjectMap<?>) visibility.get(entities);
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    // An offset of one chunk width (16 blocks) in each direction yields the center
                    // chunk and its eight neighbours. For example, block x=5 lies in chunk x 0,
                    // and blocks -11 and 21 lie in chunks -1 and 1.
                    ChunkPos chunk = ChunkPos.containing(center.offset(x * 16, 0, z * 16));
                    Object status = states.get(chunk.pack());
                    // A chunk with no entry in the map, or a non-Visibility value, is recorded as
                    // HIDDEN, so close hides it again.
                    prior.put(chunk, status instanceof Visibility v ? v : Visibility.HIDDEN);
                }
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("native fixture visibility setup", failure);
        }
        // The ticket is only released on close if the center was not already force-loaded.
        this.owned = !level.getChunkSource().getForceLoadedChunks().contains(this.center.pack());
        CompletableFuture<?> future = level.getChunkSource()
                .addTicketAndLoadWithRadius(TicketType.FORCED, this.center, 2);
        try {
            // managedBlock keeps the server running its queued tasks until the future is done, so
            // the ticket's chunk loads can progress while this thread waits. join then rethrows
            // any load failure as an unchecked exception, which the catch below handles.
            level.getServer().managedBlock(future::isDone);
            future.join();
            ensureVisible();
        } catch (RuntimeException failure) {
            // close undoes the partial setup by restoring the captured visibility and removing the
            // ticket if owned; the original failure then propagates.
            close();
            throw failure;
        }
    }

    /**
     * Sets all nine captured chunks back to TICKING, so it can be called again if their visibility
     * was changed after construction.
     */
    public void ensureVisible() {
        for (ChunkPos chunk : prior.keySet()) {
            entities.updateChunkStatus(chunk, Visibility.TICKING);
        }
    }

    @Override
    public void close() {
        for (Map.Entry<ChunkPos, Visibility> entry : prior.entrySet()) {
            entities.updateChunkStatus(entry.getKey(), entry.getValue());
        }
        if (owned) {
            level.getChunkSource().removeTicketWithRadius(TicketType.FORCED, center, 2);
        }
    }
}
