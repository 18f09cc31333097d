/*
 * Sends public /lotm commands through one shared session and compares the chat lines they return
 * with exact or prefix expectations. The services test changes the world by placing stone and
 * spawning an organization contact six blocks east. That contact stays in the world for any test
 * that runs after it in the same session.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public /lotm commands that answer in chat: contracts, services, ecology. */
class LotmCommandsTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
    }

    @AfterAll
    static void stop() {
        session.close();
    }

    @Test
    void contractsSaysThereIsNoActiveBrokerContract() {
        assertEquals(List.of("[chat] Nenhum contrato ativo. Visite um comissário."), session.run("/lotm contracts"));
    }

    @Test
    void servicesPointsToAnOrganizationContactNearby() {
        // The expected line is built from the translation key, so the check follows whatever text
        // the loaded language gives.
        String none = "[chat] " + Component.translatable("lotm.civic.no_services").getString();
        assertEquals(List.of(none), session.run("/lotm services"));

        ServerLevel level = session.server().overworld();
        BlockPos at = session.player().blockPosition().offset(6, 0, 0);
        // Puts solid ground under the contact's spot; flag 3 updates both neighbours and clients.
        level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
        assertNotNull(ExpansionOrganizations.spawnContact(level, at, "fool", "test:services"), "a contact stands on the stone");
        List<String> shown = session.run("/lotm services");
        // With the contact nearby, the reply has two lines: the contact first, then the city
        // advice.
        assertEquals(2, shown.size(), "the contact, then the city advice: " + shown);
        assertEquals("[chat] " + Component.translatable("lotm.city.advice").getString(), shown.get(1));
    }

    @Test
    void ecologyDescribesTheLandmarkEcologyAroundThePlayer() {
        List<String> shown = session.run("/lotm ecology");
        // A new world has no finished landmark within 160 blocks, so only the start of the first
        // line is matched.
        assertTrue(shown.getFirst().startsWith("[chat] Sem marco concluído a até 160 blocos"), "no landmark nearby: " + shown);
    }
}
