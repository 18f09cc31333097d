/*
 * Checks that keys held on the client reach the server and change what an ability does, using the
 * launcher session's named inputs. One test binds the Bizarro Sorcerer's theatre and presses its
 * slot first with sneak held, expecting the bodies screen and no conversion, then without sneak,
 * expecting a conversion to begin. The other test lays a stone floor under a Clown and measures
 * how far a tapped slot key moves him compared with one held for ten ticks. Call bind before each
 * press, because it sets the binding, enters skill mode and waits out the rate limit.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's held keys: sneak held reaches the server's player, and a key line holds its key for its ticks. */
class HeldKeysTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** In skill mode, with this ability bound to the first slot, in a fresh second of the server's action rate limit. */
    private static void bind(String ability) {
        LotmNetwork.sendAction("bind", ability, 0);
        // The mode key toggles, so it is pressed only while skill mode is off; pressing it every
        // time would switch the mode back off on every other call.
        if (!LotmClient.skillMode()) session.run("lotm.experience.key.mode");
        // Twenty ticks let the server apply the binding and move into a fresh second of its action
        // rate limit, so the earlier press does not count against the next one.
        session.run("tick 20");
    }

    @Test
    void sneakingABizarroSorcerersTheatreOpensHisBodiesAndWithoutSneakItConvertsAZombie() {
        ServerPlayer player = session.player();
        PlayerService.save(player, CharacterState.adminSequence("fool", 4));
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().east(4), EntitySpawnReason.NATURAL);
        // At half of its maximum health the zombie counts as weakened enough to convert, the same
        // setting the theatre tests in InfectedScreenTest use.
        zombie.setHealth(zombie.getMaxHealth() * 0.5F);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        bind("fool_4_marionette_theatre");
        session.run("sneak");
        List<String> shown = session.run("key.hotbar.1");
        assertInstanceOf(InfectedScreen.class, session.client().gui.screen(), "sneaking, the theatre opens the bodies: " + shown);
        assertFalse(InfectedControl.busy(player), "and begins no conversion");

        // Escape closes the bodies screen and unsneak releases sneak. bind then runs again to get
        // a fresh rate-limit second, because the first press used one.
        session.run("Escape");
        session.run("unsneak");
        bind("fool_4_marionette_theatre");
        shown = session.run("key.hotbar.1");
        assertTrue(InfectedControl.busy(player), "without sneak the theatre begins converting the zombie: " + shown);
        zombie.discard();
    }

    @Test
    void aClownsAcrobaticsKeyTappedDashesThreeBlocksAndHeldTenTicksRollsFour() {
        ServerPlayer player = session.player();
        session.run("/lotm admin sequence Dev fool 8");
        // The stone floor spans x from -2 to 8 and z from -2 to 2 under the player's feet, so both
        // the dash and the roll toward +x travel over solid ground.
        for (int x = -2; x <= 8; x++) for (int z = -2; z <= 2; z++) player.level().setBlockAndUpdate(player.blockPosition().offset(x, -1, z), Blocks.STONE.defaultBlockState());
        player.lookAt(EntityAnchorArgument.Anchor.EYES, player.getEyePosition().add(10, 0, 0));
        bind("revamp_fool_acrobacia");
        Vec3 at = player.position();
        session.run("key.hotbar.1");
        session.run("tick 20");
        // The 1E-6 tolerance means the distance must be exactly three blocks for a tap and exactly
        // four for the ten-tick hold.
        assertEquals(3.0, player.position().distanceTo(at), 1E-6, "a tap dashes");
        session.run("tick 200"); // the charge comes back
        at = player.position();
        session.run("key.hotbar.1 10");
        session.run("tick 20");
        assertEquals(4.0, player.position().distanceTo(at), 1E-6, "a key held ten ticks rolls");
    }
}
