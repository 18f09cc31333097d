/*
 * Drives the Fool Sequence 7 flame contract through one shared session. Setup lays a 181 by 181
 * stone floor and spawns a single tutor from its egg. Each test starts with magician, which sets
 * the sequence, returns home, cancels any attempt and empties the pack. Actions go through the
 * magician_trial network action plus a tick, and state is read from MagicianTrials, whose origin
 * and destination hold packed positions of the two campfires. flameJump stands the player by the
 * near campfire, facing the far one, and casts the bound skill; the cargo, a quest proof item,
 * shows that the jump landed.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.quest.MagicianTrialState;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.WorldService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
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

/** The Magician's flame contract at Sequence 7: asked of the tutor through the journal, a flame jump to the far campfire, the cargo delivered. */
class MagicianContractTest {
    static StandInLauncher.Session session;
    /**
     * Bottom centre of the spawn block, so teleports put the player's feet on the stone floor in
     * the middle of the block.
     */
    static Vec3 home;

    /** Stone ground 90 blocks around the spawn, and a tutor placed there with its spawn egg. */
    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        BlockPos spawn = player.blockPosition();
        home = Vec3.atBottomCenterOf(spawn);
        for (int dx = -90; dx <= 90; dx++) for (int dz = -90; dz <= 90; dz++) level.setBlock(spawn.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("pathway_tutor").get()));
        BlockPos ground = spawn.offset(2, -1, 0);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // Exactly one tutor must stand above the egg's target block, two blocks east of home,
        // where later requests expect it.
        assertEquals(1, level.getEntitiesOfClass(Villager.class, new AABB(ground.above()), WorldService::isTutor).size());
    }

    @AfterAll
    static void stop() { session.close(); }

    /** A Magician by the tutor with an empty pack and no contract under way. */
    private static ServerPlayer magician() {
        session.run("/lotm admin sequence Dev fool 7");
        ServerPlayer player = session.player();
        player.teleportTo(home.x, home.y, home.z);
        // Cancels whatever attempt the previous test left; the tick processes the cancel before
        // the pack is cleared.
        LotmNetwork.sendAction("magician_trial", "cancel", 0);
        session.run("tick");
        player.getInventory().clearContent();
        session.shown();
        return player;
    }

    private static List<String> contract(String action) {
        LotmNetwork.sendAction("magician_trial", action, 0);
        return session.run("tick");
    }

    private static int cargo(ServerPlayer player) { return player.getInventory().countItem(LotmMod.QUEST_PROOF.get()); }

    /** Beside the near campfire, looking at the far one, the player casts Flame Jump. */
    private static List<String> flameJump(ServerPlayer player, MagicianTrialState contract) {
        // Standing 1.5 blocks off the near campfire on both x and z puts the player beside it
        // rather than in it.
        BlockPos near = BlockPos.of(contract.origin);
        player.teleportTo(near.getX() + 1.5, near.getY(), near.getZ() + 1.5);
        // Eye-level aim at the far campfire's centre sets the jump direction, and twenty ticks are
        // then run for the cast.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(BlockPos.of(contract.destination)));
        LotmNetwork.sendAction("bind", "fool_7_salto_flamejante", 0);
        LotmNetwork.sendAction("cast", "", 0);
        return session.run("tick 20");
    }

    @Test
    void aFlameJumpToTheFarCampfireFetchesCargoThatTheTutorTakesForActing() {
        ServerPlayer player = magician();
        List<String> asked = contract("flame");
        MagicianTrialState contract = MagicianTrials.state(player);
        assertEquals("ACTIVE", contract.status, asked.toString());

        List<String> jumped = flameJump(player, contract);
        assertEquals(1, cargo(player), jumped.toString());

        // Delivery only counts near the tutor, so the player goes home first; it must add one
        // count under acting_fool_7_1 and take the cargo.
        player.teleportTo(home.x, home.y, home.z);
        List<String> delivered = contract("deliver");
        assertEquals(1, PlayerService.state(player).actingDetails().get("acting_fool_7_1").count(), delivered.toString());
        assertEquals(0, cargo(player), "the cargo is handed over");
    }

    @Test
    void contractsAreRefusedAwayFromTheTutorAndToOtherSequencesCargoWaitsForRoomAndACancelledOneIsRecovered() {
        ServerPlayer player = magician();
        // Twelve blocks east of home, ten from the tutor, the request is refused.
        player.teleportTo(home.x + 12, home.y, home.z);
        assertTrue(contract("flame").contains("[chat] Fale com um tutor próximo, em survival."));
        player.teleportTo(home.x, home.y, home.z);
        // Sequence 8 is refused too. After switching back to 7, there is no failed attempt to
        // recover yet.
        session.run("/lotm admin sequence Dev fool 8");
        assertTrue(contract("flame").contains("[chat] Os contratos exigem Mágico realmente adquirido."));
        session.run("/lotm admin sequence Dev fool 7");
        assertTrue(contract("recover").contains("[chat] Não há tentativa falha sua para recuperar."));

        contract("flame");
        // Asking for another contract while the flame attempt runs is refused.
        assertTrue(contract("rescue").contains("[chat] Conclua ou cancele sua tentativa atual."));
        MagicianTrialState first = MagicianTrials.state(player);
        // Full stacks in all 36 main slots leave no room, so the jump leaves the attempt ACTIVE
        // without cargo; freeing slot 0 lets the cargo arrive on the next tick.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        flameJump(player, first);
        assertEquals("ACTIVE", MagicianTrials.state(player).status, "no cargo without room");
        player.getInventory().setItem(0, ItemStack.EMPTY);
        session.run("tick");
        assertEquals(1, cargo(player), "the cargo comes once there is room");
        player.teleportTo(home.x + 12, home.y, home.z);
        // A delivery from ten blocks away is ignored, and the acting count stays at 0.
        contract("deliver");
        assertEquals(0, PlayerService.state(player).actingDetails().get("acting_fool_7_1").count(), "no delivery away from the tutor");

        // Cancelling takes the cargo and removes the arena, so the near campfire's block at origin
        // becomes air.
        assertTrue(contract("cancel").contains("[chat] Tentativa cancelada. A poção não foi consumida; recursos de preparo já usados permanecem gastos."));
        assertEquals(0, cargo(player), "the cargo goes with the attempt");
        assertTrue(player.level().getBlockState(BlockPos.of(first.origin)).isAir(), "and so does the arena");
        player.teleportTo(home.x, home.y, home.z);
        // Recovering the cancelled attempt starts a new one with a different attempt id and a
        // campfire placed again at the new origin.
        List<String> recovered = contract("recover");
        assertEquals("ACTIVE", MagicianTrials.state(player).status, recovered.toString());
        assertTrue(!MagicianTrials.state(player).attempt.equals(first.attempt), "as a fresh attempt");
        assertTrue(player.level().getBlockState(BlockPos.of(MagicianTrials.state(player).origin)).is(Blocks.CAMPFIRE), "on a rebuilt arena");
    }
}
