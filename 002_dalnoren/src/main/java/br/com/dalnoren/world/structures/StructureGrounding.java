package br.com.dalnoren.world.structures;

import java.util.Arrays;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class StructureGrounding {
    /** Extend a generated building's footprint down to the first sturdy ground that is not a log or leaves. */
    public static void append(ServerLevel level, BlockPos origin, int width, int depth,
                              Map<BlockPos, BlockState> plan) {
        // Each column of the footprint is grounded independently; a width or depth of 0 adds
        // nothing.
        for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) {
            // Starts one block below the origin. A column with no ground at all is filled down to
            // the world's minimum Y.
            for (int y = origin.getY() - 1; y >= level.getMinY(); y--) {
                BlockPos at = new BlockPos(origin.getX() + x, y, origin.getZ() + z);
                BlockState prior = level.getBlockState(at);
                if (prior.isFaceSturdy(level, at, Direction.UP) && !prior.is(BlockTags.LOGS)
                        && !prior.is(BlockTags.LEAVES)) break; // existing terrain now owns the column
                // Overwrites any block the plan already held at this position.
                plan.put(at, Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
    }

    /** Use the median of five interior samples so a single outlier column is not mistaken for
     *  level terrain. Absence means an unloaded chunk. */
    public static OptionalInt surface(ServerLevel level, int x, int z, int width, int depth) {
        // For width 16 the samples sit at x offsets 8, 4 and 12.
        int[][] points = {{width / 2, depth / 2}, {width / 4, depth / 4}, {3 * width / 4, depth / 4},
                {width / 4, 3 * depth / 4}, {3 * width / 4, 3 * depth / 4}};
        int[] heights = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            int xx = x + points[i][0], zz = z + points[i][1];
            if (!level.hasChunkAt(new BlockPos(xx, level.getMinY(), zz))) return OptionalInt.empty();
            // The heightmap value is one above the top block.
            heights[i] = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, xx, zz);
        }
        Arrays.sort(heights);
        // Index 2 of the five sorted heights is the median.
        return OptionalInt.of(heights[2]);
    }

    private StructureGrounding() {}
}
