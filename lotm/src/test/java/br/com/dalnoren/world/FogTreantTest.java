/*
 * Hatches a fog treant from its spawn egg next to the player and checks that a twelve-block fall
 * deals no damage. It checks both the return value of causeFallDamage and the treant's health
 * before and after.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Magician's fog treant, hatched from its egg, is a golem of the fall-immune kind. */
class FogTreantTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void aTwelveBlockFallLeavesTheTreantWhole() {
        ServerPlayer player = session.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("fog_treant").get()));
        // The egg is used on the top face of a block one below the player's feet, 3 east and 2
        // south, so the treant appears on top of that block.
        BlockPos ground = player.blockPosition().offset(3, -1, 2);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // Searches one block around the space above the clicked block; getFirst throws if no
        // treant hatched there.
        MobContent.FogTreant treant = player.level().getEntitiesOfClass(MobContent.FogTreant.class, new AABB(ground.above()).inflate(1), e -> true).getFirst();
        float health = treant.getHealth();
        // A false return means no damage was applied; the equal health confirms it.
        assertFalse(treant.causeFallDamage(12, 1, treant.damageSources().fall()), "the fall does not hurt");
        assertEquals(health, treant.getHealth());
    }
}
