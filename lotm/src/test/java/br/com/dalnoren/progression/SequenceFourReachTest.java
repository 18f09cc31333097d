/*
 * Plays the Error 5 to 4 advance through game interactions instead of kit commands, and checks
 * that nine Sequence 4 entries report ready. buy spawns a pathway's organization contact from its
 * spawn egg, pays 8 soli and takes the formula book from its merchant menu. spawn and hit build
 * the egg placement and the block clicks, and moveIn shift-clicks inventory stacks into an open
 * altar menu. The Error test harvests a reagent source, hunts a fauna creature and adds two
 * vanilla items. It then brews through the altar's menu button and drinks the potion while holding
 * the ritual's diamonds.
 */
package br.com.dalnoren.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.ExpansionReadiness;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sequence 5 to 4 by play: the organization contact sells the formula, the ingredients come from sources and creatures, the altar brews, the player drinks. */
class SequenceFourReachTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void anActedErrorBuysGathersBrewsAndDrinksItsSequence4() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        session.run("/lotm admin sequence Dev error 5");
        session.run("/lotm admin act Dev 100");
        // Passing 3 puts this contact three blocks along z; the Tyrant test passes -3.
        buy("error", 3);
        // Slot 8 is selected so the clicks on the node and the altar use that hotbar slot's stack.
        player.getInventory().setSelectedSlot(8);
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_error_4");
        // The input order matters: moveIn follows it, and it fixes which four items must be
        // gathered.
        assertEquals(List.of("reagent_error_5", "reagent_fauna_error_5", "minecraft:copper_ingot", "minecraft:fermented_spider_eye"), recipe.inputItemIds());

        BlockPos node = player.blockPosition().offset(0, 1, 2);
        // The source sits one block up and two along z from the player, and is initialized as a
        // natural node before it is used.
        level.setBlock(node, ExpansionContent.SOURCES.get("reagent_error_5").get().defaultBlockState(), Block.UPDATE_ALL);
        ((ExpansionSourceEntity) level.getBlockEntity(node)).initializeNatural();
        // Using the held stack on the node's top face is expected to yield one reagent_error_5.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit(node));
        assertEquals(1, player.getInventory().countItem(LotmMod.item("reagent_error_5")), "the Error 5 source gives its portion");
        // a kill yields its portion at 85%: the player hunts until one does
        for (int i = 0; i < 12 && player.getInventory().countItem(LotmMod.item("reagent_fauna_error_5")) == 0; i++)
            spawn("fauna_error_5", -3, i - 6).hurtServer(level, player.damageSources().playerAttack(player), 10000.0F);
        assertEquals(1, player.getInventory().countItem(LotmMod.item("reagent_fauna_error_5")), "a hunted Error 5 creature gives its portion");
        // the two vanilla materials come from the game's own play (smelting, crafting)
        player.getInventory().add(new ItemStack(Items.COPPER_INGOT));
        player.getInventory().add(new ItemStack(Items.FERMENTED_SPIDER_EYE));

        BlockPos at = player.blockPosition().east(3);
        level.setBlockAndUpdate(at, LotmMod.ALTAR.get().defaultBlockState());
        // Clicking the altar opens its menu, which is captured next as containerMenu.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit(at));
        AbstractContainerMenu menu = player.containerMenu;
        moveIn(menu, recipe.bookItemId());
        recipe.inputItemIds().forEach(id -> moveIn(menu, id));
        // Button 0 of the altar menu, sent from the client, starts the brew.
        session.client().gameMode.handleInventoryButtonClick(menu.containerId, 0);
        session.run("tick " + recipe.processTicks());
        // Quick-moving output slot 5 sends the potion into the player's inventory before the menu
        // is closed.
        menu.clicked(5, 0, ContainerInput.QUICK_MOVE, player);
        player.closeContainer();
        // Searches the 36 main inventory slots for the potion; ending at 36 means it was not
        // found.
        int slot = 0;
        while (slot < 36 && !player.getInventory().getItem(slot).is(LotmMod.item("potion_error_4"))) slot++;
        assertTrue(slot < 36, "the altar brews the Error 4 potion: " + session.shown());
        player.setItemInHand(InteractionHand.MAIN_HAND, player.getInventory().removeItemNoUpdate(slot));
        player.getInventory().add(new ItemStack(Items.DIAMOND, 8)); // the ritual's first option, held
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick 61");
        assertEquals("error_4", PlayerService.state(player).sequenceId(), "the potion is drunk: " + session.shown());
    }

    @Test
    void theTyrantContactSellsItsSequence4FormulaAndTheNineSequence4sAreReady() {
        session.run("/lotm admin sequence Dev tyrant 5");
        buy("tyrant", -3);
        // Each id's readiness is asserted, and a failure message lists what that id is missing.
        for (String id : List.of("error_4", "door_4", "visionary_4", "hanged_man_4", "red_priest_4", "darkness_4", "death_4", "tyrant_4", "white_tower_4"))
            assertTrue(ExpansionReadiness.status(id).ready(), id + ": " + ExpansionReadiness.status(id).missing());
    }

    /** The player spawns the pathway's contact, opens its shop and buys the Sequence 4 formula with 8 soli. */
    private static void buy(String pathway, int dz) {
        ServerPlayer player = session.player();
        player.getInventory().clearContent();
        Mob contact = spawn("organization_contact_" + pathway, 2, dz);
        player.getInventory().add(new ItemStack(BrokerContent.SOLI.get(), 8));
        // Interacting with the contact and ticking once opens its shop, which is then cast to a
        // MerchantMenu.
        player.interactOn(contact, InteractionHand.MAIN_HAND);
        session.run("tick");
        MerchantMenu shop = (MerchantMenu) player.containerMenu;
        String book = "formula_book_" + pathway + "_4";
        int index = 0;
        while (index < shop.getOffers().size() && !shop.getOffers().get(index).getResult().is(LotmMod.item(book))) index++;
        assertTrue(index < shop.getOffers().size(), "the contact sells " + book);
        // Selecting the offer, moving the payment into the trade slots and quick-moving result
        // slot 2 makes the purchase. The counts afterwards confirm one book for all 8 soli.
        shop.setSelectionHint(index);
        shop.tryMoveItems(index);
        shop.quickMoveStack(player, 2);
        player.closeContainer();
        assertEquals(1, player.getInventory().countItem(LotmMod.item(book)));
        assertEquals(0, player.getInventory().countItem(BrokerContent.SOLI.get()), "for 8 soli");
    }

    /** The player hatches the mob from its spawn egg on the ground a few blocks away. */
    private static Mob spawn(String id, int dx, int dz) {
        ServerPlayer player = session.player();
        ItemStack held = player.getMainHandItem();
        // The held stack is swapped out for the egg and put back afterwards, so the caller's main
        // hand is unchanged.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get(id).get()));
        // The ground block is one below the player's level, offset by dx and dz; the egg is used
        // on its top face so the mob appears in the block above.
        BlockPos ground = player.blockPosition().offset(dx, -1, dz);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit(ground));
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Finds the spawned mob by type inside the one-block box above the ground. getFirst throws
        // if there is none.
        return player.level().getEntitiesOfClass(Mob.class, new AABB(ground.above()), e -> MobSpawnEggs.TYPES.get(id).get() == e.getType()).getFirst();
    }

    /**
     * Builds a click at the centre of the block, on its top face.
     */
    private static BlockHitResult hit(BlockPos pos) { return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false); }

    /** Shift-clicks the player's stack of this item from the menu's inventory slots into the altar. */
    private static void moveIn(AbstractContainerMenu menu, String itemId) {
        // Starts at slot 6, past the altar's slots 0 to 5, so only the player's inventory slots
        // are searched.
        for (int i = 6; i < menu.slots.size(); i++) {
            if (menu.getSlot(i).getItem().is(LotmMod.item(itemId))) {
                // Only the first matching stack is quick-moved; any later match stays where it is.
                menu.clicked(i, 0, ContainerInput.QUICK_MOVE, session.player());
                return;
            }
        }
        throw new AssertionError("the player holds no " + itemId);
    }
}
