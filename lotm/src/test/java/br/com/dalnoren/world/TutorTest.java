/*
 * Hatches a pathway tutor from its egg beside the player, talks to it twice and checks that only
 * one Seer formula book arrives. It then sneak-clicks the tutor, buys the first offer with eight
 * pennies and checks the trade counter kept in the level's WorldState. Messages are read from the
 * tick that follows each interaction.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.world.broker.BrokerContent;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Church of the Fool tutor: talking to it gives the Seer formula once; sneaking at it opens the shop whose stock all tutors share. */
class TutorTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void theTutorGivesTheSeerFormulaOnceAndSellsWhenSneakedAt() {
        ServerPlayer player = session.player();
        // Clearing makes the formula, bread and penny counts start at zero.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("pathway_tutor").get()));
        BlockPos ground = player.blockPosition().offset(2, -1, 0);
        // The egg is used on the top face of a block two east of the player and one down, so the
        // tutor appears in the block above it.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // The box is that single block above the ground; getFirst throws if no villager there
        // passes WorldService::isTutor.
        Villager tutor = player.level().getEntitiesOfClass(Villager.class, new AABB(ground.above()), WorldService::isTutor).getFirst();
        session.shown();

        player.interactOn(tutor, InteractionHand.MAIN_HAND);
        // Only the first talk's lines are kept; the second talk exists to prove that a repeat adds
        // no book.
        List<String> talk = session.run("tick");
        player.interactOn(tutor, InteractionHand.MAIN_HAND);
        session.run("tick");
        assertEquals(1, player.getInventory().countItem(LotmMod.item("formula_book_fool_9")), "one Seer formula, however often asked: " + talk);
        assertTrue(talk.contains("[chat] lotm.gather.simple"), talk.toString());

        // Eight pennies, exactly what the final count expects to be spent.
        player.getInventory().add(new ItemStack(BrokerContent.PENNY.get(), 8));
        // Shift is held only around this click, so the shop path is taken and later interactions
        // are plain.
        player.setShiftKeyDown(true);
        player.interactOn(tutor, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertTrue(session.run("tick").contains("[screen] Provisões da Igreja do Louco"));
        MerchantMenu shop = (MerchantMenu) player.containerMenu;
        assertTrue(ItemStack.matches(new ItemStack(Items.BREAD, 2), shop.getOffers().getFirst().getResult()), "the first offer is two breads");
        // Selects offer 0, moves its price into the payment slots, then shift-moves result slot 2
        // into the inventory, completing one trade.
        shop.setSelectionHint(0);
        shop.tryMoveItems(0);
        shop.quickMoveStack(player, 2);
        assertEquals(2, player.getInventory().countItem(Items.BREAD), "two breads bought");
        assertEquals(0, player.getInventory().countItem(BrokerContent.PENNY.get()), "for eight pennies");
        // Read from the level's WorldState rather than from this villager, so the count is not
        // tied to one tutor.
        assertEquals(1, WorldState.get(player.level()).tradeUses[0], "the tutors' shared stock counts the sale");
    }
}
