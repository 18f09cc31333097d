/*
 * Uses the field guide through the client and checks what happens. It checks that the tutorial
 * screen opens, that the screen's private sites data lists sixteen landmarks with four
 * non-settlements in a fixed order, and that the player's saved state and the guide stack are
 * unchanged.
 */
package br.com.dalnoren.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.TutorialBookScreen;
import br.com.dalnoren.server.PlayerService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The field guide: using it opens the tutorial book on the client, with the landmarks of the world, and grants nothing. */
class TutorialBookItemTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void usingTheFieldGuideOpensTheTutorialWithTheLandmarksAndLeavesTheCharacterAsItWas() throws Exception {
        ServerPlayer player = session.player();
        // Snapshots the character as JSON, so the final check compares the whole state, not
        // selected fields.
        String before = PlayerService.state(player).toJson();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.GUIDE.get()));
        // A tick syncs the guide to the client before the client uses it.
        session.run("tick");
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        List<String> shown = session.run("tick");

        // The open screen is found by its logged prefix among everything shown that tick.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[client screen] TutorialBookScreen")), "the tutorial opens on the client: " + shown);
        // Reads the screen's private sites field by reflection; it holds a JsonObject whose
        // landmarks array is checked.
        Field sites = TutorialBookScreen.class.getDeclaredField("sites");
        sites.setAccessible(true);
        JsonArray landmarks = ((JsonObject) sites.get(session.client().gui.screen())).getAsJsonArray("landmarks");
        assertEquals(16, landmarks.size(), "the book lists the sixteen landmarks");
        // Keeps the entries whose settlement flag is false, in listed order, and maps them to
        // their ids; the assertion also fixes that order.
        List<String> divine = landmarks.asList().stream().map(JsonElement::getAsJsonObject)
                .filter(site -> !site.get("settlement").getAsBoolean()).map(site -> site.get("id").getAsString()).toList();
        assertEquals(List.of("parasitic", "remembrance", "astra_ring_complex", "vivid"), divine, "listed as divine sites, not towns");
        assertEquals(before, PlayerService.state(player).toJson(), "the character is unchanged");
        // A count of 1 shows the use did not consume the guide.
        assertEquals(1, player.getMainHandItem().getCount(), "the guide is kept");
    }
}
