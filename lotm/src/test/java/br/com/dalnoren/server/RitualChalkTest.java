/*
 * Checks that casting the Seer's anti-haunting seal spends ritual chalk from the inventory. The
 * test first casts with an empty inventory and expects a refusal. It then adds three chalk and
 * expects the circle message and two chalk left. One session is started for the class and closed
 * after it.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ritual chalk: a Seer casting the anti-haunting seal draws its circle with one unit of chalk, and cannot without it. */
class RitualChalkTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void castingTheSealSpendsOneChalkAndRefusesWithoutChalk() {
        ServerPlayer player = session.player();
        // An empty inventory makes the first cast find no chalk at all.
        player.getInventory().clearContent();
        session.run("/lotm admin sequence Dev fool 9");
        BlockPos below = player.blockPosition().below();
        // Lays a 7 by 7 stone floor, offsets -3 to 3 around the block below the player, so the
        // ground the circle is drawn on is the same on every run.
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) player.level().setBlockAndUpdate(below.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
        // Binds the seal to hotbar slot 0, then ticks so the binding is processed before the first
        // cast arrives.
        LotmNetwork.sendAction("bind", FoolAbilities.SEAL, 0);
        session.run("tick");

        LotmNetwork.sendAction("cast", "", 0);
        List<String> shown = session.run("tick");
        // The refusal is matched anywhere in the tick's output, because other lines may be shown
        // in the same tick.
        assertTrue(shown.stream().anyMatch(line -> line.contains("Leve uma unidade de giz ritual para traçar o círculo.")), "no chalk, no circle: " + shown);

        // Three chalk go in, so exactly two must remain after one cast. That proves one unit is
        // spent, not the whole stack.
        player.getInventory().add(new ItemStack(LotmMod.CHALK.get(), 3));
        LotmNetwork.sendAction("cast", "", 0);
        shown = session.run("tick");
        assertTrue(shown.contains("[chat] Círculo traçado: 8 HP espirituais compartilhados, 15 segundos."), "the circle is drawn: " + shown);
        assertEquals(2, player.getInventory().countItem(LotmMod.CHALK.get()), "one chalk is spent");
    }
}
