/*
 * Casts the Justiciar's Sequence 5 signature power from its bound hotbar id at a zombie spawned
 * nearby. It checks that the spirituality cost is paid and that the zombie ends up hurt and
 * slowed. The zombie is discarded in a finally block so it never outlives the test in the shared
 * session.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Sequence 5 signature power kept under its own id, cast from the hotbar: the Justiciar's gravity. */
class SignatureCastTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void theJusticiarSignatureHurtsAndSlowsTheZombieBesideHim() {
        ServerPlayer player = session.player();
        session.run("/lotm admin sequence Dev justiciar 5");
        // The zombie is spawned two blocks south of the player.
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().south(2), EntitySpawnReason.NATURAL);
        try {
            LotmNetwork.sendAction("bind", "justiciar_5_assinatura", 0);
            // Spirituality is read before the cast, so the test measures the cost as a difference,
            // expected to be exactly 10 within a 1e-6 tolerance.
            double spirituality = PlayerService.state(player).spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            List<String> shown = session.run("tick");
            assertEquals(spirituality - 10, PlayerService.state(player).spirituality(), 1e-6, "the signature's cost is paid: " + shown);
            // Gives the power 14 more ticks to act before the zombie's health and effects are
            // inspected.
            session.run("tick 14");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the zombie is hurt: " + zombie.getHealth());
            assertTrue(zombie.hasEffect(MobEffects.SLOWNESS), "and slowed");
        } finally {
            zombie.discard();
        }
    }
}
