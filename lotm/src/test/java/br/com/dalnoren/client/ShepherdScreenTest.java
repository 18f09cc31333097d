/*
 * Runs a full client and server session, shared by the class, through a launcher session. It makes
 * the player a Sequence 5 Hanged Man, then binds and casts the shepherd ability over the network
 * exactly as the client would, and checks that the shepherd window opened. It then finds the Rest
 * button by its translated label and clicks it with simulated mouse events. After one more tick it
 * expects the server's rested chat line and no open screen. Every server round trip is only
 * observed after a tick has run.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hanged Man's shepherd window opened from the ability, and its Rest answered by the server, which closes it. */
class ShepherdScreenTest {
    /**
     * Started once before all tests in a temporary directory and closed after them, so the tests
     * share one world and one player.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Builds the expected line as the session reports it: a "[chat] " prefix plus the translated
     * text, so the match follows whatever language the translations give.
     */
    private static String chat(String key) { return "[chat] " + Component.translatable(key).getString(); }

    @Test
    void withNoEchoNearTheAbilityOpensTheWindowAndRestClosesIt() {
        session.run("/lotm admin sequence Dev hanged_man 5");
        LotmNetwork.sendAction("bind", "revamp_hanged_man_pastoreio", 0);
        LotmNetwork.sendAction("cast", "", 0);
        // Without this tick the cast has not reached the server and the window has not come back
        // to the client.
        session.run("tick");
        ShepherdScreen screen = assertInstanceOf(ShepherdScreen.class, session.client().gui.screen(), "the ability opens the window");
        String rest = Component.translatable("lotm.shepherd.menu.rest").getString();
        AbstractWidget button = screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(rest)).findFirst().orElseThrow();
        MouseHandler mouse = session.client().mouseHandler;
        // Places the pointer two pixels inside the button's top-left corner, so the press lands on
        // the button.
        mouse.onMove(button.getX() + 2, button.getY() + 2);
        // A press (action 1) followed by a release (action 0) makes one click; the press alone
        // does not complete it.
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        List<String> shown = session.run("tick");
        assertTrue(shown.contains(chat("lotm.shepherd.rested")), "the server rests the flock: " + shown);
        assertNull(session.client().gui.screen(), "and closes the window");
    }
}
