/*
 * Tests the Chained 8 anchor on a 9 by 9 stone floor laid once below the spawn. cast resets the
 * player to Chained 8 at the spawn, puts the given stack in hand, turns the look to a point, then
 * binds and casts the anchor. It returns what twenty ticks show. The first test checks that one
 * amulet is dropped on the floor looked at and taken from the hand, and that 15 madness pressure
 * is gone two seconds later near it. The second test checks the refusals with an empty hand and
 * with a look at the sky.
 */
package br.com.dalnoren.powers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Chained 8 self-control anchor: the amulet held while casting is fixed on the floor looked at, and near it madness pressure ebbs fast. */
class SelfControlAnchorTest {
    static StandInLauncher.Session session;
    /**
     * The player's block when the session started. Each cast moves the player back here, so the
     * floor and the amulet search box stay aligned.
     */
    static BlockPos spawn;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        ServerLevel level = session.server().overworld();
        spawn = session.player().blockPosition();
        // Flag 2 sends the block change to clients without the neighbour updates that flag 1 would
        // add.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) level.setBlock(spawn.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
    }

    @AfterAll
    static void stop() { session.close(); }

    /** A Chained 8 at the spawn holding this stack, looking at that point, with the anchor bound; what the cast then shows. */
    private static List<String> cast(ItemStack held, Vec3 look) {
        session.run("/lotm admin sequence Dev chained 8");
        ServerPlayer player = session.player();
        // The centre of the spawn block, so the look direction and reach are the same on every
        // cast.
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, look);
        session.run("tick");
        LotmNetwork.sendAction("bind", MadmanPowers.ANCHOR, 0);
        LotmNetwork.sendAction("cast", "", 0);
        // Twenty ticks, one second, let the cast run and its messages arrive.
        return session.run("tick 20");
    }

    private static List<ItemEntity> amulets() {
        // Searches 6 blocks around the spawn block for dropped items that are the amulet.
        return session.server().overworld().getEntitiesOfClass(ItemEntity.class, new AABB(spawn).inflate(6),
                e -> e.getItem().is(SequenceNineContent.SELF_CONTROL_AMULET.get()));
    }

    @Test
    void theHeldAmuletIsFixedOnTheFloorAndNearItPressureEbbsEightASecond() {
        ServerPlayer player = session.player();
        // Two blocks south and one down is the top of the laid floor, within the four-block reach.
        BlockPos floor = spawn.south(2).below();
        List<String> shown = cast(new ItemStack(SequenceNineContent.SELF_CONTROL_AMULET.get(), 2), Vec3.atCenterOf(floor));
        List<ItemEntity> anchors = amulets();
        try {
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[chat] Amuleto fixado por 30 s")), "the anchor is announced: " + shown);
            assertEquals(1, anchors.size(), "one amulet is set down");
            // The dropped item rests in the air block above the floor block looked at.
            assertEquals(floor.above(), anchors.getFirst().blockPosition(), "on the floor looked at");
            assertEquals(1, player.getMainHandItem().getCount(), "taken from the hand");
            MadmanPowers.adjustPressure(player, 15);
            session.run("tick 40");
            // At 8 a second, 15 pressure reaches 0 in under two seconds.
            assertEquals(0, MadmanPowers.pressure(player), "15 pressure gone in two seconds beside the anchor (quiet alone only sheds 1 a second)");
        } finally {
            // Removed in finally so a leftover anchor neither eases pressure nor counts in the
            // other test.
            anchors.forEach(ItemEntity::discard);
            session.run("tick");
        }
    }

    @Test
    void noAnchorWithoutTheAmuletInHandOrAFloorInReach() {
        ServerPlayer player = session.player();
        assertTrue(cast(ItemStack.EMPTY, Vec3.atCenterOf(spawn.south(2).below())).contains("[client chat] Segure seu amuleto de autocontrole real."));
        // A point 5 blocks straight above the eyes has no floor in reach.
        assertTrue(cast(new ItemStack(SequenceNineContent.SELF_CONTROL_AMULET.get()), player.getEyePosition().add(0, 5, 0))
                .contains("[client chat] Observe um chão sólido e autorizado a até quatro blocos."), "looking at the sky finds no floor");
        assertTrue(amulets().isEmpty(), "no amulet is set down");
        // Only one amulet was given, so a count of 1 shows the refused cast took nothing.
        assertEquals(1, player.getMainHandItem().getCount(), "the amulet stays in hand");
    }
}
