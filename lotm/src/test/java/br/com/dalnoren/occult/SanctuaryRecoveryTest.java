package br.com.dalnoren.occult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sanctuary: sheltered near a contact of one's own pathway, a Beyonder's sanity mends faster than resting anywhere; a cursed place strains it. */
class SanctuaryRecoveryTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void sanityMendsUnderARoofNearAContactOfThePathwayAndNotInTheOpen() {
        session.run("/lotm admin sequence Dev fool 9");
        ServerPlayer player = session.player();
        ServerLevel level = (ServerLevel) player.level();
        BlockPos at = player.blockPosition();
        for (BlockPos floor : BlockPos.betweenClosed(at.offset(-4, -1, -4), at.offset(4, -1, 4)))
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        // The Church of the Fool's contact, as a landmark or city staffs its branch.
        assertNotNull(ExpansionOrganizations.spawnContact(level, at.east(3), "fool", "test:sanctuary"));
        session.run("/lotm admin sanity set Dev 50");

        List<String> open = session.run("tick 200");
        assertFalse(open.contains("[chat] lotm.ritual.choices.sanctuary"), "no shelter without a roof: " + open);

        for (BlockPos roof : BlockPos.betweenClosed(at.offset(-1, 3, -1), at.offset(1, 3, 1)))
            level.setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
        double before = OccultService.state(player).sanity;
        List<String> sheltered = session.run("tick 400");
        assertTrue(sheltered.contains("[chat] lotm.ritual.choices.sanctuary"), sheltered.toString());
        double gain = OccultService.state(player).sanity - before;
        assertTrue(gain > 20 / 180.0 + 1e-6, "faster than the 1/180 a second of resting anywhere: " + gain);
    }

    @Test
    void cryingObsidianNearbyStrainsSanity() {
        session.run("/lotm admin sequence Dev fool 9");
        ServerPlayer player = session.player();
        ServerLevel level = (ServerLevel) player.level();
        BlockPos home = player.blockPosition(), at = home.offset(64, 0, 0);
        level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
        player.teleportTo(at.getX() + .5, at.getY(), at.getZ() + .5);
        try {
            session.run("/lotm admin sanity set Dev 50");
            level.setBlock(at.east(2), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
            session.run("tick 40");
            assertEquals(49.2, OccultService.state(player).sanity, 1e-6, "a cursed place strains 0.4 a second");
        } finally {
            player.teleportTo(home.getX() + .5, home.getY(), home.getZ() + .5);
        }
    }
}
