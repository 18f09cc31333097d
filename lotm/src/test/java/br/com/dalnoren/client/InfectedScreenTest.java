package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.InfectedNetwork;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Faceless's persona: a weakened Beyonder infected, then its body assumed from the InfectedScreen. */
class InfectedScreenTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    private static List<String> labels() {
        return session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance)
                .map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    private static void press(String label) {
        AbstractWidget button = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError("no button " + label + " in " + labels()));
        assertTrue(button.active, "the button is live: " + label);
        MouseHandler mouse = session.client().mouseHandler;
        mouse.onMove(button.getX() + 2, button.getY() + 2);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
    }

    private static String chat(String key) { return "[chat] " + Component.translatable(key).getString(); }

    /** As a Fool 6 out of any body, a Sun 8 Beyonder four blocks east at this share of its health, looked at. */
    private static WildBeyonderEntity target(float health) {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        InfectedNetwork.action("exit", "", 0, 0F, 0F);
        session.run("/lotm admin sequence Dev fool 6");
        WildBeyonderEntity host = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
        host.configure("sun", 8, 0, false);
        host.snapTo(player.getX() + 4, player.getY(), player.getZ(), 0F, 0F);
        level.addFreshEntity(host);
        host.setHealth(host.getMaxHealth() * health);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, host.getEyePosition());
        return host;
    }

    @Test
    void anInfectedBeyondersBodyIsAssumedFromTheScreen() {
        ServerPlayer player = session.player();
        WildBeyonderEntity host = target(0.4F);
        LotmNetwork.sendAction("bind", "revamp_fool_persona", 0);
        LotmNetwork.sendAction("cast", "", 0);
        List<String> shown = session.run("tick 61");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith(chat("lotm.infected.infected"))), "the persona infects the weakened Beyonder: " + shown);
        assertInstanceOf(InfectedScreen.class, session.client().gui.screen(), "the infection opens the bodies screen");

        press(host.getName().getString());
        press(Component.translatable("lotm.infected.assume").getString());
        shown = session.run("tick");
        assertTrue(InfectedControl.controlling(player) && InfectedControl.host(player) == host, "the player drives the infected body");
        assertTrue(host.isNoAi(), "the body's own AI is parked");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith(chat("lotm.infected.entered"))), shown.toString());
        assertNull(session.client().gui.screen(), "the takeover closes the screen");
        InfectedNetwork.action("exit", "", 0, 0F, 0F);
        host.discard();
    }

    @Test
    void aBeyonderAboveHalfHealthIsNotInfected() {
        ServerPlayer player = session.player();
        WildBeyonderEntity host = target(0.6F);
        LotmNetwork.sendAction("bind", "revamp_fool_persona", 0);
        LotmNetwork.sendAction("cast", "", 0);
        List<String> shown = session.run("tick");
        assertTrue(shown.contains(chat("lotm.infected.weaken")), "it must be weakened to half first: " + shown);
        assertFalse(InfectedControl.busy(player), "no infection is prepared");
        host.discard();
    }
}
