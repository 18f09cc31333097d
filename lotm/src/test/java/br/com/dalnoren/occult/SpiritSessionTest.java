/*
 * Exercises the spirit world through "occult" network actions, each followed by one tick so the
 * server reply and client flags can be read. A helper sets the player's pathway and rank, then
 * spawns a zombie 4 blocks south and turns the player to face it. After each test the player exits
 * the spirit world, twenty ticks pass and the zombie is removed. The tests cover the immersion
 * price, soul attack damage, the right-click soul menu, possessing and walking a body, and the
 * refusals tied to pathway and rank.
 */
package br.com.dalnoren.occult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.client.OccultClient;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The spirit world through the occult actions: immersion, a soul attack (also from the soul menu), possessing a lesser body and walking it, and the rank gates. */
class SpiritSessionTest {
    static StandInLauncher.Session session;
    /**
     * Set by facingZombie and discarded by leave after each test. A test that spawns a second
     * zombie discards the earlier one itself first.
     */
    Zombie zombie;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** Back in the body; the next test starts in a fresh second of the server's action rate limit. */
    @AfterEach
    void leave() {
        // Exit is sent even when the test never immersed.
        LotmNetwork.sendAction("occult", "exit", 0);
        // Twenty ticks are one second, so the next test's actions fall in a new second of the rate
        // limit.
        session.run("tick 20");
        if (zombie != null) zombie.discard();
    }

    /** A Beyonder of this sequence, facing a zombie 4 blocks south. */
    private ServerPlayer facingZombie(String pathway, int rank) {
        session.run("/lotm admin sequence Dev " + pathway + " " + rank);
        ServerPlayer player = session.player();
        zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().south(4), EntitySpawnReason.NATURAL);
        // Points the player's eyes at the zombie's eyes, since the targeted actions in these tests
        // rely on the player facing the creature.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        return player;
    }

    private static List<String> occult(String argument) {
        // The number argument is 0 for every occult action in these tests.
        LotmNetwork.sendAction("occult", argument, 0);
        return session.run("tick");
    }

    @Test
    void immersionOpensTheSpiritWorldForItsPriceAndExitLeavesIt() {
        ServerPlayer player = facingZombie("death", 7);
        double spirituality = PlayerService.state(player).spirituality();
        assertTrue(occult("immerse").contains("[chat] lotm.occult.entered_spirit"));
        // Death at rank 7 pays 12 spirituality to immerse.
        assertEquals(spirituality - 12, PlayerService.state(player).spirituality(), 1e-9, "immersion costs 12 spirituality");
        assertTrue(OccultClient.flag("spirit") && OccultClient.flag("immersion"), "the client shows the spirit world");
        occult("exit");
        assertFalse(OccultClient.flag("spirit"), "exit returns to the body");
    }

    @Test
    void aSoulAttackFromTheSpiritWorldWoundsTheCreature() {
        facingZombie("death", 7);
        occult("immerse");
        float health = zombie.getHealth();
        assertTrue(occult("soul_attack").contains("[chat] lotm.occult.soul_hit"));
        // The expected damage is 4 plus 9 minus the rank, so at rank 7 it is 4 + 2 = 6.
        assertEquals(health - 6, zombie.getHealth(), 1e-4, "4 + (9 - 7) soul damage");
        // Reads the client's soulCooldown number with 0 as the default, so a missing value fails
        // the check.
        assertTrue(OccultClient.number("soulCooldown", 0) > 0, "the attack then cools down");
    }

    @Test
    void theSoulMenuOfARightClickedCreatureStillAttacksTicksAfterItOpened() {
        ServerPlayer player = facingZombie("death", 7);
        occult("immerse");
        // A right click on the zombie while immersed opens the soul menu on the client within a
        // few ticks.
        player.interactOn(zombie, InteractionHand.MAIN_HAND);
        session.run("tick 5");
        String attack = Component.translatable("lotm.spirit.attack").getString();
        AbstractWidget button = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(attack)).findFirst().orElseThrow(() -> new AssertionError("the right click opens the soul menu"));
        float health = zombie.getHealth();
        MouseHandler mouse = session.client().mouseHandler;
        // Clicks 2 pixels inside the button with a press then a release, one full left click.
        mouse.onMove(button.getX() + 2, button.getY() + 2);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        session.run("tick");
        assertEquals(health - 6, zombie.getHealth(), 1e-4, "the soul attack lands");
        // Eight seconds pass so the following test in the shared session does not meet a running
        // cooldown.
        session.run("tick 160"); // its cooldown passes
    }

    @Test
    void aChainedBeyonderPossessesALesserBodyAndStillsIt() {
        facingZombie("chained", 5);
        occult("immerse");
        List<String> possessed = occult("possess");
        assertTrue(possessed.stream().anyMatch(line -> line.startsWith("[chat] lotm.occult.possession_on")), possessed.toString());
        // Turning the body's AI off is how possession holds it still.
        assertTrue(zombie.isNoAi(), "the possessed body no longer acts by itself");
        assertTrue(OccultClient.flag("possessing"));
        // 160 ticks are the 8 seconds the possession lasts.
        session.run("tick 160");
        assertFalse(zombie.isNoAi(), "after 8 seconds the soul returns and the body is freed");
    }

    @Test
    void aPossessedBodyWalksWhileTheForwardKeyIsHeld() {
        facingZombie("chained", 5);
        occult("immerse");
        occult("possess");
        Vec3 from = zombie.position();
        KeyEvent forward = new KeyEvent(session.client().options.keyUp.getKey().getValue());
        // The client's forward key is held for eight ticks, then released. The zombie must end
        // more than 0.4 blocks from where it stood.
        session.client().keyboardHandler.keyPress(forward, KeyboardHandler.PRESS);
        session.run("tick 8");
        session.client().keyboardHandler.keyPress(forward, KeyboardHandler.RELEASE);
        assertTrue(zombie.position().distanceTo(from) > 0.4, "the body walks: " + from + " -> " + zombie.position());
    }

    @Test
    void theRankGatesOfEachPathwayRefuseTheArts() {
        facingZombie("death", 9);
        // Death at rank 9 is refused both immersion and the soul attack.
        assertTrue(occult("immerse").contains("[chat] lotm.occult.access_denied"), "Death reaches immersion only at 7");
        assertTrue(occult("soul_attack").contains("[chat] lotm.occult.access_denied"), "nor the soul attack");
        zombie.discard();
        facingZombie("death", 7);
        occult("immerse");
        assertTrue(occult("possess").contains("[chat] lotm.occult.soul_resists"), "Death never possesses");
        assertFalse(zombie.isNoAi());

        zombie.discard();
        ServerPlayer chained = facingZombie("chained", 5);
        // A second player set to chained 6 becomes the body looked at. Possessing that player must
        // be refused, and the possessing flag must stay off.
        ServerPlayer other = session.join("Other");
        session.run("/lotm admin sequence Other chained 6");
        // Placed in the same level at the caster's height, three blocks north, facing yaw and
        // pitch 0.
        other.teleportTo(chained.level(), chained.getX(), chained.getY(), chained.getZ() - 3, 0, 0);
        chained.lookAt(EntityAnchorArgument.Anchor.EYES, other.getEyePosition());
        occult("immerse");
        assertTrue(occult("possess").contains("[chat] lotm.occult.soul_resists"), "a Sequence 5 cannot possess a Sequence 6 body");
        assertFalse(OccultClient.flag("possessing"));
    }
}
