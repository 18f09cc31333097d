/*
 * Tests the operator's ritual-granting command against a running session, checking both the
 * server-side check and the client journal it syncs. The session and its player are created once
 * and shared by both tests, so each test first resets Dev to fool Sequence 9. Replies are compared
 * with the translated count line that counted builds.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.client.LotmClient;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator's /lotm admin ritual: completes one alternative of a sequence's ritual through its shipped advancement. */
class RitualAdminTest {
    static StandInLauncher.Session session;
    static ServerPlayer player;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        player = session.player();
    }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Resolves the translation key with the player count and adds the prefix the session puts on
     * chat lines, so counted(1) is the exact reply for one player granted.
     */
    static String counted(int players) {
        return "[chat] " + Component.translatable("lotm.ritual.choices.admin", players).getString();
    }

    @Test
    void grantingTheClownRitualMeetsItForTheSeer() {
        session.run("/lotm admin sequence Dev fool 9");
        assertFalse(AdvancementRituals.satisfied(player, "fool_8"));

        assertTrue(session.run("/lotm admin ritual Dev fool_8").contains(counted(1)));
        assertTrue(AdvancementRituals.satisfied(player, "fool_8"), "the Clown ritual is met");
        // The tick lets the synced ritual state reach the client before LotmClient's journal state
        // is read.
        session.run("tick");
        assertEquals(8, LotmClient.state().ritualConditions.targetSequence());
        assertTrue(LotmClient.state().ritualConditions.complete(), "the journal shows the ritual as ready");
    }

    @Test
    void aTargetWithoutARitualPlanCountsNobody() {
        session.run("/lotm admin sequence Dev fool 9");
        // The current sequence's own target, fool_9, has no ritual plan, so nobody is counted and
        // the reply is that single line.
        assertEquals(List.of(counted(0)), session.run("/lotm admin ritual Dev fool_9"));
        // An unknown target also counts zero, even with a trailing count argument of 2.
        assertEquals(List.of(counted(0)), session.run("/lotm admin ritual Dev nowhere_8 2"));
    }
}
