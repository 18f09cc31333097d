/*
 * Drives a Fool Sequence 4 marionette through an in-process client and server session. A shared
 * setup turns the player into a Fool 4 and converts a zombie with the marionette theatre. One test
 * then drives that zombie from a hundred blocks away and checks where the player's chunk view is
 * centred; the other grants it a power and casts it from the body. Both tests share one session,
 * so each finally block sends an exit action and kills its mobs, leaving the player free for the
 * next test.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Bizarro Sorcerer's marionette: driven from far off, and casting from its body a power his theatre granted it. */
class RemoteBodiesTest {
    /**
     * Shared by both tests: started once before any of them and closed after all of them.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** Presses the button with this label, or with its start where the button is too narrow for it. */
    private static void press(String label) {
        // Only AbstractWidget children carry a message and a position to click, so every other
        // child of the open screen is dropped.
        List<AbstractWidget> widgets = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
        // A widget matches when its text is longer than nine characters and the label starts with
        // that text, so a cut-off button still matches. The first match in screen order wins. If
        // none matches, the error lists every widget text to show what the screen held.
        AbstractWidget button = widgets.stream().filter(w -> w.getMessage().getString().length() > 9 && label.startsWith(w.getMessage().getString())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label + " in " + widgets.stream().map(w -> w.getMessage().getString()).toList()));
        // A click on an inactive button would do nothing and the later assertions would fail far
        // from the cause, so this fails here with the label.
        assertTrue(button.active, "the button is live: " + label);
        MouseHandler mouse = session.client().mouseHandler;
        // The pointer goes two pixels inside the top-left corner so it lands within the button's
        // bounds, followed by a left press (1) and release (0) with no modifiers.
        mouse.onMove(button.getX() + 2, button.getY() + 2);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
    }

    /**
     * The cast assumes the player's tracking view is the positioned kind; any other kind throws
     * ClassCastException.
     */
    private static ChunkPos viewCentre(ServerPlayer player) { return ((ChunkTrackingView.Positioned) player.getChunkTrackingView()).center(); }

    /** As a Fool 4, a zombie four blocks east at half health converted by the theatre. */
    private static Zombie marionette() throws IOException {
        // Each call starts fresh: it leaves any control session a prior test left open, closes any
        // screen, saves the Fool 4 state and spawns a new zombie. It then aims at the zombie,
        // binds the theatre to slot 0 and casts. After 301 ticks it requires the archive to hold
        // the zombie's UUID and closes the screen again, so callers begin with no screen open.
        ServerPlayer player = session.player();
        InfectedNetwork.action("exit", "", 0, 0F, 0F);
        session.run("Escape");
        PlayerService.save(player, CharacterState.adminSequence("fool", 4));
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().east(4), EntitySpawnReason.NATURAL);
        // Half of the maximum: a zombie at the usual 20 is left at 10.
        zombie.setHealth(zombie.getMaxHealth() * 0.5F);
        // Aiming at the eyes is what points the cast at this zombie.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        LotmNetwork.sendAction("bind", "fool_4_marionette_theatre", 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick 301");
        assertNotNull(InfectedArchive.get(session.server()).find(zombie.getUUID()), "the theatre claims the zombie");
        session.run("Escape");
        return zombie;
    }

    @Test
    void aMarionetteAHundredBlocksOffIsDrivenAndTheViewFollowsIt() throws IOException {
        ServerPlayer player = session.player();
        Zombie zombie = marionette();
        try {
            // A hundred blocks east is six or seven chunks (100 / 16 = 6.25), so the body's chunk
            // can't be the player's chunk. The same y and z keep it on the player's level.
            zombie.teleportTo(player.level(), player.getX() + 100, player.getY(), player.getZ(), Set.of(), 0F, 0F, false);
            // Sneak is held for exactly the tick of the cast and then let go. The three presses
            // that follow expect a screen listing the zombie by its name.
            player.setShiftKeyDown(true);
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick");
            player.setShiftKeyDown(false);
            // The order matters: pick the body, then interchange, then assume control.
            press(zombie.getName().getString());
            press("lotm.bizarro.interchange");
            press("lotm.infected.assume");
            session.run("tick");
            // Identity comparison: the controller must be this very player object.
            assertTrue(InfectedControl.controller(zombie) == player, "the far marionette is driven");
            assertEquals(zombie.chunkPosition(), viewCentre(player), "the chunk view centres on the body");
            // Guards against a pass where the view never moved and both chunks happen to match.
            assertNotEquals(player.chunkPosition(), viewCentre(player));
            Vec3 at = zombie.position();
            // Ten move actions with argument 1, one per tick. Walking must shift the body more
            // than 0.1 blocks from where it stood.
            for (int i = 0; i < 10; i++) {
                InfectedNetwork.action("move", "", 1, 0F, 0F);
                session.run("tick");
            }
            assertTrue(zombie.position().distanceTo(at) > .1, "it walks: " + zombie.position());
            assertTrue(InfectedControl.controlling(player), "the session holds at a hundred blocks");
            // The exit needs a tick to take effect before control and the view centre are read
            // again.
            InfectedNetwork.action("exit", "", 0, 0F, 0F);
            session.run("tick");
            assertFalse(InfectedControl.controlling(player), "the exit ends the session");
            assertEquals(player.chunkPosition(), viewCentre(player), "the view comes back to the player");
        } finally {
            // Repeats the exit so a failed assertion part way through still leaves the player out
            // of control before the body is killed.
            InfectedNetwork.action("exit", "", 0, 0F, 0F);
            zombie.kill(player.level());
        }
    }

    @Test
    void aPowerTheTheatreGrantedIsCastFromTheDrivenBody() throws IOException {
        ServerPlayer player = session.player();
        Zombie zombie = marionette();
        // The enemy stands eight blocks south of the marionette, and with AI off it stays in that
        // line of fire.
        Zombie enemy = EntityTypes.ZOMBIE.spawn(player.level(), zombie.blockPosition().south(8), EntitySpawnReason.NATURAL);
        try {
            enemy.setNoAi(true);
            // The grant payload is the zombie's UUID and the skill id, joined by a pipe.
            InfectedNetwork.action("grant", zombie.getUUID() + "|air_cannon", 0, 0F, 0F);
            session.run("tick 6");
            // Selecting by UUID is what puts the player in control, without the screen used by the
            // other test.
            InfectedNetwork.action("select", zombie.getUUID().toString(), 0, 0F, 0F);
            session.run("tick");
            assertTrue(InfectedControl.controller(zombie) == player, "the marionette is driven");
            assertTrue(InfectedControl.hostSkills(zombie).contains("air_cannon"), "its skills hold the grant: " + InfectedControl.hostSkills(zombie));
            InfectedNetwork.action("move", "", 0, 0F, 0F); // it faces south, at the enemy
            session.run("tick");
            // Health is read just before the cast, so any drop comes from the air cannon.
            float health = enemy.getHealth();
            InfectedNetwork.action("skill", "air_cannon", 0, 0F, 0F);
            session.run("tick 5");
            assertTrue(enemy.getHealth() < health, "the air cannon strikes the aimed mob: " + enemy.getHealth());
            // A positive remaining time shows that the cast went through the cooldown path.
            assertTrue(BizarroPowers.remaining(zombie, "air_cannon") > 0, "and cools down");
        } finally {
            InfectedNetwork.action("exit", "", 0, 0F, 0F);
            zombie.kill(player.level());
            enemy.kill(player.level());
        }
    }
}
