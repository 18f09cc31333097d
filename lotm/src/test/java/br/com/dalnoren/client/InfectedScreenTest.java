/*
 * Drives the bodies screen (InfectedScreen) and the body profile screen end to end through one
 * shared launcher session. Abilities are bound and cast with LotmNetwork.sendAction, ticks are run
 * through session.run, and buttons are clicked by their shown labels with the real mouse handler.
 * Server-side results are then read directly from PlayerService, InfectedControl, InfectedArchive
 * and BodyProgression. Tests share the player, so each one resets what it needs first, mostly
 * through target, and ends by closing screens, leaving any body and killing its target, usually in
 * a finally block.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.BodyProgression;
import br.com.dalnoren.revamp.InfectedArchive;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.InfectedNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Faceless's persona: a weakened Beyonder infected, then its body assumed from the InfectedScreen and driven from
 * its profile; a Marionettist's marionette; a Bizarro Sorcerer's theatre tabs and a zombie converted by his theatre;
 * a parasite observing and deepening its host; a driven player's consent to progress.
 */
class InfectedScreenTest {
    /**
     * Every test uses this one session, so a player sequence, open screen or driven body left by
     * one test is seen by the next unless it is reset.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Lists the messages of the open screen's widgets in children order. It is used in failure
     * messages and to check which tabs and roster entries are shown. It needs a screen to be open.
     */
    private static List<String> labels() {
        return session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance)
                .map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    /**
     * Clicks the first widget whose message equals label, after asserting that it is active, by
     * moving the mouse two pixels inside its top-left corner and sending a left press and release.
     * Going through MouseHandler makes the screen's own hit-testing and click handlers run. No
     * tick follows, so server effects show only after a later session.run.
     */
    private static void press(String label) {
        AbstractWidget button = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError("no button " + label + " in " + labels()));
        assertTrue(button.active, "the button is live: " + label);
        MouseHandler mouse = session.client().mouseHandler;
        mouse.onMove(button.getX() + 2, button.getY() + 2);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
    }

    /**
     * Builds the line a translated chat message becomes in the session's output ("[chat] " plus
     * the text), so tests can match it with startsWith or contains.
     */
    private static String chat(String key) { return "[chat] " + Component.translatable(key).getString(); }

    /** As a Fool 6 out of any body, a Beyonder of this pathway's Sequence 8 four blocks east at this share of its health, looked at. */
    private static WildBeyonderEntity target(String pathway, float health) {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // The exit comes first in case an earlier test left the player in a body. The admin
        // command then resets the player to Fool Sequence 6 before the Beyonder is made.
        InfectedNetwork.action("exit", "", 0, 0F, 0F);
        session.run("/lotm admin sequence Dev fool 6");
        WildBeyonderEntity host = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
        host.configure(pathway, 8, 0, false);
        host.snapTo(player.getX() + 4, player.getY(), player.getZ(), 0F, 0F);
        level.addFreshEntity(host);
        // The share applies to maximum health. At 0.4 the target sits below half, and the persona
        // infects it; aBeyonderAboveHalfHealthIsNotInfected uses 0.6 and is refused.
        host.setHealth(host.getMaxHealth() * health);
        // Turning the player's eyes to the host's eye position makes the host what the following
        // cast aims at.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, host.getEyePosition());
        return host;
    }

    @Test
    void anInfectedBeyondersBodyIsAssumedFromTheScreen() {
        ServerPlayer player = session.player();
        WildBeyonderEntity host = target("sun", 0.4F);
        LotmNetwork.sendAction("bind", "revamp_fool_persona", 0);
        LotmNetwork.sendAction("cast", "", 0);
        // The infected message is expected within these 61 ticks. The same wait is used after
        // every persona or parasitism cast below.
        List<String> shown = session.run("tick 61");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith(chat("lotm.infected.infected"))), "the persona infects the weakened Beyonder: " + shown);
        assertInstanceOf(InfectedScreen.class, session.client().gui.screen(), "the infection opens the bodies screen");

        // The host's roster entry is selected first, and only then is assume pressed; press
        // asserts the button is active.
        press(host.getName().getString());
        press(Component.translatable("lotm.infected.assume").getString());
        // The takeover happens on the server, so one tick runs before control, the parked AI and
        // the closed screen are checked.
        shown = session.run("tick");
        assertTrue(InfectedControl.controlling(player) && InfectedControl.host(player) == host, "the player drives the infected body");
        assertTrue(host.isNoAi(), "the body's own AI is parked");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith(chat("lotm.infected.entered"))), shown.toString());
        assertNull(session.client().gui.screen(), "the takeover closes the screen");
        InfectedNetwork.action("exit", "", 0, 0F, 0F);
        // Killing the host, rather than only exiting, frees its place on the roster so it does not
        // carry into later tests.
        host.kill(session.player().level()); // its death frees the roster's place
    }

    @Test
    void theDrivenBodyLivesItsOwnTimeAndOnItsProfileGathersAPotionAndTriesToDrinkIt() {
        ServerPlayer player = session.player();
        WildBeyonderEntity host = target("fool", 0.4F);
        try {
            LotmNetwork.sendAction("bind", "revamp_fool_persona", 0);
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 61");
            press(host.getName().getString());
            press(Component.translatable("lotm.infected.assume").getString());
            // The body's lived digestion seconds are read before 40 ticks run. Forty ticks are two
            // seconds at 20 ticks per second, so a gain of at least two shows the driven body's
            // own time keeps running.
            long lived = BodyProgression.state(host).livedDigestion().seconds();
            session.run("tick 40");
            assertTrue(BodyProgression.state(host).livedDigestion().seconds() >= lived + 2, "the driven body digests by its own lived seconds");

            ItemEntity potion = new ItemEntity(player.level(), host.getX(), host.getY(), host.getZ(), new ItemStack(LotmMod.item("potion_fool_7")));
            // Without setNoPickUpDelay the dropped item would wait out its pickup delay, and the
            // collect one tick later could miss it.
            potion.setNoPickUpDelay();
            player.level().addFreshEntity(potion);
            // This action with empty arguments reopens the bodies screen. One tick lets it open
            // before the host's entry is pressed.
            LotmNetwork.sendAction("magician_aux", "", 0);
            session.run("tick");
            press(host.getName().getString());
            press(Component.translatable("lotm.bodies.profile").getString());
            assertInstanceOf(BodyProfileScreen.class, session.client().gui.screen(), "the profile of the driven body");
            press(Component.translatable("lotm.bodies.collect").getString());
            session.run("tick");
            // Both checks are needed: the item entity is removed from the world and the potion is
            // in the body's own inventory.
            assertTrue(potion.isRemoved() && BodyProgression.inventory(host).stream().anyMatch(stack -> stack.is(LotmMod.item("potion_fool_7"))),
                    "the body picks the potion up into its own bag");
            press(Component.translatable("lotm.bodies.drink").getString());
            List<String> shown = session.run("tick");
            assertTrue(host.getOffhandItem().is(LotmMod.item("potion_fool_7")), "the body takes the potion in hand");
            // The body takes the potion into its off hand and then refuses it with
            // ACTING_INCOMPLETE. The player's sequence stays fool_6, so the attempt touches only
            // the body.
            assertTrue(shown.contains(chat("lotm.bodies.ACTING_INCOMPLETE")), "and refuses it, undigested: " + shown);
            assertEquals("fool_6", PlayerService.state(player).sequenceId(), "the player's own sequence stays");
        } finally {
            session.run("Escape");
            InfectedNetwork.action("exit", "", 0, 0F, 0F);
            host.kill(session.player().level());
        }
    }

    @Test
    void aMarionettistMakesAWeakenedBeyonderHisMarionetteAndWalksIt() throws IOException {
        ServerPlayer player = session.player();
        WildBeyonderEntity host = target("sun", 0.4F);
        try {
            // After target has placed and faced the Beyonder as Fool 6, this command raises the
            // player to Fool 5, the Marionettist.
            session.run("/lotm admin sequence Dev fool 5");
            LotmNetwork.sendAction("bind", "fool_5_criar_e_comandar_marionete", 0);
            session.run("tick");
            // Binding the older ability id stores the module's id in the first binding.
            assertEquals("revamp_fool_marionete", PlayerService.state(player).bindings().getFirst(), "the old marionette binds as the module");
            // Spirituality is read before the cast so that a lower value afterwards proves the
            // marionette cost something.
            double spirituality = PlayerService.state(player).spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            // One tick after the cast the player is already busy making the marionette; 60 more
            // ticks bring the infected message.
            session.run("tick");
            assertTrue(InfectedControl.busy(player), "the marionette is being made");
            List<String> shown = session.run("tick 60");
            assertTrue(shown.stream().anyMatch(line -> line.startsWith(chat("lotm.infected.infected"))), shown.toString());
            assertTrue(PlayerService.state(player).spirituality() < spirituality, "it is paid");
            assertTrue(InfectedArchive.get(session.server()).marionette(host.getUUID()) != null && host.isNoAi(), "a marionette standing by");

            press(host.getName().getString());
            press(Component.translatable("lotm.infected.assume").getString());
            session.run("tick");
            assertTrue(InfectedControl.controller(host) == player, "the Marionettist drives it");
            Vec3 at = host.position(), mine = player.position();
            // Ten move inputs of value 1, each followed by a tick. The host must cover more than
            // 0.1 blocks while the player moves less than 0.2, which shows the input drives the
            // marionette and not its master.
            for (int i = 0; i < 10; i++) {
                InfectedNetwork.action("move", "", 1, 0F, 0F);
                session.run("tick");
            }
            assertTrue(host.position().distanceTo(at) > .1 && player.position().distanceTo(mine) < .2, "the marionette walks, its master stays: " + host.position());
        } finally {
            InfectedNetwork.action("exit", "", 0, 0F, 0F);
            host.kill(session.player().level());
        }
    }

    @Test
    void aBizarroSorcerersTheatreConvertsAZombieThatFollowsHisOrder() throws IOException {
        ServerPlayer player = session.player();
        InfectedNetwork.action("exit", "", 0, 0F, 0F);
        session.run("/lotm admin sequence Dev fool 5");
        // Acting at 100 and the fool_4 ritual met are set before the potion is drunk. After 61
        // ticks the sequence must read fool_4.
        session.run("/lotm admin act Dev 100");
        session.run("/lotm admin ritual Dev fool_4");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("potion_fool_4")));
        // One tick lets the held stack set on the server reach the client before the client's game
        // mode uses it as a right click.
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick 61");
        assertEquals("fool_4", PlayerService.state(player).sequenceId(), "the Bizarro Sorcerer");
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().east(4), EntitySpawnReason.NATURAL);
        try {
            zombie.setHealth(zombie.getMaxHealth() * 0.5F);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            LotmNetwork.sendAction("bind", "fool_4_marionette_theatre", 0);
            double spirituality = PlayerService.state(player).spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 61");
            // After 61 ticks the player is still busy and the zombie is not yet in the archive, so
            // this conversion outlasts the persona's wait. The next 240 ticks (301 in all) must
            // complete it.
            assertTrue(InfectedControl.busy(player) && InfectedArchive.get(session.server()).find(zombie.getUUID()) == null, "the conversion lasts beyond three seconds");
            List<String> shown = session.run("tick 240");
            assertTrue(shown.stream().anyMatch(line -> line.startsWith(chat("lotm.infected.infected"))), shown.toString());
            assertTrue(PlayerService.state(player).spirituality() < spirituality, "the theatre is paid");
            assertTrue(labels().contains(zombie.getName().getString()), "the zombie joins the roster: " + labels());

            // The player moves six blocks west, and the distance is taken before the follow order.
            // After 40 ticks the zombie must be more than one block closer.
            player.teleportTo(player.level(), player.getX() - 6, player.getY(), player.getZ(), Set.of(), 0F, 0F, false);
            double far = zombie.distanceTo(player);
            press(zombie.getName().getString());
            press(Component.translatable("lotm.bizarro.order.follow").getString());
            session.run("tick 40");
            assertTrue(zombie.distanceTo(player) < far - 1, "the marionette follows its master: " + far + " to " + zombie.distanceTo(player));
        } finally {
            session.run("Escape");
            // This runs even if an assertion failed, so no converted zombie stays in the level.
            zombie.kill(player.level());
        }
    }

    @Test
    void asABizarroSorcererTheBodyGetsTheTheatreTabsAndIsAssignedToAGroup() throws IOException {
        ServerPlayer player = session.player();
        WildBeyonderEntity host = target("door", 0.4F);
        try {
            LotmNetwork.sendAction("bind", "revamp_fool_persona", 0);
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 61");
            // Escape closes the screen the infection opened. That way the screen checked below can
            // only have come from the interchange cast.
            session.run("Escape");
            // The player becomes Fool 4 only after infecting as Fool 6, so the body is already on
            // the roster when the theatre's powers and tabs apply.
            PlayerService.save(player, CharacterState.adminSequence("fool", 4));
            // Shift is held on the server player just for the cast and its tick. Sneaking makes
            // the interchange power open the bodies screen instead of acting.
            player.setShiftKeyDown(true);
            LotmNetwork.sendAction("bind", "fool_4_marionette_interchange", 0);
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick");
            player.setShiftKeyDown(false);
            assertInstanceOf(InfectedScreen.class, session.client().gui.screen(), "sneaking, a Bizarro power opens the bodies");
            press(host.getName().getString());
            assertTrue(labels().containsAll(List.of("lotm.bizarro.orders", "lotm.bizarro.powers", "lotm.bizarro.worms")), "the theatre's tabs: " + labels());
            // The group button cycles through groups: its label goes from 4 to 1, then from 1 to
            // 2. The archive then reads group() == 1 for the shown group 2, one less than the
            // label.
            press(Component.translatable("lotm.bizarro.menu.group", 4).getString()); // group 4 becomes 1
            press(Component.translatable("lotm.bizarro.menu.group", 1).getString()); // and 2
            press(Component.translatable("lotm.bizarro.assign").getString());
            session.run("tick");
            InfectedArchive.Marionette marionette = InfectedArchive.get(session.server()).marionette(host.getUUID());
            assertTrue(marionette != null && marionette.group() == 1, "the body joins the theatre in group 2: " + marionette);
        } finally {
            session.run("Escape");
            host.kill(session.player().level());
        }
    }

    @Test
    void aParasiteDeepensItsHiddenHostFromTheProfile() {
        ServerPlayer player = session.player();
        WildBeyonderEntity host = target("moon", 0.4F);
        try {
            // An Error pathway Sequence 4 player casts parasitism on the same kind of weakened
            // target.
            PlayerService.save(player, CharacterState.adminSequence("error", 4));
            LotmNetwork.sendAction("bind", "error_4_parasitism", 0);
            LotmNetwork.sendAction("cast", "", 0);
            List<String> shown = session.run("tick 61");
            // Only the first infection is hidden, shown by the lotm.parasite.hidden message.
            assertTrue(shown.contains(chat("lotm.parasite.hidden")), "the first infection is hidden: " + shown);
            session.run("Escape");
            // A hundred ticks let parasitism cool down before deepening is asked for from the
            // profile.
            session.run("tick 100"); // the parasitism cools down
            LotmNetwork.sendAction("magician_aux", "", 0);
            session.run("tick");
            press(host.getName().getString());
            press(Component.translatable("lotm.bodies.profile").getString());
            press(Component.translatable("lotm.bodies.deepen").getString());
            // The deepening message is expected within 201 ticks. Afterwards the host's AI is
            // parked for its parasite.
            shown = session.run("tick 201");
            assertTrue(shown.contains(chat("lotm.parasite.deep")), "the infection deepens: " + shown);
            assertTrue(host.isNoAi(), "and the host stands by for its parasite");
        } finally {
            session.run("Escape");
            host.kill(session.player().level());
        }
    }

    @Test
    void aParasiteObservesThroughItsHiddenHost() {
        ServerPlayer player = session.player();
        WildBeyonderEntity host = target("moon", 0.4F);
        try {
            PlayerService.save(player, CharacterState.adminSequence("error", 4));
            // The host's AI is switched on explicitly so that the final check can show observing
            // leaves it running.
            host.setNoAi(false);
            LotmNetwork.sendAction("bind", "error_4_parasitism", 0);
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 61");
            press(host.getName().getString());
            press(Component.translatable("lotm.bodies.profile").getString());
            press(Component.translatable("lotm.bodies.observe").getString());
            List<String> shown = session.run("tick");
            assertFalse(shown.contains(chat("lotm.infected.unavailable")), shown.toString());
            // Observing differs from driving: the player observes through this host, yet the host
            // has no controller.
            assertTrue(InfectedControl.observing(player) && InfectedControl.host(player) == host && InfectedControl.controller(host) == null, "the parasite watches through its host");
            assertFalse(host.isNoAi(), "the host keeps its own mind");
        } finally {
            session.run("Escape");
            InfectedNetwork.action("exit", "", 0, 0F, 0F);
            host.kill(session.player().level());
        }
    }

    @Test
    void aDrivenPlayerTakesNoPotionWithoutItsOwnConsent() {
        ServerPlayer player = session.player();
        InfectedNetwork.action("exit", "", 0, 0F, 0F);
        session.run("/lotm admin sequence Dev fool 6");
        // A second player, "Guest", joins, becomes Fool 8, and is placed four blocks toward +z at
        // 40 percent health. That makes it a valid infection target, and the roster lists it by
        // that name.
        ServerPlayer guest = session.join("Guest");
        session.run("/lotm admin sequence Guest fool 8");
        guest.teleportTo(player.level(), player.getX(), player.getY(), player.getZ() + 4, Set.of(), 0F, 0F, false);
        guest.setHealth(guest.getMaxHealth() * 0.4F);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, guest.getEyePosition());
        LotmNetwork.sendAction("bind", "revamp_fool_persona", 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick 61");
        press("Guest");
        press(Component.translatable("lotm.infected.assume").getString());
        session.run("tick");
        assertTrue(InfectedControl.controller(guest) == player, "the Faceless drives the guest");
        assertFalse(PlayerService.canConsume(guest, "fool_7", false), "a driven player takes no potion unasked");
        // A consent of 1 sent through the network by the controlling player is not the guest's
        // own, so the guest still cannot consume.
        InfectedNetwork.action("consent", "", 1, 0F, 0F);
        session.run("tick");
        assertFalse(PlayerService.canConsume(guest, "fool_7", false), "its controller cannot consent for it");
        // Calling InfectedControl.input for the guest directly gives consent as the guest itself.
        // Value 1 allows the fool_7 potion and value 0 withdraws the consent.
        InfectedControl.input(guest, new InfectedNetwork.Input("consent", "", 1, 0F, 0F));
        assertTrue(PlayerService.canConsume(guest, "fool_7", false), "its own consent lets it progress");
        InfectedControl.input(guest, new InfectedNetwork.Input("consent", "", 0, 0F, 0F));
        assertFalse(PlayerService.canConsume(guest, "fool_7", false), "and it may take it back");
        InfectedNetwork.action("exit", "", 0, 0F, 0F);
        // The guest is killed so that a driven player does not carry into later tests.
        guest.kill(guest.level());
    }

    @Test
    void aBeyonderAboveHalfHealthIsNotInfected() {
        ServerPlayer player = session.player();
        // At 0.6 the target is above half health, so the very first tick already brings the
        // lotm.infected.weaken refusal and the player is not busy.
        WildBeyonderEntity host = target("sun", 0.6F);
        LotmNetwork.sendAction("bind", "revamp_fool_persona", 0);
        LotmNetwork.sendAction("cast", "", 0);
        List<String> shown = session.run("tick");
        assertTrue(shown.contains(chat("lotm.infected.weaken")), "it must be weakened to half first: " + shown);
        assertFalse(InfectedControl.busy(player), "no infection is prepared");
        host.discard();
    }
}
