/*
 * Checks that a body claimed with the Marionettist's ability resolves on the client and can be
 * walked. The test starts its own session as a Fool 5 and spawns a wild beyonder 4 blocks east. It
 * lowers the beyonder's health, faces it and casts the marionette ability. It then picks the host
 * and "assume" on two screens. Holding forward for 20 ticks must put the camera in the host and
 * carry it several blocks.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client keeps a copy of each entity the server tracks for the player, so a claimed body resolves on the client and can be driven. */
class ClientCopiesTest {
    /**
     * Matches the label exactly and does not tick, so each caller ticks when the server must
     * answer.
     */
    private static void press(StandInLauncher.Session session, String label) {
        AbstractWidget button = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        session.client().mouseHandler.onMove(button.getX() + 2, button.getY() + 2);
        session.client().mouseHandler.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        session.client().mouseHandler.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
    }

    @Test
    void aClaimedBodyDrivenWithForwardHeldWalks(@TempDir Path dir) {
        // try-with-resources closes this test's own session even when an assertion fails.
        try (StandInLauncher.Session session = StandInLauncher.start(dir)) {
            ServerPlayer player = session.player();
            Minecraft mc = session.client();
            session.run("/lotm admin sequence Dev fool 5");
            WildBeyonderEntity host = WildBeyonderContent.TYPE.get().create(player.level(), EntitySpawnReason.EVENT);
            host.configure("sun", 8, 0, false);
            host.snapTo(player.getX() + 4, player.getY(), player.getZ(), 0F, 0F);
            player.level().addFreshEntity(host);
            // Health is set to 40 percent of its maximum before the cast.
            host.setHealth(host.getMaxHealth() * 0.4F);
            // Eyes are turned to the host's eyes so the cast is aimed at it.
            player.lookAt(EntityAnchorArgument.Anchor.EYES, host.getEyePosition());
            LotmNetwork.sendAction("bind", "fool_5_criar_e_comandar_marionete", 0);
            session.run("tick");
            LotmNetwork.sendAction("cast", "", 0);
            // After 61 ticks the cast's screen is expected to list the host by name.
            session.run("tick 61");
            press(session, host.getName().getString());
            press(session, Component.translatable("lotm.infected.assume").getString());
            session.run("tick");
            // Compared by identity: the server's controller for the host must be this exact
            // player.
            assertTrue(InfectedControl.controller(host) == player, "the Marionettist drives the body");

            Vec3 at = host.position();
            // "W 20" holds forward for 20 ticks; the position is saved first to measure the walk.
            session.run("W 20");
            // Compared by UUID, since the camera entity is the client's copy, not the server
            // object.
            assertEquals(host.getUUID(), mc.getCameraEntity().getUUID(), "InfectedClient found its host on the client and looks through it");
            assertTrue(host.position().distanceTo(at) > 3, "the body walks several blocks: " + at + " to " + host.position());
        }
    }
}
