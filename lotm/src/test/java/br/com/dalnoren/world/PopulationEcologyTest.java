package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The region ecology around a survival player draws a creature from the population pool: on windswept gravelly hills, where the pool lists it alone, a Hornacis goat. */
class PopulationEcologyTest {
    @Test
    void aHornacisGoatAppearsOnTheWindsweptGravellyHillsAroundThePlayer(@TempDir Path dir) {
        try (StandInLauncher.Session session = StandInLauncher.start(dir)) {
            ServerPlayer player = session.player();
            ServerLevel level = player.level();
            // the middle of a region, far from the world spawn
            BlockPos home = new BlockPos(2176, 80, 2176);
            Holder<Biome> hills = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.WINDSWEPT_GRAVELLY_HILLS);
            for (int cx = (home.getX() >> 4) - 7; cx <= (home.getX() >> 4) + 7; cx++)
                for (int cz = (home.getZ() >> 4) - 7; cz <= (home.getZ() >> 4) + 7; cz++) level.getChunk(cx, cz).fillBiomesFromNoise((x, y, z) -> hills);
            for (int dx = -100; dx <= 100; dx++) for (int dz = -100; dz <= 100; dz++) level.setBlock(home.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
            player.teleportTo(home.getX() + .5, home.getY(), home.getZ() + .5);

            // a roll every 400 ticks, which succeeds three times in four
            List<Entity> goats = List.of();
            for (int t = 0; t < 2400 && goats.isEmpty(); t += 100) {
                session.run("tick 100");
                goats = level.getEntitiesOfClass(Entity.class, new AABB(home).inflate(100), WorldService::isHornacis);
            }
            assertEquals(1, goats.size(), "a goat appears");
            assertTrue(goats.getFirst().distanceTo(player) >= 32, "away from the player: " + goats.getFirst().position());
        }
    }
}
