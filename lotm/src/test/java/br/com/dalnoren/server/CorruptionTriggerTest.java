/*
 * Checks /lotm admin corruption trigger under both settings of the allow_loss_of_control game
 * rule, in its own session. With the rule off, the moon 8 character, the player's life and the
 * surroundings stay unchanged. With the rule on, the player dies, the character resets to an empty
 * sequence with sanity 40, and one corrupted moon 8 body appears beside the player. The rule-off
 * case must run first, because the second trigger kills the player and wipes the character.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /lotm admin corruption trigger kills the player, so it has a session of its own. */
class CorruptionTriggerTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
    }

    @AfterAll
    static void stop() {
        session.close();
    }

    /**
     * Only corrupted wild Beyonders touching the player's box grown by 2 blocks count as the body
     * left by a loss of control.
     */
    static List<WildBeyonderEntity> bodies(ServerPlayer player) {
        return player.level().getEntitiesOfClass(WildBeyonderEntity.class, player.getBoundingBox().inflate(2), WildBeyonderEntity::corrupted);
    }

    @Test
    void triggerLosesControlUnlessTheGameRuleForbidsIt() {
        ServerPlayer player = session.player();
        session.run("/lotm admin sequence @s moon 8");

        // With loss of control forbidden, the trigger must leave the sequence, the player's life
        // and the surroundings untouched.
        session.run("/gamerule lotm:allow_loss_of_control false");
        session.run("/lotm admin corruption trigger @s");
        assertEquals("[chat] LotM: moon_8 · atuação 0%", session.run("/lotm status").getFirst());
        assertTrue(player.isAlive());
        assertEquals(List.of(), bodies(player));

        // Once the rule allows it, the same trigger reports one affected player and kills them.
        session.run("/gamerule lotm:allow_loss_of_control true");
        List<String> shown = session.run("/lotm admin corruption trigger @s");
        assertTrue(shown.contains("[chat] " + Component.translatable("lotm.ritual.choices.admin", 1).getString()), "one player lost control: " + shown);
        assertFalse(player.isAlive());
        // The empty sequence id leaves two spaces between "LotM:" and the separator.
        assertEquals("[chat] LotM:  · atuação 0%", session.run("/lotm status").getFirst(), "the character starts over");
        assertEquals(40.0, OccultService.state(player).sanity);
        List<WildBeyonderEntity> left = bodies(player);
        assertEquals(1, left.size());
        assertEquals("moon", left.getFirst().pathway());
        assertEquals(8, left.getFirst().sequence());
    }
}
