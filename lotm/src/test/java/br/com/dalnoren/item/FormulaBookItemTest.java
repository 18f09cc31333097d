/*
 * Tests that using a formula book from the hand makes the server register the formula and open the
 * book's screen on the client. One tick after use, the test checks the screen, the action-bar
 * notice and the client journal's known books.
 */
package br.com.dalnoren.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.LotmClient;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading a formula book from the hand: the formula is learnt and its book opens on the client. */
class FormulaBookItemTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void readingTheFool9BookRegistersTheFormulaAndOpensTheFormulaScreen() {
        session.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("formula_book_fool_9")));
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        // A single tick after use is enough for both the screen and the notice to appear in the
        // output.
        List<String> shown = session.run("tick");

        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[client screen] FormulaBookScreen")), "the formula book opens on the client: " + shown);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[action bar] Fórmula registrada: ")), "the formula is announced: " + shown);
        // Checks the client's own book list, so the known flag must also have reached the client.
        assertTrue(LotmClient.state().books.stream().anyMatch(book -> book.id().equals("formula_book_fool_9") && book.known()),
                "the journal lists the book as known");
    }
}
