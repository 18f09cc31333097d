/*
 * Checks that interacting with a librarian villager opens a formula shop from FormulaAcquisition
 * whose offers depend on the villager's level. Villagers are spawned beside the shared player and
 * given the librarian profession and a level. The player interacts, one tick passes, and the open
 * container menu is inspected. Each offer's result book is mapped through Catalog to the sequence
 * level its recipe leads to, and its price is read as a Soli count. The purchase is made through
 * the same MerchantMenu calls a client click would cause.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.FormulaAcquisition;
import br.com.dalnoren.world.broker.BrokerContent;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A librarian's formula archive (FormulaAcquisition): one formula per villager level from 2, Sequence 10 - level for level Soli. */
class FormulaArchiveTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Spawns a villager dx blocks east (positive) or west (negative) of the player, then sets
     * profession and level in one call, so the first interaction already sees a librarian of that
     * level.
     */
    private static Villager librarian(int level, int dx) {
        ServerPlayer player = session.player();
        ServerLevel world = player.level();
        Villager villager = EntityTypes.VILLAGER.spawn(world, player.blockPosition().offset(dx, 0, 0), EntitySpawnReason.NATURAL);
        villager.setVillagerData(villager.getVillagerData().withProfession(world.registryAccess(), VillagerProfession.LIBRARIAN).withLevel(level));
        return villager;
    }

    /** The sequence a formula book's recipe leads to. */
    private static int sequence(ItemStack book) {
        // Looks the recipe up by the book item's registry path, then follows its sequence id to
        // that sequence's level number.
        Catalog.Recipe recipe = Catalog.INSTANCE.recipeForBook(BuiltInRegistries.ITEM.getKey(book.getItem()).getPath());
        return Catalog.INSTANCE.sequence(recipe.sequenceId()).level();
    }

    @Test
    void aLevel3LibrarianSellsASequence8And7FormulaForSoliAndANoviceNone() {
        ServerPlayer player = session.player();
        player.getInventory().clearContent();
        // A level 1 librarian three blocks west must not open the archive menu.
        player.interactOn(librarian(1, -3), InteractionHand.MAIN_HAND);
        session.run("tick");
        assertFalse(player.containerMenu instanceof FormulaAcquisition.FormulaMenu, "a novice librarian keeps no archive");

        // A level 3 librarian must show two offers, one per level from 2. Offer i sells Sequence 8
        // - i for i + 2 Soli: Sequence 8 for 2 Soli and Sequence 7 for 3.
        Villager villager = librarian(3, 3);
        // Two Soli pays exactly for the first offer, which the zero Soli count after the purchase
        // confirms.
        player.getInventory().add(new ItemStack(BrokerContent.SOLI.get(), 2));
        player.interactOn(villager, InteractionHand.MAIN_HAND);
        session.run("tick");
        assertTrue(player.containerMenu instanceof FormulaAcquisition.FormulaMenu, "the archive opens");
        List<MerchantOffer> offers = ((MerchantMenu) player.containerMenu).getOffers();
        assertEquals(2, offers.size());
        for (int i = 0; i < 2; i++) {
            MerchantOffer offer = offers.get(i);
            assertEquals(8 - i, sequence(offer.getResult()), "level " + (i + 2) + " offers Sequence " + (8 - i));
            assertTrue(offer.getCostA().is(BrokerContent.SOLI.get()) && offer.getCostA().getCount() == i + 2, "for " + (i + 2) + " Soli: " + offer.getCostA());
        }
        ItemStack book = offers.getFirst().getResult().copy();
        MerchantMenu shop = (MerchantMenu) player.containerMenu;
        // Selecting offer 0 and moving its cost into the payment slots fills the result slot;
        // quick-moving slot 2, the result slot, buys the book into the inventory.
        shop.setSelectionHint(0);
        shop.tryMoveItems(0);
        shop.quickMoveStack(player, 2);
        assertEquals(1, player.getInventory().countItem(book.getItem()), "the Sequence 8 formula is bought");
        assertEquals(0, player.getInventory().countItem(BrokerContent.SOLI.get()));

        // After reopening, the first offer shows 1 use, so the sale is kept between openings.
        player.closeContainer();
        player.interactOn(villager, InteractionHand.MAIN_HAND);
        session.run("tick");
        assertEquals(1, ((MerchantMenu) player.containerMenu).getOffers().getFirst().getUses(), "the cycle's archive counts the sale");
    }
}
