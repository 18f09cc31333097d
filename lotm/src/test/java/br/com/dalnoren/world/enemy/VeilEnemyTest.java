/*
 * Spawns veil hounds from their egg in a shared server session and checks them against
 * EnemyKind.VEIL_HOUND. The test checks the hound's kind and maximum health, that a hit hurts it
 * without killing it, and what a survival player's kill drops. A second hound killed by a creative
 * player must drop nothing. The game mode is switched to creative inside try and set back to
 * survival in finally, so later tests in the session keep a survival player.
 */
package br.com.dalnoren.world.enemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.broker.BrokerContent;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A veil hound, spawned from its egg (its type from the mod's registry), takes damage, dies and drops as EnemyEncounters says. */
class VeilEnemyTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** The player uses the veil hound's spawn egg on the ground a few blocks away. */
    private static VeilEnemy hatch(int dx) {
        // The egg is used on the top face of the block under the player, dx blocks along x. The
        // hound is then found in the block space above it.
        ServerPlayer player = session.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("veil_hound").get()));
        BlockPos ground = player.blockPosition().offset(dx, -1, 0);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        return player.level().getEntitiesOfClass(VeilEnemy.class, new net.minecraft.world.phys.AABB(ground.above()), e -> true).getFirst();
    }

    /**
     * Gathers item stacks lying within two blocks of the hound's bounding box.
     */
    private static List<ItemStack> dropsAround(VeilEnemy hound) {
        return hound.level().getEntitiesOfClass(ItemEntity.class, hound.getBoundingBox().inflate(2), e -> true).stream().map(ItemEntity::getItem).toList();
    }

    @Test
    void aVeilHoundTakesDamageDiesAndDropsPenniesToItsSurvivalKiller() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        VeilEnemy hound = hatch(4);
        assertEquals(EnemyKind.VEIL_HOUND, hound.kind);
        // Maximum health comes from the kind: 32 points.
        assertEquals(32.0F, hound.getMaxHealth(), "the hound's health is its kind's");
        // hurtServer returns true when the hit was applied.
        assertTrue(hound.hurtServer(level, level.damageSources().playerAttack(player), 10.0F));
        assertTrue(hound.getHealth() < 32.0F && hound.isAlive(), "a hit hurts it: " + hound.getHealth());
        // Eleven ticks let the hurt cooldown from the first hit run below its 10-tick half, so the
        // next hit is applied in full.
        session.run("tick 11");
        hound.hurtServer(level, level.damageSources().playerAttack(player), 100.0F);
        assertFalse(hound.isAlive());
        List<ItemStack> drops = dropsAround(hound);
        int pennies = drops.stream().filter(s -> s.is(BrokerContent.PENNY.get())).mapToInt(ItemStack::getCount).sum();
        // Pennies are summed over all stacks and must total 4 to 8.
        assertTrue(pennies >= 4 && pennies <= 8, "4 to 8 pennies: " + drops);
        assertTrue(drops.stream().allMatch(s -> s.is(BrokerContent.PENNY.get()) || s.is(br.com.dalnoren.LotmMod.item(EnemyKind.VEIL_HOUND.material))),
                "only pennies and its material: " + drops);

        player.setGameMode(GameType.CREATIVE);
        try {
            // The second hound is hatched on the opposite side of the player, away from the first
            // hound's leftover drops.
            VeilEnemy other = hatch(-4);
            other.hurtServer(level, level.damageSources().playerAttack(player), 100.0F);
            assertFalse(other.isAlive());
            // An empty drop list shows that a creative killer gets no loot.
            assertEquals(List.of(), dropsAround(other), "a creative killer gets no loot");
        } finally {
            player.setGameMode(GameType.SURVIVAL);
        }
    }
}
