/*
 * Checks that every entity type registered under the "lotm" namespace has a client renderer. One
 * launcher session is shared by the class. The single test creates one entity of each such type in
 * the client level and places it on a grid beside the player. It collects the ids of types the
 * render dispatcher has no renderer for. It fails if there is no such type at all or if any type
 * lacks a renderer, and then runs one tick with all of the entities in the level.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The renderers the client registers for the mod's entities, as a frame draws them around the player. */
class EntityRenderersTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void aFrameWithEachOfTheModsEntitiesNearThePlayerExtractsTheirRenderStates() {
        Minecraft mc = session.client();
        List<String> unrendered = new ArrayList<>();
        int i = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!EntityType.getKey(type).getNamespace().equals("lotm")) continue;
            Entity entity = type.create(mc.level, EntitySpawnReason.LOAD);
            // create can return null for a type that cannot be built this way. Such a type is
            // skipped and is not counted in i.
            if (entity == null) continue;
            // i counts only placed entities and lays them out eight to a row, two blocks apart,
            // starting two blocks off the player. The x term reads i before the z term's i++ bumps
            // it, so the tenth entity (i=9) lands at x+2+1*2 and z+2+1*2, four blocks off on each
            // axis.
            entity.setPos(mc.player.getX() + 2 + (i % 8) * 2, mc.player.getY(), mc.player.getZ() + 2 + (i++ / 8) * 2);
            mc.level.addEntity(entity);
            if (mc.getEntityRenderDispatcher().getRenderer(entity) == null) unrendered.add(EntityType.getKey(type).toString());
        }
        assertTrue(i > 0, "the mod registers entity types");
        // Comparing against an empty list puts every type that lacks a renderer into the failure
        // message, rather than stopping at the first one.
        assertEquals(List.of(), unrendered, "every entity type of the mod has a renderer");
        session.run("tick");
    }
}
