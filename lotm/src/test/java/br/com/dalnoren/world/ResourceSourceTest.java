/*
 * Exercises renewable source blocks through one shared server session. natural places a block
 * beside the player and runs its block entity's natural initialisation. rightClick fires an
 * empty-hand use on its top face and returns the shown lines. held and at read back inventory
 * counts and block state. Each test clears the inventory first, so item counts start at zero. The
 * tests use distinct offsets, so the sources they place never overwrite one another. Two kinds of
 * block are handled: those with a ResourceEntity and the expansion ones with an
 * ExpansionSourceEntity.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gathering at renewable sources: a right-click on a mature one gives its ingredient and keeps the block; breaking follows the source rules; a plant regrows in daylight. */
class ResourceSourceTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** A mature natural source next to the player, placed and initialised as the world's generation does. */
    private static BlockPos natural(Block block, int dx, int dz) {
        ServerLevel level = session.player().level();
        // y + 1 puts the source beside the player at head height rather than in the ground.
        BlockPos pos = session.player().blockPosition().offset(dx, 1, dz);
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        // Any entity that is not a ResourceEntity is cast to ExpansionSourceEntity, so a block
        // carrying neither kind fails here instead of being left uninitialised.
        if (level.getBlockEntity(pos) instanceof ResourceEntity node) node.initializeNatural();
        else ((ExpansionSourceEntity) level.getBlockEntity(pos)).initializeNatural();
        return pos;
    }

    /** The player right-clicks the block with an empty hand. */
    private static List<String> rightClick(BlockPos pos) {
        ServerPlayer player = session.player();
        // Passes the current main-hand item, which is empty only because every test clears the
        // inventory first.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return session.shown();
    }

    /**
     * Counts across the whole inventory by the mod's item id, looked up through LotmMod.item.
     */
    private static int held(String item) { return session.player().getInventory().countItem(LotmMod.item(item)); }

    private static BlockState at(BlockPos pos) { return session.player().level().getBlockState(pos); }

    @Test
    void aMatureSourceGivesItsIngredientOncePerCycleAndStays() {
        session.player().getInventory().clearContent();
        // Drains earlier lines, so the messages returned by the clicks below belong to this test.
        session.shown();
        BlockPos crystal = natural(WorldContent.SOURCES.get(WorldContent.Source.STAR).get(), 2, 0);
        rightClick(crystal);
        assertEquals(1, held(WorldContent.Source.STAR.ingredient), "the crystal node gives one crystal");
        // Harvest clears MATURE instead of removing the block, so the second click finds a
        // renewing node.
        assertTrue(at(crystal).getBlock() instanceof ResourceBlock && !at(crystal).getValue(ResourceBlock.MATURE), "the node stays, renewing");
        List<String> again = rightClick(crystal);
        assertEquals(1, held(WorldContent.Source.STAR.ingredient), "a renewing node gives nothing more");
        // No ticks run between the two clicks, so the exact text expects the full 600 active
        // seconds still to remain.
        assertTrue(again.contains("[action bar] Fonte em renovação: 600 s ativos restantes."), again.toString());

        // Takes whichever expansion source the map yields first, so the test does not depend on a
        // particular one.
        ExpansionSourceBlock block = ExpansionContent.SOURCES.values().iterator().next().get();
        BlockPos node = natural(block, 0, 2);
        List<String> shown = rightClick(node);
        assertEquals(1, held(block.source.ingredientId()), "the expansion source gives its ingredient: " + shown);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[action bar] Uma porção de " + block.source.name() + " no inventário.")), shown.toString());
        // Harvesting resets GROWTH to 0 and keeps the same block in place.
        assertTrue(at(node).is(block) && at(node).getValue(ExpansionSourceBlock.GROWTH) == 0, "the expansion source stays, regrowing");
    }

    @Test
    void breakingFollowsTheSourceRules() {
        session.player().getInventory().clearContent();
        Block crystalNode = WorldContent.SOURCES.get(WorldContent.Source.STAR).get();
        String crystal = WorldContent.Source.STAR.ingredient;
        ServerPlayer player = session.player();

        BlockPos reserved = natural(crystalNode, -2, 0);
        ((ResourceEntity) player.level().getBlockEntity(reserved)).initializeExpedition(UUID.randomUUID(), UUID.randomUUID(), 1);
        assertFalse(player.gameMode.destroyBlock(reserved), "another player's expedition source cannot be broken");
        assertTrue(at(reserved).is(crystalNode));

        BlockPos ripe = natural(crystalNode, 0, -2);
        assertTrue(player.gameMode.destroyBlock(ripe));
        assertTrue(at(ripe).isAir());
        assertEquals(1, held(crystal), "a mature source pays its portion before it breaks");

        BlockPos spent = natural(crystalNode, -2, -2);
        // One harvest first raises the count from 1 to 2 and leaves the node depleted before it is
        // broken.
        rightClick(spent);
        assertEquals(2, held(crystal));
        assertTrue(player.gameMode.destroyBlock(spent));
        assertTrue(at(spent).isAir());
        // Still 2 after breaking: the depleted node pays nothing on the way out.
        assertEquals(2, held(crystal), "a depleted source breaks and yields nothing");
    }

    @Test
    void aHarvestedRoseRegrowsInTheDaylight() {
        session.player().getInventory().clearContent();
        WorldContent.Source rose = WorldContent.Source.ROSE;
        BlockPos pos = natural(WorldContent.SOURCES.get(rose).get(), 2, 2);
        session.player().level().setBlock(pos.below(), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        rightClick(pos);
        assertEquals(1, held(rose.ingredient), "the rose gives its ingredient");
        session.run("tick 20");
        // The age equals the tick count exactly: 20 ticks after the harvest it reads 20, one per
        // tick.
        assertEquals(20, ((ResourceEntity) session.player().level().getBlockEntity(pos)).age(), "it grows each tick in the daylight");
    }
}
