/*
 * Drives the journal through one launched client and server session shared by both tests. The
 * first test opens the menu and clicks the notes tab with mouse events. It then kills a zombie on
 * the server and checks, after one tick, that the open page gains a "+ " entry for it. The second
 * test writes seventy bestiary entries straight into the player's data, requests pages through the
 * network action, and reads the page number, page count and entries the client state receives.
 * Each server-side change is followed by a tick so the result reaches the client before it is
 * asserted.
 */
package br.com.dalnoren.occult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.LotmClient;
import br.com.dalnoren.client.LotmScreen;
import br.com.dalnoren.network.LotmNetwork;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exploration journal's notes page, kept up to date while read, and the bestiary's pages. */
class ExplorationJournalTest {
    /**
     * Started once for the class and shared by every test, so player data such as the bestiary
     * carries over between tests.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Note entries are told apart from tabs and other buttons by the "+ " prefix on their label.
     * Returns an empty list when the current screen shows none.
     */
    private static List<String> noteEntries() {
        return session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance)
                .map(w -> ((AbstractWidget) w).getMessage().getString()).filter(label -> label.startsWith("+ ")).toList();
    }

    @Test
    void aKillWhileTheNotesPageIsOpenAppearsOnIt() {
        ServerPlayer player = session.player();
        session.run("key.lotm.menu");
        assertTrue(session.client().gui.screen() instanceof LotmScreen);
        String notes = Component.translatable("lotm.journal.notes").getString();
        // The tab is found by its translated label, so the lookup follows the active language. It
        // throws if no widget carries that label.
        AbstractWidget tab = session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(notes)).findFirst().orElseThrow();
        MouseHandler mouse = session.client().mouseHandler;
        // Moving 4 pixels inside the tab's corner, then sending a press and a release, makes one
        // full left click on it.
        mouse.onMove(tab.getX() + 4, tab.getY() + 4);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        session.run("tick");
        assertEquals(List.of(), noteEntries(), "nothing noted yet");

        ServerLevel level = (ServerLevel) player.level();
        Zombie zombie = EntityTypes.ZOMBIE.spawn(level, player.blockPosition().south(3), EntitySpawnReason.NATURAL);
        // 1000 damage from a player attack is far above a zombie's health, so the zombie dies and
        // the kill is credited to the player.
        zombie.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
        session.run("tick");
        assertEquals(List.of("+ " + Component.translatable(zombie.getType().getDescriptionId()).getString()), noteEntries(),
                "the zombie's note is pushed to the open page");
        session.run("Escape");
    }

    @Test
    void theBestiaryTurnsToTheRequestedPageOfSixtyFour() {
        ServerPlayer player = session.player();
        JsonObject bestiary = new JsonObject();
        // Seventy species whose habitat the Seer's echo reading has recorded (FoolMissions.recordBestiary).
        for (int i = 0; i < 70; i++) bestiary.addProperty("lotm:species_" + (100 + i), "minecraft:plains");
        // Stored as a JSON string keyed by species id. The ids 100 to 169 sort by name in numeric
        // order, which the expected entries rely on.
        player.setData(LotmMod.BESTIARY, bestiary.toString());

        // Pages count from zero, so page 1 of two is the second page. With sixty-four entries per
        // page, seventy entries split as 64 + 6, and the second page holds species 164 to 169.
        LotmNetwork.sendAction("bestiary_page", "", 1);
        session.run("tick");
        assertEquals(1, LotmClient.state().bestiaryPage);
        assertEquals(2, LotmClient.state().bestiaryPages);
        assertEquals(List.of("lotm:species_164 · habitat observado: minecraft:plains", "lotm:species_165 · habitat observado: minecraft:plains",
                "lotm:species_166 · habitat observado: minecraft:plains", "lotm:species_167 · habitat observado: minecraft:plains",
                "lotm:species_168 · habitat observado: minecraft:plains", "lotm:species_169 · habitat observado: minecraft:plains"),
                LotmClient.state().bestiaryEntries, "the last six of seventy, in name order");

        // Page 7 lies beyond the two pages, and the state must report page 1, the last one.
        LotmNetwork.sendAction("bestiary_page", "", 7);
        session.run("tick");
        assertEquals(1, LotmClient.state().bestiaryPage, "a page past the end shows the last");
    }
}
