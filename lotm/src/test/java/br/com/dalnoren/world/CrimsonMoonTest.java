/*
 * Drives the crimson moon through the admin command at set times of day. Dev's attempt is refused
 * at midday and accepted at night. The test then reads the saved state from disk and checks that
 * the moon ends near dawn. The time helper sets the overworld clock directly, so each step fixes
 * the time before it acts.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The crimson moon: an admin may raise it only in the overworld's night window; players see it rise and end; its state is saved data. */
class CrimsonMoonTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** Sets the time of day, as /time set does. */
    private static void time(long ticks) {
        ServerLevel level = session.server().overworld();
        // Sets the total ticks of the overworld world clock found in the registry.
        session.server().clockManager().setTotalTicks(level.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD), ticks);
    }

    @Test
    void aCrimsonNightIsForcedOnlyAtNightShownToPlayersAndSaved() {
        ServerLevel overworld = session.server().overworld();
        // At 6000 ticks it is midday, so the start is refused with the night-only key and no moon
        // is active.
        time(6_000L);
        List<String> refused = session.run("/lotm admin crimson_moon start");
        assertTrue(refused.contains("[chat] lotm.crimson.night_only"), refused.toString());
        assertFalse(CrimsonMoon.active(overworld));

        // 14000 ticks falls in the night window, so the start succeeds and shows both the rise and
        // command lines.
        time(14_000L);
        List<String> risen = session.run("/lotm admin crimson_moon start");
        assertTrue(risen.stream().anyMatch(line -> line.startsWith("[chat] lotm.crimson.rise ")) && risen.stream().anyMatch(line -> line.startsWith("[chat] lotm.crimson.command ")), risen.toString());
        assertTrue(session.run("/lotm admin crimson_moon status").contains("[chat] lotm.crimson.status_on"));

        // Saving flushes the data so a fresh DimensionDataStorage over the same folder can read it
        // back.
        overworld.save(true);
        CrimsonMoonState saved = new DimensionDataStorage(ServerLevel.dataFolder(session.server(), overworld.dimension())).get(CrimsonMoonState.TYPE);
        assertEquals(0L, saved.rolledNight(), "the saved state holds tonight's roll");
        // The last argument gives no chance to roll a moon, so a true result can only come from
        // the forced moon kept in the saved state.
        assertTrue(saved.evaluate(overworld.getSeed(), 14_000L, 0), "and the forced moon, even with no chance to roll one");

        // At 23000 ticks, 20 more ticks give the end message time to appear and the moon time to
        // go inactive.
        time(23_000L);
        List<String> dawn = session.run("tick 20");
        assertTrue(dawn.contains("[chat] lotm.crimson.end"), dawn.toString());
        assertFalse(CrimsonMoon.active(overworld));
    }
}
