/*
 * Checks that a player at 10 health who uses a held poultice gets the administered chat line and a
 * glass bottle back, then heals. One tick runs between putting the stack in the server-side hand
 * and using it through the client's game mode. The later health check counts 25 + 125 = 150 ticks
 * from the use.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The field poultice: drunk by a hurt player, it heals over a short course and gives the bottle back. */
class ApothecaryMedicineTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void drinkingThePoulticeWhenHurtHealsOverItsCourseAndReturnsTheBottle() {
        ServerPlayer player = session.player();
        // Starting at 10 keeps the expected three points (10 to 13) well under the default maximum
        // of 20, so the full amount can show.
        player.setHealth(10);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.POULTICE.get()));
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        List<String> shown = session.run("tick 25");
        // Only the prefix is compared, so whatever follows the key on that chat line does not
        // matter.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[chat] lotm.apothecary.administered ")), "the dose is administered: " + shown);
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE), "the bottle comes back");

        session.run("tick 125");
        // Exact equality: 10 + 3 = 13, so any extra or missing heal pulse fails the test.
        assertEquals(13.0F, player.getHealth(), "three points healed over the course");
    }
}
