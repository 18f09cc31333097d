/*
 * Checks sanity recovery and loss that depend on place, using admin commands and counted ticks on
 * a shared session. The first test builds a floor and a Fool contact, and shows the sanctuary
 * message stays away in the open. It then adds a roof and measures the gain over 400 ticks. The
 * second test moves 64 blocks away beside crying obsidian and checks the exact loss over two
 * seconds. The third reads landmark positions from chat and checks which pathways each site
 * shelters. Tests that move the player send them home in a finally block, so the next test starts
 * at spawn.
 */
package br.com.dalnoren.occult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sanctuary: sheltered near a contact of one's own pathway, or inside a divine site that is one, a Beyonder's sanity mends faster than resting anywhere; a cursed place strains it. */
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
        // A 9 by 9 stone floor, one block below the feet, gives the player and the contact solid
        // ground.
        for (BlockPos floor : BlockPos.betweenClosed(at.offset(-4, -1, -4), at.offset(4, -1, 4)))
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        // The Church of the Fool's contact, as a landmark or city staffs its branch.
        assertNotNull(ExpansionOrganizations.spawnContact(level, at.east(3), "fool", "test:sanctuary"));
        // Sanity at 50 leaves room to rise, so a gain can be measured.
        session.run("/lotm admin sanity set Dev 50");

        // 200 ticks are ten seconds without a roof, and the sanctuary message must not appear in
        // them.
        List<String> open = session.run("tick 200");
        assertFalse(open.contains("[chat] lotm.ritual.choices.sanctuary"), "no shelter without a roof: " + open);

        // A 3 by 3 stone roof, three blocks above the feet and centred on the player, makes the
        // spot sheltered.
        for (BlockPos roof : BlockPos.betweenClosed(at.offset(-1, 3, -1), at.offset(1, 3, 1)))
            level.setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
        double before = OccultService.state(player).sanity;
        List<String> sheltered = session.run("tick 400");
        assertTrue(sheltered.contains("[chat] lotm.ritual.choices.sanctuary"), sheltered.toString());
        double gain = OccultService.state(player).sanity - before;
        // 400 ticks are 20 seconds. At 1/180 a second, resting anywhere would give 20/180, about
        // 0.111, so the gain must beat that. The 1e-6 margin absorbs rounding.
        assertTrue(gain > 20 / 180.0 + 1e-6, "faster than the 1/180 a second of resting anywhere: " + gain);
    }

    @Test
    void cryingObsidianNearbyStrainsSanity() {
        session.run("/lotm admin sequence Dev fool 9");
        ServerPlayer player = session.player();
        ServerLevel level = (ServerLevel) player.level();
        // 64 blocks east of the spawn, away from the floor and contact built by the first test.
        BlockPos home = player.blockPosition(), at = home.offset(64, 0, 0);
        level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
        player.teleportTo(at.getX() + .5, at.getY(), at.getZ() + .5);
        try {
            session.run("/lotm admin sanity set Dev 50");
            level.setBlock(at.east(2), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
            // 40 ticks are two seconds, and at 0.4 a second sanity drops from 50 to 49.2.
            session.run("tick 40");
            assertEquals(49.2, OccultService.state(player).sanity, 1e-6, "a cursed place strains 0.4 a second");
        } finally {
            player.teleportTo(home.getX() + .5, home.getY(), home.getZ() + .5);
        }
    }

    @Test
    void remembranceAndVividShelterTheirOwnPathwayAndParasiticShelterNone() {
        ServerPlayer player = session.player();
        BlockPos home = player.blockPosition();
        // The landmarks command runs after 200 ticks. Each site must report itself ready in its
        // output, or the test fails and prints the whole list.
        session.run("tick 200");
        List<String> landmarks = session.run("/lotm landmarks");
        try {
            for (String[] site : new String[][] {{"Remembrance", "death", "true"}, {"Vivid", "mother", "true"}, {"Parasitic", "error", "false"}}) {
                // Captures the three signed integer coordinates that follow "Atendimento:" in the
                // site's chat line.
                Pattern ready = Pattern.compile("\\[chat] " + site[0] + ": pronta \\| .* \\| Atendimento: X (-?\\d+), Y (-?\\d+), Z (-?\\d+)");
                Matcher at = landmarks.stream().map(ready::matcher).filter(Matcher::matches).findFirst().orElseThrow(() -> new AssertionError(site[0] + " not ready: " + landmarks));
                session.run("/lotm admin sequence Dev " + site[1] + " 9");
                // Uses the reported X and Y and adds 2.5 to Z. This puts the player at a block
                // centre two blocks south of the reported position.
                player.teleportTo(Integer.parseInt(at.group(1)) + .5, Integer.parseInt(at.group(2)), Integer.parseInt(at.group(3)) + 2.5);
                session.run("/lotm admin sanity set Dev 50");
                List<String> shown = session.run("tick 200");
                // The third field says whether the sanctuary message is expected: true for
                // Remembrance with death and Vivid with mother, false for Parasitic with error.
                assertEquals(Boolean.parseBoolean(site[2]), shown.contains("[chat] lotm.ritual.choices.sanctuary"), site[0] + " for a " + site[1] + " Beyonder: " + shown);
            }
        } finally {
            player.teleportTo(home.getX() + .5, home.getY(), home.getZ() + .5);
        }
    }
}
