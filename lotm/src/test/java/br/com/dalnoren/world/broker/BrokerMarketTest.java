/*
 * Opens a commission broker's shop from its board and checks that it trades both ways. The player
 * places a broker from its egg, talks to it, and presses the shop button on the client. A demand
 * is then sold to the broker for pennies and a formula is bought with soli. The take helper
 * performs one trade on the server-side merchant menu, and the final check reads the broker's
 * stock counter to show the sale was recorded on the board.
 */
package br.com.dalnoren.world.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.MobSpawnEggs;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A commission broker's shop (BrokerMarket): it buys the board's demands for pennies and sells formulas for soli. */
class BrokerMarketTest {
    /**
     * One server and client session is shared by the class.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** The player takes this offer of the open shop (moves the cost in and shift-clicks the result). */
    private static void take(MerchantMenu shop, ServerPlayer player, int offer) {
        // Selecting the offer moves its cost from the inventory into the payment slots.
        // Shift-clicking slot 2, the merchant result slot, trades as often as the payment allows,
        // which here is once.
        shop.setSelectionHint(offer);
        shop.tryMoveItems(offer);
        shop.quickMoveStack(player, 2);
    }

    @Test
    void theBrokerBuysADemandForPenniesAndSellsAFormulaForSoli() {
        ServerPlayer player = session.player();
        // Clearing the inventory makes every count below start at zero.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("commission_broker").get()));
        BlockPos ground = player.blockPosition().offset(2, -1, 0);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        BrokerEntity broker = player.level().getEntitiesOfClass(BrokerEntity.class, new AABB(ground.above()), e -> true).getFirst();
        player.interactOn(broker, InteractionHand.MAIN_HAND);
        session.run("tick");
        Screen board = session.client().gui.screen();
        // The shop is reached through the board's "Loja" button, not by talking to the broker
        // directly.
        Button shopButton = board.children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().equals("Loja"))
                .map(Button.class::cast).findFirst().orElseThrow();
        board.mouseClicked(new MouseButtonEvent(shopButton.getX() + 1, shopButton.getY() + 1, MouseButtonInfo.screenButton(InputConstants.MOUSE_BUTTON_LEFT)), false);
        assertTrue(session.run("tick").contains("[screen] Corretor · Compra e venda"));
        MerchantMenu shop = (MerchantMenu) player.containerMenu;
        List<MerchantOffer> offers = shop.getOffers();
        // The offers are ordered as 12 demands, then 2 materials, then 2 formulas, so index 14 is
        // the first formula (12 + 2).
        assertEquals(16, offers.size(), "12 demands bought, 2 materials and 2 formulas sold");

        MerchantOffer demand = offers.getFirst();
        assertTrue(demand.getResult().is(BrokerContent.PENNY.get()), "a demand pays pennies");
        // Only one unit of the demand's cost item is given, so selling it must leave none and pay
        // the offer's penny count.
        player.getInventory().add(new ItemStack(demand.getCostA().getItem()));
        take(shop, player, 0);
        assertEquals(0, player.getInventory().countItem(demand.getCostA().getItem()), "the material is sold");
        assertEquals(demand.getResult().getCount(), player.getInventory().countItem(BrokerContent.PENNY.get()));

        MerchantOffer formula = offers.get(14);
        assertTrue(formula.getCostA().is(BrokerContent.SOLI.get()), "a formula costs soli");
        // Exactly the formula's soli cost is added, so a single purchase leaves zero soli.
        player.getInventory().add(new ItemStack(BrokerContent.SOLI.get(), formula.getCostA().getCount()));
        take(shop, player, 14);
        assertEquals(1, player.getInventory().countItem(formula.getResult().getItem()), "the formula is bought");
        assertEquals(0, player.getInventory().countItem(BrokerContent.SOLI.get()));
        // The broker's stock key is "buy_" plus the demand item's registry path, and one sale
        // counts as 1.
        assertEquals(1, broker.usedStock("buy_" + BuiltInRegistries.ITEM.getKey(demand.getCostA().getItem()).getPath()),
                "the board's stock counts the purchase");
    }
}
