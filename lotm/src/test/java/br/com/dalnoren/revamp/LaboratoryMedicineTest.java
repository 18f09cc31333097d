/*
 * Poisons the shared session's player and puts the specific antidote dose in the main hand. It
 * then uses the dose through the client's own game mode and checks three things: the chat line,
 * that the poison is gone and that a glass bottle is left in the hand.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A laboratory dose from the hand: the specific antidote, drunk while poisoned, cures it and gives the bottle back. */
class LaboratoryMedicineTest {
    /**
     * Opened once in start and closed in stop; the test gets its player, its client and its
     * command runner from it.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void drinkingTheSpecificAntidoteCuresPoisonAndReturnsTheBottle() {
        ServerPlayer player = session.player();
        // 400 ticks of Poison would still be running 26 ticks later, so the poison can only be
        // gone after the check because the dose cured it.
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.LABORATORY_DOSES.get("specific_antidote").get()));
        session.run("tick");
        // The use goes through the client's player and game mode, the path a right-click takes,
        // rather than calling the item on the server player.
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        // The lines returned are the ones the session showed during the 25 ticks; the chat check
        // matches only the key's prefix, so anything printed after the key is ignored.
        List<String> shown = session.run("tick 25");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[chat] lotm.laboratory.treated ")), "the dose is taken: " + shown);
        assertFalse(player.hasEffect(MobEffects.POISON), "the poison is cured");
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE), "the bottle comes back");
    }
}
