/*
 * Tests one cast from each of the justiciar, black emperor, abyss and chained pathways, plus the
 * refusal and interruption rules, on one shared server session. start lays a 17 by 17 stone floor
 * around the spawn once for the whole class. Each test then calls ready to set the sequence, reset
 * the player and bind the power, and calls zombie to spawn a target south of the spawn and aim at
 * it. The tests check chat lines, attribute values, health, positions and spirituality. Where a
 * cast is refused or interrupted, spirituality must be exactly unchanged.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.client.LotmClient;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One cast per pathway (justiciar, black emperor, abyss, chained) and one rule per module (JusticeArts, EmperorArts, FieldArts). */
class JusticiarEmperorAbyssChainedCastTest {
    /**
     * Every test reuses this one session and its player; ready puts the player back in a known
     * state before each cast.
     */
    static StandInLauncher.Session session;
    static BlockPos spawn;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        ServerLevel level = session.server().overworld();
        spawn = session.player().blockPosition();
        // Lays the floor once, from -8 to 8 on both axes around the spawn. Tests add and remove
        // their own blocks on it and clear them in finally. Flag 2 sends the change to clients
        // without neighbour updates.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) level.setBlock(spawn.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
    }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Builds a line in the form session.run returns: the "[chat] " prefix followed by the resolved
     * translation, with the args filling its placeholders.
     */
    private static String chat(String key, Object... args) { return "[chat] " + Component.translatable(key, args).getString(); }

    /**
     * The failure message includes every line shown, so a missing line can be seen next to the
     * ones that did appear.
     */
    private static void assertShown(List<String> shown, String line) {
        assertTrue(shown.contains(line), line + " not in " + shown);
    }

    private static double spirituality() { return PlayerService.state(session.player()).spirituality(); }

    /** Becomes the sequence at the spawn, empty-handed and standing, out of combat, binds the power and clears what was shown. */
    private static ServerPlayer ready(String pathway, int sequence, String id) {
        session.run("/lotm admin sequence Dev " + pathway + " " + sequence);
        ServerPlayer player = session.player();
        // Bindings are locked for 200 ticks after a mob's hit.
        if (player.getLastHurtByMobTimestamp() > 0 && player.getLastHurtByMobTimestamp() > player.tickCount - 200) session.run("tick 200");
        // Moves back to the spawn block's centre, turns sneaking off and empties the main hand,
        // because earlier tests hold swords or pickaxes and may leave sneaking on.
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        LotmNetwork.sendAction("bind", id, 0);
        // One tick lets the bind take effect before the caller sends its cast.
        session.run("tick");
        return player;
    }

    private static Zombie zombie(ServerPlayer player, int south) {
        // Spawns the target a given number of blocks south of the spawn and aims the player's eyes
        // at it, because the casts act on what the player is looking at.
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), spawn.south(south), EntitySpawnReason.NATURAL);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
        return zombie;
    }

    @Test
    void justiciarPresenceHoldsTheNearbyZombieInPlace() {
        ServerPlayer player = ready("justiciar", 9, "revamp_justiciar_presenca");
        Zombie zombie = zombie(player, 3);
        try {
            double speed = zombie.getAttributeValue(Attributes.MOVEMENT_SPEED), sp = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            assertShown(session.run("tick"), chat("lotm.justice.warned", 1));
            // The zombie's speed must drop to exactly 15% of what it was before the cast; warned
            // with 1 means one target was warned.
            assertEquals(speed * 0.15, zombie.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
            assertTrue(spirituality() < sp, "presence is paid for");
        } finally {
            zombie.discard();
        }
    }

    @Test
    void blackEmperorPersuasionMakesThePursuingZombieDropItsTarget() {
        ServerPlayer player = ready("black_emperor", 9, "revamp_black_emperor_persuasao");
        Zombie zombie = zombie(player, 3);
        // The zombie must have a target first, so that a null target afterward shows the
        // persuasion cleared it.
        zombie.setTarget(player);
        try {
            LotmNetwork.sendAction("cast", "", 0);
            assertShown(session.run("tick 16"), chat("lotm.emperor.strike"));
            assertNull(zombie.getTarget(), "the persuaded zombie stops pursuing");
        } finally {
            zombie.discard();
        }
    }

    @Test
    void abyssWeaponRepertoireAddsToTheNextMeleeHitOnly() {
        ServerPlayer player = ready("abyss", 9, "revamp_abyss_repertorio");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        Zombie zombie = zombie(player, 2);
        try {
            double sp = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            assertShown(session.run("tick"), chat("lotm.field.weapon_ready"));
            assertTrue(spirituality() < sp, "the opening is paid for");
            // Waits 19 more ticks, 20 in all since the cast. The plain hit below also waits 20
            // ticks, so the two attacks start with the same attack charge and their difference is
            // the bonus.
            session.run("tick 19");
            float before = zombie.getHealth();
            player.attack(zombie);
            float armed = before - zombie.getHealth();
            session.run("tick 20");
            before = zombie.getHealth();
            player.attack(zombie);
            float plain = before - zombie.getHealth();
            // The armed hit must exceed the plain one by 2, within 0.2, and the bonus must not
            // carry over to the second hit.
            assertEquals(2.0, armed - plain, 0.2, "armed " + armed + ", plain " + plain);
            assertEquals(1, player.getMainHandItem().getDamageValue(), "the opening wears the sword once");
        } finally {
            zombie.discard();
        }
    }

    @Test
    void chainedLassoPullsTheZombieTowardTheCaster() {
        ServerPlayer player = ready("chained", 9, "revamp_chained_ferramentas");
        Zombie zombie = zombie(player, 2);
        try {
            double distance = player.distanceTo(zombie), sp = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick");
            // One tick must pull the zombie 0.7 closer, to within 0.05.
            assertEquals(distance - 0.7, player.distanceTo(zombie), 0.05);
            assertTrue(spirituality() < sp, "the lasso is paid for");
        } finally {
            zombie.discard();
        }
    }

    @Test
    void werewolfArcStrikesTheZombieAheadThoughThreeStandCloserBehind() {
        ServerPlayer player = ready("chained", 7, "chained_7_forma_lupina");
        Zombie ahead = zombie(player, 3);
        // The three zombies behind stand 1 to 2 blocks north, closer than the one 3 blocks ahead.
        // The arc must therefore choose by facing, not by distance.
        List<Zombie> behind = List.of(EntityTypes.ZOMBIE.spawn(player.level(), spawn.north(1), EntitySpawnReason.NATURAL),
                EntityTypes.ZOMBIE.spawn(player.level(), spawn.north(2), EntitySpawnReason.NATURAL),
                EntityTypes.ZOMBIE.spawn(player.level(), spawn.north(1).east(1), EntitySpawnReason.NATURAL));
        try {
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 15");
            // The auxiliary key sends the claw arc only in skill mode, so the mode key is pressed
            // first when the mode is off.
            if (!LotmClient.skillMode()) session.run("lotm.experience.key.mode");
            session.run("key.lotm.auxiliary");
            assertTrue(ahead.getHealth() < ahead.getMaxHealth(), "the claw arc strikes the zombie ahead");
            for (Zombie zombie : behind) assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "and spares those behind");
        } finally {
            // Turns skill mode back off and ends the werewolf form, so the next test starts in
            // human form with skill mode off.
            if (LotmClient.skillMode()) session.run("lotm.experience.key.mode");
            LotmNetwork.sendAction("power_option", "end_werewolf", 0);
            session.run("tick");
            ahead.discard();
            behind.forEach(Zombie::discard);
        }
    }

    @Test
    void justiceCaptureDashesAndHitsButAWallRefusesItForFree() {
        ServerPlayer player = ready("justiciar", 8, "revamp_justiciar_captura");
        ServerLevel level = session.server().overworld();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        Zombie zombie = zombie(player, 4);
        Vec3 start = player.position();
        // A stone block one step south, at the player's foot level, blocks the dash path toward
        // the zombie 4 blocks away.
        level.setBlock(spawn.south(1), Blocks.STONE.defaultBlockState(), 2);
        try {
            double sp = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            assertShown(session.run("tick"), chat("lotm.justice.blocked"));
            // A blocked capture must leave the position and spirituality exactly as they were.
            assertEquals(start, player.position());
            assertEquals(sp, spirituality(), 1e-6);

            level.setBlock(spawn.south(1), Blocks.AIR.defaultBlockState(), 2);
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick");
            double moved = player.getZ() - start.z;
            // The zombie stands 4 blocks away, and the dash must cover more than 2 but at most 3
            // blocks, so it stops before reaching it.
            assertTrue(moved > 2 && moved <= 3, "the dash stops short of the zombie: " + moved);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the capture lands a hit");
            assertTrue(spirituality() < sp, "the capture is paid for");
        } finally {
            level.setBlock(spawn.south(1), Blocks.AIR.defaultBlockState(), 2);
            zombie.discard();
        }
    }

    @Test
    void emperorDemolitionBreaksStoneButRefusesAChestForFree() {
        ServerPlayer player = ready("black_emperor", 8, "revamp_black_emperor_demolicao");
        ServerLevel level = session.server().overworld();
        BlockPos block = spawn.south(3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(block));
        // The demolition is cast while sneaking with a pickaxe in hand; sneaking is turned off
        // again in finally.
        player.setShiftKeyDown(true);
        try {
            level.setBlock(block, Blocks.CHEST.defaultBlockState(), 2);
            double sp = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            // After 31 ticks the chest must still stand and the tool line must be shown, at no
            // cost.
            assertShown(session.run("tick 31"), chat("lotm.emperor.tool"));
            assertTrue(level.getBlockState(block).is(Blocks.CHEST));
            assertEquals(sp, spirituality(), 1e-6);

            level.setBlock(block, Blocks.STONE.defaultBlockState(), 2);
            LotmNetwork.sendAction("cast", "", 0);
            List<String> shown = session.run("tick 31");
            assertTrue(level.getBlockState(block).isAir(), "the stone is demolished: " + level.getBlockState(block) + shown);
            assertTrue(spirituality() < sp, "the demolition is paid for");
            // The pickaxe must stay in hand with no wear from the demolition.
            assertTrue(player.getMainHandItem().is(Items.IRON_PICKAXE) && player.getMainHandItem().getDamageValue() == 0);
        } finally {
            player.setShiftKeyDown(false);
            level.setBlock(block, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    @Test
    void fieldTimedCastIsInterruptedByAHitUnlessColdBloodShrugsOffASmallOne() {
        ServerPlayer player = ready("abyss", 6, "revamp_abyss_forma");
        ServerLevel level = session.server().overworld();
        Zombie zombie = zombie(player, 2);
        try {
            double sp = spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 5");
            // A 5-point hit lands 5 ticks into the timed cast; it must be reported as interrupted
            // within the next 25 ticks and cost nothing.
            player.hurtServer(level, level.damageSources().mobAttack(zombie), 5.0F);
            assertShown(session.run("tick 25"), chat("lotm.field.interrupted"));
            assertEquals(sp, spirituality(), 1e-6, "an interrupted form costs nothing");

            LotmNetwork.sendAction("cast", "", 0);
            session.run("tick 5");
            // A 2-point hit at the same moment counts as small, so the cast must carry on and be
            // paid for. sp still holds the value from before the first cast, because the
            // interrupted cast cost nothing.
            player.hurtServer(level, level.damageSources().mobAttack(zombie), 2.0F);
            List<String> shown = session.run("tick 20");
            assertTrue(!shown.contains(chat("lotm.field.interrupted")), "cold blood keeps the cast going: " + shown);
            assertTrue(spirituality() < sp, "the completed form is paid for");
        } finally {
            zombie.discard();
            // Restores full health after the two hits, for the tests that follow.
            player.setHealth(player.getMaxHealth());
        }
    }
}
