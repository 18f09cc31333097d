/*
 * Runs a scripted single-player client pass that sets up a sequence-4 sun character on the
 * integrated server and exercises the holy armor, holy spear and mini sun abilities. It takes
 * screenshots along the way, writes a JSON summary and then stops the game. Each client tick
 * advances a stage machine: `delay` counts down idle ticks and `stage` selects the next step.
 * Server work is posted to the integrated server thread, which reports back through the volatile
 * fields `prepared`, `returned`, `mini`, `crater`, `fireBlocks` and `error`. A recorded error, or
 * a run longer than 300 seconds, aborts by throwing out of the tick handler.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.HolyEquipment;
import br.com.dalnoren.revamp.MiniSun;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.SunDemigod;
import br.com.dalnoren.server.ClientAuditSupport;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;
import br.com.dalnoren.world.WorldContent;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

final class SunDemigodClientAudit {
    /**
     * Only the client tick handler touches `ticks`, `stage`, `delay` and `started`. The volatile
     * fields are written by tasks on the server thread and read here on the client thread.
     */
    private static int ticks, stage, delay; private static long started; private static volatile boolean prepared;
    private static volatile boolean returned, mini; private static volatile int crater, fireBlocks; private static volatile Throwable error;

    /**
     * The listener is added only when the sun audit is enabled, so ordinary sessions never run
     * this stage machine.
     */
    static void register() { if (ClientAuditSupport.sunEnabled()) NeoForge.EVENT_BUS.addListener(SunDemigodClientAudit::tick); }
    /**
     * Saves the main render target as a PNG whose name starts with "sun4-", and ignores the
     * completion callback's message.
     */
    private static void shot(Minecraft mc, String name) { Screenshot.grab(mc.gameDirectory, "sun4-" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1, c -> {}); }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance(); ticks++;
        // The clock starts on the first tick, so the 300_000_000_000 ns (300 s) limit also covers
        // startup screens and world loading.
        if (started == 0) started = System.nanoTime();
        if (System.nanoTime() - started > 300_000_000_000L) throw new IllegalStateException("sun4_client_timeout stage=" + stage);
        // A failure caught inside a posted server task is rethrown here on the next client tick,
        // with the original as its cause.
        if (error != null) throw new IllegalStateException("sun4_server_preparation", error);
        if (mc.level == null || mc.player == null) {
            // Not in a world yet: skip startup warning screens so the audit can run unattended
            if (ticks % 200 == 0) System.out.println("SUN4_AUDIT startup=" + (mc.gui.screen() == null ? "null" : mc.gui.screen().getClass().getSimpleName()));
            // Presses the backup-warning skip button, matched either by its English label or by
            // its translated text, so an unattended run can get past the prompt.
            if (mc.gui.screen() instanceof BackupConfirmScreen confirm)
                for (var child : confirm.children()) if (child instanceof Button b && b.active && (b.getMessage().getString().equals("I Know What I'm Doing!") || b.getMessage().getString().equals(Component.translatable("selectWorld.backupWarning.skipButton").getString()))) { b.onPress(null); return; }
            if (mc.gui.screen() instanceof net.neoforged.neoforge.client.gui.LoadingErrorScreen warning)
                for (var child : warning.children()) if (child instanceof Button b && b.active && b.getMessage().getString().equals("Proceed to main menu")) { b.onPress(null); return; }
            return;
        }
        // While a loading overlay is shown, `delay` is not decremented. Otherwise `delay = 50`
        // gives 50 skipped ticks, and the stage runs on the 51st tick with `delay` at -1 until the
        // next assignment.
        if (mc.gui.overlay() != null || delay-- > 0) return;
        try {
            // `stage` moves past 0 before the task is posted, so setup is queued only once. The
            // client then waits on `prepared`.
            if (stage == 0) { stage++;
                UUID uuid = mc.player.getUUID();
                mc.getSingleplayerServer().execute(() -> { try {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(uuid);
                // Resets the player before the test: closes any container, clears revamp state,
                // switches to survival and saves an admin sun-4 character with fresh occult state.
                // Attributes are then reconciled to that state before the player is healed, so the
                // new maximum health applies.
                p.closeContainer(); RevampRuntime.clear(p); p.setGameMode(GameType.SURVIVAL);
                PlayerService.save(p, CharacterState.adminSequence("sun", 4)); OccultService.save(p, new OccultState());
                SequenceAttributes.reconcile(p, PlayerService.state(p)); p.setHealth(p.getMaxHealth());
                BlockPos base = new BlockPos(0, 100, 0);
                // Loads each chunk, then clears a 21x6x23 box around (0,100,0) with a stone floor
                // at y=99. Flag 2 sends the block changes to clients.
                for (BlockPos pos : BlockPos.betweenClosed(base.offset(-10, -1, -10), base.offset(10, 4, 12))) { p.level().getChunkAt(pos); p.level().setBlock(pos, pos.getY() == 99 ? net.minecraft.world.level.block.Blocks.STONE.defaultBlockState() : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2); }
                p.teleportTo(p.level(), 0.5, 100, 0.5, java.util.Set.of(), 0, 0, false);
                p.getInventory().clearContent(); p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD)); p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
                // The armor and spear are bound to slots before being cast. The sync afterwards
                // lets the client learn of the abilities.
                CharacterState c = PlayerService.state(p); c.bind(0, 0, "sun_4_holy_armor"); c.bind(0, 1, "sun_4_holy_spear"); PlayerService.save(p, c);
                SunDemigod.cast(p, "sun_4_holy_armor"); SunDemigod.cast(p, "sun_4_holy_spear"); PlayerService.sync(p, "");
                prepared = true; } catch (Throwable t) { error = t; }
                }); delay = 50; return; }
            if (!prepared) return;
            // Waits until the synced client state lists the holy spear, proving the server setup
            // reached the client.
            if (stage == 1) { if (br.com.dalnoren.client.LotmClient.state().ability("sun_4_holy_spear") == null) return; mc.gui.setScreen(null);
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT); mc.options.pauseOnLostFocus = false; stage++; delay = 30; return; }
            // Stage numbers are not sequential. The order is 0, 1, 2, 20, 3, 30, 31, 32, 4, 40, 5,
            // 50, 52, 51, 6, 7, 8, 80, 9.
            if (stage == 2) { shot(mc, "armor-spear"); mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK); mc.options.keyUp.setDown(true); stage = 20; delay = 10; return; }
            if (stage == 20) { shot(mc, "armor-walking-back"); mc.options.keyUp.setDown(false); mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); stage = 3; delay = 15; return; }
            if (stage == 3) { shot(mc, "first-person"); mc.player.setXRot(10); stage = 30; delay = 3; return; }
            // Holding `keyUse` and also clicking its key starts a native held use. Stage 31 checks
            // `isUsingItem` 20 ticks later and fails if it is false.
            if (stage == 30) { mc.options.keyUse.setDown(true); net.minecraft.client.KeyMapping.click(mc.options.keyUse.getKey());
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT); stage = 31; delay = 20; return; }
            if (stage == 31) { if (!mc.player.isUsingItem()) throw new IllegalStateException("native held-use did not start"); shot(mc, "charging-front");
                mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); stage = 32; delay = 12; return; }
            // Releasing the use key ends the charge. The next two stages capture the following 4
            // and then 6 ticks.
            if (stage == 32) { shot(mc, "charging-first-person"); mc.options.keyUse.setDown(false); stage = 4; delay = 4; return; }
            if (stage == 4) { shot(mc, "flight"); stage = 40; delay = 6; return; }
            if (stage == 40) { shot(mc, "golden-impact"); stage = 5; delay = 70; return; }
            if (stage == 5) { shot(mc, "return-crater"); UUID uuid = mc.player.getUUID();
                mc.getSingleplayerServer().execute(() -> { try {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(uuid);
                // `returned` is true only if the main-hand item is again temporary holy equipment
                // after the throw.
                returned = HolyEquipment.temporary(p.getMainHandItem());
                // Counts air in the former stone floor layer, so any block removed by the impact
                // adds to `crater`.
                for (BlockPos at : BlockPos.betweenClosed(-10, 99, -10, 10, 99, 12)) if (p.level().getBlockState(at).isAir()) crater++;
                if (!returned || crater == 0) throw new IllegalStateException("return=" + returned + " crater=" + crater);
                // Moves the player to z = -6.5 with pitch 0 before casting the mini sun, then
                // checks that it became active.
                p.teleportTo(p.level(), 0.5, 100, -6.5, java.util.Set.of(), 0, 0, false); p.setXRot(0); SunDemigod.cast(p, "sun_4_mini_sun");
                mini = MiniSun.active(p); if (!mini) throw new IllegalStateException("mini sun did not manifest");
                } catch (Throwable t) { error = t; }
                }); stage = 50; delay = 50; return; }
            // The client camera is reset to first person with yaw and pitch 0 for the mini sun
            // screenshot.
            if (stage == 50) { mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); mc.player.setYRot(0); mc.player.setXRot(0); stage = 52; delay = 10; return; }
            if (stage == 52) { shot(mc, "mini-sun"); UUID uuid = mc.player.getUUID();
                mc.getSingleplayerServer().execute(() -> { try {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(uuid);
                // Scans the whole cleared box, y 99 to 104, for placed solar fire blocks.
                for (BlockPos at : BlockPos.betweenClosed(-10, 99, -10, 10, 104, 12)) if (p.level().getBlockState(at).is(WorldContent.SOLAR_FIRE.get())) fireBlocks++;
                if (fireBlocks == 0) throw new IllegalStateException("no physical solar fire");
                } catch (Throwable t) { error = t; }
                }); stage = 51; delay = 7; return; }
            if (stage == 51) { shot(mc, "mini-sun-wave"); stage = 6; delay = 15; return; }
            // Detail screens open only after the stage 5 server task has confirmed the return.
            if (stage == 6) { if (!returned) return; mc.gui.setScreen(new AbilityDetailScreen("sun_4_holy_armor", null)); stage++; delay = 15; return; }
            if (stage == 7) { shot(mc, "armor-details"); mc.gui.setScreen(new AbilityDetailScreen("sun_4_holy_spear", null)); stage++; delay = 15; return; }
            if (stage == 8) { shot(mc, "spear-details"); mc.gui.setScreen(new AbilityDetailScreen("sun_4_mini_sun", null)); stage = 80; delay = 15; return; }
            if (stage == 80) { shot(mc, "mini-sun-details");
                // Several report properties are written as fixed true values. `screenshots` is 13,
                // matching the 13 `shot` calls in the stages above.
                JsonObject r = new JsonObject(); r.addProperty("status", "CAPTURED"); r.addProperty("actualClient", true);
                r.addProperty("serverOwnedEquipment", true); r.addProperty("rightClickInput", true);
                r.addProperty("chargedNativeRelease", true); r.addProperty("miniSunManifested", mini);
                r.addProperty("automaticReturn", returned); r.addProperty("craterBlocks", crater);
                r.addProperty("iris", PortalRenderPolicy.loaded("iris")); r.addProperty("shadersActive", PortalIrisBridge.shaders());
                r.addProperty("solarFireBlocks", fireBlocks); r.addProperty("screenshots", 13);
                r.addProperty("imageReviewRequired", true); r.addProperty("interactiveMultiplayer", false);
                // The report goes to sun4-client.json in the game directory, pretty-printed.
                Files.writeString(mc.gameDirectory.toPath().resolve("sun4-client.json"), new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(r));
                stage = 9; delay = 20; return; }
            // `stage` is advanced before `mc.stop()` so that a tick arriving during shutdown
            // matches no stage and does nothing.
            if (stage == 9) { stage++; mc.stop(); }
        } catch (Exception failure) { throw new IllegalStateException("sun4_client_stage_" + stage, failure); }
    }

    private SunDemigodClientAudit() { }
}
