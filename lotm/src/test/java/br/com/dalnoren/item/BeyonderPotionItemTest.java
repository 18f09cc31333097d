/*
 * Drives a full drink of the fool_9 potion through a running game session: the server puts the
 * potion in the player's hand, the client uses it, and the test then checks the hand, the status
 * command and the client's journal state. The session is started once for the class in a temporary
 * directory and closed after all tests.
 */
package br.com.dalnoren.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.LotmClient;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drinking a Beyonder potion from the hand: the first one opens the pathway. */
class BeyonderPotionItemTest {
    /**
     * Shared by every test in the class and by nothing else.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void drinkingFool9MakesTheCharacterASequence9FoolWithAbilities() {
        ServerPlayer player = session.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("potion_fool_9")));
        // One tick passes after the server sets the hand, before the client uses the item.
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        // 61 ticks are run after use, and their output lines are put into the failure message if
        // the potion is not drunk.
        List<String> drunk = session.run("tick 61");

        assertTrue(player.getMainHandItem().isEmpty(), "the potion is drunk: " + drunk);
        assertTrue(session.run("/lotm status").stream().anyMatch(line -> line.startsWith("[chat] LotM: fool_9 ")), "status shows fool_9");
        // The sequence is read from the client's copy of the state, so this also checks that the
        // change reached the client.
        assertEquals(9, LotmClient.state().sequence, "the client's journal shows sequence 9");
        assertFalse(LotmClient.state().abilities.isEmpty(), "the journal lists the sequence's abilities");
    }
}
