/*
 * Tests the Mother's biological lab through its client screen in one shared session. openLab makes
 * the player a Mother 6, kills zombies to give the lab biomass, casts the lab ability and returns
 * the screen. press clicks widgets whose label ends with the given text. The first test creates a
 * thorn creature with extra spirituality invested, then reopens the ability while sneaking to
 * summon it from the roster. The second checks that one kill cannot pay for a creation, even when
 * the server is asked directly, and that the investment stays between 20 and 80.
 */
package br.com.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.BioCreature;
import br.com.dalnoren.revamp.BiologicalLab;
import br.com.dalnoren.server.PlayerService;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Mother's biological lab as a player works it: biomass from kills, the lab opened from its ability, a thorn creature made on the screen and summoned from its roster. */
class BiologicalLabScreenTest {
    /**
     * Shared by both tests, so stored biomass and creatures can carry over between them.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Needs an open screen; only AbstractWidget children are kept, cast so their labels and
     * positions can be read.
     */
    private static List<AbstractWidget> widgets() {
        return session.client().gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    /**
     * Suffix matching lets "+" and "-" find the buttons that end with them; the tick after the
     * click lets the server update the menu.
     */
    private static void press(String label) {
        AbstractWidget button = widgets().stream().filter(w -> w.getMessage().getString().endsWith(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label));
        assertTrue(button.active, "the button is live: " + label);
        MouseHandler mouse = session.client().mouseHandler;
        mouse.onMove(button.getX() + 2, button.getY() + 2);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 1, 0);
        mouse.onButton(InputConstants.MOUSE_BUTTON_LEFT, 0, 0);
        session.run("tick");
    }

    /** As a Mother 6, kills this many zombies (the lab's biomass), then casts the lab ability: its screen. */
    private static BiologicalLabScreen openLab(int kills) {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // Closing a screen left by an earlier test lets the cast open a fresh lab.
        if (session.client().gui.screen() != null) session.run("Escape");
        session.run("/lotm admin sequence Dev mother 6");
        for (int i = 0; i < kills; i++) {
            // Each zombie spawns 3 blocks east and takes 1000 damage as a player attack, so it
            // dies as the player's kill.
            Zombie prey = EntityTypes.ZOMBIE.spawn(level, player.blockPosition().east(3), EntitySpawnReason.NATURAL);
            prey.hurtServer(level, level.damageSources().playerAttack(player), 1000F);
        }
        session.run("tick");
        LotmNetwork.sendAction("bind", BiologicalLab.ID, 0);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        // assertInstanceOf both checks and casts, returning the typed screen.
        return assertInstanceOf(BiologicalLabScreen.class, session.client().gui.screen(), "the ability opens the lab");
    }

    @Test
    void twoKillsOfBiomassAndFortySpiritualityMakeAStoredThornCreatureThatIsSummonedFromItsRoster() {
        ServerPlayer player = session.player();
        BiologicalLabScreen screen = openLab(BiologicalLab.CREATION_BIOMASS);
        int biomass = screen.getMenu().biomass();
        // Only a lower bound is checked, since biomass may remain from other kills in the shared
        // session.
        assertTrue(biomass >= BiologicalLab.CREATION_BIOMASS, "the lab shows the biomass of the two kills");
        double before = PlayerService.state(player).spirituality();
        press(Component.translatable("lotm.interactive.bio.thorn").getString());
        // The investment starts at the floor of 20, so one + gives 20 + 20 = 40.
        press("+");
        assertEquals(40, screen.getMenu().investment(), "+ raises the investment by 20");
        press(Component.translatable("lotm.interactive.bio.create").getString());
        // 100 ticks give the creation time to finish before its result is checked.
        session.run("tick 100");
        // Error code 2 is what the menu reports for a finished creation.
        assertEquals(2, screen.getMenu().error(), "the creation is made");
        assertEquals(biomass - BiologicalLab.CREATION_BIOMASS, screen.getMenu().biomass(), "it used the biomass");
        // The tolerance of 1.0 allows a small change in spirituality over the 100 ticks while
        // still requiring the 40 to be paid.
        assertEquals(before - 40, PlayerService.state(player).spirituality(), 1.0, "and the 40 invested");

        session.run("Escape");
        // Sneaking changes the ability's cast from opening the lab to listing stored creatures;
        // the flag is cleared right after the cast.
        player.setShiftKeyDown(true);
        LotmNetwork.sendAction("cast", "", 0);
        session.run("tick");
        player.setShiftKeyDown(false);
        String thorn = Component.translatable("lotm.interactive.bio.thorn").getString();
        // The roster is an InteractionScreen with a button whose label is exactly the thorn name.
        assertTrue(session.client().gui.screen() instanceof InteractionScreen && widgets().stream().anyMatch(w -> w.getMessage().getString().equals(thorn)),
                "sneaking, the ability lists the stored thorn creature");

        // The roster's choice is answered with the creature's own menu, which stays open to be chosen from.
        ServerLevel level = player.level();
        BlockPos feet = player.blockPosition();
        // Lays a 7 by 7 stone floor one block below the player's feet; flag 2 sends the changes to
        // clients.
        for (BlockPos at : BlockPos.betweenClosed(feet.offset(-3, -1, -3), feet.offset(3, -1, 3))) level.setBlock(at, Blocks.STONE.defaultBlockState(), 2);
        press(thorn);
        assertInstanceOf(InteractionScreen.class, session.client().gui.screen(), "the thorn creature's menu follows");
        press(Component.translatable("lotm.interactive.bio.summon").getString());
        // Counts BioCreature entities within the player's box grown by 4 blocks, and expects
        // exactly the one summoned.
        assertEquals(1, level.getEntitiesOfClass(BioCreature.class, player.getBoundingBox().inflate(4), e -> true).size(), "the thorn creature is summoned beside the Mother");
    }

    @Test
    void oneKillIsNotEnoughAndTheInvestmentStaysBetweenTwentyAndTheRanksEighty() {
        // One kill is below CREATION_BIOMASS.
        BiologicalLabScreen screen = openLab(1);
        assertEquals(1, screen.getMenu().biomass());
        String create = Component.translatable("lotm.interactive.bio.create").getString();
        assertFalse(widgets().stream().filter(w -> w.getMessage().getString().equals(create)).findFirst().orElseThrow().active, "Create is off");
        // Sends menu button 0 straight to the server, getting past the disabled button, to show
        // the server rejects the request too.
        session.client().gameMode.handleInventoryButtonClick(screen.getMenu().containerId, 0);
        session.run("tick");
        assertEquals(0, screen.getMenu().remaining(), "the server refuses a creation short of biomass");
        // At the floor, - leaves the investment at 20.
        press("-");
        assertEquals(20, screen.getMenu().investment(), "20 is the floor");
        // Four presses from 20 give 40, 60 and 80; the fourth is held at the cap of 80.
        for (int i = 0; i < 4; i++) press("+");
        assertEquals(80, screen.getMenu().investment(), "below rank 5 the ceiling is 80");
        session.run("Escape");
    }
}
