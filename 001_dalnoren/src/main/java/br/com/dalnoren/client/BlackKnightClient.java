/*
 * Client side of the Black Knight ability: JSON messages from the server set shared static flags,
 * mouse input becomes named actions sent back through BlackKnightNetwork, and render hooks hide
 * the hand and draw a status panel. receive, mouse, tick and hud all read and write the same
 * flags.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.BlackKnightNetwork;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

public final class BlackKnightClient {
   private static boolean armor, holding, aim, rebuilding; private static int layers, mode, ticks; private static Object world;
   /**
    * Incoming messages go to receive and outgoing packets straight to the server; the three
    * listeners sit on the NeoForge game bus.
    */
   public static void register(IEventBus bus) { BlackKnightNetwork.receiver(BlackKnightClient::receive); BlackKnightNetwork.sender(p -> ClientPacketDistributor.sendToServer(p)); NeoForge.EVENT_BUS.addListener(BlackKnightClient::tick); NeoForge.EVENT_BUS.addListener(BlackKnightClient::hud); NeoForge.EVENT_BUS.addListener(BlackKnightClient::hand); }
   private static void receive(String raw) {
      Minecraft mc=Minecraft.getInstance(); if(mc.level==null || mc.player==null) return;
      // A status message must carry all four fields; a missing one throws into the catch, which
      // clears armor, holding and aim.
      try{JsonObject d=JsonParser.parseString(raw).getAsJsonObject(); if(d.has("status")){armor=d.get("armor").getAsBoolean(); layers=d.get("layers").getAsInt(); mode=d.get("mode").getAsInt(); rebuilding=d.get("rebuilding").getAsBoolean(); return;}
      // An aim message closes any screen so the next click reaches mouse; an open message ends a
      // charge before the menu shows.
      if(d.has("aim")){aim=true; mc.gui.setScreen(null); return;} if(d.has("open")&&d.get("open").getAsBoolean()){holding=false; mc.gui.setScreen(new BlackKnightScreen(d));}}catch(RuntimeException invalid){armor=false;holding=false;aim=false;}
   }
   static void send(String action){BlackKnightNetwork.command("",action,"");}
   /**
    * Returns true when the click was consumed and canceled; with a screen open or no player it
    * does nothing.
    */
   public static boolean mouse(InputEvent.MouseButton.Pre e, String selected){Minecraft mc=Minecraft.getInstance(); if(mc.player==null||mc.gui.screen()!=null)return false;
      // While aiming, only the press (action 1) decides: right button casts, any other cancels;
      // the release is swallowed too.
      if(aim){if(e.getAction()==1){send(e.getButton()==1?"aim_cast":"cancel_aim"); aim=false;} e.setCanceled(true); return true;}
      if(e.getButton()==1&&(selected.equals("hanged_man_4_nine_souls")||selected.equals("hanged_man_4_corrupted_shadows"))) return false;
      if(!armor||e.getButton()>1) return false;
      if(e.getButton()==0&&e.getAction()==1) send("slash");
      else if(e.getButton()==1) { if(e.getAction()==1){ if(mc.options.keyShift.isDown()) send("mode"); else {holding=true; send("charge");}} else if(e.getAction()==0&&holding){holding=false; send("release");}}
      e.setCanceled(true); return true; }
   private static void tick(ClientTickEvent.Pre e){Minecraft mc=Minecraft.getInstance(); if(world!=mc.level){world=mc.level; aim=false; holding=false; armor=false;} if(mc.player==null)return;
      // ticks is never reset, so the first hold can follow charge in fewer than ten ticks; a
      // screen or lost focus aborts the charge.
      if(holding){if(mc.gui.screen()==null&&mc.isWindowActive()){if(++ticks%10==0) send("hold");} else {holding=false; send("cancel_charge");}}
      if(aim&&(mc.gui.screen()!=null||!mc.isWindowActive())){aim=false; send("cancel_aim");}
   }
   private static void hand(RenderHandEvent e){if(armor) e.setCanceled(true);}
   /**
    * Aim outranks rebuilding, which outranks layers: layers 2 while not rebuilding picks
    * lotm.blackknight.damaged, and 0 or any value outside 1 to 3 gives broken.
    */
   private static void hud(RenderGuiEvent.Post e){Minecraft mc=Minecraft.getInstance(); if(mc.gui.screen()!=null||!(armor||aim))return; GuiGraphicsExtractor g=e.getGuiGraphics(); String key=aim?"aim":rebuilding?"rebuilding":layers==3?"intact":layers==2?"damaged":layers==1?"fractured":"broken";
      g.fill(8,8,Math.min(g.guiWidth()-8,420),49,0xD0110E19); g.text(mc.font,Component.translatable("lotm.blackknight."+key),16,14,0xFFDCC9DE,false);
      if(armor) g.text(mc.font,Component.translatable("lotm.blackknight.controls",layers,Component.translatable("lotm.blackknight."+(mode==0?"flesh":"cull"))),16,29,0xFFD18A91,false);
   }
   private BlackKnightClient(){}
}
