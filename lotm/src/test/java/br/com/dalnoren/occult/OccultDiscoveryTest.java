/*
 * Places a zombie in the open and a skeleton behind a stone wall, then lets one second pass for
 * the sighting pass. It then opens the occult screen through the network action and compares the
 * mob ids the client received. Only the zombie is expected.
 */
package br.com.dalnoren.occult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.client.OccultClient;
import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Passive discovery: each second the player notes the creatures in sight, which the occult screen then lists as targets. */
class OccultDiscoveryTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void aMobInSightIsNotedAndOneBehindAWallIsNot() {
        ServerPlayer player = session.player();
        BlockPos at = player.blockPosition();
        // Both mobs have their AI turned off, so they stay where placed and the line of sight
        // cannot change during the wait.
        EntityTypes.ZOMBIE.spawn(player.level(), at.south(5), EntitySpawnReason.NATURAL).setNoAi(true);
        EntityTypes.SKELETON.spawn(player.level(), at.east(6), EntitySpawnReason.NATURAL).setNoAi(true);
        // A 1 by 5 by 5 stone slab at x + 3 runs from one block below the feet to three above, and
        // two blocks either side in z. It sits between the player and the skeleton at x + 6, but
        // not on the path south to the zombie.
        for (BlockPos wall : BlockPos.betweenClosed(at.offset(3, -1, -2), at.offset(3, 3, 2)))
            player.level().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        // Twenty ticks make one second, enough for one discovery pass.
        session.run("tick 20");

        LotmNetwork.sendAction("occult", "open", 0);
        List<String> opened = session.run("tick");
        assertTrue(opened.stream().anyMatch(line -> line.startsWith("[client screen] OccultScreen")), opened.toString());
        List<String> mobs = new ArrayList<>();
        // Each row of the client's mobs array carries an id with a "mob|" prefix.
        OccultClient.data().getAsJsonArray("mobs").forEach(row -> mobs.add(row.getAsJsonObject().get("id").getAsString()));
        assertEquals(List.of("mob|minecraft:zombie"), mobs, "the zombie in the open is noted, the skeleton behind the stone is not");
    }
}
