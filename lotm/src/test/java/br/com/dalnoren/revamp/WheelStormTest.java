/*
 * Makes the player a Wheel of Fortune Sequence 6, lays a stone floor, spawns a zombie four blocks
 * south and aims at its eyes, then binds and casts the psychic storm. After 17 ticks it checks
 * four things: the power sits in the first binding slot, chat reports one target struck, and the
 * zombie lost health. It also checks that spirituality fell by exactly the module's cost and that
 * a cooldown is running.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Wheel of Fortune's psychic storm is a Sequence 6 power, as its old id wheel_of_fortune_6_tempestade_psiquica. */
class WheelStormTest {
    @Test
    void aWheelOfFortune6BindsAndCastsThePsychicStorm(@TempDir Path dir) {
        try (StandInLauncher.Session session = StandInLauncher.start(dir)) {
            session.run("/lotm admin sequence Dev wheel_of_fortune 6");
            ServerPlayer player = session.player();
            BlockPos home = player.blockPosition();
            // The floor covers −6..6 on x and z one block below the player, 13 × 13 = 169 blocks.
            // Flag 2 sends each change to clients without neighbour updates.
            for (BlockPos b : BlockPos.betweenClosed(home.offset(-6, -1, -6), home.offset(6, -1, 6))) player.level().setBlock(b, Blocks.STONE.defaultBlockState(), 2);
            Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), home.south(4), EntitySpawnReason.NATURAL);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
            LotmNetwork.sendAction("bind", "revamp_wheel_tempestade", 0);
            // Spirituality is read before the cast so the later check can require a drop of
            // exactly the module cost, within 1e-6.
            double before = PlayerService.state(player).spirituality();
            LotmNetwork.sendAction("cast", "", 0);
            // All 17 ticks run before any assertion, and their output is kept so the storm's
            // hit-count message can be searched for.
            List<String> shown = session.run("tick 17");
            assertEquals("revamp_wheel_tempestade", PlayerService.state(player).bindings().getFirst(), "the storm is bound to the first slot");
            // The storm message is translated with 1 as its argument, so a hit on a second entity
            // would change the text and fail this check.
            assertTrue(shown.contains("[chat] " + Component.translatable("lotm.fate.storm", 1).getString()), "one target struck: " + shown);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the zombie ahead is hurt");
            assertEquals(before - RevampModules.get("revamp_wheel_tempestade").cost(), PlayerService.state(player).spirituality(), 1e-6);
            assertTrue(PlayerService.state(player).cooldownRemaining("revamp_wheel_tempestade", RevampSupport.now(player)) > 0, "and its cooldown starts");
        }
    }
}
