/*
 * Tests the Clown traversal trial and the Seer's rehearsal through the inputs a player would use.
 * These are journal trial actions sent over the network, bound and cast powers, movement in small
 * teleport steps, and mouse clicks on the journal screen. One session serves all three tests.
 * start lays a wide stone floor and spawns the tutor with its spawn egg, and each test resets
 * sequence, position, trial and inventory before acting. ClownTrials.state supplies both the stage
 * origin that walks aim for and the status the tests assert.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.LotmScreen;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.quest.TrialState;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.WorldService;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Clown's traversal trial at Sequence 8: asked of the tutor through the journal's trial action, walked on the beam, the parcel carried back;
 * and the Seer's optional rehearsal of the Clown ritual, prepared and cancelled from the journal's rituals.
 */
class ClownTraversalTest {
    /**
     * The session, tutor and home are set once in start and read by every test. home is the bottom
     * centre of the spawn block, where players are sent back.
     */
    static StandInLauncher.Session session;
    static Villager tutor;
    static Vec3 home;

    /** Stone ground 80 blocks around the spawn, and a tutor placed there with its spawn egg. */
    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        BlockPos spawn = player.blockPosition();
        home = Vec3.atBottomCenterOf(spawn);
        // −80..80 on both axes gives 161 × 161 = 25,921 stone blocks one below the spawn. Flag 2
        // updates clients without neighbour updates.
        for (int dx = -80; dx <= 80; dx++) for (int dz = -80; dz <= 80; dz++) level.setBlock(spawn.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("pathway_tutor").get()));
        BlockPos ground = spawn.offset(2, -1, 0);
        // Using the held egg on the top face of the stone two blocks east spawns the tutor on the
        // block above it.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // Searches only the one-block box above that stone for a villager WorldService marks as a
        // tutor; getFirst throws if none was spawned.
        tutor = level.getEntitiesOfClass(Villager.class, new AABB(ground.above()), WorldService::isTutor).getFirst();
    }

    @AfterAll
    static void stop() { session.close(); }

    /** A Clown by the tutor with an empty pack and no trial under way. */
    private static ServerPlayer clown() {
        session.run("/lotm admin sequence Dev fool 8");
        ServerPlayer player = session.player();
        player.teleportTo(home.x, home.y, home.z);
        // Cancels any trial left by another test, and the following tick lets the server handle
        // that action before the inventory is emptied.
        LotmNetwork.sendAction("trial", "cancel", 0);
        session.run("tick");
        player.getInventory().clearContent();
        session.shown();
        return player;
    }

    /**
     * Sends a journal trial action and returns what the next tick showed, which holds the server's
     * reply.
     */
    private static List<String> trial(String action) {
        LotmNetwork.sendAction("trial", action, 0);
        return session.run("tick");
    }

    /** Walks to the point in steps of at most one block, a tick each; returns what was shown on the way. */
    private static List<String> walk(Vec3 to) {
        ServerPlayer player = session.player();
        List<String> shown = new ArrayList<>();
        Vec3 from = player.position();
        // Each step covers at most half a block, with at least one step. For example, 9.5 blocks
        // gives ceil(19) = 19 steps, each with a tick.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.5));
        for (int i = 1; i <= steps; i++) {
            // Interpolates from the fixed start point by i/steps, so the last step lands exactly
            // on the target even when the distance is not a multiple of 0.5.
            Vec3 at = from.lerp(to, (double) i / steps);
            player.teleportTo(at.x, at.y, at.z);
            shown.addAll(session.run("tick"));
        }
        return shown;
    }

    /**
     * Counts the quest-proof items, which serve as the trial's parcel.
     */
    private static int parcels(ServerPlayer player) { return player.getInventory().countItem(LotmMod.QUEST_PROOF.get()); }

    @Test
    void theBeamIsWalkedWithAcrobaticsAndTheParcelHandedToTheTutorForActing() {
        ServerPlayer player = clown();
        // The traverse request must leave the trial ACTIVE; its reply is used as the failure
        // message.
        List<String> asked = trial("traverse");
        TrialState trial = ClownTrials.state(player);
        assertEquals("ACTIVE", trial.status, asked.toString());
        // The trial's origin is a packed BlockPos long, and the stage is the bottom centre of that
        // block.
        Vec3 stage = Vec3.atBottomCenterOf(BlockPos.of(trial.origin));
        walk(stage);
        // The balance and acrobatics power is bound and cast at the stage, and 20 ticks run,
        // before the player steps onto the beam.
        LotmNetwork.sendAction("bind", "fool_8_equilibrio_e_acrobacia", 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick 20");
        // The far end of the beam is 9.5 blocks east of the stage, and reaching it must add
        // exactly one parcel.
        List<String> beam = walk(stage.add(9.5, 0, 0));
        assertEquals(1, parcels(player), beam.toString());
        // Walking back to the stage turns the trial READY.
        List<String> back = walk(stage);
        assertEquals("READY", ClownTrials.state(player).status, back.toString());

        walk(home);
        // Using the tutor hands the parcel in: the acting detail acting_fool_8_1 must count 1, and
        // the parcel must leave the inventory.
        player.interactOn(tutor, InteractionHand.MAIN_HAND);
        List<String> handed = session.run("tick");
        assertEquals(1, PlayerService.state(player).actingDetails().get("acting_fool_8_1").count(), handed.toString());
        assertEquals(0, parcels(player), "the parcel is handed over");
    }

    /** Presses the journal's row with this label, scrolling the page down to it. */
    private static void pressJournalRow(String key) {
        String label = Component.translatable(key).getString();
        MouseHandler mouse = session.client().mouseHandler;
        // Makes up to 100 attempts. Each one looks for a widget whose message equals the
        // translated label, and if none is on screen it scrolls one notch down over the screen's
        // centre.
        for (int notch = 0; notch < 100; notch++) {
            AbstractWidget row = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                    .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElse(null);
            if (row != null) {
                // Clicks 4 pixels inside the row's top-left corner with a press and a release,
                // then ticks so the click's action reaches the server.
                mouse.onMove(row.getX() + 4, row.getY() + 4);
                mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
                mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
                session.run("tick");
                return;
            }
            Screen screen = session.client().gui.screen();
            mouse.onMove(screen.width / 2.0, screen.height / 2.0);
            mouse.onScroll(0, -1);
        }
        // Fails with the label if 100 notches never brought the row into view.
        throw new AssertionError("no journal row " + label);
    }

    @Test
    void aSeerPreparesTheOptionalRehearsalFromTheJournalsRitualsAndCancelsIt() {
        session.run("/lotm admin sequence Dev fool 9");
        ServerPlayer player = session.player();
        player.teleportTo(home.x, home.y, home.z);
        LotmNetwork.sendAction("trial", "cancel", 0);
        player.getInventory().clearContent();
        // The rehearsal row must be on the journal for pressJournalRow to find it. Before opening
        // the journal, the test uses the Fool 8 formula book on the client, closes the resulting
        // screen, and raises acting to 100.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("formula_book_fool_8")));
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        session.run("tick");
        session.run("Escape");
        session.run("/lotm admin act Dev 100");
        session.run("tick 20");
        // The menu key binding is pressed by name and must open LotmScreen.
        session.run("key.lotm.menu");
        assertInstanceOf(LotmScreen.class, session.client().gui.screen(), "the journal opens on its status page");

        pressJournalRow("lotm.journal.rehearsal.prepare");
        // Preparing must build a stage in ritual mode. Its position is kept so the block below it
        // can be checked after the cancel.
        TrialState trial = ClownTrials.state(player);
        assertEquals("PREPARED", trial.status, "the rehearsal's stage is built");
        assertEquals("ritual", trial.mode);
        BlockPos stage = BlockPos.of(trial.origin);
        // Cancelling from the same journal ends the trial FAILED.
        pressJournalRow("lotm.journal.rehearsal.cancel");
        assertEquals("FAILED", ClownTrials.state(player).status, "cancelled");
        assertTrue(player.level().getBlockState(stage.below()).isAir(), "and its stage taken down");
        // Closes the journal so the shared client has no screen open for the other tests.
        session.run("Escape");
    }

    @Test
    void traversalsAreRefusedAwayFromTheTutorAndToOtherSequencesWaitForRoomAndFailOnAJump() {
        ServerPlayer player = clown();
        // From 12 blocks east of home the player is 10 blocks from the tutor, who stands 2 east,
        // and the traverse request is refused.
        player.teleportTo(home.x + 12, home.y, home.z);
        assertTrue(trial("traverse").contains("[chat] Aproxime-se de um tutor da Igreja do Louco."));
        player.teleportTo(home.x, home.y, home.z);
        // As a Sequence 9 the request is refused again, and Sequence 8 is restored for the rest of
        // the test.
        session.run("/lotm admin sequence Dev fool 9");
        assertTrue(trial("traverse").contains("[chat] A travessia exige Palhaço em survival."));
        session.run("/lotm admin sequence Dev fool 8");

        // The first request starts a trial, so the second must be refused while that attempt is
        // under way.
        trial("traverse");
        assertTrue(trial("traverse").contains("[chat] Conclua ou cancele a tentativa atual."));
        Vec3 stage = Vec3.atBottomCenterOf(BlockPos.of(ClownTrials.state(player).origin));
        walk(stage);
        LotmNetwork.sendAction("bind", "fool_8_equilibrio_e_acrobacia", 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick 20");
        // Full stacks of stone in all 36 main inventory slots leave no room for the parcel, so
        // reaching the beam's end gives the no-room message instead.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        assertTrue(walk(stage.add(9.5, 0, 0)).contains("[chat] Abra um espaço para o objeto de cenário."));
        // Freeing slot 0 lets the next tick deliver the parcel along with its recovery message.
        player.getInventory().setItem(0, ItemStack.EMPTY);
        assertTrue(session.run("tick").contains("[chat] Roteiro selado recuperado. Volte pela viga e entregue o roteiro ao tutor."));
        // Cancelling takes the parcel away and removes the arena below the stage.
        assertTrue(trial("cancel").contains("[chat] Tentativa cancelada. O preparo foi preservado; a poção não foi consumida."));
        assertEquals(0, parcels(player), "the parcel goes with the attempt");
        assertTrue(player.level().getBlockState(BlockPos.containing(stage).below()).isAir(), "and so does the arena");

        player.getInventory().clearContent();
        walk(home);
        trial("traverse");
        session.run("tick");
        // A single 5-block jump, far beyond the half-block walking steps, must be rejected and
        // leave the trial FAILED.
        player.teleportTo(player.getX() + 5, player.getY(), player.getZ());
        assertTrue(session.run("tick").contains("[chat] Deslocamento incompatível com a prova. O preparo foi preservado; a poção não foi consumida."));
        assertEquals("FAILED", ClownTrials.state(player).status);
    }
}
