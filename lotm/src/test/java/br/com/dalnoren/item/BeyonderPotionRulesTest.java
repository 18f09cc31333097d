/*
 * Tests the rules behind drinking a potion from the hand, in one ordered scenario on a shared game
 * session. The first drink shows that a first potion must be Sequence 9. The next drinks show that
 * drinking unready is lethal and raises a corrupted Beyonder, and that a stack already used for a
 * drink is refused by its receipt. Each drink goes through the drink helper, and the scenario
 * relies on state carried from one step to the next: the admin commands reset the character, and
 * the second stack keeps the identity of the potion that was drunk.
 */
package br.com.dalnoren.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules a drink from the hand rests on: the order of sequences, the price of drinking unready, one receipt per potion. */
class BeyonderPotionRulesTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void outOfOrderIsRefusedUnreadyIsLethalAndADrunkPotionIsRefusedAgain() {
        ServerPlayer player = session.player();
        List<String> shown = drink(new ItemStack(LotmMod.item("potion_fool_8")));
        assertTrue(shown.contains("[client chat] Comece por uma poção da Sequência 9."), "a first potion must be sequence 9: " + shown);
        assertNull(PlayerService.state(player).currentSequence());
        // A refused drink keeps the potion.
        assertEquals(1, player.getMainHandItem().getCount(), "the refused potion is kept");

        // Acting below 80%: the drink goes through, the character is lost and its body turns on the world.
        session.run("/lotm admin sequence Dev fool 9");
        // A stack of two is used so one potion is left over, carrying the same receipt identity,
        // for the duplicate check below.
        ItemStack stack = new ItemStack(LotmMod.item("potion_fool_8"), 2);
        drink(stack);
        assertNull(PlayerService.state(player).currentSequence(), "the character is reset");
        assertFalse(player.isAlive(), "the drinker dies");
        assertEquals(1, corruptedBodies(player), "a corrupted Beyonder rises where the drinker stood");

        // The rest of that stack carries the receipt's identity: refused, even once eligible again.
        session.run("/lotm admin sequence Dev fool 9");
        // Acting is set to 100 so that only the receipt can cause the refusal.
        session.run("/lotm admin act Dev 100");
        shown = drink(stack);
        assertTrue(shown.contains("[client chat] Esta poção já foi consumida; recibo duplicado recusado."), "one receipt per potion: " + shown);
        assertEquals("fool_9", PlayerService.state(player).sequenceId());
        assertEquals(1, stack.getCount(), "the refused potion is kept");

        // Full acting with the ritual unmet is lethal too.
        drink(new ItemStack(LotmMod.item("potion_fool_8")));
        assertNull(PlayerService.state(player).currentSequence(), "the character is reset");
        // The count includes the body raised by the first lethal drink, so it rises to 2.
        assertEquals(2, corruptedBodies(player));
    }

    /**
     * Puts the potion in the main hand, waits a tick, uses it through the client and returns the
     * lines printed over the next 61 ticks.
     */
    private static List<String> drink(ItemStack potion) {
        session.player().setItemInHand(InteractionHand.MAIN_HAND, potion);
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        return session.run("tick 61");
    }

    private static int corruptedBodies(ServerPlayer player) {
        // Counts corrupted wild Beyonders within 4 blocks of the player's bounding box.
        return player.level().getEntitiesOfClass(WildBeyonderEntity.class, player.getBoundingBox().inflate(4), WildBeyonderEntity::corrupted).size();
    }
}
