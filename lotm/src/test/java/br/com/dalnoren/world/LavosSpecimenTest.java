/*
 * Tests containing and bleeding a Lavos squid. A squid hatched from its egg is contained by a
 * shears interaction after each of three ink cycles, one step per cycle. Once contained, a timed
 * extraction gives one blood reagent and leaves the squid alive and marked spent in its persistent
 * data. The second test breaks an extraction by emptying the hand and checks that nothing is given
 * and the containment stays. Both tests share one session, so they hatch their squids at different
 * offsets.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Lavos squid is contained with shears over three ink recoveries, then its blood is extracted in 3 s without killing it. */
class LavosSpecimenTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** The player hatches a Lavos from its spawn egg a few blocks away, then takes shears in hand. */
    private static Squid hatch(int dx, int dz) {
        ServerPlayer player = session.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("lavos_squid").get()));
        // The egg is used on the block below the offset, so the squid appears in the space just
        // above it.
        BlockPos ground = player.blockPosition().offset(dx, -1, dz);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
        // Only squids that WorldService::isLavos accepts in that block space are found; getFirst
        // throws if the hatch failed.
        return player.level().getEntitiesOfClass(Squid.class, new AABB(ground.above()), WorldService::isLavos).getFirst();
    }

    /** Ticks until the squid swells (its ink telegraph), then through the 24-tick windup to the burst. */
    private static void inkCycle() {
        // Ticks one at a time, up to 200, until the swelling warning appears, because the cycle's
        // start varies; the loop condition does all the work.
        for (int i = 0; i < 200 && !session.run("tick").contains("[action bar] Lula Lavos se infla — afaste-se da tinta!"); i++) { }
        // The 24 ticks then carry the squid past the windup, so the next interaction comes after a
        // recovery.
        session.run("tick 24");
    }

    private static List<String> use(Squid squid) {
        // Right-clicks the squid with whatever is in the main hand and returns the lines the
        // session reports.
        session.player().interactOn(squid, InteractionHand.MAIN_HAND);
        return session.shown();
    }

    @Test
    void threeRecoveriesContainTheSquidAndThreeSecondsExtractItsBloodAlive() {
        ServerPlayer player = session.player();
        player.getInventory().clearContent();
        Squid squid = hatch(3, 2);
        // Before any ink cycle, an interaction takes no step.
        assertTrue(use(squid).contains("[action bar] Espere uma nova recuperação da lula."), "no step before an ink recovery");
        for (int step = 1; step <= 3; step++) {
            inkCycle();
            List<String> shown = use(squid);
            assertTrue(shown.contains("[action bar] Contenção: " + step + " / 3 recuperações."), step + ": " + shown);
            // Only the third step also reports that the squid is contained.
            assertTrue(step < 3 || shown.contains("[action bar] Contida! Interaja novamente com a tesoura para extrair o sangue por 3 s."), shown.toString());
            // The || short-circuits at step 3, so no extra use is made there, because that use
            // would start the extraction early.
            assertTrue(step == 3 || use(squid).contains("[action bar] Espere uma nova recuperação da lula."), "one step per recovery");
        }

        // This use, with the squid contained, starts the extraction.
        assertTrue(use(squid).stream().anyMatch(line -> line.startsWith("[action bar] Porção selecionada.")));
        // The 60 ticks of 3 s are split as 59, where no blood is expected, then 2 more, so the
        // portion lands at tick 60 or 61.
        session.run("tick 59");
        assertEquals(0, player.getInventory().countItem(LotmMod.item("reagent_sangue_de_lula_lavos")), "not before 3 s");
        session.run("tick 2");
        assertEquals(1, player.getInventory().countItem(LotmMod.item("reagent_sangue_de_lula_lavos")), "one portion of blood");
        // The squid is alive, with the lotm_spent flag set in its persistent data.
        assertTrue(squid.isAlive() && squid.getPersistentData().getBooleanOr("lotm_spent", false), "the squid lives on, spent");
        // Another use and a long wait must not add a second portion.
        use(squid);
        session.run("tick 80");
        assertEquals(1, player.getInventory().countItem(LotmMod.item("reagent_sangue_de_lula_lavos")), "a spent specimen gives nothing more");
    }

    @Test
    void anExtractionBreaksWhenTheShearsLeaveTheHand() {
        ServerPlayer player = session.player();
        player.getInventory().clearContent();
        // Hatched at a different offset from the other test's squid, which stays alive in the
        // shared session.
        Squid squid = hatch(-3, 2);
        for (int step = 1; step <= 3; step++) {
            inkCycle();
            use(squid);
        }
        assertTrue(squid.getPersistentData().getBooleanOr("lotm_contained", false));
        use(squid);
        // After 30 ticks the extraction is halfway, and the hand is emptied.
        session.run("tick 30");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The interruption is reported on the very next tick.
        assertTrue(session.run("tick").contains("[action bar] Extração interrompida. A contenção permanece; selecione novamente."));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
        // Putting the shears back does not resume the extraction; 80 ticks later there is still no
        // blood.
        session.run("tick 80");
        assertEquals(0, player.getInventory().countItem(LotmMod.item("reagent_sangue_de_lula_lavos")), "the broken extraction gives nothing");
        assertFalse(squid.getPersistentData().getBooleanOr("lotm_spent", false));
        // The flags show the squid not spent and still contained, so a fresh selection could
        // restart the extraction.
        assertTrue(squid.getPersistentData().getBooleanOr("lotm_contained", false), "the containment stays");
    }
}
