/*
 * Drives the journal (LotmScreen) the way a player clicks it, through the real mouse handler. It
 * covers tab buttons found by their translated labels, ability cards dragged onto slots, right
 * clicks that clear a slot, and settings rows. Results are read back from the client snapshot
 * (LotmClient.state()), the client's HUD setting, the properties file under the session's game
 * directory, and the server player's persistent data. journal reuses a journal that is already
 * open; press and drag each end with a tick so server replies arrive before the asserts.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.server.PlayerService;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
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

/** The journal (LotmScreen) as a player clicks it: its tabs, binding an ability by drag and drop, and its settings. */
class LotmScreenTest {
    static StandInLauncher.Session session;
    /**
     * Kept so a test can read the config file the journal writes under the game directory.
     */
    static Path gameDir;

    @BeforeAll
    static void start(@TempDir Path dir) {
        gameDir = dir;
        session = StandInLauncher.start(dir);
    }

    @AfterAll
    static void stop() { session.close(); }

    private static LotmScreen journal() {
        // The menu key toggles the journal, so it is pressed only when the journal is not already
        // the open screen.
        if (!(session.client().gui.screen() instanceof LotmScreen)) session.run("key.lotm.menu");
        return assertInstanceOf(LotmScreen.class, session.client().gui.screen(), "the menu key opens the journal");
    }

    private static <T extends AbstractWidget> List<T> widgets(Class<T> type) {
        // Children of the open screen of the given type, in children order. Indexes such as the
        // first card or slot 3 depend on that order.
        return session.client().gui.screen().children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static AbstractWidget button(String key) {
        // The label is the translation of "lotm.journal." plus key. The first widget showing it is
        // returned, or the test fails naming the label.
        String label = Component.translatable("lotm.journal." + key).getString();
        return widgets(AbstractWidget.class).stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label));
    }

    private static void press(AbstractWidget widget, int button) {
        MouseHandler mouse = session.client().mouseHandler;
        // Clicks at the widget's centre with a press and release of the given button. The tick
        // that follows lets server-side effects and snapshot updates arrive.
        mouse.onMove(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
        mouse.onButton(button, 1, 0);
        mouse.onButton(button, 0, 0);
        session.run("tick");
    }

    /** The left button pressed on the card, moved onto the slot and let go there. */
    private static void drag(AbilityCard card, AbilityHotbarSlot slot) {
        MouseHandler mouse = session.client().mouseHandler;
        // The press and release points sit inside the card and inside the slot, so the screen sees
        // a drag that starts on the card and ends on the slot.
        mouse.onMove(card.getX() + 20, card.getY() + 10);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onMove(slot.getX() + 10, slot.getY() + 16);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        session.run("tick");
    }

    @Test
    void draggingAnAbilityCardOntoASlotOfTheSecondPageBindsItAndTheRightButtonClearsIt() {
        session.run("/lotm admin sequence Dev fool 9");
        session.run("tick 20");
        LotmScreen screen = journal();
        press(button("abilities"), InputConstants.MOUSE_BUTTON_LEFT);
        // Page buttons are the JournalButtons on the row whose y is AbilityHud.layout's pageY for
        // this screen size. Sorted left to right, index 1 is the second page.
        AbstractWidget secondPage = widgets(JournalButton.class).stream()
                .filter(b -> b.getY() == AbilityHud.layout(screen.width, screen.height).pageY())
                .sorted(Comparator.comparingInt(AbstractWidget::getX)).toList().get(1);
        press(secondPage, InputConstants.MOUSE_BUTTON_LEFT);
        assertEquals(1, LotmClient.state().page, "the page button turns the server's binding page");

        AbilityCard card = widgets(AbilityCard.class).getFirst();
        drag(card, widgets(AbilityHotbarSlot.class).get(3));
        // Bindings form one flat list of nine per page, so page 2 (index 1), slot 4 (index 3) is
        // entry 9*1+3 = 12.
        assertEquals(card.abilityId(), LotmClient.state().bindings.get(9 + 3), "the drop binds page 2, slot 4");

        press(widgets(AbilityHotbarSlot.class).get(3), InputConstants.MOUSE_BUTTON_RIGHT);
        // A right click clears the slot, which the snapshot shows as an empty id.
        assertEquals("", LotmClient.state().bindings.get(9 + 3), "the right button on the slot clears it");
    }

    @Test
    void everyActiveCardOfTheNineNewSequenceFoursBindsAndTheTheatreDraggedToASlotBeginsFromItsKey() {
        for (String path : List.of("error", "door", "sun", "tyrant", "white_tower", "hanged_man", "death", "red_priest", "fool")) {
            // For each of the nine pathways at Sequence 4, the 20 ticks let the new snapshot
            // arrive. Every active ability in it must then be bindable according to
            // AbilityLibrary.
            PlayerService.save(session.player(), CharacterState.adminSequence(path, 4));
            session.run("tick 20");
            assertEquals(List.of(), LotmClient.state().abilities.stream().filter(a -> !a.passive() && !AbilityLibrary.bindable(a))
                    .map(ClientSnapshot.Ability::id).toList(), "the journal refuses none of " + path + " 4's active cards");
        }
        ServerPlayer player = session.player();
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().east(4), EntitySpawnReason.NATURAL);
        zombie.setHealth(zombie.getMaxHealth() * 0.5F);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        journal();
        press(button("abilities"), InputConstants.MOUSE_BUTTON_LEFT);
        // Setting the search box's value filters the cards, so the first card left is the theatre.
        widgets(EditBox.class).getFirst().setValue("fool_4_marionette_theatre");
        drag(widgets(AbilityCard.class).getFirst(), widgets(AbilityHotbarSlot.class).getFirst());
        // The first slot of the current page is entry page*9.
        assertEquals("fool_4_marionette_theatre", LotmClient.state().bindings.get(LotmClient.state().page * 9), "the drop binds the theatre");

        session.run("Escape");
        // Skill mode is entered only if it is off, because the mode key toggles.
        if (!LotmClient.skillMode()) session.run("lotm.experience.key.mode");
        session.run("tick 20");
        List<String> shown = session.run("key.hotbar.1");
        assertTrue(InfectedControl.busy(player), "the theatre's key begins converting the zombie: " + shown);
        zombie.discard();
    }

    @Test
    void theHudSettingIsSavedInTheConfigFolderAndCloseClosesTheJournal() throws IOException {
        session.run("tick 20");
        journal();
        press(button("settings"), InputConstants.MOUSE_BUTTON_LEFT);
        boolean before = LotmClient.hudEnabled();
        // The button pressed is the one labelled with the current state. The setting must flip,
        // and the properties file must hold the new value right after the press.
        press(button(before ? "hud_on" : "hud_off"), InputConstants.MOUSE_BUTTON_LEFT);
        assertEquals(!before, LotmClient.hudEnabled());
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(gameDir.resolve("config/lotm-journal.properties"))) { saved.load(in); }
        assertEquals(Boolean.toString(!before), saved.getProperty("hud"), "the toggle is written to config/lotm-journal.properties");

        // Pressing the other label restores the starting value, so later tests see the HUD as
        // before.
        press(button(before ? "hud_off" : "hud_on"), InputConstants.MOUSE_BUTTON_LEFT);
        assertEquals(before, LotmClient.hudEnabled());
        press(button("close"), InputConstants.MOUSE_BUTTON_LEFT);
        assertFalse(session.client().gui.screen() instanceof LotmScreen, "Close closes the journal");
    }

    @Test
    void theNightVisionRowAsksTheServerToToggleNightVision() {
        session.run("/lotm admin sequence Dev darkness 9");
        session.run("tick 20");
        journal();
        press(button("settings"), InputConstants.MOUSE_BUTTON_LEFT);
        // A darkness Sequence 9 player's night-vision row reads "on". Pressing it must set
        // lotm_night_vision_off in the server player's persistent data.
        String row = Component.translatable("lotm.hunt.night_setting", Component.translatable("lotm.experience.on")).getString();
        press(widgets(AbstractWidget.class).stream().filter(w -> w.getMessage().getString().equals(row)).findFirst().orElseThrow(), InputConstants.MOUSE_BUTTON_LEFT);
        assertTrue(session.player().getPersistentData().getBooleanOr("lotm_night_vision_off", false), "the darkness Beyonder's night vision is switched off");
    }

    @Test
    void theHolyTerrainRowSwitchesTheSunDemigodsTerrainDamageOffOnTheServerAndTheRowShowsIt() {
        session.run("tick 20");
        journal();
        press(button("settings"), InputConstants.MOUSE_BUTTON_LEFT);
        String on = Component.translatable("lotm.holy.terrain_setting", Component.translatable("lotm.experience.on")).getString();
        press(widgets(AbstractWidget.class).stream().filter(w -> w.getMessage().getString().equals(on)).findFirst().orElseThrow(), InputConstants.MOUSE_BUTTON_LEFT);
        assertTrue(session.player().getPersistentData().getBooleanOr("lotm_holy_terrain_off", false), "terrain damage is switched off");
        String off = Component.translatable("lotm.holy.terrain_setting", Component.translatable("lotm.experience.off")).getString();
        // After the press and its tick, the row's label must change to the "off" form.
        assertTrue(widgets(AbstractWidget.class).stream().anyMatch(w -> w.getMessage().getString().equals(off)), "the row shows it off");
    }
}
