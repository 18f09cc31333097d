/*
 * Puts every condition of the guided altar advance from Fool 9 to Fool 8 in place except the
 * ritual. It checks that the ceremony refuses, lists exactly which checks are unmet and keeps the
 * potion. After an admin grant of the ritual, the same start action runs the ceremony through to
 * ingestion. Requests go through LotmNetwork ritual actions, and results are read from the chat
 * lines returned by ticks, the client's ceremony JSON and the server-side player state.
 */
package br.com.dalnoren.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.client.LotmClient;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import com.google.gson.JsonElement;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The guided advance at the altar: with everything else in place the next sequence waits on its ritual, and follows once it is done. */
class RitualRuleTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void aFullyActedSeerAtALitAltarWaitsOnlyOnTheClownRitualThenAdvances() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        session.run("/lotm admin sequence Dev fool 9");
        session.run("/lotm admin act Dev 100");
        // The formula book is used once from the client before the altar is built; a second copy
        // later goes into altar slot 0.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("formula_book_fool_8")));
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick");

        BlockPos altar = player.blockPosition().east(3);
        level.setBlockAndUpdate(altar, LotmMod.ALTAR.get().defaultBlockState());
        ((PotionAltarEntity) level.getBlockEntity(altar)).setItem(0, new ItemStack(LotmMod.item("formula_book_fool_8")));
        // Four lit candles stand two blocks from the altar in each cardinal direction.
        for (BlockPos candle : List.of(altar.north(2), altar.east(2), altar.south(2), altar.west(2)))
            level.setBlockAndUpdate(candle, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, true));
        ItemStack potion = new ItemStack(LotmMod.item("potion_fool_8"));
        potion.set(LotmMod.POTION_IDENTITY.get(), UUID.randomUUID().toString());
        player.setItemInHand(InteractionHand.MAIN_HAND, potion);
        session.run("tick");

        // inspect names fool_8 as the ceremony to look at, and start then tries to begin it.
        LotmNetwork.sendAction("ritual", "inspect:fool_8", 0);
        LotmNetwork.sendAction("ritual", "start", 0);
        assertTrue(session.run("tick").contains("[chat] " + Component.translatable("lotm.ritual.not_ready").getString()));
        // Gathers, in order, the ids of the ceremony checks in the client's JSON whose complete
        // flag is false.
        List<String> unmet = StreamSupport.stream(LotmClient.state().ceremony.getAsJsonArray("checks").spliterator(), false)
                .map(JsonElement::getAsJsonObject).filter(check -> !check.get("complete").getAsBoolean())
                .map(check -> check.get("id").getAsString()).toList();
        // The list comparison is ordered, so advancements must come before server.
        assertEquals(List.of("advancements", "server"), unmet, "only the ritual (and the drink rule that rests on it) is missing");
        assertEquals("fool_9", PlayerService.state(player).sequenceId());
        // The refusal neither advances the sequence nor consumes the held potion.
        assertEquals(1, player.getMainHandItem().getCount(), "the potion is kept");

        session.run("/lotm admin ritual Dev fool_8");
        LotmNetwork.sendAction("ritual", "start", 0);
        assertTrue(session.run("tick").contains("[chat] " + Component.translatable("lotm.ritual.channel").getString()), "with the ritual done the ceremony starts");
        // The ingested message follows 60 ticks after the channel message. The sequence is then
        // fool_8 and the hand is empty.
        assertTrue(session.run("tick 60").contains("[chat] " + Component.translatable("lotm.ritual.ingested").getString()));
        assertEquals("fool_8", PlayerService.state(player).sequenceId());
        assertTrue(player.getMainHandItem().isEmpty(), "the potion is drunk");
    }
}
