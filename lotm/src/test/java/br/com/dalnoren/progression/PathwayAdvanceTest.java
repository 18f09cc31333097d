/*
 * A fresh player drinks the Door Sequence 9 potion and is then checked for the risk of the Door 8
 * potion, before and after digesting and holding the ritual's feathers. The player drinks Door 8
 * and survives. A second player joined to the same session opens the Sun with its Sequence 9
 * potion. Digestion here comes from lived ticks and experience, not an admin command, so those
 * amounts fix the acting percent expected.
 */
package br.com.dalnoren.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** From the start a new player opens the Door, holds eight feathers for the Trickmaster ritual, lives through his potion and drinks Sequence 8 safely; another opens the Sun. */
class PathwayAdvanceTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void theDoorAdvancesByItsRitualAndLivedDigestionAndTheSunOpensToAnotherPlayer() {
        ServerPlayer player = session.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("potion_door_9")));
        // Each drink is started from the client after one tick with the potion in hand. Another 61
        // ticks let it finish before the sequence is read.
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick 61");
        assertEquals("door_9", PlayerService.state(player).sequenceId());
        // Risk reads as a percentage: 100 before digestion and ritual, and 5 once both are in
        // place.
        assertEquals(100.0, PlayerService.potionRisk(player, "door_8"), "undigested and without the ritual the next potion is lethal");

        // Holding eight feathers meets the Trickmaster ritual's first option.
        player.getInventory().add(new ItemStack(Items.FEATHER, 8));
        // 36 minutes lived and 250 experience at Sequence 9, with the ritual: 30 + 30 + 20 points.
        session.run("tick 43200");
        player.giveExperiencePoints(250);
        // The 80 percent is only reached once the experience is added to the lived time and the
        // held feathers.
        assertEquals(80, PlayerService.state(player).actingPercent());
        assertEquals(5.0, PlayerService.potionRisk(player, "door_8"), "digested and ritualized, the potion costs a little sanity");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("potion_door_8")));
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick 61");
        assertEquals("door_8", PlayerService.state(player).sequenceId());
        assertTrue(player.isAlive() && player.getMainHandItem().isEmpty(), "the potion is drunk and the Trickmaster lives");

        ServerPlayer other = session.join("Ana");
        other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("potion_sun_9")));
        // The other player's potion is used through its own server-side game mode rather than
        // session.client().
        other.gameMode.useItem(other, other.level(), other.getMainHandItem(), InteractionHand.MAIN_HAND);
        session.run("tick 61");
        assertEquals("sun_9", PlayerService.state(other).sequenceId(), "a new player opens the Sun");
    }
}
