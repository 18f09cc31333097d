/*
 * Pours consecrated water on a freshly placed sculk vein through the server game mode, at a near
 * offset and a far one. The test checks whether the vein is removed and how many doses and empty
 * bottles are left. The shared helper resets the inventory on each call, so the two tests do not
 * affect each other's counts.
 */
package br.com.dalnoren.server.sun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Consecrated water used on a sculk vein within reach cleanses it, spending one dose for an empty bottle. */
class ConsecratedWaterTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** A sculk vein at the offset from the player, right-clicked with two doses of consecrated water in hand. */
    private static BlockPos pourOnVein(int dx, int dz) {
        ServerPlayer player = session.player();
        // Clearing first makes the later item counts reflect only this one use.
        player.getInventory().clearContent();
        // Two doses go in hand, so the result is either one dose left (spent) or two (nothing
        // spent).
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SunContent.WATER.get(), 2));
        BlockPos vein = player.blockPosition().offset(dx, 0, dz);
        // UPDATE_ALL notifies neighbours and clients, as a normal block placement would.
        player.level().setBlock(vein, Blocks.SCULK_VEIN.defaultBlockState(), Block.UPDATE_ALL);
        // Clicks the vein's top face at its centre, like a right-click on the block.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(vein), Direction.UP, vein, false));
        return vein;
    }

    @Test
    void waterCleansesASculkVeinAndGivesTheBottleBack() {
        // The offset (2, 1) puts the vein well within reach.
        BlockPos vein = pourOnVein(2, 1);
        ServerPlayer player = session.player();
        assertTrue(player.level().getBlockState(vein).isAir(), "the vein is cleansed");
        assertEquals(1, player.getInventory().countItem(SunContent.WATER.get()), "one dose spent");
        assertEquals(1, player.getInventory().countItem(Items.GLASS_BOTTLE), "the empty bottle comes back");
    }

    @Test
    void aVeinBeyondSixBlocksIsOutOfReach() {
        // An offset of 7 blocks east puts the vein past the six-block reach.
        BlockPos vein = pourOnVein(7, 0);
        ServerPlayer player = session.player();
        assertTrue(player.level().getBlockState(vein).is(Blocks.SCULK_VEIN), "the far vein stays");
        assertEquals(2, player.getInventory().countItem(SunContent.WATER.get()), "nothing spent");
    }
}
