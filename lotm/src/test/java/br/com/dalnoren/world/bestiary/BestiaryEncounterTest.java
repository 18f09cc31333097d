/*
 * Plays a hollow marionette encounter in a live server session and checks it against
 * BestiaryKind.HOLLOW_MARIONETTE. The player places the mob with its spawn egg, and the test waits
 * for the thread-cut warning on the action bar. It then counts ticks to show the strike lands
 * exactly warning ticks later and only in the lane the player stood in. Finally it kills the mob
 * and inspects what falls. One session is started before the class and closed after it, so world
 * state is shared with the encounter steps in order.
 */
package br.com.dalnoren.world.bestiary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.broker.BrokerContent;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A hollow marionette from its egg telegraphs its thread cut, hits the player who stays in the warned lane, misses one who steps out, and pays on a kill. */
class BestiaryEncounterTest {
    /**
     * One server and client session is shared by every test in the class.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** Ticks until the player is warned of the thread cut; fails after 200 ticks. */
    private static void awaitWarning() {
        // Each single-tick run returns the lines the game printed, and the warning is matched by
        // its message key on the action bar. Since polling returns on the very tick the warning
        // shows, tick counts that follow are measured from it.
        for (int i = 0; i < 200; i++) if (session.run("tick").contains("[action bar] message.lotm.bestiary.thread_cut")) return;
        throw new AssertionError("no thread cut was telegraphed");
    }

    @Test
    void theThreadCutHitsInItsWarnedLaneOnlyAndAKillPays() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("hollow_marionette").get()));
        // The ground is the block under the player's feet, five blocks east. Using the egg on its
        // top face places the mob one block above it.
        BlockPos ground = player.blockPosition().offset(5, -1, 0);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        BestiaryEntity marionette = level.getEntitiesOfClass(BestiaryEntity.class, new AABB(ground.above()), e -> true).getFirst();
        // The player's position at spawn is taken as the lane the strike will aim at.
        Vec3 lane = player.position();

        awaitWarning();
        float health = player.getHealth();
        // Running warning - 1 ticks after the warning tick must leave health untouched, and the
        // very next tick must deliver the hit.
        session.run("tick " + (BestiaryKind.HOLLOW_MARIONETTE.warning - 1));
        assertEquals(health, player.getHealth(), "nothing lands during the windup");
        session.run("tick");
        // Slowness is checked along with the damage, so a strike that only hurts would fail.
        assertTrue(player.getHealth() < health && player.hasEffect(MobEffects.SLOWNESS), "the strike lands in the lane: " + player.getHealth());

        awaitWarning();
        // Moving three blocks along z takes the player out of the warned lane before the windup
        // ends.
        player.teleportTo(lane.x, lane.y, lane.z + 3);
        health = player.getHealth();
        session.run("tick " + BestiaryKind.HOLLOW_MARIONETTE.warning);
        // Phase 2 shows the strike still resolved, so unchanged health means a miss, not a strike
        // that never happened.
        assertEquals(2, marionette.phase(), "the thread was cut");
        assertEquals(health, player.getHealth(), "a player who left the warned lane is missed");

        // 1000 damage from a player attack kills regardless of health and marks the player as the
        // killer.
        marionette.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
        assertFalse(marionette.isAlive());
        // Drops are gathered from a box two blocks wider than the mob's bounding box.
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, marionette.getBoundingBox().inflate(2), e -> true).stream().map(ItemEntity::getItem).toList();
        int pennies = drops.stream().filter(s -> s.is(BrokerContent.PENNY.get())).mapToInt(ItemStack::getCount).sum();
        // Pennies are summed over all stacks and must total 6 to 10. Every other stack must be the
        // kind's material.
        assertTrue(pennies >= 6 && pennies <= 10, "6 to 10 pennies: " + drops);
        assertTrue(drops.stream().allMatch(s -> s.is(BrokerContent.PENNY.get()) || s.is(LotmMod.item(BestiaryKind.HOLLOW_MARIONETTE.material))), drops.toString());
    }
}
