/*
 * Drives one shared game session through a Sequence 9 Fool contract from start to finish, and
 * through its refusal and recovery paths. Setup runs once: it lays a stone floor and spawns a
 * tutor from its egg. Each test then calls freshSeer to reset the player's sequence, position,
 * inventory and contract cooldown. It sends quest actions over the network and advances the server
 * with tick commands. Both tests share the same player, tutor and home, so each must begin with
 * freshSeer rather than rely on what the other left behind. Contract state is read from
 * FoolMissions and acting progress from PlayerService, with the captured chat lines used as
 * failure messages.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.quest.MissionCase;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.WorldService;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

/** A Fool contract at Sequence 9: taken from the tutor through the journal's quest action, worked in the world, handed back for acting. */
class FoolContractTest {
    /**
     * Opened once in start and closed in stop, so both tests run in the same world with the same
     * player.
     */
    static StandInLauncher.Session session;
    /**
     * The spawned tutor; the hand-in in the first test interacts with this entity directly.
     */
    static Villager tutor;
    static BlockPos home;

    /** Stone ground 130 blocks around the spawn, and a tutor placed there with its spawn egg. */
    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // The spawn block the tests return the player to; the tutor stands two blocks east of it,
        // at home.offset(2, 0, 0).
        home = player.blockPosition();
        // Sets the layer under the player's feet to stone over a 261 by 261 square (-130 to 130 on
        // each axis). Flag 2 sends the change to clients, and later teleports land on solid
        // ground.
        for (int dx = -130; dx <= 130; dx++) for (int dz = -130; dz <= 130; dz++) level.setBlock(home.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("pathway_tutor").get()));
        BlockPos ground = home.offset(2, -1, 0);
        // Uses the egg on the top face of the stone two blocks east of home, so the villager
        // appears in the block above it, as when a player places an egg.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // Searches only the one-block box above that ground and keeps villagers that
        // WorldService.isTutor accepts; getFirst throws if none spawned, so setup fails at once.
        tutor = level.getEntitiesOfClass(Villager.class, new AABB(ground.above()), WorldService::isTutor).getFirst();
    }

    @AfterAll
    static void stop() { session.close(); }

    /** A Seer standing by the tutor with an empty pack and no contract cooldown left. */
    private static ServerPlayer freshSeer() {
        // Every test resets to Fool Sequence 9 here, since the second test switches the player to
        // Sequence 8 and back.
        session.run("/lotm admin sequence Dev fool 9");
        ServerPlayer player = session.player();
        player.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        player.getInventory().clearContent();
        // Ticks left before a new contract may be taken: the stored nextAccept game time minus
        // now. For example, nextAccept 1200 at game time 1000 gives 200, so 200 ticks are run;
        // zero or less means no wait.
        long wait = FoolMissions.state(player).nextAccept - player.level().getGameTime();
        if (wait > 0) session.run("tick " + wait);
        session.shown();
        return player;
    }

    /**
     * Sends the quest action, then runs one tick so the server handles it, and returns the lines
     * that tick produced, which the refusal checks search for exact messages.
     */
    private static List<String> quest(String action) {
        LotmNetwork.sendAction("quest", action, 0);
        return session.run("tick");
    }

    /** The player clicks the button whose label starts so on the open screen. */
    private static void clickStartingWith(String label) {
        // Takes the client's current screen and picks the first Button whose label starts with the
        // given text; if none matches, it throws an AssertionError that names the screen.
        Screen screen = session.client().gui.screen();
        Button button = screen.children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().startsWith(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label + " on " + screen));
        // A left click one pixel in from the button's top-left corner, which stays inside its
        // bounds.
        screen.mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, MouseButtonInfo.screenButton(InputConstants.MOUSE_BUTTON_LEFT)), false);
    }

    private static int tokens(ServerPlayer player, String role) {
        // Any role other than "proof" counts quest clue items.
        return player.getInventory().countItem(role.equals("proof") ? LotmMod.QUEST_PROOF.get() : LotmMod.QUEST_CLUE.get());
    }

    @Test
    void aConsultationIsDivinedConfirmedAtItsSiteAndHandedInForActing() {
        ServerPlayer player = freshSeer();
        // Taking the consultation must make the contract active and hand out exactly two clue
        // items.
        List<String> taken = quest("consultation");
        MissionCase contract = FoolMissions.state(player);
        assertTrue(contract.active(), taken.toString());
        assertEquals(2, tokens(player, "clue"), "two clues");

        // Binds the divination ritual to slot 0 and casts it; after one tick a screen is open, and
        // the click on its Contratos button answers it.
        LotmNetwork.sendAction("bind", "fool_9_adivinhacao_ritual", 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        clickStartingWith("Contratos");
        // Keeps the eleven ticks' output to look for a blocked omen.
        List<String> divined = session.run("tick 11");
        // If the omen is reported blocked, a second ritual bound to slot 1 is cast and 81 ticks
        // are run; either way the test goes on to the site.
        if (divined.stream().anyMatch(line -> line.startsWith("[chat] Presságio bloqueado"))) {
            LotmNetwork.sendAction("bind", "fool_9_r2_conferencia_de_pressagios", 1);
            LotmNetwork.sendAction("cast", "", 1);
            session.run("tick 81");
        }

        // The contract target is a packed long position, unpacked with BlockPos.of; the player
        // stands 2 blocks east of it.
        BlockPos site = BlockPos.of(contract.target);
        player.teleportTo(site.getX() + 2.5, site.getY(), site.getZ() + 0.5);
        // Right-clicks the site with an empty hand; after one tick there must be exactly one proof
        // item in the pack.
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(site), Direction.UP, site, false));
        List<String> found = session.run("tick");
        assertEquals(1, tokens(player, "proof"), found.toString());

        player.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        // The hand-in is a plain interaction with the tutor from home. It must record one count
        // under acting_fool_9_1 and take the proof and both clues.
        player.interactOn(tutor, InteractionHand.MAIN_HAND);
        List<String> handed = session.run("tick");
        assertEquals(1, PlayerService.state(player).actingDetails().get("acting_fool_9_1").count(), handed.toString());
        assertEquals(0, tokens(player, "proof") + tokens(player, "clue"), "the tokens are taken");
    }

    @Test
    void contractsAreRefusedAwayFromTheTutorToOtherSequencesAndFullPacksAndCanBeRecoveredOrCancelled() {
        ServerPlayer player = freshSeer();
        // Twelve blocks east of home is ten blocks from the tutor, outside the range the refusal
        // cites.
        player.teleportTo(home.getX() + 12.5, home.getY(), home.getZ() + 0.5);
        assertTrue(quest("consultation").contains("[chat] Aproxime-se de um tutor da Igreja do Louco (até 6 blocos)."));
        player.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        // Full stone stacks in slots 0 to 30 leave 5 of the 36 main slots free, one short of the
        // six the refusal asks for.
        for (int i = 0; i < 31; i++) player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        assertTrue(quest("cache").contains("[chat] Deixe seis espaços livres para pistas, amostras e prova."));
        player.getInventory().clearContent();
        // Sequence 8 is refused as well, with its own message.
        session.run("/lotm admin sequence Dev fool 8");
        assertTrue(quest("cache").contains("[chat] Estes contratos de atuação exigem a poção de Vidente já ingerida."));
        // None of the three refused requests may have opened a contract.
        assertTrue(!FoolMissions.state(player).active(), "none of these took a contract");

        // Back at Sequence 9, a cache contract is taken and its marker position is kept for the
        // cancel check.
        session.run("/lotm admin sequence Dev fool 9");
        quest("cache");
        BlockPos site = BlockPos.of(FoolMissions.state(player).target);
        // Asking for another contract while one is active is refused.
        assertTrue(quest("haunting").contains("[chat] Conclua ou cancele o contrato atual primeiro."));
        // Emptying the pack loses the clues; recover must give both back and keep the contract as
        // it was.
        player.getInventory().clearContent();
        assertTrue(quest("recover").contains("[chat] Pistas recuperadas; identidade e progresso do contrato foram preservados."));
        assertEquals(2, tokens(player, "clue"), "lost clues are given again");
        // Cancel removes the clues and turns the marker block at the site back to air.
        assertTrue(quest("cancel").contains("[chat] Contrato cancelado. Nenhum progresso concedido."));
        assertEquals(0, tokens(player, "clue"), "the clues go with the contract");
        assertTrue(player.level().getBlockState(site).isAir(), "and so does its marker");
        // Right after cancelling, a new request meets the ten-second cooldown that freshSeer
        // otherwise ticks away.
        assertTrue(quest("cache").contains("[chat] O tutor prepara o próximo contrato; espere 10 segundos."));
    }
}
