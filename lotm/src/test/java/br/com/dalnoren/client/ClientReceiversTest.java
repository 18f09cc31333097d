/*
 * Checks what a Seer (Fool 9) sees of the server's messages in one shared session, started with
 * the sequence and its kit. Before each test any screen is closed, skill mode is switched off if
 * on, and 20 ticks pass, so every test starts in plain play. One test casts a bound reading and
 * checks that its particles appear and that the cancel key clears them. The other opens the
 * journal's notes tab and counts the listed ingredients.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the server sends the client, as a Seer (Fool 9) sees it: a cast's skill cues and the exploration notes. */
class ClientReceiversTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        session.run("/lotm admin sequence Dev fool 9");
        session.run("/lotm kit fool_9");
    }

    @AfterAll
    static void stop() { session.close(); }

    @BeforeEach
    void inPlay() {
        if (session.client().gui.screen() != null) session.run("Escape");
        // The mode key toggles, so it is pressed only when skill mode is on.
        if (LotmClient.skillMode()) session.run("lotm.experience.key.mode");
        session.run("tick 20");
    }

    @Test
    void aCastsCueDrawsItsParticlesUntilTheCancelCueClearsThem() {
        LotmNetwork.sendAction("bind", "fool_9_r2_conferencia_de_pressagios", 0);
        // Entering skill mode makes hotbar key 1 cast the ability bound at index 0; the cast's
        // output must name the reading.
        session.run("lotm.experience.key.mode");
        assertTrue(session.run("key.hotbar.1").stream().anyMatch(line -> line.contains("Leitura do mundo")));
        // Four ticks let the cue's particles spawn before they are counted.
        session.run("tick 4");
        assertTrue(session.client().particleEngine.particles().size() > 0, "the reading's cue shows particles around the Seer");
        session.run("lotm.experience.key.cancel");
        session.run("tick");
        // One tick after cancel must leave no particles at all.
        assertEquals(0, session.client().particleEngine.particles().size(), "the cancel cue, arrived with the frame, removes them on the next client tick");
    }

    @Test
    void theNotesPageListsTheIngredientsTheServerNoted() {
        // Forty ticks pass before the menu key is pressed.
        session.run("tick 40");
        session.run("key.lotm.menu");
        String notes = Component.translatable("lotm.journal.notes").getString();
        // The notes tab is found by its exact translated label.
        AbstractWidget tab = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(notes)).findFirst().orElseThrow();
        MouseHandler mouse = session.client().mouseHandler;
        mouse.onMove(tab.getX() + 4, tab.getY() + 4);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        session.run("tick");
        List<String> entries = session.client().gui.screen().children().stream().filter(JournalButton.class::isInstance)
                .map(w -> ((JournalButton) w).getMessage().getString()).filter(label -> label.startsWith("+ ")).toList();
        assertEquals(4, entries.size(), "one entry per reagent of the kit: " + entries);
    }
}
