/*
 * Tests divination for a Fool Seer at Sequence 9 across a shared game session. The player first
 * looks at an ore so it is noted, then binds and casts the divination ritual to open OccultScreen,
 * and picks a target through an occult action of the form divine:ore|<block id>. A successful
 * reading puts a guide marker and a history entry in the client's occult data. Asking about an ore
 * never seen, or asking without a book in the off hand, is refused without spending spirituality
 * or recording a reading.
 */
package br.com.dalnoren.occult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.client.OccultClient;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Divination as a Seer: an ore once looked at is searched for from the occult screen, leaving a marker and a reading. */
class DivinationTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void aSeerLooksAtAnOreThenDivinesItAndIsLedBackToIt() {
        session.run("/lotm admin sequence Dev fool 9");
        ServerPlayer player = session.player();
        // The ore sits a few blocks from the player's feet, and looking at it for 20 ticks is how
        // it becomes a known target.
        BlockPos ore = player.blockPosition().offset(3, 0, 4);
        player.level().setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 3);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(ore));
        session.run("tick 20");

        // The ritual is bound and then cast, which opens the occult screen on the client.
        LotmNetwork.sendAction("bind", "fool_9_adivinhacao_ritual", 0);
        LotmNetwork.sendAction("cast", "", 0);
        List<String> opened = session.run("tick");
        assertTrue(opened.stream().anyMatch(line -> line.startsWith("[client screen] OccultScreen")), opened.toString());
        session.run("tick"); // the Seer reads the screen before choosing

        // The book in the off hand is the instrument the ritual needs, as the second test shows.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
        LotmNetwork.sendAction("occult", "divine:ore|minecraft:iron_ore", 0);
        assertTrue(session.run("tick").contains("[chat] lotm.occult.reading_started"));
        List<String> answer = new ArrayList<>();
        // Ticks run for up to 60 tries and stop at the first divination chat line.
        for (int t = 0; t < 60 && answer.stream().noneMatch(line -> line.startsWith("[chat] lotm.divination.")); t++) {
            player.getRandom().setSeed(1L); // the Seer's 75% roll, seeded as the mod's own divination check seeds it
            answer.addAll(session.run("tick"));
        }
        assertTrue(answer.stream().anyMatch(line -> line.startsWith("[chat] lotm.divination.answer")), answer.toString());

        JsonObject guide = OccultClient.data().getAsJsonObject("guide");
        // The guide marker's coordinates must equal the ore's block position.
        assertEquals(List.of(ore.getX(), ore.getY(), ore.getZ()),
                List.of(guide.get("x").getAsInt(), guide.get("y").getAsInt(), guide.get("z").getAsInt()), "the marker stands on the ore");
        // The first history entry records the outcome and the target block id.
        JsonObject reading = OccultClient.data().getAsJsonArray("readingHistory").get(0).getAsJsonObject();
        assertEquals("found", reading.get("result").getAsString());
        assertEquals("minecraft:iron_ore", reading.get("target").getAsString());
    }

    @Test
    void aQuestionAboutTheUnseenOrWithoutTheInstrumentIsRefusedFreeOfCharge() {
        session.run("/lotm admin sequence Dev fool 9");
        ServerPlayer player = session.player();
        // Clearing the inventory leaves no book in hand.
        player.getInventory().clearContent();
        BlockPos ore = player.blockPosition().offset(-3, 0, 4);
        player.level().setBlock(ore, Blocks.COAL_ORE.defaultBlockState(), 3);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(ore));
        session.run("tick 240"); // the coal is noted, and any earlier reading has cooled down
        LotmNetwork.sendAction("bind", "fool_9_adivinhacao_ritual", 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        // Spirituality is read after casting, so only what the refused questions might spend is
        // compared below.
        double spirituality = PlayerService.state(player).spirituality();

        // Diamond ore was never looked at, so it is an unknown target.
        LotmNetwork.sendAction("occult", "divine:ore|minecraft:diamond_ore", 0);
        assertTrue(session.run("tick").contains("[chat] lotm.occult.unknown_target"), "diamond was never seen");
        // Coal ore was looked at, so this request gets past the target check and fails only for
        // want of a book.
        LotmNetwork.sendAction("occult", "divine:ore|minecraft:coal_ore", 0);
        assertTrue(session.run("tick").stream().anyMatch(line -> line.startsWith("[chat] lotm.divination.instrument_required ")), "the ritual needs a book in hand");
        assertEquals(spirituality, PlayerService.state(player).spirituality(), 1e-9, "nothing was spent");
        assertTrue(OccultClient.data().getAsJsonArray("readingHistory").asList().stream()
                .noneMatch(row -> row.getAsJsonObject().get("target").getAsString().equals("minecraft:coal_ore")), "and no reading was made");
    }
}
