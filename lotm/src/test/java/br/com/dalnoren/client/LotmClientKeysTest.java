/*
 * Checks the mod's key mappings as a Clown (Fool 8) presses them through the session's named key
 * inputs. The setup makes the player a Clown and binds expression control to the first slot. The
 * menu key opens and closes the journal, the mode key swaps the hotbar for the ability bar, and
 * the slot and cancel keys cast and stop. The page keys turn and wrap pages, and the dodge and
 * auxiliary keys reach the server only in skill mode. inPlay puts every test back in play, out of
 * skill mode and in a fresh rate-limit second, so the tests do not depend on their order.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's seven key mappings as a Clown (Fool 8) presses them, and the HUD they switch and the Clown's health shows. */
class LotmClientKeysTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        session.run("/lotm admin sequence Dev fool 8");
        LotmNetwork.sendAction("bind", "fool_8_controle_de_expressao", 0);
        // One tick lets the admin sequence and the binding take effect before any test runs.
        session.run("tick");
    }

    @AfterAll
    static void stop() { session.close(); }

    /** Each test starts in play, out of skill mode, in a fresh second of the server's action rate limit. */
    @BeforeEach
    void inPlay() {
        // Any open screen is closed first so the key presses that follow start from play.
        if (session.client().gui.screen() != null) session.run("Escape");
        // The mode key toggles, so it is pressed only when skill mode is on.
        if (LotmClient.skillMode()) session.run("lotm.experience.key.mode");
        session.run("tick 20");
    }

    /**
     * Matches any shown line that contains the text, not the whole line, because lines carry a
     * prefix such as "[client screen] ".
     */
    private static boolean said(List<String> shown, String text) {
        return shown.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void aClownsFortyHealthIsShownByTheCompactBarInPlaceOfTheHearts() {
        // A Clown's maximum health on the client is 40, and the vanilla health layer is left out
        // of the drawn layers.
        assertEquals(40.0F, session.client().player.getMaxHealth(), "the client has the Clown's maximum health");
        assertFalse(session.client().gui.drawnLayers().contains(VanillaGuiLayers.PLAYER_HEALTH), "the compact bar replaces the hearts");
    }

    @Test
    void theMenuKeyOpensTheJournalWithAFreshSnapshotAndClosesIt() {
        session.run("/lotm admin sanity set Dev 50");
        // The admin command changes sanity on the server only, so the client's snapshot still
        // reads 100 until the menu key asks for a fresh one. Sanity is set back to 100 at the end
        // for the other tests.
        assertEquals(100.0, LotmClient.state().sanity, "the last snapshot predates the change");
        assertTrue(said(session.run("key.lotm.menu"), "[client screen] LotmScreen"), "R opens the journal");
        assertEquals(50.0, LotmClient.state().sanity, "opening asks the server for a fresh snapshot");
        assertTrue(said(session.run("key.lotm.menu"), "[client screen] closed"), "R again closes it");
        session.run("/lotm admin sanity set Dev 100");
    }

    @Test
    void theModeKeySwapsTheHotbarForTheAbilityBarWhoseSlotKeysCastAndCancelStops() {
        assertTrue(session.client().gui.drawnLayers().contains(VanillaGuiLayers.HOTBAR));
        session.run("lotm.experience.key.mode");
        assertTrue(LotmClient.skillMode());
        List<?> layers = session.client().gui.drawnLayers();
        assertFalse(layers.contains(VanillaGuiLayers.HOTBAR) || layers.contains(VanillaGuiLayers.SELECTED_ITEM_NAME),
                "in skill mode the ability bar replaces the hotbar: " + layers);

        // In skill mode, slot 1 casts the expression-control binding and the cancel key interrupts
        // that cast, each checked by its shown message.
        assertTrue(said(session.run("key.hotbar.1"), "Preparo: Controle de expressao"), "slot 1 casts its binding");
        assertTrue(said(session.run("lotm.experience.key.cancel"), "Preparo do Palhaço interrompido"), "Backspace cancels the cast");

        session.run("lotm.experience.key.mode");
        assertFalse(LotmClient.skillMode());
        assertTrue(session.client().gui.drawnLayers().contains(VanillaGuiLayers.HOTBAR), "the hotbar is back");
    }

    @Test
    void thePageKeysTurnAndWrapTheBindingPageOnlyInSkillMode() {
        session.run("lotm.experience.key.next");
        // Out of skill mode the next-page key leaves the page at 0.
        assertEquals(0, LotmClient.state().page, "out of skill mode ] is left to the game");
        session.run("lotm.experience.key.mode");
        session.run("lotm.experience.key.next");
        assertEquals(1, LotmClient.state().page);
        // From page 1, two presses of previous go 1 to 0, then wrap to 2, so there are three
        // pages. One more next wraps 2 back to 0.
        session.run("lotm.experience.key.previous");
        session.run("lotm.experience.key.previous");
        assertEquals(2, LotmClient.state().page, "[ wraps from the first page to the third");
        session.run("lotm.experience.key.next");
        assertEquals(0, LotmClient.state().page, "] wraps from the third page to the first");
    }

    @Test
    void theDodgeAndAuxiliaryKeysReachTheServerOnlyInSkillMode() {
        String noSecondary = "Este poder não possui ação secundária.";
        // Out of skill mode both keys produce no output at all.
        assertTrue(session.run("key.lotm.dodge").isEmpty());
        assertTrue(session.run("key.lotm.auxiliary").isEmpty());
        session.run("lotm.experience.key.mode");
        assertTrue(said(session.run("key.lotm.auxiliary"), noSecondary), "G asks for the selected slot's secondary action");
        var before = session.player().position();
        List<String> dodge = session.run("key.lotm.dodge");
        // Either outcome passes: the player moved, or the blocked message was shown, since a dodge
        // can be blocked.
        assertTrue(!session.player().position().equals(before) || said(dodge, Component.translatable("lotm.revamp.blocked").getString()),
                "V makes the Clown dodge or tells why not: " + dodge);
    }
}
