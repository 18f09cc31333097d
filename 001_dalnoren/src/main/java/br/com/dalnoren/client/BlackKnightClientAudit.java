/*
 * Runs an unattended walkthrough of the Black Knight features from the client tick as a stage
 * machine: each stage acts, advances stage and sets delay, the ticks to wait before the next one.
 * Server-side steps go through scene, which runs them on the integrated server thread and signals
 * through the volatile ready flag, or through error on failure. Stages take screenshots, send
 * BlackKnightClient actions, write JSON reports, open the world to LAN and stop the game; peer
 * mode runs peerTick instead.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.BlackKnightAuditScene;
import br.com.dalnoren.revamp.BlackKnightMultiplayerAudit;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.common.NeoForge;

final class BlackKnightClientAudit {
   private static int stage, delay, ticks; private static volatile boolean ready, peer; private static volatile Throwable error;
   /**
    * Peer mode needs the system property and a game directory equal to one fixed path after
    * normalizing.
    */
   private static boolean peerMode() {return Boolean.getBoolean("lotm.blackKnightPeerAudit") && FMLPaths.GAMEDIR.get().toAbsolutePath().normalize().equals(Path.of("E:/AI/MinecraftAgentStation/experiments/lotm-black-knight-s4/peer").toAbsolutePath().normalize());}
   static void register(){if(BlackKnightAuditScene.enabled() || peerMode()) NeoForge.EVENT_BUS.addListener(BlackKnightClientAudit::tick);}
   private static void shot(Minecraft mc, String name){Screenshot.grab(mc.gameDirectory,"black-knight-"+name+".png",mc.gameRenderer.mainRenderTarget(),1,c->{});}
   /**
    * ready is set after whichever branch ran; a throw leaves it false and stores error for tick to
    * rethrow. The delay of 30 set here stays only where the caller sets none afterwards, as in the
    * resume branch.
    */
   private static void scene(Minecraft mc,String name){ready=false; UUID id=mc.player.getUUID(); mc.getSingleplayerServer().execute(()->{try{ServerPlayer p=mc.getSingleplayerServer().getPlayerList().getPlayer(id); if(name.equals("setup")) BlackKnightAuditScene.setup(p);
      else if(name.equals("restart")) BlackKnightMultiplayerAudit.restarted(p);
      else if(name.equals("mp_wait")) peer=BlackKnightMultiplayerAudit.present(p);
      else if(name.equals("mp_prepare")) BlackKnightMultiplayerAudit.prepare(p);
      else if(name.equals("mp_hit")) BlackKnightMultiplayerAudit.hitAndImplant(p);
      else if(name.equals("mp_expel")) BlackKnightMultiplayerAudit.expelled(p);
      else if(name.equals("mp_manifest")) BlackKnightMultiplayerAudit.manifested(p);
      else BlackKnightAuditScene.scene(p,name); ready=true; } catch(Throwable t){error=t;} }); delay=30;}
   private static void tick(ClientTickEvent.Post e){Minecraft mc=Minecraft.getInstance(); if(peerMode()){peerTick(mc);return;} if(++ticks>18_000) throw new IllegalStateException("black_knight_audit_timeout "+stage);
      if(error!=null) throw new IllegalStateException("black_knight_audit_server",error);
      // Without a world it clicks the backup-skip and proceed buttons, matched by label. delay--
      // is a post-decrement: delay 2 waits two ticks and acts on the third, leaving -1.
      if(mc.level==null||mc.player==null){ if(mc.gui.screen() instanceof BackupConfirmScreen confirm) for(GuiEventListener child:confirm.children()) if(child instanceof Button b&&b.active&&b.getMessage().getString().equals(Component.translatable("selectWorld.backupWarning.skipButton").getString())){b.onPress(null);return;} if(mc.gui.screen() instanceof LoadingErrorScreen warning) for(GuiEventListener child:warning.children()) if(child instanceof Button b&&b.active&&b.getMessage().getString().equals("Proceed to main menu")){b.onPress(null);return;} return; } if(mc.gui.overlay()!=null||delay-->0)return;
      // A resume run replays only the restart scene; stage 90 then stops the game once ready, and
      // stage 91 matches no branch.
      try{if(stage==0&&Boolean.getBoolean("lotm.blackKnightResumeAudit")){scene(mc,"restart");stage=90;return;}
      if(stage==90&&ready){stage=91; mc.stop();return;}
      // No pause on lost focus, so the world keeps ticking while the window is unfocused.
      if(stage==0){scene(mc,"setup");mc.options.pauseOnLostFocus=false;stage=1;delay=65;return;}
      if(!ready)return;
      // Polls every ten ticks until the player is at least 2.4 tall.
      if(stage==1){if(mc.player.getBbHeight()<2.4){delay=10;return;} mc.gui.setScreen(null);mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);mc.player.setXRot(0);stage=2;delay=25;return;}
      if(stage==2){shot(mc,"armor-front");mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);mc.options.keyUp.setDown(true);stage=3;delay=10;return;}
      if(stage==3){shot(mc,"armor-walk");mc.options.keyUp.setDown(false);mc.options.setCameraType(CameraType.FIRST_PERSON);stage=4;delay=10;return;}
      // Stages 4 to 6 send charge, hold and release, the sequence a held right button produces in
      // BlackKnightClient.
      if(stage==4){shot(mc,"sword-first-person");BlackKnightClient.send("charge");stage=5;delay=15;return;}
      if(stage==5){BlackKnightClient.send("hold");shot(mc,"sword-charge");stage=6;delay=16;return;}
      if(stage==6){BlackKnightClient.send("release");scene(mc,"fracture");mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);stage=7;delay=5;return;}
      if(stage==7){shot(mc,"fractured");mc.options.setCameraType(CameraType.FIRST_PERSON);mc.player.setYRot(0);mc.player.setXRot(10);scene(mc,"cage");stage=8;delay=20;return;}
      if(stage==8){shot(mc,"physical-cage");scene(mc,"shadows");stage=9;delay=15;return;}
      // The screen exists only if the server's open message reached BlackKnightClient.receive.
      if(stage==9){if(!(mc.gui.screen() instanceof BlackKnightScreen))throw new IllegalStateException("shadow menu packet not received");shot(mc,"shadow-menu");mc.gui.setScreen(null);scene(mc,"flock");stage=10;delay=15;return;}
      if(stage==10){if(!(mc.gui.screen() instanceof BlackKnightScreen))throw new IllegalStateException("flock menu packet not received");shot(mc,"flock-menu");mc.gui.setScreen(null);scene(mc,"manifest");stage=11;delay=25;return;}
      // The nine screenshots are those of stages 2 to 11, stage 6 taking none. Publishing to LAN
      // on loopback without authentication lets the peer client join; a false return aborts the
      // run.
      if(stage==11){shot(mc,"manifested-soul");JsonObject r=new JsonObject();r.addProperty("status","CAPTURED");r.addProperty("actualClient",true);r.addProperty("screenshots",9);r.addProperty("connectedMultiplayer",false);r.addProperty("imageReviewRequired",true);Files.writeString(mc.gameDirectory.toPath().resolve("black-knight-client.json"),new GsonBuilder().setPrettyPrinting().create().toJson(r));IntegratedServer server=mc.getSingleplayerServer();server.setLocalIp("127.0.0.1");server.setUsesAuthentication(false);if(!server.publishServer(MinecraftServer.MultiplayerScope.LAN,false,25658))throw new IllegalStateException("loopback audit server failed");stage=12;delay=20;return;}
      // Repeats mp_wait every 20 ticks until the server reports the peer present.
      if(stage==12){if(!peer){scene(mc,"mp_wait");delay=20;return;}scene(mc,"mp_prepare");stage=13;delay=70;return;}
      if(stage==13){BlackKnightClient.send("slash");stage=14;delay=10;return;}
      if(stage==14){scene(mc,"mp_hit");stage=15;delay=15;return;}
      if(stage==15){if(mc.gui.screen() instanceof BlackKnightScreen screen){screen.auditCommand("expel");stage=16;delay=20;return;}throw new IllegalStateException("network expel menu absent");}
      if(stage==16){scene(mc,"mp_expel");stage=17;delay=20;return;}
      if(stage==17){if(mc.gui.screen() instanceof BlackKnightScreen screen){screen.auditCommand("manifest");stage=18;delay=25;return;}throw new IllegalStateException("network flock menu absent");}
      if(stage==18){scene(mc,"mp_manifest");stage=19;delay=10;return;}
      if(stage==19){shot(mc,"multiplayer-soul");Files.writeString(mc.gameDirectory.toPath().resolve("black-knight-multiplayer.json"),"{\"status\":\"PASS\",\"connectedClients\":2,\"checks\":[\"remote armor sync\",\"C2S directional sword PvP\",\"nonce menu expulsion\",\"persona recovery\",\"C2S original soul manifestation\"]}");stage=20;delay=15;return;}
      if(stage==20){stage=21; mc.stop();}
   }catch(Exception failure){throw new IllegalStateException("black_knight_audit_stage_"+stage,failure);}}
   /**
    * Stops on timeout, or on losing its world after joining. Every ten ticks it finds another
    * player taller than 2.4, faces their eyes and counts item displays in their box grown by 4.
    * Yaw is atan2(z, x) in degrees minus 90: a target straight along +z gives 90 - 90 = 0. Seven
    * or more displays take one screenshot at the first sighting and send audit_peer_seen on each
    * check.
    */
   private static void peerTick(Minecraft mc){if(++ticks>18_000){mc.stop();return;}if(mc.player==null||mc.level==null){if(stage>0)mc.stop();return;}if(stage==0)stage=1;mc.options.pauseOnLostFocus=false;if(ticks%10!=0)return;AbstractClientPlayer owner=mc.level.players().stream().filter(p->p!=mc.player&&p.getBbHeight()>2.4).findFirst().orElse(null);if(owner!=null){mc.gui.setScreen(null);Vec3 toward=owner.getEyePosition().subtract(mc.player.getEyePosition());mc.player.setYRot((float)(Math.toDegrees(Math.atan2(toward.z,toward.x))-90));mc.player.setXRot((float)-Math.toDegrees(Math.atan2(toward.y,toward.horizontalDistance())));long displays=mc.level.getEntitiesOfClass(Display.ItemDisplay.class,owner.getBoundingBox().inflate(4)).size();if(displays>=7){if(stage!=2){shot(mc,"multiplayer-peer-armor");stage=2;}BlackKnightClient.send("audit_peer_seen");}}}
   private BlackKnightClientAudit(){}
}
