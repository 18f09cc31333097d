// Stand-in for Minecraft's LevelReader: only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Reads a level: blocks, chunks, biomes, heights and collisions. */
public interface LevelReader extends BlockGetter {
    boolean isClientSide();
    RegistryAccess registryAccess();
    ChunkAccess getChunk(int chunkX, int chunkZ);
    boolean hasChunk(int chunkX, int chunkZ);
    Holder<Biome> getBiome(BlockPos pos);
    int getHeight(Heightmap.Types type, int x, int z);
    int getSkyDarken();

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }
    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }
    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    /**
     * The sea level is fixed at 63 here, while Minecraft's server levels take it from their chunk
     * generator.
     */
    default int getSeaLevel() { return 63; }
    default FeatureFlagSet enabledFeatures() { return FeatureFlagSet.VANILLA; }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    /** No block that stops light (one that occludes) from the position up to the column's top: the sky passes plants, glass and the like. */
    default boolean canSeeSky(BlockPos pos) {
        // The stub scans the column for occluding blocks up to the WORLD_SURFACE height, where
        // Minecraft compares the sky light at the position with its maximum.
        for (int y = pos.getY(), top = getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()); y < top; y++)
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).canOcclude()) return false;
        return true;
    }
    default int getMaxLocalRawBrightness(BlockPos pos) {
        // Light is not spread in this stub: only the position's own emission counts, so a torch
        // beside it leaves it dark, unlike Minecraft's light engine.
        int sky = canSeeSky(pos) ? 15 - getSkyDarken() : 0;
        return Math.max(sky, getLightEmission(pos));
    }
    default int getRawBrightness(BlockPos pos, int darken) { return Math.max(canSeeSky(pos) ? 15 - darken : 0, getLightEmission(pos)); }
    default boolean isWaterAt(BlockPos pos) { return getFluidState(pos).is(net.minecraft.world.level.material.Fluids.WATER); }

    /** The collision shapes of blocks that meet the box, placed in the level. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1.0E-7, box.minY - 1.0E-7, box.minZ - 1.0E-7),
                BlockPos.containing(box.maxX + 1.0E-7, box.maxY + 1.0E-7, box.maxZ + 1.0E-7))) {
            BlockState state = getBlockState(pos);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(this, pos, context).move(pos);
            for (AABB part : shape.toAabbs()) if (part.intersects(box)) { out.add(shape); break; }
        }
        return out;
    }
    /** The block under the box that holds it up: the nearest (to the entity) whose collision meets the box. */
    default java.util.Optional<BlockPos> findSupportingBlock(Entity entity, AABB box) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = getBlockState(pos);
            if (state.isAir()) continue;
            boolean touches = false;
            for (AABB part : state.getCollisionShape(this, pos, context).move(pos).toAabbs()) if (part.intersects(box)) { touches = true; break; }
            if (!touches) continue;
            double d = entity == null ? 0 : pos.distToCenterSqr(entity.position());
            if (d < bestDist || d == bestDist && best != null && pos.compareTo(best) < 0) { bestDist = d; best = pos.immutable(); }
        }
        return java.util.Optional.ofNullable(best);
    }
    default boolean noBlockCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }
    default boolean noCollision(AABB box) { return noCollision(null, box); }
    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    /**
     * Only blocks are counted here; Minecraft's check also counts the world border and entities
     * with hard collision, such as boats.
     */
    default boolean noCollision(Entity entity, AABB box) { return noBlockCollision(entity, box); }
    default boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7)))
            if (!getFluidState(pos).isEmpty()) return true;
        return false;
    }
}
