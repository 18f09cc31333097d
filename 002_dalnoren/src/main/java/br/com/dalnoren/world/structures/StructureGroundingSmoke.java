/*
 * Exercises StructureGrounding, LandmarkVerticalFit and ImportedPlantDecor on a hand-built 16 by
 * 16 column near block 30000,100,30000 in the overworld, and runs only under the lotm.smoke
 * property. Every block it overwrites is first stored in before, and the finally block puts those
 * blocks back whatever the outcome. Failures throw with a named reason, and the return value is
 * the number of passed checks plus one.
 */
package br.com.dalnoren.world.structures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class StructureGroundingSmoke {
    public static int run(MinecraftServer server) {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("grounding_fixture_only");
        ServerLevel level = server.overworld();
        BlockPos origin = new BlockPos(30_000, 100, 30_000);
        LinkedHashMap<BlockPos, BlockState> before = new LinkedHashMap<>();
        int checks = 0;
        try {
            // Clears y -44..+20 to air above a stone floor at -45 (world y 55). Flag 18 combines 2
            // (send to clients) with 16 (skip neighbour shape updates).
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = -45; y <= 20; y++) {
                BlockPos at = origin.offset(x, y, z); level.getChunk(at); before.put(at, level.getBlockState(at));
                level.setBlock(at, y == -45 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18);
            }
            // Adds a log, leaves and water inside the column, none of which append may accept as
            // ground.
            level.setBlock(origin.offset(0, -20, 0), Blocks.OAK_LOG.defaultBlockState(), 18);
            level.setBlock(origin.offset(0, -10, 0), Blocks.OAK_LEAVES.defaultBlockState(), 18);
            level.setBlock(origin.offset(1, -5, 0), Blocks.WATER.defaultBlockState(), 18);
            LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) plan.put(origin.offset(x, 0, z),
                    Blocks.STONE_BRICKS.defaultBlockState());
            StructureGrounding.append(level, origin, 16, 16, plan);
            // The bricks must reach down to -44, directly on the stone floor, and the floor at -45
            // itself must not enter the plan.
            if (!plan.containsKey(origin.below(44)) || plan.containsKey(origin.below(45)))
                throw new IllegalStateException("foundation_truncated_or_ground_replaced");
            // Passing over the log at -20 and the water at (1,-5) shows that the column kept
            // filling below them.
            checks++; if (!plan.containsKey(origin.offset(0, -20, 0)) || !plan.containsKey(origin.offset(1, -5, 0)))
                throw new IllegalStateException("tree_or_water_used_as_ground"); checks++;
            // After the plan is applied, all 16 x 16 x 45 blocks from -44 to 0 must be sturdy on
            // top, and each one counts as a check.
            for (Map.Entry<BlockPos, BlockState> e : plan.entrySet()) level.setBlock(e.getKey(), e.getValue(), 18);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = -44; y <= 0; y++) {
                BlockPos at = origin.offset(x, y, z); if (!level.getBlockState(at).isFaceSturdy(level, at, Direction.UP))
                    throw new IllegalStateException("floating_small_structure:" + at); checks++;
            }
            // A single stone at (8,20,8) raises only the centre sample to 121. The four quarter
            // samples read 101, one above the brick top at y 100, so the sorted heights
            // [101,101,101,101,121] have median 101.
            level.setBlock(origin.offset(8, 20, 8), Blocks.STONE.defaultBlockState(), 18);
            if (StructureGrounding.surface(level, origin.getX(), origin.getZ(), 16, 16).orElseThrow() != 101)
                throw new IllegalStateException("terrain_outlier_not_rejected"); checks++;
            // foundationColumn(20, 0) must return false; the failure reason names a gap in an
            // authored arch.
            if (LandmarkVerticalFit.foundationColumn(20, 0))
                throw new IllegalStateException("authored_arch_gap_filled"); checks++;
            for (ImportedPlantDecor.Form form : ImportedPlantDecor.Form.values()) {
                // Each form must freeze to the scenery plant with its form intact and survive at the test position.
                BlockState frozen = ImportedPlantDecor.freeze(form.original());
                if (!frozen.is(ImportedPlantDecor.PLANT.get())
                        || frozen.getValue(ImportedPlantDecor.FORM) != form
                        || !frozen.canSurvive(level, origin.above(5)))
                    throw new IllegalStateException("scenery_plant_form_lost:" + form);
                // The shape must also resolve in a level context.
                frozen.getShape(level, origin.above(5));
                checks++;
            }
            // Stack lower, lower, upper rose-bush forms, disturb a neighbour, then check the stack and its support.
            BlockPos flower = origin.offset(0, 5, 0), support = flower.below();
            // From here flag 3 is used, which notifies neighbours as well as clients, so the plant
            // stack receives real block updates.
            level.setBlock(support, Blocks.STONE.defaultBlockState(), 3);
            ImportedPlantDecor.Form[] forms = {ImportedPlantDecor.Form.ROSE_BUSH_LOWER,
                    ImportedPlantDecor.Form.ROSE_BUSH_LOWER, ImportedPlantDecor.Form.ROSE_BUSH_UPPER};
            for (int i = 0; i < forms.length; i++) level.setBlock(flower.above(i), ImportedPlantDecor.PLANT.get()
                    .defaultBlockState().setValue(ImportedPlantDecor.FORM, forms[i]), 3);
            // Placing and then removing a neighbour produces updates next to the stack, and the
            // forms checked below must survive them.
            level.setBlock(flower.east(), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(flower.east(), Blocks.AIR.defaultBlockState(), 3);
            for (int i = 0; i < forms.length; i++) {
                if (level.getBlockState(flower.above(i)).getValue(ImportedPlantDecor.FORM) != forms[i])
                    throw new IllegalStateException("artist_flower_stack_collapsed"); checks++;
            }
            if (!level.getBlockState(support).is(Blocks.STONE))
                throw new IllegalStateException("artist_floor_changed_for_plant");
        } finally {
            ArrayList<BlockPos> positions = new ArrayList<>(before.keySet());
            positions.sort(Comparator.comparingInt(BlockPos::getY).reversed());
            // Restores from the highest y down to the lowest. Flag 50 adds 32 to 18, so replaced
            // blocks drop nothing.
            for (BlockPos at : positions) level.setBlock(at, before.get(at), 50);
        }
        // The +1 adds one to the checks counted above.
        return checks + 1;
    }
    private StructureGroundingSmoke() {}
}
