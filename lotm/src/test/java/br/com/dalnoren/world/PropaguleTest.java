/*
 * Checks, on one server session shared by both tests, that a night-vanilla propagule takes root
 * only on dirt inside the flower forest painted around the spawn. start repaints the biomes of the
 * chunks around the player. plantOn lays a ground block at an offset and fires a right-click on
 * its top face. Each test then reads the block above that ground and the count left in the main
 * hand. Each test empties the hand first, so plantOn hands out a fresh stack of two and the counts
 * start from a known value.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An ingredient propagule: used on forest dirt it plants its renewable source on the clicked face. */
class PropaguleTest {
    /**
     * Opened once in start and closed only in stop, so both tests see each other's changes to the
     * world.
     */
    static StandInLauncher.Session session;
    /**
     * The player's block position at setup; every plantOn offset is measured from here.
     */
    static BlockPos home;

    /** The chunks around the spawn are flower forest; farther ones keep the default plains. */
    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        ServerLevel level = session.player().level();
        home = session.player().blockPosition();
        Holder<Biome> forest = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.FLOWER_FOREST);
        // Shifting by 4 turns a block coordinate into its chunk coordinate, so the loops cover a
        // 3x3 chunk square; with home x = 8 (chunk 0) the forest spans chunks -1 to 1, blocks -16
        // to 47.
        for (int cx = (home.getX() >> 4) - 1; cx <= (home.getX() >> 4) + 1; cx++)
            for (int cz = (home.getZ() >> 4) - 1; cz <= (home.getZ() >> 4) + 1; cz++) level.getChunk(cx, cz).fillBiomesFromNoise((x, y, z) -> forest);
    }

    @AfterAll
    static void stop() { session.close(); }

    /** The player holds night-vanilla propagules and right-clicks the top of a ground block placed at the offset. */
    private static BlockPos plantOn(Block ground, int dx, int dz) {
        ServerPlayer player = session.player();
        // One below home, so the block above it, which plantOn returns, sits at the player's own
        // level.
        BlockPos pos = home.offset(dx, -1, dz);
        player.level().setBlock(pos, ground.defaultBlockState(), Block.UPDATE_ALL);
        // Only an empty hand gets a new stack of two; otherwise the stack left by an earlier call
        // in the same test is reused, so both clicks of the refusal test draw on one stack.
        if (player.getMainHandItem().isEmpty()) {
            ItemStack propagules = new ItemStack(WorldContent.PROPAGULE.get(), 2);
            propagules.set(WorldContent.SOURCE_VARIANT.get(), WorldContent.Source.VANILLA.ingredient);
            player.setItemInHand(InteractionHand.MAIN_HAND, propagules);
        }
        // Drives the server-side use path directly, with a hit on the top face at the block
        // centre, not inside the block.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // The clicked face is UP, so the plant is expected one above the ground block.
        return pos.above();
    }

    @Test
    void aPropaguleOnForestDirtPlantsItsSourceAndIsUsedUp() {
        // Forces plantOn to hand out two propagules, so a count of 1 afterwards means exactly one
        // was spent.
        session.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPos planted = plantOn(Blocks.DIRT, 2, 0);
        assertTrue(session.player().level().getBlockState(planted).is(WorldContent.SOURCES.get(WorldContent.Source.VANILLA).get()),
                "the night-vanilla source grows on the clicked face");
        assertEquals(1, session.player().getMainHandItem().getCount(), "one propagule is used up");
    }

    @Test
    void plantsTakeRootOnlyInDirtInsideAForest() {
        session.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An offset of -2 stays within the 3x3 forest, so only the stone decides; +40 from any x
        // in chunk c lands in chunk c+2 or c+3, outside the forest, so only the biome decides.
        BlockPos onStone = plantOn(Blocks.STONE, -2, 0);
        BlockPos outside = plantOn(Blocks.DIRT, 40, 0);
        assertTrue(session.player().level().getBlockState(onStone).isAir(), "stone ground refuses a plant");
        assertTrue(session.player().level().getBlockState(outside).isAir(), "dirt in the plains refuses a plant");
        // Both refusals draw on the stack of two given at the first call, so 2 means neither click
        // consumed anything.
        assertEquals(2, session.player().getMainHandItem().getCount(), "a refused planting keeps the propagule");
    }
}
