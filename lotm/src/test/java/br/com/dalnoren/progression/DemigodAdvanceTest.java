/*
 * Drives one player through the Sun Sequence 5 to 4 advance in a shared session. Admin commands
 * set the sequence, full acting and the sun_4 kit. The kit's book and four inputs go into an altar
 * placed three blocks east, and the brewed potion from output slot 5 is put in hand. The
 * client-side journal is checked before an admin grant of the ritual. Once the potion is drunk,
 * the server state, the journal and the granted abilities are checked.
 */
package br.com.dalnoren.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.client.LotmClient;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sequence 5 to the demigod Sequence 4: acting, the S4 ritual plan, the kit brewed at the altar, the drink. */
class DemigodAdvanceTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void anActedSunPriestMeetsTheSun4RitualBrewsTheKitAndDrinksThePotion() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // The inventory is cleared first so take finds only the kit's stacks, not leftovers from
        // other tests in the session.
        player.getInventory().clearContent();
        session.run("/lotm admin sequence Dev sun 5");
        session.run("/lotm admin act Dev 100");
        session.run("/lotm kit sun_4");
        BlockPos at = player.blockPosition().east(3);
        level.setBlockAndUpdate(at, LotmMod.ALTAR.get().defaultBlockState());
        PotionAltarEntity altar = (PotionAltarEntity) level.getBlockEntity(at);
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_sun_4");
        // Altar slot 0 takes the formula book and slots 1 to 4 take the recipe's inputs in recipe
        // order.
        altar.setItem(0, take(player, recipe.bookItemId()));
        // get(i) assumes the recipe lists at least four inputs and throws if it has fewer.
        for (int i = 0; i < 4; i++) altar.setItem(i + 1, take(player, recipe.inputItemIds().get(i)));
        assertTrue(altar.start(), "the kit's book and materials brew at the altar");
        // Running exactly the recipe's own process ticks lets the brew finish before the potion is
        // taken out of slot 5.
        session.run("tick " + recipe.processTicks());
        player.setItemInHand(InteractionHand.MAIN_HAND, altar.removeItem(5, 1));
        // The journal assertions read LotmClient's state, so one tick runs after the potion is
        // placed in hand.
        session.run("tick");
        assertEquals(4, LotmClient.state().ritualConditions.targetSequence(), "the journal targets the S4 ritual");
        assertTrue(LotmClient.state().ritualConditions.implemented() && !LotmClient.state().ritualConditions.complete(), "known and not yet done");

        // The grant is recognised by its chat line: the translated choices message with argument
        // 1, searched for among the lines run returns.
        assertTrue(session.run("/lotm admin ritual Dev sun_4").contains("[chat] " + Component.translatable("lotm.ritual.choices.admin", 1).getString()),
                "the Sun 4 ritual's first alternative, the golden foundation, is granted");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        // The 61 ticks cover the drink. The sequence, the emptied hand, the journal and the
        // abilities are checked afterwards.
        session.run("tick 61");
        assertEquals("sun_4", PlayerService.state(player).sequenceId());
        assertTrue(player.getMainHandItem().isEmpty(), "the potion is drunk");
        assertEquals(4, LotmClient.state().sequence, "the journal shows Sequence 4");
        assertTrue(PlayerService.state(player).availableAbilityIds().contains("sun_4_holy_armor"), "the demigod's powers are granted");
    }

    /** Takes the player's stack of this item out of the inventory, as moving it into the altar does. */
    private static ItemStack take(ServerPlayer player, String id) {
        // Scans every container slot and removes the first stack of the item. If no slot matches,
        // it throws an AssertionError naming the id.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(LotmMod.item(id))) return player.getInventory().removeItemNoUpdate(i);
        throw new AssertionError("the kit did not give " + id);
    }
}
