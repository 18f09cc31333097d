/*
 * Casts two Sun Sequence 4 powers through client-sent bind and cast actions, sharing one session
 * player. The armour test reaches sun_4 by using the potion after admin commands set Sequence 5,
 * act 100 and the sun_4 ritual. The spear test saves the Sequence 4 state directly, and it
 * dismisses the spear in finally so it does not stay in the shared player's hand.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sequence 4 powers bound and cast from the hotbar as the client sends it: the Sun demigod's holy armor, and its holy spear thrown by the use key. */
class DemigodCastTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void castingHolyArmorClothesTheSunDemigodForFortySpirituality() {
        ServerPlayer player = session.player();
        session.run("/lotm admin sequence Dev sun 5");
        session.run("/lotm admin act Dev 100");
        session.run("/lotm admin ritual Dev sun_4");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("potion_sun_4")));
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        // After 61 ticks the saved sequence id must read sun_4 before any power is bound.
        session.run("tick 61");
        assertEquals("sun_4", PlayerService.state(player).sequenceId());

        LotmNetwork.sendAction("bind", "sun_4_holy_armor", 0);
        double spirituality = PlayerService.state(player).spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        assertTrue(session.run("tick").contains("[chat] " + Component.translatable("lotm.holy.armor_on").getString()));
        assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).is(Items.GOLDEN_CHESTPLATE), "the holy armor is worn: " + player.getItemBySlot(EquipmentSlot.CHEST));
        // Exactly 40 spirituality is spent in the tick of the cast.
        assertEquals(spirituality - 40, PlayerService.state(player).spirituality(), 1e-6);
    }

    @Test
    void theHolySpearHeldOnTheUseKeyIsThrownWhenLetGoForTwentyAndStartsItsCooldown() {
        ServerPlayer player = session.player();
        session.run("/lotm admin sequence Dev sun 5");
        PlayerService.save(player, CharacterState.adminSequence("sun", 4));
        LotmNetwork.sendAction("bind", "sun_4_holy_spear", 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        // One tick after the cast, the main hand must hold the spear item.
        assertTrue(HolyEquipment.spearItem(player.getMainHandItem()), "the spear is in hand");
        try {
            // Just after the once-a-second regeneration: the 13 ticks below end before the next one.
            while (player.tickCount % 20 != 0) session.run("tick");
            double spirituality = PlayerService.state(player).spirituality();
            // "use 12" holds the use key for 12 ticks, and the next tick lets it go. Together that
            // is 13 ticks, within the 20 between regenerations, so the cost can be checked
            // exactly.
            session.run("use 12");
            assertTrue(player.isUsingItem(), "the held use key charges the spear");
            session.run("tick");
            assertTrue(player.getMainHandItem().isEmpty(), "let go, the spear is thrown");
            // Exactly 20 is spent by the throw; no regeneration falls inside the window.
            assertEquals(spirituality - 20, PlayerService.state(player).spirituality(), 1e-6, "the throw costs 20");
            // The cooldown is read at RevampSupport.now(player) and must be positive.
            assertTrue(PlayerService.state(player).cooldownRemaining("sun_4_holy_spear", RevampSupport.now(player)) > 0, "and starts the spear's cooldown");
        } finally {
            player.setShiftKeyDown(true); // crouching, the spear is dismissed
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick");
            player.setShiftKeyDown(false);
        }
    }
}
