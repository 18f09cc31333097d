/*
 * Spawns a sun organization contact from its spawn egg three blocks from the player, then drives
 * it through the "organization_book" network action and a normal interaction. The session is
 * ticked after each step so the result can be read from the inventory and from LotmClient.state().
 * The first book request must give one Sequence 9 formula book and fill the journal fields. A
 * second request, after the inventory is cleared, must give nothing and report "replacement". With
 * 32 pennies the player then opens the contact's shop, checks the first offer and buys it through
 * the merchant menu, ending with the book and no pennies.
 */
package br.com.dalnoren.world.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.LotmClient;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.broker.BrokerContent;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

/** An organization contact: the book request guides the player and hands over the accessible formula once; talking to it opens its shop. */
class OrganizationContactTest {
    /**
     * Opened in start and closed in stop.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void theSunContactGuidesGivesTheSequence9FormulaOnceAndSells() {
        ServerPlayer player = session.player();
        // Starts from an empty inventory, so the counts below come only from this test.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("organization_contact_sun").get()));
        // One block down, so the egg is used on the ground block's top face and the contact
        // appears at ground.above(), the single block searched next.
        BlockPos ground = player.blockPosition().offset(3, -1, 0);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // getFirst throws if no contact stands in that one-block box.
        ExpansionOrganizations.ContactNpc contact = player.level().getEntitiesOfClass(ExpansionOrganizations.ContactNpc.class, new AABB(ground.above()), e -> true).getFirst();
        session.run("tick");

        // The tick after each request lets it take effect before the inventory and client state
        // are read.
        LotmNetwork.sendAction("organization_book", "", 0);
        session.run("tick");
        assertEquals(1, player.getInventory().countItem(LotmMod.item("formula_book_sun_9")), "a player with no pathway gets the Sequence 9 formula");
        assertTrue(LotmClient.state().contactAvailable && LotmClient.state().contactSequence == 9, "the journal shows the contact's stage");
        assertTrue(LotmClient.state().contactGuidance.startsWith("Primeiro passo:"), LotmClient.state().contactGuidance);
        // Removes the first copy, so a count of 0 after the second request shows that no new copy
        // was given.
        player.getInventory().clearContent();
        LotmNetwork.sendAction("organization_book", "", 0);
        session.run("tick");
        assertEquals(0, player.getInventory().countItem(LotmMod.item("formula_book_sun_9")), "the free copy is given once");
        assertEquals("replacement", LotmClient.state().contactBookStatus);

        // Exactly the price asked, so a successful purchase leaves 0 pennies.
        player.getInventory().add(new ItemStack(BrokerContent.PENNY.get(), 32));
        player.interactOn(contact, InteractionHand.MAIN_HAND);
        String title = L10n.component(ExpansionWorldCatalog.INSTANCE.organization("sun").name() + " Arquivo e ferramentas").getString();
        assertTrue(session.run("tick").contains("[screen] " + title));
        // The cast throws if the interaction opened no merchant menu.
        MerchantMenu shop = (MerchantMenu) player.containerMenu;
        MerchantOffer first = shop.getOffers().getFirst();
        assertTrue(first.getResult().is(LotmMod.item("formula_book_sun_9")) && first.getCostA().is(BrokerContent.PENNY.get()) && first.getCostA().getCount() == 32,
                "the shop sells the Sequence 9 formula for 32 pennies: " + first.getResult() + " for " + first.getCostA());
        // Selecting offer 0 and calling tryMoveItems(0) moves the pennies into the payment slots,
        // which fills the result slot; quick-moving slot 2, the vanilla merchant result slot,
        // takes the book into the inventory and uses up the payment.
        shop.setSelectionHint(0);
        shop.tryMoveItems(0);
        shop.quickMoveStack(player, 2);
        assertEquals(1, player.getInventory().countItem(LotmMod.item("formula_book_sun_9")));
        assertEquals(0, player.getInventory().countItem(BrokerContent.PENNY.get()));
    }
}
