/*
 * Runs the server side of the manipulator abilities: it opens menus, handles client menu commands,
 * starts a 20-tick preparation, and when that preparation ends it either applies a psychological
 * suggestion or implants a virtual persona into a host. It can also move a player's camera onto a
 * remote persona host for observation. A typical flow is cast or open creating a Menu, then
 * command actions changing that Menu, then prepare or the implant case storing a Preparation, then
 * tick finishing it once its deadline passes. All per-player state lives in four static weak maps.
 * After each change, a JSON snapshot is sent to the client.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class ManipulatorArts {
 /**
  * Pending cast held for 20 ticks; remote says whether access is checked through the persona slot
  * or by local sight, and epoch ties it to the player's state at the time it was started.
  */
 private record Preparation(UUID host,int slot,boolean remote,PsychologicalSuggestions.Order order,long until,long epoch,String skill){}
 /**
  * Active remote observation; origin is where the player stood when it began, and tick ends the
  * view if the player drifts from it.
  */
 private record Observation(LivingEntity host,int slot,Vec3 origin,long epoch){}
 /**
  * Menu state lives for 1200 ticks from creation, and command rejects it once expired or once the
  * player's epoch changes. host is null for the gallery. candidates and positions are filled by
  * snapshot and are the only values the candidate and position commands accept.
  */
 static final class Menu{final UUID host;final int slot;final long epoch,expires;final boolean remote;String kind;PsychologicalSuggestions.Order order;UUID conditionEntity;BlockPos conditionPoint;List<UUID> candidates=List.of();List<BlockPos> positions=List.of();Menu(ServerPlayer p,LivingEntity h,int slot,boolean remote,String kind){host=h==null?null:h.getUUID();this.slot=slot;this.remote=remote;this.kind=kind;epoch=PlayerService.state(p).epoch();expires=RevampSupport.now(p)+1200;}}
 /**
  * Maps are weak so they don't keep ServerPlayer objects alive; INPUT holds the earliest tick at
  * which the next menu command is accepted. remoteRange and pvp start at their defaults and may be
  * replaced by register.
  */
 private static final Map<ServerPlayer,Menu>MENUS=new WeakHashMap<>();private static final Map<ServerPlayer,Preparation>PREP=new WeakHashMap<>();private static final Map<ServerPlayer,Observation>VIEWS=new WeakHashMap<>();private static final Map<ServerPlayer,Long>INPUT=new WeakHashMap<>();private static final Identifier ROOT=Identifier.fromNamespaceAndPath("lotm","persona_observation");private static int remoteRange=256;private static boolean pvp=true;
 /**
  * A missing file leaves the defaults from getProperty. remoteRange is clamped, so 2000 becomes
  * 1024 and 10 becomes 24. A non-numeric remoteRange throws before pvp is read, so pvp stays true
  * in that case.
  */
 public static void register(IEventBus bus){bus.addListener(ManipulatorNetwork::register);NeoForge.EVENT_BUS.register(ManipulatorArts.class);NeoForge.EVENT_BUS.register(PsychologicalSuggestions.class);NeoForge.EVENT_BUS.register(MindDragon.class);var file=FMLPaths.CONFIGDIR.get().resolve("lotm-manipulator.properties");var props=new Properties();try{if(Files.exists(file))try(var in=Files.newInputStream(file)){props.load(in);}remoteRange=Math.clamp(Integer.parseInt(props.getProperty("remoteRange","256")),24,1024);pvp=Boolean.parseBoolean(props.getProperty("pvp","true"));}catch(IOException|NumberFormatException bad){System.err.println("LOTM Manipulator: invalid config, using bounded defaults");}}
 public static boolean pvpEnabled(){return pvp;}
 /**
  * Every condition must hold; an absent silence timestamp reads as 0, which never exceeds the
  * current tick.
  */
 public static boolean permitted(ServerPlayer p,String id){return RevampSupport.usable(p)&&ManipulatorAbilities.available(PlayerService.state(p)).contains(id)&&!RevampLaw.blocks(p,id)&&!RevampTransfers.blocked(p,id)&&!p.isSleeping()&&p.getPersistentData().getLongOr("lotm_spell_silence_until",0)<=RevampSupport.now(p)&&!InfectedControl.controlling(p)&&!PsychologicalSuggestions.inhibited(p);}
 public static void say(ServerPlayer p,String key,Object... args){p.sendSystemMessage(Component.translatable("lotm.manipulator."+key,args));}
 /**
  * busy covers only pending preparations, while active also counts observation, an active dragon
  * and any live suggestion.
  */
 public static boolean busy(ServerPlayer p){return PREP.containsKey(p)||MindDragon.preparing(p);}public static boolean active(ServerPlayer p){return busy(p)||VIEWS.containsKey(p)||MindDragon.active(p)||PsychologicalSuggestions.count(p)>0;}public static LivingEntity view(ServerPlayer p){var v=VIEWS.get(p);return v==null?null:v.host;}
 /**
  * Returns false only for ids outside this ability set; any refusal still returns true after a
  * message. The dragon id skips the permitted and busy checks here and is passed straight to
  * MindDragon. The looked-at target within 24 blocks becomes the menu host, with kind "suggest"
  * for the suggestion id and "implant" otherwise.
  */
 public static boolean cast(ServerPlayer p,String id){if(!ManipulatorAbilities.ids().contains(id))return false;if(id.equals("visionary_4_mind_dragon")){MindDragon.cast(p);return true;}if(!permitted(p,id)||busy(p)){say(p,"unavailable");return true;}if(id.equals("visionary_4_virtual_personas")&&p.isShiftKeyDown()){open(p);return true;}if(VIEWS.containsKey(p)){say(p,"return_first");return true;}var e=RevampSupport.looked(p,24);if(!PsychologicalSuggestions.eligible(p,e)){say(p,"aim_host");return true;}MENUS.put(p,new Menu(p,e,0,false,id.equals("visionary_4_psychological_suggestion")?"suggest":"implant"));send(p,true);return true;}
 /**
  * Personas open the gallery, an active dragon roars, and anything else falls back to cast,
  * including personas when not permitted.
  */
 public static boolean secondary(ServerPlayer p,String id){if(!ManipulatorAbilities.ids().contains(id))return false;if(id.equals("visionary_4_virtual_personas")&&permitted(p,id))open(p);else if(id.equals("visionary_4_mind_dragon")&&MindDragon.active(p))MindDragon.roar(p);else cast(p,id);return true;}
 public static void open(ServerPlayer p){if(!permitted(p,"visionary_4_virtual_personas"))return;MENUS.put(p,new Menu(p,null,0,false,"gallery"));send(p,true);}
 static VirtualPersonaArchive.Persona persona(ServerPlayer p,int slot)throws IOException{return VirtualPersonaArchive.get(p.level().getServer()).slot(p.getUUID(),slot);}
 /**
  * Online players are checked first, then every loaded level by UUID; null if the entity isn't
  * loaded anywhere.
  */
 static LivingEntity resolve(ServerPlayer p,UUID host){if(host==null)return null;var q=p.level().getServer().getPlayerList().getPlayer(host);if(q!=null)return q;for(var l:p.level().getServer().getAllLevels()){if(l.getEntity(host)instanceof LivingEntity v)return v;}return null;}
 /**
  * Distance is compared squared, so the default range of 256 allows up to 65536. The host must
  * still match the slot's stored host, share the player's level, sit in an entity-ticking chunk,
  * and have no anti-divination time left.
  */
 public static boolean remoteValid(ServerPlayer p,VirtualPersonaArchive.Persona row,LivingEntity host){return row!=null&&row.owner().equals(p.getUUID())&&row.host()!=null&&host!=null&&row.host().equals(host.getUUID())&&host.isAlive()&&!host.isRemoved()&&host.level()==p.level()&&p.level().hasChunkAt(host.blockPosition())&&p.level().isPositionEntityTicking(host.blockPosition())&&host.distanceToSqr(p)<=remoteRange*remoteRange&&WorldService.mayUse(p,host.blockPosition())&&host.getPersistentData().getLongOr("lotm_anti_divination_until",0)<=RevampSupport.now(p)&&PsychologicalSuggestions.eligible(p,host);}  
 /**
  * Remote preparations re-read the persona slot each time, so a slot changed during the 20 ticks
  * fails here; local ones need the host visible within 24 blocks.
  */
 private static boolean access(ServerPlayer p,Preparation prep,LivingEntity host)throws IOException{return prep.remote?remoteValid(p,persona(p,prep.slot),host):RevampSupport.visible(p,host,24);}
 public static void command(ServerPlayer p,ManipulatorNetwork.Command c){
  // These actions run before the throttle and permission check below, so return, cancel and dragon
  // controls are never delayed. Of the menu actions that follow, choose, confirm, candidate and
  // position are checked against the suggestion skill and all others against the personas skill.
  if(c.action().equals("return")){stopView(p);return;}if(c.action().equals("cancel")){PREP.remove(p);MENUS.remove(p);return;}if(c.action().equals("hold")){MindDragon.hold(p);return;}if(c.action().equals("release")){MindDragon.release(p);return;}if(c.action().equals("breath")){MindDragon.breath(p);return;}if(c.action().equals("roar")){MindDragon.roar(p);return;}if(c.action().equals("claw")){MindDragon.claw(p);return;}
  // menu actions are throttled to one every two ticks
  if(RevampSupport.now(p)<INPUT.getOrDefault(p,0L))return;INPUT.put(p,RevampSupport.now(p)+2);String skill=c.action().equals("choose")||c.action().equals("confirm")||c.action().equals("candidate")||c.action().equals("position")?"visionary_4_psychological_suggestion":"visionary_4_virtual_personas";if(!permitted(p,skill)||busy(p)){say(p,"unavailable");return;}try{if(c.action().equals("gallery")){open(p);return;}var menu=MENUS.get(p);if(menu==null||menu.expires<RevampSupport.now(p)||menu.epoch!=PlayerService.state(p).epoch()){say(p,"expired");return;}var archive=VirtualPersonaArchive.get(p.level().getServer());var row=persona(p,c.slot());switch(c.action()){
   // The argument is "appearance|name" split once, so "2|Ash" gives appearance 2 and name "Ash",
   // and any later '|' stays in the name. A non-numeric appearance throws NumberFormatException,
   // which is caught as IllegalArgumentException and reported as expired. 20 spirituality is spent
   // only if the archive returns a new row.
   case"create"->{if(!menu.kind.equals("gallery")||row!=null)return;var fields=c.argument().split("\\|",2);if(fields.length!=2)return;int appearance=Integer.parseInt(fields[0]);var name=fields[1].strip();if(name.isEmpty()||name.length()>40||appearance<0||appearance>3)return;var state=PlayerService.state(p);if(state.spirituality()<20){say(p,"resource");return;}if(archive.create(p.getUUID(),c.slot(),name,appearance)!=null)RevampSupport.spend(p,20);send(p,true);}
   // The slot must be free and past its ready time, the host must be seen and looked at, and no
   // other owned slot may already hold this host. Charging 25 happens before the Preparation is
   // stored. The archive itself is written only when tick finishes the cast.
   case"implant"->{var host=resolve(p,menu.host);if(!menu.kind.equals("implant")||row==null||row.host()!=null||row.readyAt()>RevampSupport.now(p)||!RevampSupport.visible(p,host,24)||RevampSupport.looked(p,24)!=host||!PsychologicalSuggestions.eligible(p,host)||archive.owned(p.getUUID()).stream().anyMatch(r->host.getUUID().equals(r.host())))return;if(PlayerService.channeling(p)||!ArcaneGeometry.charge(p,"visionary_4_virtual_personas",25))return;ManipulatorVisuals.link(p,host,row.appearance());PREP.put(p,new Preparation(host.getUUID(),c.slot(),false,null,RevampSupport.now(p)+20,PlayerService.state(p).epoch(),"visionary_4_virtual_personas"));CastingFocus.begin(p,20,0.3D);MENUS.remove(p);send(p,false);}
   // Recovery needs the host in local sight, so it cannot be done while observing. The row is
   // replaced with row.free(0), and the gallery is reopened to show the new status.
   case"recover"->{var host=row==null?null:resolve(p,row.host());if(VIEWS.containsKey(p)||row==null||row.host()==null||host==null||!RevampSupport.visible(p,host,24)||RevampSupport.looked(p,24)!=host){say(p,"recover_local");return;}archive.replace(row,row.free(0));ArcaneGeometry.particles(p,host.getEyePosition(),p.getEyePosition(),0xd8cee8);open(p);}
   // stopView runs first so an earlier view restores the camera before the new one starts. Root
   // and the chunk-source move keep the player in place while chunks load around the current
   // position. The camera packet then switches the client's view to the host.
   case"observe"->{var host=row==null?null:resolve(p,row.host());if(!remoteValid(p,row,host)||PlayerService.channeling(p)||MindDragon.active(p)){say(p,"unavailable");return;}stopView(p);VIEWS.put(p,new Observation(host,c.slot(),p.position(),PlayerService.state(p).epoch()));root(p,true);p.stopUsingItem();p.level().getChunkSource().move(p);p.connection.send(new ClientboundSetCameraPacket(host));MENUS.remove(p);send(p,false);}
   // Opens a remote suggestion menu bound to this slot's host, replacing the current menu.
   case"suggest"->{var host=row==null?null:resolve(p,row.host());if(!remoteValid(p,row,host)){say(p,"unavailable");return;}MENUS.put(p,new Menu(p,host,c.slot(),true,"suggest"));send(p,true);}
   // The argument is "ACTION:TRIGGER"; unknown names throw from valueOf and are reported as
   // expired. Only the five listed actions may use a trigger other than NOW. ENCOUNTER, AREA and
   // BELL need a condition step first. HESITATE or FORGET with NOW, ATTACKED or CAST need no
   // target, so they go straight to prepare.
   case"choose"->{if(!menu.kind.equals("suggest"))return;var choice=c.argument().split(":");if(choice.length!=2)return;var action=PsychologicalSuggestions.Action.valueOf(choice[0]);var trigger=PsychologicalSuggestions.Trigger.valueOf(choice[1]);var host=resolve(p,menu.host);if(host==null||!PsychologicalSuggestions.compatible(host,action)||(trigger!=PsychologicalSuggestions.Trigger.NOW&&!Set.of(PsychologicalSuggestions.Action.RETREAT,PsychologicalSuggestions.Action.HESITATE,PsychologicalSuggestions.Action.INVESTIGATE,PsychologicalSuggestions.Action.IGNORE,PsychologicalSuggestions.Action.ATTACK).contains(action)))return;menu.order=new PsychologicalSuggestions.Order(action,trigger,null,null);menu.kind=trigger==PsychologicalSuggestions.Trigger.ENCOUNTER||trigger==PsychologicalSuggestions.Trigger.AREA||trigger==PsychologicalSuggestions.Trigger.BELL?"condition":"aim";if((action==PsychologicalSuggestions.Action.HESITATE||action==PsychologicalSuggestions.Action.FORGET)&&(trigger==PsychologicalSuggestions.Trigger.NOW||trigger==PsychologicalSuggestions.Trigger.ATTACKED||trigger==PsychologicalSuggestions.Trigger.CAST))prepare(p,menu,menu.order); else send(p,true);}
   // Local menus only. "self" targets the caster; otherwise the target is whatever is looked at
   // within 32 blocks. The point is the block above the aimed floor, unless a BELL condition is
   // aimed directly at a bell, in which case the bell's own position is used.
   case"confirm"->{if(!Set.of("aim","condition").contains(menu.kind)||menu.order==null||menu.remote)return;var o=menu.order;var host=resolve(p,menu.host);if(!RevampSupport.visible(p,host,24))return;var target=c.argument().equals("self")?p:RevampSupport.looked(p,32);BlockPos point=ArcaneGeometry.floor(p,32);if(point!=null)point=point.above();if(menu.kind.equals("condition")&&o.trigger()==PsychologicalSuggestions.Trigger.BELL){var hit=ArcaneGeometry.block(p,p.getLookAngle(),32);if(hit.getType()==HitResult.Type.BLOCK&&p.level().getBlockState(hit.getBlockPos()).is(Blocks.BELL))point=hit.getBlockPos();}selection(p,menu,target==null?null:target.getUUID(),point);}
   // A malformed UUID throws IllegalArgumentException. Only ids offered in the last snapshot are
   // accepted.
   case"candidate"->{if(!menu.remote||!Set.of("aim","condition").contains(menu.kind)||menu.order==null)return;var id=UUID.fromString(c.argument());if(!menu.candidates.contains(id))return;selection(p,menu,id,null);}
   // The index points into the positions list built by the last snapshot; a non-numeric value
   // throws and is reported as expired.
   case"position"->{if(!menu.remote||!Set.of("aim","condition").contains(menu.kind)||menu.order==null)return;int index=Integer.parseInt(c.argument());if(index<0||index>=menu.positions.size())return;selection(p,menu,null,menu.positions.get(index));}
   default->{}
  }}catch(IOException ex){say(p,"storage");}catch(IllegalArgumentException malformed){say(p,"expired");}}
 /**
  * In the condition step, an ENCOUNTER entity or a trigger point must be within 32 blocks of the
  * host, since 1024 is 32 squared. The menu then moves to "aim". HESITATE and FORGET prepare at
  * once with no target, while other actions re-send the menu so a target can be chosen. In the aim
  * step, the chosen target and point are combined with the stored condition fields.
  */
 private static void selection(ServerPlayer p,Menu m,UUID other,BlockPos point)throws IOException{if(m.kind.equals("condition")){var h=resolve(p,m.host);if(h==null)return;if(m.order.trigger()==PsychologicalSuggestions.Trigger.ENCOUNTER){var entity=resolve(p,other);if(entity==null||entity==h||entity.distanceToSqr(h)>1024)return;m.conditionEntity=other;}else{if(point==null||!p.level().hasChunkAt(point)||!WorldService.mayUse(p,point)||h.distanceToSqr(Vec3.atCenterOf(point))>1024)return;if(m.order.trigger()==PsychologicalSuggestions.Trigger.BELL&&!p.level().getBlockState(point).is(Blocks.BELL))return;m.conditionPoint=point;}m.kind="aim";if(m.order.action()==PsychologicalSuggestions.Action.HESITATE||m.order.action()==PsychologicalSuggestions.Action.FORGET)prepare(p,m,new PsychologicalSuggestions.Order(m.order.action(),m.order.trigger(),null,null,m.conditionEntity,m.conditionPoint)); else send(p,true);}else prepare(p,m,new PsychologicalSuggestions.Order(m.order.action(),m.order.trigger(),other,point,m.conditionEntity,m.conditionPoint));}
 /**
  * A caster may hold at most three suggestions and each host only one. Immediate orders cost the
  * action's own cost and triggered ones cost 35; if charging fails, nothing is stored. Only local
  * casts draw the link visual.
  */
 private static void prepare(ServerPlayer p,Menu m,PsychologicalSuggestions.Order o)throws IOException{var host=resolve(p,m.host);var prep=new Preparation(m.host,m.slot,m.remote,o,RevampSupport.now(p)+20,PlayerService.state(p).epoch(),"visionary_4_psychological_suggestion");if(PlayerService.channeling(p)||host==null||!access(p,prep,host)||!PsychologicalSuggestions.validOrder(p,host,o)||PsychologicalSuggestions.count(p)>=3||PsychologicalSuggestions.has(host)){say(p,"invalid_order");return;}if(!ArcaneGeometry.charge(p,"visionary_4_psychological_suggestion",o.trigger()==PsychologicalSuggestions.Trigger.NOW?o.action().cost:35))return;if(!m.remote)ManipulatorVisuals.link(p,host,3);PREP.put(p,prep);CastingFocus.begin(p,20,0.3D);MENUS.remove(p);send(p,false);}
 /**
  * A pending cast is dropped whenever usability, acquisition, epoch, law, transfer or silence
  * checks fail mid-preparation. Once until is reached, the Preparation is removed before
  * resolving, so it runs only once. The implant branch repeats the slot checks because the slot
  * may have changed during the 20 ticks.
  */
 public static void tick(ServerPlayer p){ManipulatorVisuals.tick(p);MindDragon.tick(p);PsychologicalSuggestions.tick(p);var prep=PREP.get(p);if(prep!=null){if(!RevampSupport.usable(p)||!ManipulatorAbilities.acquired(PlayerService.state(p))||prep.epoch!=PlayerService.state(p).epoch()||RevampLaw.blocks(p,prep.skill)||RevampTransfers.blocked(p,prep.skill)||p.getPersistentData().getLongOr("lotm_spell_silence_until",0)>RevampSupport.now(p)){cancel(p);return;}if(RevampSupport.now(p)>=prep.until){PREP.remove(p);CastingFocus.clear(p);try{var host=resolve(p,prep.host);if(host==null||!access(p,prep,host)||!PsychologicalSuggestions.wins(p,host)){say(p,"resisted");return;}if(prep.skill.equals("visionary_4_psychological_suggestion")){if(!PsychologicalSuggestions.apply(p,host,prep.order))say(p,"resisted");}else{var archive=VirtualPersonaArchive.get(p.level().getServer());var row=persona(p,prep.slot);if(row==null||row.host()!=null||row.readyAt()>RevampSupport.now(p)||archive.owned(p.getUUID()).stream().anyMatch(r->host.getUUID().equals(r.host())))return;archive.replace(row,snapshotHost(row,host,RevampSupport.now(p)));ArcaneGeometry.particles(p,p.getEyePosition(),host.getEyePosition(),0xddd4ec);say(p,"implanted");}}catch(IOException ex){say(p,"storage");}}}
 // Moving more than 0.5 blocks from the origin (0.25 squared) ends the view. Every 20 ticks one
 // spirituality is spent, and running out stops observation. The chunk center is also refreshed
 // then, and the snapshot is re-sent with the menu left open if one exists.
 var view=VIEWS.get(p);if(view!=null){try{if(!RevampSupport.usable(p)||!ManipulatorAbilities.acquired(PlayerService.state(p))||view.epoch!=PlayerService.state(p).epoch()||!remoteValid(p,persona(p,view.slot),view.host)||p.position().distanceToSqr(view.origin)>0.25){stopView(p);return;}}catch(IOException ex){stopView(p);return;}p.setDeltaMovement(Vec3.ZERO);if(RevampSupport.now(p)%20==0){if(!RevampSupport.spend(p,1)){stopView(p);return;}p.level().getChunkSource().move(p);send(p,MENUS.containsKey(p));}}}
 /**
  * Builds a new row that keeps the slot's id, owner, slot, name and appearance and records the
  * host's UUID, dimension, name (cut to 80 characters), entity type id and position, stamped with
  * now.
  */
 static VirtualPersonaArchive.Persona snapshotHost(VirtualPersonaArchive.Persona r,LivingEntity h,long now){return new VirtualPersonaArchive.Persona(r.id(),r.owner(),r.slot(),r.name(),r.appearance(),h.getUUID(),h.level().dimension().identifier().toString(),shortText(h.getName().getString(),80),BuiltInRegistries.ENTITY_TYPE.getKey(h.getType()).toString(),h.getX(),h.getY(),h.getZ(),now,0);}
 /**
  * A 100-character name keeps its first 80 characters; shorter names are returned whole.
  */
 private static String shortText(String value,int max){return value.substring(0,Math.min(value.length(),max));}
 /**
  * Covers slots 0 to 12. A valid slot whose host was last recorded at least 20 ticks ago is
  * rewritten in the archive, so building a snapshot can save data. Status is free or recovering
  * when there is no host, and implanted or suspended depending on remote validity. Path, sequence
  * and health are revealed only when suggestion strength beats the host's resistance; distance is
  * -1 for hosts in another level.
  */
 static JsonObject snapshot(ServerPlayer p,boolean open)throws IOException{var out=new JsonObject();out.addProperty("open",open);out.addProperty("observing",view(p)!=null);out.addProperty("dragon",MindDragon.active(p));if(view(p)!=null){out.addProperty("entity",view(p).getId());out.addProperty("uuid",view(p).getUUID().toString());}var menu=MENUS.get(p);out.addProperty("kind",menu==null?"gallery":menu.kind);out.addProperty("remote",menu!=null&&menu.remote);if(menu!=null&&menu.order!=null){out.addProperty("action",menu.order.action().name());out.addProperty("trigger",menu.order.trigger().name());}out.addProperty("range",remoteRange);var personas=new JsonArray();var archive=VirtualPersonaArchive.get(p.level().getServer());for(int slot=0;slot<13;slot++){var r=archive.slot(p.getUUID(),slot);var node=new JsonObject();node.addProperty("slot",slot);if(r!=null){var host=resolve(p,r.host());boolean fresh=remoteValid(p,r,host);if(host!=null&&host.isAlive()&&!host.isRemoved()&&r.host()!=null&&fresh&&RevampSupport.now(p)-r.seen()>=20){var refreshed=snapshotHost(r,host,RevampSupport.now(p));archive.replace(r,refreshed);r=refreshed;}node.addProperty("name",r.name());node.addProperty("appearance",r.appearance());node.addProperty("status",r.host()==null?(r.readyAt()>RevampSupport.now(p)?"recovering":"free"):(fresh?"implanted":"suspended"));node.addProperty("ticks",Math.max(0,r.readyAt()-RevampSupport.now(p)));node.addProperty("host",r.label());node.addProperty("species",r.species());node.addProperty("dimension",r.dimension());node.addProperty("position",Math.round(r.x())+", "+Math.round(r.y())+", "+Math.round(r.z()));node.addProperty("available",fresh);node.addProperty("distance",host!=null&&host.level()==p.level()?Math.round(p.distanceTo(host)):-1);if(fresh){boolean known=PsychologicalSuggestions.strength(p)>PsychologicalSuggestions.resistance(p,host);var state=host instanceof ServerPlayer ally?PlayerService.state(ally).currentSequence():null;String path=state!=null?state.pathwayId():(host instanceof Mob mob&&Catalog.INSTANCE.pathway(BeyonderActors.pathway(mob))!=null?BeyonderActors.pathway(mob):"none");node.addProperty("path",known?path:"unknown");node.addProperty("sequence",known?PsychologicalSuggestions.rank(host):0);node.addProperty("health",known?Math.round(host.getHealth()):-1);}}
 // Resistance shows "?" while anti-divination is active. Remote aim and condition menus list up to
 // 16 living entities within 24 blocks that the host can see, plus floor points 6 blocks out on
 // each axis. A BELL condition replaces those points with up to 16 bells in a 25 by 9 by 25 box.
 // Both lists are stored on the menu so later commands can only pick from what was shown.
 personas.add(node);}out.add("personas",personas);if(menu!=null&&menu.host!=null){var host=resolve(p,menu.host);if(host!=null){out.addProperty("target",host.getName().getString());out.addProperty("species",BuiltInRegistries.ENTITY_TYPE.getKey(host.getType()).toString());out.addProperty("resistance",host.getPersistentData().getLongOr("lotm_anti_divination_until",0)>RevampSupport.now(p)?"?":Integer.toString(PsychologicalSuggestions.resistance(p,host)));JsonArray actions=new JsonArray();for(var action:PsychologicalSuggestions.Action.values())if(PsychologicalSuggestions.compatible(host,action))actions.add(action.name());out.add("actions",actions);if(Set.of("aim","condition").contains(menu.kind)&&menu.remote){var candidates=new JsonArray();var ids=new ArrayList<UUID>();for(var entity:p.level().getEntitiesOfClass(LivingEntity.class,host.getBoundingBox().inflate(24),e->e!=host&&e.isAlive()&&host.hasLineOfSight(e)&&WorldService.mayUse(p,e.blockPosition())).stream().limit(16).toList()){var node=new JsonObject();node.addProperty("id",entity.getUUID().toString());node.addProperty("name",entity.getName().getString());candidates.add(node);ids.add(entity.getUUID());}menu.candidates=List.copyOf(ids);out.add("candidates",candidates);var positions=new JsonArray();var points=new ArrayList<BlockPos>();for(int[] delta:new int[][]{{6,0},{-6,0},{0,6},{0,-6}}){var floor=host.blockPosition().offset(delta[0],0,delta[1]);if(ArcaneGeometry.floor(p,floor.below())&&ArcaneGeometry.line(p,host.getEyePosition(),Vec3.atCenterOf(floor))){points.add(floor);positions.add(floor.getX()+", "+floor.getY()+", "+floor.getZ());}}if(menu.kind.equals("condition")&&menu.order.trigger()==PsychologicalSuggestions.Trigger.BELL){points.clear();positions=new JsonArray();for(var point:BlockPos.betweenClosed(host.blockPosition().offset(-12,-4,-12),host.blockPosition().offset(12,4,12))){if(points.size()>=16)break;if(p.level().hasChunkAt(point)&&p.level().getBlockState(point).is(Blocks.BELL)&&ArcaneGeometry.line(p,host.getEyePosition(),Vec3.atCenterOf(point).add(0,.5,0))){points.add(point.immutable());positions.add(point.getX()+", "+point.getY()+", "+point.getZ());}}}menu.positions=List.copyOf(points);out.add("positions",positions);}}}
 return out;}
 /**
  * Storage failures while building the snapshot become a chat message instead of a packet.
  */
 static void send(ServerPlayer p,boolean open){try{ManipulatorNetwork.send(p,snapshot(p,open).toString());}catch(IOException ex){say(p,"storage");}}
 /**
  * ADD_MULTIPLIED_TOTAL with -1.0 multiplies movement speed by zero. The old modifier is always
  * removed first so it is never added twice under the same id.
  */
 private static void root(ServerPlayer p,boolean on){var a=p.getAttribute(Attributes.MOVEMENT_SPEED);if(a!=null){a.removeModifier(ROOT);if(on)a.addTransientModifier(new AttributeModifier(ROOT,-1.0D,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));}}
 /**
  * Does nothing when not observing; otherwise it unroots the player, recenters chunk loading and
  * points the camera back at the player.
  */
 public static void stopView(ServerPlayer p){if(VIEWS.remove(p)==null)return;root(p,false);p.level().getChunkSource().move(p);p.connection.send(new ClientboundSetCameraPacket(p));send(p,false);}
 /**
  * cancel ends only pending or viewing work; clear also drops suggestions, the dragon, the open
  * menu and the input throttle.
  */
 public static void cancel(ServerPlayer p){ManipulatorVisuals.clear(p);PREP.remove(p);CastingFocus.clear(p);stopView(p);MindDragon.cancelPreparation(p);}public static void clear(ServerPlayer p){cancel(p);MindDragon.clear(p);PsychologicalSuggestions.clear(p);MENUS.remove(p);INPUT.remove(p);}
 /**
  * Any real health loss interrupts preparation and observation.
  */
 @SubscribeEvent public static void hurt(LivingDamageEvent.Post e){if(e.getHealthDamage()>0F&&e.getEntity()instanceof ServerPlayer p)cancel(p);}
 /**
  * Lowest priority, together with the canceled check, means only deaths that actually happen mark
  * persona hosts; the time recorded is overworld game time.
  */
 @SubscribeEvent(priority=EventPriority.LOWEST)public static void death(LivingDeathEvent e){if(!e.isCanceled()&&e.getEntity().level()instanceof ServerLevel l){try{VirtualPersonaArchive.get(l.getServer()).hostDied(e.getEntity().getUUID(),l.getServer().overworld().getGameTime());}catch(IOException ex){System.err.println("LOTM persona host death could not be saved: "+ex.getMessage());}if(e.getEntity()instanceof ServerPlayer p)clear(p);}}
 @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity()instanceof ServerPlayer p)clear(p);}
 /**
  * Strips any leftover root modifier before play resumes.
  */
 @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity()instanceof ServerPlayer p){root(p,false);MindDragon.recoverFlight(p);}}
 /**
  * Iterates over a copy of the player list while clearing each player.
  */
 @SubscribeEvent public static void stopping(ServerStoppingEvent e){for(var p:List.copyOf(e.getServer().getPlayerList().getPlayers()))clear(p);}
 /**
  * The static maps outlive a server instance, so they are emptied here along with the archive.
  */
 @SubscribeEvent public static void stopped(ServerStoppedEvent e){PREP.clear();MENUS.clear();VIEWS.clear();INPUT.clear();VirtualPersonaArchive.unload(e.getServer());}
 /**
  * While observing, attacks, item use, block and entity interaction, and block breaking are all
  * canceled.
  */
 @SubscribeEvent public static void attack(AttackEntityEvent e){if(e.getEntity()instanceof ServerPlayer p&&view(p)!=null)e.setCanceled(true);}@SubscribeEvent public static void use(PlayerInteractEvent.RightClickItem e){if(e.getEntity()instanceof ServerPlayer p&&view(p)!=null)e.setCanceled(true);}@SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock e){if(e.getEntity()instanceof ServerPlayer p&&view(p)!=null)e.setCanceled(true);}@SubscribeEvent public static void entity(PlayerInteractEvent.EntityInteract e){if(e.getEntity()instanceof ServerPlayer p&&view(p)!=null)e.setCanceled(true);}@SubscribeEvent public static void mine(BreakBlockEvent e){if(e.getPlayer()instanceof ServerPlayer p&&view(p)!=null)e.setCanceled(true);}
 private ManipulatorArts(){}
}
