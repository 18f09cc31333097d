/*
 * Tests the Hermit's light bridge power on a session shared by the class. It places stone under
 * the player and at two supports, binds the bridge, and marks the supports in turn by looking at
 * each one and casting. It then checks that the five cells between the supports hold starlight
 * with a lease block entity and light level 10. Finally it runs ticks on both sides of the
 * 200-tick lease and checks that the gap is air again while the stone supports remain.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hermit's light bridge lays temporary starlight over a gap; each block gives light and is gone when its lease runs out. */
class TemporaryStarlightTest {
    /**
     * One session is started before the class's tests and closed after them, so they share one
     * server, player and world.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Builds the exact line a session run reports for a chat message: "[chat] " followed by the
     * translated text. This lets it be compared with session.run output.
     */
    private static String chat(String key) { return "[chat] " + Component.translatable(key).getString(); }

    /** Looks at the top face of the support and casts the bound bridge there. */
    private static List<String> mark(BlockPos support) {
        // Vec3.atBottomCenterOf(support.above()) is the centre of the support's top face, and
        // lowering it by 0.005 aims the look ray into the support rather than the air above it.
        session.player().lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atBottomCenterOf(support.above()).add(0, -0.005, 0));
        LotmNetwork.sendAction("cast", "", 0);
        // One tick lets the server handle the cast. The lines it returns are what callers search
        // for the bridge messages.
        return session.run("tick");
    }

    @Test
    void lightBridgeLaysGlowingStarlightThatVanishesWhenItsLeaseEnds() {
        session.run("/lotm admin sequence Dev hermit 5");
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        BlockPos home = player.blockPosition();
        // Both supports are one block below the player's feet and four blocks ahead in z, at x−3
        // and x+3, which leaves a five-cell gap from x−2 to x+2.
        BlockPos left = home.offset(-3, -1, 4), right = home.offset(3, -1, 4);
        for (BlockPos at : List.of(home.below(), left, right)) level.setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());
        try {
            LotmNetwork.sendAction("bind", "revamp_hermit_ponte", 0);
            // The order of these two casts matters: the first one only marks the left support, and
            // the second lays the bridge to the right.
            assertTrue(mark(left).contains(chat("lotm.stellar.bridge_second")), "the first support is marked");
            assertTrue(mark(right).contains(chat("lotm.stellar.bridge_on")), "the bridge is laid");
            for (int x = -2; x <= 2; x++) {
                BlockPos cell = home.offset(x, -1, 4);
                assertTrue(level.getBlockState(cell).is(LotmMod.STARLIGHT.get()), "starlight spans the gap at " + cell);
                assertInstanceOf(StarlightBlock.Lease.class, level.getBlockEntity(cell));
                assertEquals(10, level.getLightEmission(cell), "the starlight gives light 10");
            }
            // Two checks bracket the 200-tick lease: after 190 ticks the middle cell must still be
            // starlight, and 11 more ticks (201 in all) must clear every cell.
            session.run("tick 190");
            assertTrue(level.getBlockState(home.offset(0, -1, 4)).is(LotmMod.STARLIGHT.get()), "the lease still holds before its 200 ticks");
            session.run("tick 11");
            for (int x = -2; x <= 2; x++) assertTrue(level.getBlockState(home.offset(x, -1, 4)).isAir(), "the expired starlight is gone at x" + x);
            assertTrue(level.getBlockState(left).is(Blocks.STONE) && level.getBlockState(right).is(Blocks.STONE), "the supports stay");
        } finally {
            // Puts air back at all three stone positions even when an assertion fails, leaving the
            // shared world as the test found it.
            for (BlockPos at : List.of(home.below(), left, right)) level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        }
    }
}
