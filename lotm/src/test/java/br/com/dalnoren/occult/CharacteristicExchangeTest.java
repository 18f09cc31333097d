/*
 * Tests exchanging a Beyonder characteristic held in the hand for one of the four ingredients of
 * its potion. The first test goes through the real screen: using the item opens OccultScreen, and
 * a mouse click on the third ingredient's button makes the trade. The second test sends occult
 * actions straight over the network, skipping the screen, to show that an index outside 0 to 3, an
 * open chest, or a hand without a characteristic leaves the inventory as it was. Both tests share
 * one session and reset the player through the holding helper first.
 */
package br.com.dalnoren.occult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.OccultScreen;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.network.LotmNetwork;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Beyonder characteristic held in the hand, used, and exchanged through the occult menu for one of its potion's four ingredients. */
class CharacteristicExchangeTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Sends an occult action as the client would and returns the output of the one tick that
     * follows.
     */
    private static List<String> occult(String argument, int number) {
        LotmNetwork.sendAction("occult", argument, number);
        return session.run("tick");
    }

    /** An empty inventory with this stack (two of it) in the main hand. */
    private static ServerPlayer holding(ItemStack stack) {
        ServerPlayer player = session.player();
        // Clearing the inventory first makes the later item counts exact.
        player.getInventory().clearContent();
        stack.setCount(2);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // A screen left open by an earlier step is closed with Escape before the tick.
        if (session.client().gui.screen() != null) session.run("Escape");
        session.run("tick");
        return player;
    }

    @Test
    void theMenuExchangesOneHeldCharacteristicForTheChosenIngredient() {
        ServerPlayer player = holding(OccultContent.characteristic("fool", 9));
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick");
        OccultScreen screen = assertInstanceOf(OccultScreen.class, session.client().gui.screen(), "using the characteristic opens its menu");
        // The ingredient ids come from the fool_9 potion's recipe, so their order decides which
        // button is the third.
        List<String> inputs = Catalog.INSTANCE.recipe("potion_fool_9").inputItemIds();
        // Buttons are matched by their visible text, built here from the same translation keys as
        // the labels, which leaves out any other widgets on the screen.
        List<String> labels = inputs.stream().map(id -> Component.translatable("lotm.occult.exchange_for",
                Component.translatable(LotmMod.item(id).getDescriptionId())).getString()).toList();
        List<AbstractWidget> buttons = screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> labels.contains(w.getMessage().getString())).toList();
        assertEquals(4, buttons.size(), "one button per ingredient");
        Item third = LotmMod.item(inputs.get(2));
        AbstractWidget button = buttons.get(2);
        MouseHandler mouse = session.client().mouseHandler;
        // The pointer moves 2 pixels inside the button's corner, then the left button is pressed
        // and released, making a full click.
        mouse.onMove(button.getX() + 2, button.getY() + 2);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        assertTrue(session.run("tick").contains("[chat] " + Component.translatable("lotm.occult.exchanged").getString()));
        assertNull(session.client().gui.screen(), "the button closes the menu");
        assertEquals(1, player.getMainHandItem().getCount(), "one characteristic is spent");
        assertEquals(1, player.getInventory().countItem(third), "the chosen (third) ingredient is given");
    }

    @Test
    void nothingIsExchangedOutsideTheFourIngredientsWithAChestOpenOrWithoutACharacteristic() {
        ServerPlayer player = holding(OccultContent.characteristic("sun", 9));
        // Index 4 is one past the last of the four ingredients.
        assertFalse(occult("exchange", 4).contains("[chat] " + Component.translatable("lotm.occult.exchanged").getString()));
        assertEquals(2, player.getMainHandItem().getCount(), "an index outside 0-3 spends nothing");
        // The chest menu is opened on the server, so the exchange below is sent while a container
        // is open.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.threeRows(id, inventory), Component.empty()));
        occult("exchange", 0);
        player.closeContainer();
        assertEquals(2, player.getMainHandItem().getCount(), "nor does an exchange with a chest open");
        // Only the held characteristic stack is left in the inventory.
        assertEquals(1, session.inventory().size(), "and neither gives an ingredient");

        holding(new ItemStack(Items.PAPER));
        // With paper in hand, the characteristic action opens no menu, and the exchange after it
        // changes nothing.
        occult("characteristic", 0);
        assertNull(session.client().gui.screen(), "without a characteristic in hand the menu does not open");
        occult("exchange", 0);
        assertEquals(List.of("minecraft:paper x2"), session.inventory(), "nor does an exchange take anything");
    }
}
