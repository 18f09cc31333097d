/*
 * Casts one low-sequence power each of the Demoness, Hermit, Paragon and Wheel of Fortune
 * pathways, plus the Wheel's Sequence 6 storm, by sending bind and cast actions as the client
 * would, in one session. standAtHome relays a 13 by 13 stone floor round the starting block. It
 * also snaps the player to home facing south and clears the inventory, so each test starts alike.
 * zombie spawns one a given number of blocks south and aims the player's eyes at it. Costs are
 * checked as exact spirituality differences, taken from RevampModules where the test does not fix
 * the number. Tables, walls and zombies a test adds are removed in finally.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.OccultClient;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.monster.zombie.Zombie;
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
 * One low-sequence power each of the Demoness, Hermit, Paragon and Wheel of Fortune pathways, and the top
 * power of the Wheel's FortuneInsight module, bound and cast from the hotbar as the client sends it.
 */
class DemonessHermitParagonFortuneCastTest {
    static StandInLauncher.Session session;
    /**
     * The player's starting block. Floors, targets and expected positions are all measured from
     * it.
     */
    static BlockPos home;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        home = session.player().blockPosition();
    }

    @AfterAll
    static void stop() { session.close(); }

    private static double spirituality() { return PlayerService.state(session.player()).spirituality(); }

    private static String chat(String key, Object... args) { return "[chat] " + Component.translatable(key, args).getString(); }

    /** A stone floor round home, the player back on it facing south (+Z) with empty hands. */
    private static ServerPlayer standAtHome() {
        ServerPlayer player = session.player();
        // betweenClosed from -6 to 6 covers 13 × 13 blocks at y - 1.
        for (BlockPos b : BlockPos.betweenClosed(home.offset(-6, -1, -6), home.offset(6, -1, 6))) player.level().setBlock(b, Blocks.STONE.defaultBlockState(), 2);
        // snapTo with a BlockPos places the player at home's bottom centre, hence the .5 offsets
        // in the position asserts. Yaw 0 faces +Z.
        player.snapTo(home, 0, 0);
        player.getInventory().clearContent();
        return player;
    }

    private static Zombie zombie(ServerPlayer player, int south) {
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), home.south(south), EntitySpawnReason.NATURAL);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        return zombie;
    }

    @Test
    void assassinSidestepsThreeBlocksToTheRightForThreeSpirituality() {
        session.run("/lotm admin sequence Dev demoness 9");
        ServerPlayer player = standAtHome();
        LotmNetwork.sendAction("bind", "revamp_demonia_movimento", 0);
        double before = spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        // From home.getX() + 0.5, a 3-block sidestep ends at + 3.5. z stays at + 0.5.
        assertEquals(home.getX() + 3.5, player.getX(), 1e-6, "facing +Z, the right sidestep goes 3 blocks along +X");
        assertEquals(home.getZ() + 0.5, player.getZ(), 1e-6);
        // Exactly 3 is spent.
        assertEquals(before - 3, spirituality(), 1e-6);
    }

    @Test
    void mysteryPryerStudiesTheWardFormulaThenItsGuardSpendsInkAndPaper() {
        session.run("/lotm admin sequence Dev hermit 9");
        ServerPlayer player = standAtHome();
        BlockPos table = home.south(2);
        player.level().setBlock(table, Blocks.ENCHANTING_TABLE.defaultBlockState(), 3);
        // Main hand holds the formula book, and the off hand holds an amethyst shard. Two papers
        // and two ink sacs go into the inventory, so both the study and the guard can each take
        // one.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item("formula_book_hermit_9")));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.AMETHYST_SHARD));
        player.getInventory().add(new ItemStack(Items.PAPER, 2));
        player.getInventory().add(new ItemStack(Items.INK_SAC, 2));
        try {
            // Uses the book on the table's top face directly through the server game mode, then
            // waits 41 ticks for the learned message.
            player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
            List<String> shown = session.run("tick 41");
            Component ward = Component.translatable("lotm.arcane.formula.ward");
            assertTrue(shown.contains(chat("lotm.arcane.learned", ward)), "the ward formula is learned: " + shown);

            LotmNetwork.sendAction("bind", "revamp_hermit_protecao", 0);
            double before = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            shown = session.run("tick 21");
            assertTrue(shown.contains(chat("lotm.arcane.guard_on", Component.translatable("lotm.arcane.guard.0"))), "the guard is raised: " + shown);
            // 2 - 1 (study) - 1 (guard) = 0 papers, and likewise for ink sacs.
            assertEquals(0, player.getInventory().countItem(Items.PAPER), "study and guard take one paper each");
            assertEquals(0, player.getInventory().countItem(Items.INK_SAC), "and one ink sac each");
            assertEquals(before - RevampModules.get("revamp_hermit_protecao").cost(), spirituality(), 1e-6);
        } finally {
            player.level().setBlock(table, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** Mystery Eyes is a Hermit 9 passive (never bound): looking at a table a second reads it, free. */
    @Test
    void hermitsMysteryEyesReadTheTableLookedAt() {
        session.run("/lotm admin sequence Dev hermit 9");
        ServerPlayer player = standAtHome();
        BlockPos table = home.south(3);
        player.level().setBlock(table, Blocks.ENCHANTING_TABLE.defaultBlockState(), 3);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(table));
        try {
            session.run("tick 21");
            JsonObject reading = OccultClient.data().getAsJsonObject("mysteryReading");
            // A missing reading is mapped to null, so the assert fails with its message instead of
            // a NullPointerException.
            assertEquals("study", reading == null ? null : reading.get("kind").getAsString(), "the sight reads the table as a place of study");
        } finally {
            player.level().setBlock(table, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void anotherPlayersBlowFromSixBlocksAwayLeavesTheStarEyeOpen() {
        session.run("/lotm admin sequence Dev hermit 5");
        ServerPlayer player = standAtHome();
        BlockPos wall = home.south(6);
        player.level().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        // A second player is needed because the eye's rule concerns another player's blow.
        ServerPlayer guest = session.join("Striker");
        try {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(wall));
            LotmNetwork.sendAction("bind", "revamp_hermit_olho", 0);
            LotmNetwork.sendAction("cast", "", 0);
            assertTrue(session.run("tick").contains(chat("lotm.stellar.eye_on")), "the eye opens on the wall");
            // The eye is the first Interaction entity within 2 blocks of the wall's box.
            Interaction eye = player.level().getEntitiesOfClass(Interaction.class, new AABB(wall).inflate(2)).getFirst();
            // The guest stands 6 blocks east of the eye, beyond the 4 blocks named in the assert.
            guest.snapTo(eye.getX() + 6, home.getY(), eye.getZ(), 0, 0);
            guest.attack(eye);
            session.run("tick 2");
            assertTrue(eye.isAlive(), "a blow from beyond 4 blocks does not close the eye");
        } finally {
            StellarArts.clear(player);
            // The guest is moved 200 blocks east instead of removed, out of later tests' range.
            guest.snapTo(home.getX() + 200, home.getY(), home.getZ(), 0, 0);
            player.level().setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void savantCalibrationAddsFourToTheNextBlow() {
        session.run("/lotm admin sequence Dev paragon 9");
        ServerPlayer player = standAtHome();
        Zombie zombie = zombie(player, 2);
        try {
            LotmNetwork.sendAction("bind", "revamp_paragon_instrumento", 0);
            double before = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            assertTrue(session.run("tick").contains(chat("lotm.field.calibrated")));
            assertEquals(before - RevampModules.get("revamp_paragon_instrumento").cost(), spirituality(), 1e-6);
            // Twenty ticks in all pass between the cast and the blow.
            session.run("tick 19");
            float health = zombie.getHealth();
            player.attack(zombie);
            // The loss must exceed 4. The message notes a plain bare-fist blow deals about 1.
            assertTrue(health - zombie.getHealth() > 4, "the calibrated bare-fist blow deals over 4 through the armor (a plain one about 1): " + (health - zombie.getHealth()));
        } finally {
            zombie.discard();
        }
    }

    @Test
    void robotQuickResponseStepsThreeBlocksAlongItsLook() {
        session.run("/lotm admin sequence Dev wheel_of_fortune 8");
        ServerPlayer player = standAtHome();
        LotmNetwork.sendAction("bind", "revamp_wheel_resposta", 0);
        double before = spirituality();
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        // From home.getZ() + 0.5, the step ends at + 3.5, so a 3-block step along the look.
        assertEquals(home.getZ() + 3.5, player.getZ(), 1e-6, "facing +Z, the step goes 3 blocks south");
        assertEquals(before - RevampModules.get("revamp_wheel_resposta").cost(), spirituality(), 1e-6);
    }

    @Test
    void theWheelsDivinationOpensTheDivinationMenuAndAReadingBeginsWithTheClock() {
        session.run("/lotm admin sequence Dev wheel_of_fortune 8");
        ServerPlayer player = standAtHome();
        // The ore sits 3 east and 4 south. Twenty ticks of looking at it come before the bind.
        BlockPos ore = player.blockPosition().offset(3, 0, 4);
        player.level().setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 3);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(ore));
        session.run("tick 20");
        LotmNetwork.sendAction("bind", "revamp_wheel_divinacao", 0);
        LotmNetwork.sendAction("cast", "", 0);
        List<String> opened = session.run("tick");
        // The menu counts as opened if any line starts with "[client screen] OccultScreen".
        assertTrue(opened.stream().anyMatch(line -> line.startsWith("[client screen] OccultScreen")), opened.toString());
        assertEquals("minecraft:clock", OccultClient.data().get("instrument").getAsString(), "the Wheel's instrument is the clock");
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.CLOCK));
        // The divination request names the ore kind and block id, with a clock now in the off
        // hand.
        LotmNetwork.sendAction("occult", "divine:ore|minecraft:iron_ore", 0);
        // The line is compared with the raw key text, not a translated message.
        assertTrue(session.run("tick").contains("[chat] lotm.occult.reading_started"), "the Wheel reads for the ore it saw");
        // Cancels the reading, empties the off hand and closes the screen, so later tests start
        // without them.
        LotmNetwork.sendAction("occult", "cancel_reading", 0);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        session.run("Escape");
    }

    /**
     * FortuneInsight's ids are the Wheel of Fortune's revamp_wheel_* of Sequences 9 to 5; its psychic storm is a
     * Sequence 6 power, cast at Sequence 6 (a later sequence grows its damage).
     */
    @Test
    void fortuneInsightStormStrikesTheZombieAheadAfterItsWindUp() {
        session.run("/lotm admin sequence Dev wheel_of_fortune 6");
        ServerPlayer player = standAtHome();
        Zombie zombie = zombie(player, 4);
        try {
            LotmNetwork.sendAction("bind", "revamp_wheel_tempestade", 0);
            double before = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick");
            // One tick after the cast the zombie is still at full health, before the 16-tick
            // wind-up ends.
            assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "nothing lands before the 16-tick wind-up");
            List<String> shown = session.run("tick 16");
            // The storm message's argument is the number of targets struck, 1 here.
            assertTrue(shown.contains(chat("lotm.fate.storm", 1)), "one target struck: " + shown);
            float lost = zombie.getMaxHealth() - zombie.getHealth();
            // The loss must lie in (2.5, 3]: at most the 3 damage, and above 2.5 after the
            // zombie's armour.
            assertTrue(lost > 2.5 && lost <= 3, "3 damage, less the armor: " + lost);
            assertTrue(zombie.hasEffect(MobEffects.SLOWNESS), "an ordinary target of lower rank is slowed");
            assertEquals(before - RevampModules.get("revamp_wheel_tempestade").cost(), spirituality(), 1e-6);
        } finally {
            zombie.discard();
        }
    }
}
