// Stand-in for Minecraft's NaturalSpawner: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/** Natural mob spawning; the stand-in spawns nothing on its own (no biome spawn lists), it only asks the hooks. */
public final class NaturalSpawner {
    private NaturalSpawner() {}

    /** A spawn pass of a category over a chunk: with no spawn candidates, nothing passes the predicate and no mob is added. */
    public static void spawnCategoryForChunk(MobCategory category, ServerLevel level, LevelChunk chunk, SpawnPredicate predicate, AfterSpawnCallback callback) {}

    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, ServerLevel level, BlockPos pos, ChunkAccess chunk);
    }

    @FunctionalInterface
    public interface AfterSpawnCallback {
        void run(Mob mob, ChunkAccess chunk);
    }
}
