/*
 * Binds an ability to a slot and casts it with two network actions, then reads chat or the
 * zombie's health after counted ticks. The Fool 9 spirit vision first asks the player to watch the
 * target for two seconds and then reports its kind and health. The Door 8 light blast must take
 * more than 3 health from a zombie 4 blocks south.
 */
package br.com.dalnoren.powers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Abilities bound and cast through the client's Action payload, aimed at a zombie in front of the player. */
class AbilityCastTest {
    static StandInLauncher.Session session;
    /**
     * Discarded after each test so zombies do not pile up in the shared session.
     */
    Zombie zombie;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @AfterEach
    void removeZombie() { if (zombie != null) zombie.discard(); }

    /** A zombie that wandered in 4 blocks south, and the player turned to look at it. */
    private Zombie zombieAhead() {
        ServerPlayer player = session.player();
        zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().south(4), EntitySpawnReason.NATURAL);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        return zombie;
    }

    @Test
    void spiritVisionReadsTheCreatureAfterTwoSeconds() {
        session.run("/lotm admin sequence Dev fool 9");
        zombieAhead();
        // The number is the slot: this test binds to and casts from 0, the light blast test uses
        // 1.
        LotmNetwork.sendAction("bind", "fool_9_visao_espiritual", 0);
        LotmNetwork.sendAction("cast", "", 0);
        // The first tick only shows the prompt to keep watching, and no reading has appeared yet.
        assertTrue(session.run("tick").contains("[chat] Observe o mesmo alvo por 2 segundos."));
        // 40 ticks are the two seconds of watching the same target.
        List<String> reading = session.run("tick 40");
        String name = zombie.getName().getString();
        assertTrue(reading.stream().anyMatch(line -> line.startsWith("[chat] " + name + ": morto-vivo;")
                && line.endsWith("Saúde 10.0/10.0 corações.")), "the reading names the undead and its health: " + reading);
    }

    @Test
    void lightBlastFliesToTheZombieAndHurtsIt() {
        session.run("/lotm admin sequence Dev door 8");
        zombieAhead();
        LotmNetwork.sendAction("bind", "door_8_r2_rajada_leve", 1);
        LotmNetwork.sendAction("cast", "", 1);
        // Ten ticks give the projectile time to cross the four blocks and hit.
        session.run("tick 10");
        // A loss above 3 accepts the 4 damage minus whatever armour the zombie spawned with.
        assertTrue(zombie.getHealth() < zombie.getMaxHealth() - 3, "the blast's 4 damage, less armour, lands: " + zombie.getHealth());
    }
}
