/*
 * Writes a mythic spawn config before starting the session, then builds a swamp night around (128,
 * 0, 128). The nearby chunks get swamp biomes, a 181 by 181 grass floor is laid one block below
 * the player, and the overworld clock is set to 14000 ticks. The test ticks to the next
 * MythicEncounters.PERIOD boundary and expects exactly one crypt ghoul between 32 and 81 blocks
 * away. It moves the player 12 blocks from the ghoul, waits up to 200 ticks for the frost claw
 * warning and checks that the hit lands after the warning ticks. Finally it kills the ghoul and
 * checks its single drop.
 */
package br.com.dalnoren.world.mythic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.broker.BrokerContent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On a swamp night the mythic ecology raises a crypt ghoul near the player; it walks up, telegraphs its frost claw, strikes, and pays 8 pennies on a kill. */
class MythicEncounterTest {
    /**
     * Opened in start after the config file exists, and closed in stop.
     */
    static StandInLauncher.Session session;

    /** The server's mythic spawn settings ask for a roll that always succeeds, as an admin may set them. */
    @BeforeAll
    static void start(@TempDir Path dir) throws IOException {
        // Written before StandInLauncher.start, so the file is already in place when the session
        // starts.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/lotm-mythic-spawns.properties"), "enabled=true\nchance=1.0\n");
        session = StandInLauncher.start(dir);
    }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void aCryptGhoulRisesOnASwampNightFightsByItsTelegraphAndPays() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        BlockPos home = new BlockPos(128, 0, 128);
        player.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        Holder<Biome> swamp = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.SWAMP);
        // Chunks 2 to 13 span blocks 32 to 223 on each axis (2 × 16 = 32, 13 × 16 + 15 = 223),
        // which covers the square 128 ± 90, that is 38 to 218.
        for (int cx = 2; cx <= 13; cx++) for (int cz = 2; cz <= 13; cz++) level.getChunk(cx, cz).fillBiomesFromNoise((x, y, z) -> swamp);
        // Flag 2 sends the change to clients without neighbour updates; the floor lies at y = -1
        // under the player.
        for (int dx = -90; dx <= 90; dx++) for (int dz = -90; dz <= 90; dz++) level.setBlock(home.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        // 14000 falls in the night half of the 24000-tick day.
        session.server().clockManager().setTotalTicks(level.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD), 14_000L);

        // Runs exactly to the next multiple of PERIOD: with a period of 100 and game time 250, it
        // runs 50 ticks.
        session.run("tick " + (MythicEncounters.PERIOD - level.getGameTime() % MythicEncounters.PERIOD));
        // The search box reaches 90 blocks from home, so the whole 32 to 81 ring fits inside it.
        List<MythicEntity> risen = level.getEntitiesOfClass(MythicEntity.class, new AABB(home).inflate(90), e -> true);
        assertEquals(1, risen.size(), "one mythic creature per region and cycle");
        MythicEntity ghoul = risen.getFirst();
        assertEquals(MythicKind.CRYPT_GHOUL, ghoul.kind, "the swamp's night creature");
        double distance = Math.sqrt(ghoul.distanceToSqr(player));
        assertTrue(distance >= 32 && distance <= 81, "out of sight range, on the ring: " + distance);

        // Puts the player 12 blocks off in X at the ghoul's height, so the ghoul has to close the
        // gap before it can claw.
        player.teleportTo(ghoul.getX() + 12, ghoul.getY(), ghoul.getZ());
        List<String> warned = List.of();
        // At most 200 single ticks, stopping at the first tick whose output holds the warning;
        // warned keeps only the last tick's lines.
        for (int i = 0; i < 200 && !warned.contains("[action bar] message.lotm.mythic.frost_claw"); i++) warned = session.run("tick");
        assertTrue(warned.contains("[action bar] message.lotm.mythic.frost_claw"), "the frost claw is telegraphed");
        assertTrue(ghoul.distanceTo(player) < 6, "the ghoul walked up to the player: " + ghoul.distanceTo(player));
        float health = player.getHealth();
        // Runs exactly the ghoul's warning delay after the telegraph, so the claw must land within
        // that window.
        session.run("tick " + MythicKind.CRYPT_GHOUL.warning);
        assertTrue(player.getHealth() < health, "the claw lands in its warned cone");

        // A 1000-point player attack kills in one hit and counts as the player's kill for the
        // drop.
        ghoul.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
        assertFalse(ghoul.isAlive());
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, ghoul.getBoundingBox().inflate(2), e -> true).stream().map(ItemEntity::getItem).toList();
        // Exactly one item entity near the body, so the 8 pennies must come as a single stack.
        assertEquals(1, drops.size(), drops.toString());
        assertTrue(drops.getFirst().is(BrokerContent.PENNY.get()) && drops.getFirst().getCount() == 8, "8 pennies: " + drops);
    }
}
