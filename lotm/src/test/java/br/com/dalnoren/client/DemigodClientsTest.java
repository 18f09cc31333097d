/*
 * Checks the Sequence 4 clients by sending each server view straight through its network class and
 * reading how the client reacts. Views are JSON strings built by hand or by server helpers, or a
 * record for IronBloodedSync and SecretsNetwork. After a tick, tests check the screen shown and
 * where button presses lead, the camera entity, whether clicks reach the attack and use keys, the
 * player's size and flight, and entity visibility. Session, client and player are shared statics;
 * before each test any screen closes and 50 ticks pass so earlier forms lapse. Tests that add
 * client-only entities or set flight undo them at the end.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.revamp.AbyssalMonster;
import br.com.dalnoren.revamp.BlackKnightNetwork;
import br.com.dalnoren.revamp.CataclysmNetwork;
import br.com.dalnoren.revamp.IronBloodedSync;
import br.com.dalnoren.revamp.ManipulatorNetwork;
import br.com.dalnoren.revamp.NightwatcherArts;
import br.com.dalnoren.revamp.NightwatcherNetwork;
import br.com.dalnoren.revamp.ProphetNetwork;
import br.com.dalnoren.revamp.SecretsNetwork;
import br.com.dalnoren.revamp.SoulHosting;
import br.com.dalnoren.revamp.UndyingNetwork;
import br.com.dalnoren.revamp.UndyingSerpent;
import br.com.dalnoren.world.MobContent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Sequence 4 clients (screens, forms, mouse and keys) as the player meets them when the server sends its views.
 * Only sun_4 can be reached in play, so each view is sent as its server module builds it.
 */
class DemigodClientsTest {
    /**
     * Shared by all tests; mc and player are taken from it once in start.
     */
    static StandInLauncher.Session session;
    static Minecraft mc;
    static ServerPlayer player;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        mc = session.client();
        player = session.player();
    }

    @AfterAll
    static void stop() { session.close(); }

    /** No screen, and every form the server sent earlier has lapsed. */
    @BeforeEach
    void inPlay() {
        if (mc.gui.screen() != null) session.run("Escape");
        session.run("tick 50");
    }

    private static String screenLine() {
        // Runs one tick and returns the last output line starting with "[client screen]", or ""
        // when none appears.
        return session.run("tick").stream().filter(l -> l.startsWith("[client screen]")).reduce((a, b) -> b).orElse("");
    }

    /** Clicks the button with this label (shown, or in full in its tooltip when the button cuts it). */
    private static void press(String label) {
        // Matches the shown label or the tooltip's full text, so buttons with a cut label can be
        // pressed by their full name.
        AbstractWidget w = mc.gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(b -> b.getMessage().getString().equals(label) || b.getTooltip() != null && b.getTooltip().message().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        // The click lands 1 pixel inside the button's corner.
        click(InputConstants.MOUSE_BUTTON_LEFT, w.getX() + 1, w.getY() + 1);
    }

    private static void click(int button, double x, double y) {
        mc.mouseHandler.onMove(x, y);
        // Action 1 is press and 0 is release, with no modifiers.
        mc.mouseHandler.onButton(button, 1, 0);
        mc.mouseHandler.onButton(button, 0, 0);
    }

    /** A click in play reaches the game's attack or use key unless a form takes it. */
    private static boolean clickReachesTheGame(int button) {
        click(button, 0, 0);
        // consumeClick reports a click the key mapping received, so false means a form took the
        // click first.
        return (button == InputConstants.MOUSE_BUTTON_LEFT ? mc.options.keyAttack : mc.options.keyUse).consumeClick();
    }

    private static String self() {
        // A JSON fragment naming the player by network id and UUID, spliced into form views that
        // must apply to the player.
        return "\"entity\":" + player.getId() + ",\"uuid\":\"" + player.getUUID() + "\"";
    }

    @Test
    void theNightwatchersDomainMenuOffersItsModesAndAChoiceClosesIt() {
        JsonObject view = new JsonObject();
        view.addProperty("open", true);
        view.addProperty("nonce", "menu-1");
        view.addProperty("kind", "domain");
        view.addProperty("mode", 0);
        view.add("hairs", new JsonArray());
        view.addProperty("bindingMode", 0);
        // SoulHosting adds its own fields to the view, and the capacity is added from
        // NightwatcherArts, as the server module builds them.
        SoulHosting.snapshot(player, view);
        view.addProperty("capacity", NightwatcherArts.spiritCapacity(player));
        NightwatcherNetwork.send(player, view.toString());
        assertEquals("[client screen] NightwatcherScreen: " + Component.translatable("lotm.nightwatcher.title.domain").getString(), screenLine());
        // The spirits button's label includes the capacity, so it is built with the same value the
        // view sent.
        press(Component.translatable("lotm.nightwatcher.spirits", NightwatcherArts.spiritCapacity(player)).getString());
        press(Component.translatable("lotm.nightwatcher.back").getString());
        // Going to the spirits page and back before picking mode 2 checks that the menu can still
        // be closed by a choice after moving between pages.
        press(Component.translatable("lotm.nightwatcher.mode.2").getString());
        assertNull(mc.gui.screen(), "choosing a mode sends it and closes the menu");
    }

    @Test
    void theProphetsGrimoireListsKnownAndUnknownSpellsAndAStudyClosesIt() {
        // A hand-written grimoire view for the player's own body, with one known spell (mirror)
        // and one unknown (worms), opened with its own nonce.
        ProphetNetwork.send(player, """
                {"body":"%s","bodyName":"Dev","charges":3,"progress":120,"defense":0,"sp":200,"generating":true,"books":4,
                 "selected":0,"selectedSpell":"mirror","sealPower":0,"reflect":false,"busy":false,
                 "bookStatus":["ready","unavailable","unavailable","unavailable"],"formula":["mirror","","",""],"mode":[0,0,0,0],
                 "cascade":[],"omens":[],"powers":[],"studyPowers":[],
                 "spells":[{"id":"mirror","known":true,"cost":20,"cooldown":10,"remaining":0,"progress":0},
                           {"id":"worms","known":false,"cost":30,"cooldown":15,"remaining":0,"progress":12}],
                 "open":true,"nonce":"menu-2"}""".formatted(player.getUUID()));
        session.run("tick");
        assertInstanceOf(ProphetScreen.class, mc.gui.screen(), "the open view opens the prophet's screen");
        press(Component.translatable("lotm.prophet.white_tower_4_astral_grimoire").getString());
        // Labels start with ✓ for a known spell and ? for an unknown one.
        press("✓ " + Component.translatable("lotm.prophet.mirror").getString());
        assertInstanceOf(ProphetScreen.class, mc.gui.screen(), "choosing a known spell keeps the grimoire open");
        press("? " + Component.translatable("lotm.prophet.worms").getString());
        assertNull(mc.gui.screen(), "studying an unknown one closes it");
    }

    @Test
    void theManipulatorSeesThroughItsHostUntilEscape() {
        // The host exists only in the client level; the view refers to it by its client id and
        // UUID.
        LivingEntity host = MobContent.TUTOR.get().create(mc.level, EntitySpawnReason.LOAD);
        host.setPos(mc.player.getX() + 6, mc.player.getY(), mc.player.getZ());
        mc.level.addEntity(host);
        ManipulatorNetwork.send(player, """
                {"open":false,"observing":true,"dragon":false,"entity":%d,"uuid":"%s","kind":"gallery","remote":false,"range":96,"personas":[]}"""
                .formatted(host.getId(), host.getUUID()));
        session.run("tick");
        assertSame(host, mc.getCameraEntity(), "the camera moves into the host");
        assertFalse(clickReachesTheGame(InputConstants.MOUSE_BUTTON_LEFT), "the player's own hands do not act while observing");
        session.run("Escape");
        assertSame(mc.player, mc.getCameraEntity(), "Escape returns the camera to the player");
        // Discarded so the client-only entity does not linger into later tests.
        host.discard();
    }

    @Test
    void theBlackKnightsArmorTakesTheClicksUntilItIsGone() {
        // Armor on with 3 layers; the second view turns it off.
        BlackKnightNetwork.send(player, "{\"status\":true,\"armor\":true,\"layers\":3,\"rebuilding\":false,\"mode\":0}");
        session.run("tick");
        assertFalse(clickReachesTheGame(InputConstants.MOUSE_BUTTON_LEFT), "left click is the armor's slash");
        assertFalse(clickReachesTheGame(InputConstants.MOUSE_BUTTON_RIGHT), "right click is its charge");
        BlackKnightNetwork.send(player, "{\"status\":true,\"armor\":false,\"layers\":0,\"rebuilding\":false,\"mode\":0}");
        session.run("tick");
        assertTrue(clickReachesTheGame(InputConstants.MOUSE_BUTTON_LEFT), "without armor the click attacks again");
    }

    @Test
    void theCataclysmFormGivesThePlayerTheAbyssalMonstersSizeAndItsAttacks() {
        // One template for both the opening and the closing view, filled with active, progress and
        // left.
        String form = "{\"form\":true,\"clock\":0," + self() + ",\"active\":%s,\"progress\":%s,\"attack\":-100,\"combo\":0,\"yaw\":0,\"roar\":false,\"grip\":-1,\"left\":%d}";
        CataclysmNetwork.send(player, form.formatted(true, "1.0", 600));
        session.run("tick");
        // With the form active, the player's box height must match the monster's.
        assertEquals(AbyssalMonster.dimensions().height(), mc.player.getBbHeight(), 1e-6);
        assertFalse(clickReachesTheGame(InputConstants.MOUSE_BUTTON_LEFT), "left click is the monster's sweep");
        CataclysmNetwork.send(player, form.formatted(false, "0.0", 0));
        session.run("tick");
        // 1.8 is the player's standard height, so the form no longer applies.
        assertEquals(1.8F, mc.player.getBbHeight(), 1e-6, "the form ends and the player's size returns");
    }

    @Test
    void theFeatheredSerpentFormGivesThePlayerItsSizeAndItsAttacks() {
        // One template for both views; phase "float" opens the form and "revert" ends it.
        String form = "{\"form\":true," + self() + ",\"serpent\":%s,\"phase\":\"%s\",\"progress\":1.0,\"trail\":[0,0,0],\"perceived\":[],\"coilX\":0,\"coilZ\":0}";
        UndyingNetwork.send(player, form.formatted(true, "float"));
        session.run("tick");
        assertEquals(UndyingSerpent.dimensions().height(), mc.player.getBbHeight(), 1e-6);
        assertFalse(clickReachesTheGame(InputConstants.MOUSE_BUTTON_RIGHT), "right click is the serpent's wind");
        UndyingNetwork.send(player, form.formatted(false, "revert"));
        session.run("tick");
        assertEquals(1.8F, mc.player.getBbHeight(), 1e-6, "the serpent reverts");
    }

    @Test
    void theIronBloodedKnightsFlameBodyIsSmallAndFlies() {
        // The first state turns on the flame body; the second, with its numbers zeroed and flags
        // off, ends it.
        IronBloodedSync.send(player, new IronBloodedSync.State(player.getId(), player.getUUID(), 0, false, 20, true, false, 0, 200));
        // Two ticks pass before the width check.
        session.run("tick 2");
        assertEquals(0.32F, mc.player.getBbWidth(), 1e-6, "the knight is a fragment of flame");
        assertTrue(mc.player.getAbilities().flying, "the flames fly");
        IronBloodedSync.send(player, new IronBloodedSync.State(player.getId(), player.getUUID(), 0, false, 0, false, false, 0, 0));
        session.run("tick");
        // 0.6 is the player's standard width.
        assertEquals(0.6F, mc.player.getBbWidth(), 1e-6, "the body comes back");
        // Flight is reset here so later tests start grounded.
        mc.player.getAbilities().flying = false;
    }

    @Test
    void anEntityInTheSecretsSorcerersFormIsDrawnInvisible() {
        // Another client-only entity, placed 3 blocks east of the client player.
        LivingEntity hidden = MobContent.TUTOR.get().create(mc.level, EntitySpawnReason.LOAD);
        hidden.setPos(mc.player.getX() + 3, mc.player.getY(), mc.player.getZ());
        mc.level.addEntity(hidden);
        // Checked before the packet, so the later check shows the packet is what hides it.
        assertFalse(mc.getEntityRenderDispatcher().extractEntity(hidden, 0).isInvisible);
        // Lists the entity as a form with 2 layers in the overworld, with no regions.
        PacketDistributor.sendToPlayer(player, new SecretsNetwork.Data("""
                {"dimension":"minecraft:overworld","forms":[{"id":%d,"uuid":"%s","layers":2}],"regions":[]}"""
                .formatted(hidden.getId(), hidden.getUUID())));
        session.run("tick");
        assertTrue(mc.getEntityRenderDispatcher().extractEntity(hidden, 0).isInvisible, "the form hides it from sight");
        hidden.discard();
    }
}
