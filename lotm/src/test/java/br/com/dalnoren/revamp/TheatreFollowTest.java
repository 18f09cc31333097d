/*
 * Checks that theatre bodies ordered to follow walk to a Sequence 4 fool character. It spawns two
 * zombies about 16 blocks away and claims each one into the marionette theatre through the
 * infected archive, PersistentBodies and BizarroMarionettes. It then sends a follow order and runs
 * 100 ticks. Both bodies must end within 3 blocks of the player, and try-with-resources closes the
 * session even if an assertion fails.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Bizarro Sorcerer's theatre bodies ordered to follow walk their paths to him. */
class TheatreFollowTest {
    @Test
    void twoTheatreBodiesOrderedToFollowComeToTheirMaster(@TempDir Path dir) throws Exception {
        try (StandInLauncher.Session session = StandInLauncher.start(dir)) {
            ServerPlayer player = session.player();
            // Saving an admin-built state sets the character to fool Sequence 4 directly, without
            // a chat command.
            PlayerService.save(player, CharacterState.adminSequence("fool", 4));
            InfectedArchive archive = InfectedArchive.get(session.server());
            // The spawn offsets (−11, −12) and (−12, −11) both lie √(121+144) ≈ 16.3 blocks out,
            // well beyond the 3-block distance asserted at the end.
            List<Zombie> bodies = List.of(EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().offset(-11, 0, -12), EntitySpawnReason.NATURAL),
                    EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().offset(-12, 0, -11), EntitySpawnReason.NATURAL)); // 16.3 blocks away
            for (Zombie zombie : bodies) { // claimed into the theatre as BizarroMarionettesSmoke does
                // The archive row links the zombie's UUID to the player's UUID under the
                // marionette theatre id. The same row goes to PersistentBodies and, looked up
                // again by its body, to BizarroMarionettes, so one archive entry backs both.
                InfectedArchive.Infection row = archive.claim(zombie.getUUID(), player.getUUID(), zombie.getName().getString(), "", 10,
                        player.level().dimension().identifier().toString(), "fool_4_marionette_theatre", false, player.level().getGameTime(), 100);
                PersistentBodies.acquired(player, zombie, row, "deep");
                BizarroMarionettes.captured(player, zombie, archive.find(row.body()));
            }
            InfectedNetwork.action("order", "follow", 3, 0F, 0F); // new bodies stand in group 4
            // The bodies get 100 ticks, five seconds at the normal 20 ticks per second, to cover
            // the roughly 16 blocks.
            session.run("tick 100");
            for (Zombie zombie : bodies) // each holds within a block of its place on the 3-block ring round its master
                assertTrue(zombie.distanceTo(player) <= 3, "the body comes to its master: " + zombie.position() + " from " + player.position());
        }
    }
}
