/*
 * Builds the "deep" archive at (4000, -20, 4000) through ArchiveDungeons.place, then checks the
 * world against the blueprint from ArchiveDungeons.blueprint. Each non-chest cell must hold its
 * state at origin plus its offset, and each chest offset must hold a non-empty chest. The count of
 * WildBeyonderEntity within 32 blocks must equal the number of guards, and the site id must be
 * recorded in the level's state. The session is opened for this one test and closed by
 * try-with-resources.
 */
package br.com.dalnoren.world.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An underground archive built from its shipped blueprint: the chamber and its corridor, three stocked caches and the guards. */
class ArchiveDungeonTest {
    @Test
    void anArchiveIsBuiltFromItsBlueprintWithCachesAndGuards(@TempDir Path dir) {
        // Try-with-resources closes the session even when an assertion fails.
        try (StandInLauncher.Session session = StandInLauncher.start(dir)) {
            ServerLevel level = session.server().overworld();
            BlockPos origin = new BlockPos(4000, -20, 4000);
            assertTrue(ArchiveDungeons.place(level, "deep", origin, "test:archive", true));

            ArchiveDungeons.Blueprint blueprint = ArchiveDungeons.blueprint("deep");
            for (ArchiveDungeons.Cell cell : blueprint.cells())
                if (!blueprint.chests().contains(cell.at())) assertEquals(cell.state(), level.getBlockState(origin.offset(cell.at())), "at " + cell.at());
            for (BlockPos chest : blueprint.chests())
                assertTrue(level.getBlockEntity(origin.offset(chest)) instanceof ChestBlockEntity cache && !cache.isEmpty(), "a stocked cache at " + chest);
            // Counts guards in a box 32 blocks beyond the origin block, so a guard placed farther
            // out, or any other wild beyonder inside, changes the count.
            assertEquals(blueprint.guards().size(), level.getEntitiesOfClass(WildBeyonderEntity.class, new AABB(origin).inflate(32), e -> true).size(), "one guard per anchor");
            // Looked up by the same site id passed to place.
            assertTrue(ArchiveDungeons.State.get(level).sites.containsKey("test:archive"), "the site is recorded");
        }
    }
}
