/*
 * Runs an in-game session to check that casting the Seer's spirit vision at a creature in view
 * raises the count of the acting_fool_9_2 objective. The whole class shares one session, started
 * once in a temporary folder and closed after all tests.
 */
package br.com.dalnoren.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Seer's acting: reading a creature's aura with spirit vision is the deed its second objective counts. */
class ActingProgressTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Reads the count stored under acting_fool_9_2 in the player's acting details. That is the
     * objective the spirit vision deed feeds.
     */
    private static int auraReadings() {
        return PlayerService.state(session.player()).actingDetails().get("acting_fool_9_2").count();
    }

    @Test
    void aCreatureReadWithSpiritVisionCountsTowardTheAuraObjective() {
        session.run("/lotm admin sequence Dev fool 9");
        ServerPlayer player = session.player();
        // The zombie spawns four blocks south, and the player is turned toward its eyes so it is
        // the creature looked at when the ability is cast.
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().south(4), EntitySpawnReason.NATURAL);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        try {
            LotmNetwork.sendAction("bind", "fool_9_visao_espiritual", 0);
            // Binding alone records no reading; only the later cast is expected to move the count.
            assertEquals(0, auraReadings());
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 41");
            assertEquals(1, auraReadings(), "the zombie read counts one creature");
        } finally {
            // The zombie is discarded in finally, so a failed assertion doesn't leave it in the
            // world the other tests share.
            zombie.discard();
        }
    }
}
