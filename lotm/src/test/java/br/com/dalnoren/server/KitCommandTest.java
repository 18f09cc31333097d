/*
 * Runs /lotm kit fool_9 in a fresh session with an emptied inventory. It checks the chat notice
 * and the exact inventory listing, in order, as item id and count.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /lotm kit: an operator gets what brewing a sequence's potion takes. */
class KitCommandTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void kitFool9GivesTheAltarTheGuideTheBookAndTheFourIngredients() {
        // Clearing first means the listing holds only what the kit gives: the altar, guide and
        // formula book, then four reagents, one of each.
        session.player().getInventory().clearContent();
        List<String> shown = session.run("/lotm kit fool_9");
        assertTrue(shown.contains("[chat] Kit de desenvolvimento entregue. Não conclui atuação nem ritual."), "the kit is announced: " + shown);
        assertEquals(List.of("lotm:potion_altar x1", "lotm:field_guide x1", "lotm:formula_book_fool_9 x1", "lotm:reagent_sangue_de_lula_lavos x1",
                "lotm:reagent_cristal_estelar x1", "lotm:reagent_suco_de_baunilha_noturna x1", "lotm:reagent_hortela_dourada x1"), session.inventory());
    }
}
