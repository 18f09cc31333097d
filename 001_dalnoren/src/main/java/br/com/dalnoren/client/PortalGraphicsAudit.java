/*
 * Runs a scripted client-side capture of the surface portal visuals as a frame-driven state
 * machine: it clears startup screens, builds a test room on the integrated server, casts the
 * portal action, grabs screenshots of the main view and a destination target, then writes a JSON
 * summary and stops the client. Server work is queued with server.execute and reports back through
 * volatile flags that the render thread polls. A frame countdown in wait and a nanoTime deadline
 * in holdUntil must both run out before the next step runs.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.SurfacePortals;
import br.com.dalnoren.server.ClientAuditSupport;
import br.com.dalnoren.server.PlayerService;

import com.mojang.blaze3d.pipeline.TextureTarget;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.common.NeoForge;

final class PortalGraphicsAudit {
    /**
     * step is the state position from 0 to 7, ticks counts every frame seen, and started records
     * the first frame for the overall timeout.
     */
    private static int step, wait, ticks; private static long started, holdUntil;
    /**
     * Volatile because server-thread tasks write them while the render thread reads them.
     */
    private static volatile boolean prepared, opened, changed;

    static void register() {
        if (ClientAuditSupport.portalEnabled()) {
            System.out.println("PORTAL_AUDIT registered");
            NeoForge.EVENT_BUS.addListener(PortalGraphicsAudit::tick);
        }
    }
    private static void prepare(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer(); UUID uuid = mc.player.getUUID();
        // All world changes run as a task on the server thread, and prepared is set last, so the
        // client cannot move on before the room, teleport and character sync are done.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            ServerLevel level = player.level();
            RevampRuntime.clear(player); player.setGameMode(GameType.CREATIVE);
            // Fills an 11×7×15 box: a smooth stone floor at y=95, an andesite wall at z=5 and a
            // red/lime checkered wall at z=11, both below y=100, with air elsewhere. Later rules
            // win, so a floor cell on z=5 becomes andesite. Since x+y is at least 90, the checker
            // parity is never negative.
            for (BlockPos pos : BlockPos.betweenClosed(-5,95,-1,5,101,13)) {
                Block block = Blocks.AIR;
                if (pos.getY() == 95) block = Blocks.SMOOTH_STONE;
                if (pos.getZ() == 5 && pos.getY() < 100) block = Blocks.POLISHED_ANDESITE;
                if (pos.getZ() == 11 && pos.getY() < 100) block = (pos.getX()+pos.getY())%2==0?Blocks.CONCRETE.pick(DyeColor.RED):Blocks.CONCRETE.pick(DyeColor.LIME);
                level.setBlock(pos, block.defaultBlockState(), 3);
            }
            player.teleportTo(level, .5, 96, 1.8, Set.of(),0,0,true);
            // Saves an admin "door" state with 9, then binds "revamp_door_passagem" and syncs, so
            // the later "cast" action has an ability to trigger.
            PlayerService.save(player, CharacterState.adminSequence("door",9));
            CharacterState c=PlayerService.state(player); c.bind(0,0,"revamp_door_passagem"); PlayerService.save(player,c);
            PlayerService.sync(player,""); prepared=true;
        });
    }
    private static void capture(Minecraft mc, String name) throws Exception {
        Screenshot.grab(mc.gameDirectory, name+".png", mc.gameRenderer.mainRenderTarget(),1,c->{});
        // Destination targets are read reflectively from the TARGETS map. Only the first value is
        // grabbed, and an empty map fails the step because no portal view was drawn.
        Field f=SurfacePortalRendering.class.getDeclaredField("TARGETS"); f.setAccessible(true);
        @SuppressWarnings("unchecked") Map<?,TextureTarget> targets=(Map<?,TextureTarget>)f.get(null);
        if (targets.isEmpty()) throw new IllegalStateException("No destination target rendered");
        Screenshot.grab(mc.gameDirectory, name+"-destination.png", targets.values().iterator().next(),1,c->{});
    }
    private static void tick(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance(); ticks++; long now=System.nanoTime();
        if (started==0) started=now;
        // A 180-second wall-clock limit from the first frame; the message names the step that
        // stalled.
        if (now-started>180_000_000_000L) throw new IllegalStateException("Portal graphics fixture timeout, step="+step);
        // Before a world exists, every 120th frame logs the screen and its buttons with a
        // screenshot. The backup-confirm and loading-error screens are dismissed by pressing the
        // button whose label matches.
        if (mc.level == null || mc.player == null) {
            if (ticks % 120 == 0) {
                System.out.println("PORTAL_AUDIT screen=" + (mc.gui.screen()==null?"null":mc.gui.screen().getClass().getName()));
                Screenshot.grab(mc.gameDirectory,"portal-startup.png",mc.gameRenderer.mainRenderTarget(),1,c->{});
                if (mc.gui.screen()!=null) for (GuiEventListener child:mc.gui.screen().children()) if (child instanceof Button b) System.out.println("PORTAL_AUDIT button="+b.getMessage().getString());
            }
            if (mc.gui.screen() instanceof BackupConfirmScreen s)
                for (GuiEventListener child : s.children()) if (child instanceof Button b && b.active && b.getMessage().getString().equals("I Know What I'm Doing!")) {
                    b.onPress(null); return;
                }
            if (mc.gui.screen() instanceof LoadingErrorScreen w)
                for (GuiEventListener child : w.children()) if (child instanceof Button b && b.active && b.getMessage().getString().equals("Proceed to main menu")) {
                    b.onPress(null); return;
                }
            return;
        }
        // Frames are skipped while an overlay is up. Disabling pause on lost focus and closing any
        // screen keep the world ticking and the view unobstructed.
        if (mc.gui.overlay()!=null) return; mc.options.pauseOnLostFocus=false; mc.gui.setScreen(null);
        // Post-decrement, so wait=100 skips exactly 100 frames; the holdUntil deadline must also
        // have passed.
        if (wait-->0 || now<holdUntil) return;
        try {
            if (step==0) { prepare(mc); step=1; }
            else if (step==1) {
                if (!prepared) return; wait=100; holdUntil=now+5_000_000_000L; step=2;
            } else if (step==2) {
                Screenshot.grab(mc.gameDirectory,"portal-before.png",mc.gameRenderer.mainRenderTarget(),1,c->{});
                UUID id=mc.player.getUUID(); IntegratedServer server=mc.getSingleplayerServer();
                server.execute(()->{ ServerPlayer p=server.getPlayerList().getPlayer(id);
                    PlayerService.action(p,new LotmNetwork.Action("cast","",0));
                    // If no portal is active, the task throws before setting opened, so step 3
                    // keeps waiting until the overall timeout.
                    if (!SurfacePortals.active(p)) throw new IllegalStateException("Hotbar did not open the physical portal");
                    opened=true; }); step=3;
            } else if (step==3) {
                if (!opened) return; wait=60; holdUntil=now+3_000_000_000L; step=4;
            } else if (step==4) {
                capture(mc,"portal-front"); IntegratedServer server=mc.getSingleplayerServer(); UUID id=mc.player.getUUID();
                server.execute(()->{ ServerPlayer p=server.getPlayerList().getPlayer(id);
                    // Moves the viewpoint and places a gold block at (0,97,10), between the two
                    // walls, so the second capture differs from the first.
                    p.teleportTo(p.level(),1,96,2.5,Set.of(),0,0,true);
                    p.level().setBlock(new BlockPos(0,97,10),Blocks.GOLD_BLOCK.defaultBlockState(),3); changed=true; });
                wait=40; holdUntil=now+3_000_000_000L; step=5;
            } else if (step==5) {
                if (!changed) return;
                capture(mc,"portal-parallax"); wait=40; step=6;
            } else if (step==6) {
                Path file=Path.of("portal-graphics.json");
                Files.writeString(file,"{\"status\":\"CAPTURED\",\"actualClientWindow\":true,"+
                        "\"hotbarAction\":true,\"iris\":"+PortalRenderPolicy.loaded("iris")+
                        ",\"sodium\":"+PortalRenderPolicy.loaded("sodium")+
                        ",\"shadersActive\":"+PortalIrisBridge.shaders()+
                        ",\"ticks\":"+ticks+",\"imageReviewRequired\":true}\n");
                // Step 7 matches no branch, so frames drawn before shutdown do nothing.
                step=7; mc.stop();
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Portal visual fixture step " + step, exception);
        }
    }
    private PortalGraphicsAudit() {}
}
