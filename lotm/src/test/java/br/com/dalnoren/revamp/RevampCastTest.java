/*
 * Checks a charged skill for a red priest Sequence 7. Binding and casting the compressed fireball
 * starts a charge that is announced in chat. Three hold messages, ten ticks apart, keep it
 * charging, and a release fires it at a zombie five blocks south. The finally block discards the
 * zombie so the shared session stays clean.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A revamp module charged by holding (revamp_hold) and fired on release (revamp_release). */
class RevampCastTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * The expected log line: the "[chat] " prefix plus the key resolved through the session's
     * translations, in the same form that run() returns.
     */
    private static String chat(String key) { return "[chat] " + Component.translatable(key).getString(); }

    @Test
    void compressedFireballChargedWhileHeldHitsTheZombieOnRelease() {
        // The rank is set by the chat command, typed as "Dev".
        session.run("/lotm admin sequence Dev red_priest 7");
        ServerPlayer player = session.player();
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().south(5), EntitySpawnReason.NATURAL);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        try {
            LotmNetwork.sendAction("bind", "revamp_sacerdote_vermelho_comprimir", 0);
            LotmNetwork.sendAction("cast", "", 0);
            // The compressing message must show on the first tick after the cast, before any hold
            // is sent.
            assertTrue(session.run("tick").contains(chat("lotm.pyre.compressing")));
            // Three rounds of ten ticks, each followed by a hold: 3 × 10 = 30 ticks of charge
            // before the release.
            for (int i = 0; i < 3; i++) {
                session.run("tick 10");
                LotmNetwork.sendAction("revamp_hold", "", 0);
            }
            LotmNetwork.sendAction("revamp_release", "", 0);
            session.run("tick 10");
            // Against the usual maximum of 20, health must fall below 12, so the hit dealt more
            // than 8.
            assertTrue(zombie.getHealth() < zombie.getMaxHealth() - 8, "a 30-tick charge deals over 8: " + zombie.getHealth());
        } finally {
            zombie.discard();
        }
    }
}
