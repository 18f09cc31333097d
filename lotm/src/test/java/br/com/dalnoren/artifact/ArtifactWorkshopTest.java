/*
 * Drives the artifact workshop end to end in one shared session, through real mouse events on the
 * client screen. The player is set to a Paragon sequence and given a characteristic, a sword and
 * three sacrifices, and casts the workshop ability. The helpers run in a fixed order: openWorkshop
 * returns the screen, startGuardForge moves the inventory into the menu, picks the guard and
 * starts the forge, and button, press and shiftClick find widgets by label and click them. The
 * first test forges and uses the guard artifact against its charges and cooldown. The second
 * checks the sequence gate, and that a hit interrupts the forge and closing the screen hands back
 * every input.
 */
package br.com.dalnoren.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.L10n;
import br.com.dalnoren.client.ArtifactWorkshopScreen;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Paragon's workshop as a player works it: opened from the ability, a Magician (Fool 7) characteristic and a sword forged into an artifact, then used. */
class ArtifactWorkshopTest {
    /**
     * Started once before all tests and closed once after, so inventory and sequence carry from
     * one test to the next unless a helper resets them.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Picks the first widget on the open screen whose label ends with the text, so a label with a
     * marker before the name still matches; the test fails when none matches.
     */
    private static AbstractWidget button(String label) {
        return session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().endsWith(label)).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
    }

    /**
     * The press lands 2 pixels inside the button's corner as a left press (action 1) then release
     * (action 0) with no modifiers, and one tick lets the server answer.
     */
    private static void press(String label) {
        AbstractWidget button = button(label);
        assertTrue(button.active, "the button is live: " + label);
        MouseHandler mouse = session.client().mouseHandler;
        mouse.onMove(button.getX() + 2, button.getY() + 2);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        session.run("tick");
    }

    private static int charges(ItemStack artifact) {
        // Gives -1 when the cache compound has no "charges" key, so a missing count never equals
        // the expected 2 or 1.
        return artifact.get(DataComponents.CUSTOM_DATA).copyTag().getCompoundOrEmpty(ArtifactAuthority.CACHE).getIntOr("charges", -1);
    }

    /** The Magician (Fool 7) characteristic's self-guard, one of its two choices. */
    private static WildBeyonderSpellbook.Spell guard() {
        // The first spell of form GUARD among the fool_7 choices; orElseThrow fails the test if
        // the list has none.
        return ArtifactSkills.craft("fool_7").stream().filter(s -> s.form() == WildBeyonderSpellbook.Form.GUARD).findFirst().orElseThrow();
    }

    /** As this Paragon, with a Magician characteristic, a sword and three sacrifices, casts the workshop ability: its screen, or null. */
    private static ArtifactWorkshopScreen openWorkshop(int sequence) {
        ServerPlayer player = session.player();
        // Setting the sequence on every call lets the same session try both 8 and 7.
        session.run("/lotm admin sequence Dev paragon " + sequence);
        // Clearing first means leftovers from the earlier test cannot change the later item
        // counts.
        player.getInventory().clearContent();
        for (ItemStack input : inputs()) player.getInventory().add(input);
        session.run("tick");
        LotmNetwork.sendAction("bind", ArtifactWorkshop.ABILITY, 0);
        // The ability is bound to index 0 and cast with an empty argument; the tick after it lets
        // the server open the menu and the client show the screen.
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        // Any other screen, or none, yields null, which is what the sequence 8 check asserts.
        return session.client().gui.screen() instanceof ArtifactWorkshopScreen screen ? screen : null;
    }

    private static List<ItemStack> inputs() {
        // A fresh list on each call, so the second test can count each item type against exactly
        // one returned stack.
        return List.of(OccultContent.characteristic("fool", 7), new ItemStack(Items.IRON_SWORD), new ItemStack(Items.DIRT), new ItemStack(Items.BONE), new ItemStack(Items.FEATHER));
    }

    /** Shift-clicks the middle of the menu's slot where the screen draws it (the Forge button sits 8 right of and 140 below the panel's corner). */
    private static void shiftClick(ArtifactWorkshopScreen screen, int index) {
        // Slot coordinates are relative to the panel, so the corner is found back from the Forge
        // button: a button at (108, 190) puts the corner at (100, 50).
        AbstractWidget forge = button(Component.translatable("lotm.artifact.forge").getString());
        int left = forge.getX() - 8, top = forge.getY() - 140;
        Slot slot = screen.getMenu().getSlot(index);
        MouseHandler mouse = session.client().mouseHandler;
        // Adding 8 aims at the slot's middle: a slot at (26, 17) on that panel is clicked at (134,
        // 75).
        mouse.onMove(left + slot.x + 8, top + slot.y + 8);
        // Modifier 1 is GLFW's shift bit, which turns the click into a shift-click.
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 1);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 1);
    }

    /** Shift-clicks the inventory rows (characteristic, vessel, then sacrifices), picks the guard and presses Forge. */
    private static void startGuardForge(ArtifactWorkshopScreen screen) {
        assertInstanceOf(ArtifactWorkshopMenu.class, session.player().containerMenu);
        // Indexes below 6 are skipped as the workshop's own slots (5 is the output). Every filled
        // slot from 6 up is shift-clicked, so the inputs move in inventory order.
        for (int i = 6; i < screen.getMenu().slots.size(); i++) if (screen.getMenu().getSlot(i).hasItem()) shiftClick(screen, i);
        session.run("tick");
        // Checked after a tick, so this reads the client's copy of the menu, updated from the
        // server.
        assertEquals("fool_7", screen.getMenu().characteristic(), "the client's menu shows the characteristic put in");
        press(L10n.string(guard().name()));
        press(Component.translatable("lotm.artifact.forge").getString());
        // Busy only turns true once the server accepts the Forge press.
        assertTrue(screen.getMenu().busy(), "the forge runs");
    }

    @Test
    void aForgedMagicianArtifactGuardsItsUserAndWaitsOutItsCooldown() {
        ServerPlayer player = session.player();
        // Sequence 7 is the level this test expects to open the workshop.
        ArtifactWorkshopScreen screen = openWorkshop(7);
        assertNotNull(screen, "the workshop ability opens the workshop");
        startGuardForge(screen);
        // Ticks the forge's full DURATION, then scans the tick output for the crafted message in
        // chat.
        assertTrue(session.run("tick " + ArtifactWorkshopMenu.DURATION).contains("[chat] " + Component.translatable("lotm.artifact.crafted").getString()));
        // Slot 5 is read from the client menu, which proves the result reached the client.
        ArtifactData forged = ArtifactData.read(screen.getMenu().getSlot(5).getItem());
        assertNotNull(forged, "the client sees the artifact in the output slot");
        assertEquals(guard().id(), forged.skill());
        shiftClick(screen, 5);
        session.run("tick");
        session.run("Escape");
        assertFalse(player.hasContainerOpen(), "closing the screen closes the server's workshop");
        assertNull(session.client().gui.screen());

        int slot = -1;
        // Scans the nine hotbar slots and keeps the last one holding artifact data; after the
        // clearing only the forged sword can match.
        for (int i = 0; i < 9; i++) if (ArtifactData.read(player.getInventory().getItem(i)) != null) slot = i;
        player.getInventory().setSelectedSlot(slot);
        session.run("tick");
        // Used through the client's game mode, so the use travels from client to server as in
        // play.
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick");
        assertTrue(player.hasEffect(MobEffects.RESISTANCE), "the artifact's guard runs");
        // The artifact starts with three charges, so one use leaves 2.
        assertEquals(2, charges(player.getMainHandItem()), "one of three charges spent");
        // Clearing effects lets the next check see only a new Resistance.
        player.removeAllEffects();
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick");
        assertFalse(player.hasEffect(MobEffects.RESISTANCE), "on cooldown the artifact does nothing");
        assertEquals(2, charges(player.getMainHandItem()), "and spends no charge");
        // After 200 ticks the cooldown is over; the third use leaves 1 charge.
        session.run("tick 200");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick");
        assertTrue(player.hasEffect(MobEffects.RESISTANCE), "usable again after the cooldown");
        assertEquals(1, charges(player.getMainHandItem()));
    }

    @Test
    void onlyParagonsFromSevenOpenItAndAHitInterruptsAForgeWhoseInputsComeBackOnClosing() {
        // Sequence 8 opens no screen and no server container, so the ability is refused on both
        // sides.
        assertNull(openWorkshop(8), "a Paragon 8 has no workshop");
        assertFalse(session.player().hasContainerOpen());

        ServerPlayer player = session.player();
        ArtifactWorkshopScreen screen = openWorkshop(7);
        startGuardForge(screen);
        session.run("tick 20");
        // One point of generic damage through hurtServer is the hit that should stop a running
        // forge.
        player.hurtServer(player.level(), player.level().damageSources().generic(), 1F);
        session.run("tick");
        assertFalse(screen.getMenu().busy(), "the hit stops the forge");
        // Error code 3 is what the menu reports for an interrupted forge.
        assertEquals(3, screen.getMenu().error(), "and the screen is told it was interrupted");
        session.run("Escape");
        // Exactly one of each input after Escape: none was used up by the interrupted forge and
        // none was doubled.
        for (ItemStack input : inputs()) assertEquals(1, player.getInventory().countItem(input.getItem()), "closing hands back " + input);
    }
}
