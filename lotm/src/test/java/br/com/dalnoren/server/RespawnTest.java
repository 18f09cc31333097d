/*
 * Sets up a Fool 9 character with 40% acting and sanity 37 through admin commands, kills the
 * player and respawns them. It checks that the server returned a different ServerPlayer with the
 * character intact, through the client chat notice and the /lotm status line. Sanity on the new
 * object is expected at 70, not the 37 set before death.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.occult.OccultService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Death: the dead player is respawned by the server as a new player object, and the character and its attachments come with it. */
class RespawnTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void theCharacterSurvivesDeathAndRespawn() {
        session.run("/lotm admin sequence @s fool 9");
        session.run("/lotm admin act @s 40");
        session.run("/lotm admin sanity set @s 37");
        ServerPlayer dead = session.player();
        // One tick after the kill lets the server handle the death before respawn is requested.
        dead.kill(dead.level());
        assertFalse(dead.isAlive());
        session.run("tick");

        List<String> shown = session.run("respawn");
        // The session's player is fetched again, since the old reference is still the dead object.
        ServerPlayer back = session.player();
        assertNotSame(dead, back, "the server makes a new player object");
        assertTrue(back.isAlive());
        assertTrue(shown.contains("[client chat] Personagem preservado após renascer."), shown.toString());
        assertTrue(session.run("/lotm status").contains("[chat] LotM: fool_9 · atuação 40%"), "the character came back");
        assertEquals(70.0, OccultService.state(back).sanity, "the respawned mind settles at 70 sanity");
    }
}
