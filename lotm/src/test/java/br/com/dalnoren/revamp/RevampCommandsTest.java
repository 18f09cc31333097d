/*
 * Runs three chat commands as "Dev" and compares the output lines each returns. One session and
 * one cached player serve all three tests, so the secret-exit test puts the player back where it
 * started and checks the final position against it.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /lotm_rescue, /lotm_secret_exit and /lotm_body_progression, typed by "Dev". */
class RevampCommandsTest {
    static StandInLauncher.Session session;
    /**
     * Fetched once at start and shared by every test.
     */
    static ServerPlayer player;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        player = session.player();
    }

    @AfterAll
    static void stop() {
        session.close();
    }

    static String chat(String key) {
        return "[chat] " + Component.translatable(key).getString();
    }

    @Test
    void rescueIgnoresAMalformedInvitationAndRefusesOneThatIsNotLive() {
        // A string that doesn't parse as a UUID produces no output at all. A well-formed UUID with
        // no live invitation behind it gets the expired message.
        assertEquals(List.of(), session.run("/lotm_rescue not-a-uuid"));
        assertEquals(List.of(chat("lotm.revamp.invitation_expired")), session.run("/lotm_rescue 123e4567-e89b-12d3-a456-426614174000"));
    }

    @Test
    void secretExitReturnsToTheRoomReceiptOnce() {
        Vec3 start = player.position();
        // Runs before any receipt exists, so the exit has nowhere to send the player.
        assertEquals(List.of(), session.run("/lotm_secret_exit"));
        assertEquals(start, player.position(), "no receipt and no concealed region: stays");

        // A 5 × 5 stone floor at y -1 around (20, 20) gives the receipt's spot ground to stand on.
        // Flag 3 both updates neighbours and sends the change to clients.
        for (int x = 18; x <= 22; x++) for (int z = 18; z <= 22; z++)
            player.level().setBlock(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        SecretSpacesData.Return receipt = SecretsSorcerer.receipt(player, player.getUUID().toString(), "room", 0, 0L);
        // The receipt's coordinates are set by hand to the centre of block (20, 0, 20), and the
        // receipt is saved after that.
        receipt.x = 20.5;
        receipt.y = 0;
        receipt.z = 20.5;
        SecretsSorcerer.saveReceipt(player, receipt);

        session.run("/lotm_secret_exit");
        // 20.5 floors to block 20, so the player stands in the block at (20, 0, 20).
        assertEquals(new BlockPos(20, 0, 20), player.blockPosition(), "back where the receipt was taken");
        // Moving back to the start first means a second exit that does nothing leaves the player
        // exactly there.
        player.teleportTo(start.x, start.y, start.z);
        session.run("/lotm_secret_exit");
        assertEquals(start, player.position(), "the receipt is spent");
    }

    @Test
    void bodyProgressionConsentIsAllowedAndDenied() {
        assertEquals(List.of(chat("lotm.bodies.consent_on")), session.run("/lotm_body_progression allow"));
        // Each default is the opposite of the value expected, so a key that was never written
        // fails both checks.
        assertTrue(player.getPersistentData().getBooleanOr("lotm_body_progression_consent", false));
        assertEquals(List.of(chat("lotm.bodies.consent_off")), session.run("/lotm_body_progression deny"));
        assertFalse(player.getPersistentData().getBooleanOr("lotm_body_progression_consent", true));
    }
}
