/*
 * Drinks sequence nine medicines the way a player does. Two doses go in the main hand, the client
 * starts using the item, and 33 ticks let the 32-tick drink finish. fresh waits out any earlier
 * dose and clears effects and inventory, so each test starts with no interval running. The second
 * test checks that a dose inside the 10 second interval is neither applied nor spent, and that it
 * works again after waiting.
 */
package br.com.dalnoren.powers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sequence-9 field medicine: a 32-tick drink that gives its effect and the bottle back, one dose per 10 s. */
class FieldMedicineTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** Two doses of the medicine in hand, drunk through to the end as the player does. */
    private static void drink(String mode) {
        ServerPlayer player = session.player();
        // Two doses are given so one is left after drinking, which shows whether a dose was spent.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SequenceNineContent.MEDICINES.get(mode).get(), 2));
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        // 33 ticks cover the 32-tick drink plus one more so its result is applied.
        session.run("tick 33");
    }

    /** A fresh start: no effects, an empty inventory, and any earlier dose's interval over. */
    private static ServerPlayer fresh() {
        ServerPlayer player = session.player();
        // 201 ticks exceed the 200 ticks of the 10 second interval, ending any wait left by an
        // earlier test.
        session.run("tick 201");
        player.removeAllEffects();
        player.getInventory().clearContent();
        return player;
    }

    @Test
    void healingMedicineGivesRegenerationAndReturnsTheBottle() {
        ServerPlayer player = fresh();
        drink("healing");
        assertTrue(player.hasEffect(MobEffects.REGENERATION), "regeneration applied");
        assertEquals(1, player.getInventory().countItem(SequenceNineContent.MEDICINES.get("healing").get()), "one dose drunk");
        assertEquals(1, player.getInventory().countItem(Items.GLASS_BOTTLE), "the bottle comes back");
    }

    @Test
    void aSecondMedicineWithinTenSecondsIsRefusedAndKept() {
        ServerPlayer player = fresh();
        drink("vigor");
        assertTrue(player.hasEffect(MobEffects.SPEED), "the first dose works");
        drink("healing");
        assertFalse(player.hasEffect(MobEffects.REGENERATION), "a dose within the interval does nothing");
        assertEquals(2, player.getMainHandItem().getCount(), "and is not spent");
        // The refused attempt took 34 ticks, and these 170 more put over 200 ticks between the
        // first dose and the next.
        session.run("tick 170");
        drink("healing");
        assertTrue(player.hasEffect(MobEffects.REGENERATION), "after 10 s a dose works again");
    }
}
