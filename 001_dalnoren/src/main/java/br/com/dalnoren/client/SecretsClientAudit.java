/*
 * Runs a scripted client walkthrough of the secrets scenario, advancing one stage per eligible
 * client tick and saving screenshots along the way. The tick handler moves a static stage counter
 * forward and uses a countdown delay to let the world settle between stages. It hands server-side
 * steps to the integrated server through server(), which clears ready until that step finishes and
 * stores any throwable in failure for the client tick to rethrow. The run aborts after 14,000
 * ticks, and it finishes by writing a JSON summary and stopping the client. register must be
 * called for anything to run, and it adds no listener unless the scenario is enabled.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.SecretAuditScenario;
import br.com.dalnoren.revamp.SecretsSorcerer;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Scripted in-process client run that drives the secrets scenario stage by stage and captures screenshots. */
public final class SecretsClientAudit {
    /**
     * stage selects the switch case, delay counts ticks still to skip, ticks counts every handled
     * tick, and crossingWait counts ticks spent polling for a dimension change.
     */
    private static int stage, delay, ticks, crossingWait;
    /**
     * Both flags are written on the server thread and read on the client thread, hence volatile.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;

    public static void register() {
        if (SecretAuditScenario.enabled()) NeoForge.EVENT_BUS.addListener(SecretsClientAudit::tick);
    }

    /**
     * The UUID is read on the client thread, while the server player is looked up inside the
     * server task so it is resolved on the server thread. If step throws, ready stays false and
     * the stored failure aborts the next client tick.
     */
    private static void server(Minecraft mc, int n) {
        ready = false;
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                SecretAuditScenario.step(mc.getSingleplayerServer().getPlayerList().getPlayer(id), n);
                ready = true;
            } catch (Throwable t) { failure = t; }
        });
    }

    private static void shot(Minecraft mc, String name) {
        // Images land in the game directory as secrets4-<name>.png, and the result message passed
        // to the callback is discarded.
        Screenshot.grab(mc.gameDirectory, "secrets4-" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                c -> {});
    }

    private static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // At the usual 20 ticks a second, 14,000 ticks is about 11.7 minutes for the whole run.
        if (++ticks > 14_000) throw new IllegalStateException("secrets_client_timeout " + stage);
        if (failure != null) throw new IllegalStateException("secrets_client_server " + stage, failure);
        if (mc.level == null || mc.player == null) {
            // While no world is loaded, skip the world backup prompt.
            if (mc.gui.screen() instanceof BackupConfirmScreen confirm)
                for (var child : confirm.children()) if (child instanceof Button button
                        && button.active && button.getMessage().getString().equals(
                                Component.translatable("selectWorld.backupWarning.skipButton").getString()))
                    button.onPress(null);
            return;
        }
        // Because of short-circuiting, delay only counts down while no overlay is shown, so delay
        // = 50 means 50 overlay-free ticks pass before the next stage runs.
        if (mc.gui.overlay() != null || delay-- > 0) return;
        // Stage 0 has no server step to wait on, and every later stage waits for the most recent
        // server step to finish.
        if (stage > 0 && !ready) return;
        try { switch (stage) {
            case 0 -> { mc.options.pauseOnLostFocus = false;
                server(mc, 0); stage = 1; delay = 50; }
            case 1 -> { mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT); stage = 2; delay = 20; }
            // The forward key stays held for the 8-tick delay so the next shot catches the player
            // in motion.
            case 2 -> { shot(mc, "infinite-doors"); mc.options.keyUp.setDown(true); stage = 3; delay = 8; }
            case 3 -> { mc.options.keyUp.setDown(false); shot(mc, "moving-form");
                mc.options.setCameraType(CameraType.FIRST_PERSON); server(mc, 1); stage = 4; delay = 30; }
            case 4 -> { shot(mc, "entrance"); server(mc, 2); stage = 5; delay = 20; }
            // Any screen is closed so the held key moves the player, and delay 1 makes stage 6
            // poll on every tick.
            case 5 -> { mc.gui.setScreen(null); mc.options.keyUp.setDown(true); crossingWait = 0; stage = 6; delay = 1; }
            case 6 -> {
                // Entry counts as done once the client level reports the scenario dimension, and
                // more than 600 polls (about 30 seconds) without it fails the run.
                if (mc.level.dimension().equals(SecretsSorcerer.DIMENSION)) { mc.options.keyUp.setDown(false);
                    server(mc, 3); stage = 7; delay = 40;
                } else if (++crossingWait > 600)
                    throw new IllegalStateException("physical_entry_client_ack_timeout pos=" + mc.player.position());
            }
            case 7 -> { shot(mc, "persistent-room"); server(mc, 4); stage = 8; delay = 15; }
            case 8 -> { mc.gui.setScreen(null); mc.options.keyUp.setDown(true); crossingWait = 0; stage = 9; delay = 1; }
            case 9 -> {
                if (!mc.level.dimension().equals(SecretsSorcerer.DIMENSION)) { mc.options.keyUp.setDown(false);
                    server(mc, 5); stage = 10; delay = 30;
                } else if (++crossingWait > 600)
                    throw new IllegalStateException("physical_exit_client_ack_timeout pos=" + mc.player.position());
            }
            case 10 -> { server(mc, 6); stage = 11; delay = 20; }
            case 11 -> { shot(mc, "concealed-region"); server(mc, 7); stage = 12; delay = 35; }
            case 12 -> { shot(mc, "exile-arena"); mc.options.keyUp.setDown(true); stage = 13; delay = 15; }
            case 13 -> { mc.options.keyUp.setDown(false); shot(mc, "exile-movement"); stage = 14; delay = 380; }
            case 14 -> {
                // This re-polls every 10 ticks until the player has left the dimension, and only
                // the global tick limit bounds the wait.
                if (mc.level.dimension().equals(SecretsSorcerer.DIMENSION)) { delay = 10; break; }
                server(mc, 8); stage = 15; delay = 20; }
            case 15 -> { shot(mc, "safe-return");
                mc.gui.setScreen(new AbilityDetailScreen("door_4_space_concealment", null));
                stage = 16; delay = 15; }
            case 16 -> { shot(mc, "space-details");
                mc.gui.setScreen(new AbilityDetailScreen("door_4_dimensional_exile", null));
                stage = 17; delay = 15; }
            case 17 -> { shot(mc, "exile-details");
                mc.gui.setScreen(new AbilityDetailScreen("door_4_infinite_doors", null));
                stage = 18; delay = 15; }
            case 18 -> { shot(mc, "form-details");
                // Every value here is a fixed literal, and the count of 11 matches the shot()
                // calls made from stage 2 through stage 18.
                Files.writeString(mc.gameDirectory.toPath().resolve("secrets4-client.json"), "{\"status\":\"CAPTURED\""
                    + ",\"actualClient\":true,\"physicalDoorEntryAndExit\":true,\"exileMovementAndReturn\":true"
                    + ",\"screenshots\":11,\"imageReviewRequired\":true,\"realMultiplayer\":false}");
                stage = 19; delay = 20; }
            // Moving to stage 20 hits the empty default case, so any ticks before shutdown do
            // nothing.
            case 19 -> { stage++; mc.stop(); }
            default -> { }
        } } catch (Exception e) { throw new IllegalStateException("secrets_client_stage_" + stage, e); }
    }

    private SecretsClientAudit() { }
}
