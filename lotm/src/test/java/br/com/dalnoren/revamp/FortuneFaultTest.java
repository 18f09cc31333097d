package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.world.WorldContent;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Wheel of Fortune's calamity opens a fortune fault under the foe, which turns back into the ground it was after about 200 ticks. */
class FortuneFaultTest {
    static StandInLauncher.Session session;
    /** The ground under the zombie, five blocks south of the player's stone. */
    static BlockPos foot;
    static Zombie zombie;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        foot = session.player().blockPosition().offset(0, -1, 5);
    }

    @AfterAll
    static void stop() { session.close(); }

    private static String chat(String key) { return "[chat] " + Component.translatable(key).getString(); }

    /**
     * Builds the spot: the zombie on the given ground over stone, under a roof five blocks over its head (no room for a falling anvil,
     * no open sky for lightning) and beside a pillar two blocks east (no room for a creeper), so the fault is the one
     * calamity the spot may allow. Casts the calamity on the zombie and lets the omen fall; returns what was shown.
     */
    private static List<String> calamityOver(BlockState ground) {
        session.run("/lotm admin sequence Dev wheel_of_fortune 6");
        ServerLevel level = session.player().level();
        for (BlockPos at : built()) level.setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(foot, ground);
        zombie = EntityTypes.ZOMBIE.spawn(level, foot.above(), EntitySpawnReason.NATURAL);
        session.player().lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        LotmNetwork.sendAction("bind", FortuneActs.CALAMITY, 0);
        LotmNetwork.sendAction("cast", "", 0);
        assertTrue(session.run("tick").contains(chat("lotm.interactive.fortune.omen")), "the omen is cast on the zombie");
        return session.run("tick 30");
    }

    private static List<BlockPos> built() {
        return List.of(foot.north(5), foot, foot.below(), foot.above(6), foot.offset(2, 1, 0), foot.offset(2, 2, 0));
    }

    @AfterEach
    void clear() {
        if (zombie != null) zombie.discard();
        for (BlockPos at : built()) session.player().level().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
    }

    @Test
    void calamityOpensAFaultUnderTheZombieThatRevertsToStone() {
        ServerLevel level = session.player().level();
        calamityOver(Blocks.STONE.defaultBlockState());
        BlockState fault = level.getBlockState(foot);
        assertTrue(fault.is(WorldContent.FORTUNE_FAULT.get()), "the ground under the zombie became a fault: " + fault);
        assertEquals(0, fault.getValue(FortuneFaultBlock.MATERIAL), "it remembers the stone");
        assertTrue(fault.getCollisionShape(level, foot).isEmpty(), "the fault holds no one up");
        session.run("tick 180");
        assertTrue(level.getBlockState(foot).is(WorldContent.FORTUNE_FAULT.get()), "still a fault before 200 ticks");
        session.run("tick 25");
        assertTrue(level.getBlockState(foot).is(Blocks.STONE), "the stone is back: " + level.getBlockState(foot));
    }

    /** The fault only takes ground it can give back (stone, dirt, grass, cobblestone, deepslate): over planks no calamity fits. */
    @Test
    void overGroundItCannotRestoreNoFaultOpens() {
        List<String> shown = calamityOver(Blocks.OAK_PLANKS.defaultBlockState());
        assertTrue(shown.contains(chat("lotm.interactive.fortune.none")), shown.toString());
        assertTrue(session.player().level().getBlockState(foot).is(Blocks.OAK_PLANKS), "the planks stay");
    }
}
