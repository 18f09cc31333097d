/*
 * Starts the mod with its client, checks that the logged-in player holds the field guide, then
 * runs the status command and matches its chat output against the player's character state.
 */
package br.com.dalnoren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, as the README runs it: the mod and its client start, a player logs in and asks for its state. */
class StartTest {
    @Test
    void playerLogsInWithTheFieldGuideAndLotmStatusAnswers(@TempDir Path gameDir) {
        // Try-with-resources closes the session even when an assertion fails.
        try (StandInLauncher.Session session = StandInLauncher.start(gameDir)) {
            ServerPlayer player = session.player();
            assertTrue(player.getInventory().contains(stack -> stack.is(LotmMod.GUIDE.get())), "the field guide is given at login");

            List<String> shown = session.run("/lotm status");
            CharacterState state = PlayerService.state(player);
            // Some chat line must begin with the sequence id and end with the acting percentage,
            // e.g. "atuação 0%".
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[chat] LotM: " + state.sequenceId())
                    && line.endsWith("atuação " + state.actingPercent() + "%")), "status answers with the character's state: " + shown);
        }
    }
}
