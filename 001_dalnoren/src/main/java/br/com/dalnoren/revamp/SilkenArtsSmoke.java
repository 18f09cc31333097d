/*
 * Runs a server-side acceptance pass over the five Silk and affliction modules inside one
 * SeaFixture, and returns the fixture's check count. Each scenario calls WitchArtsSmoke.ready with
 * a rank and a module id, then sets up world state, casts through the fixture or
 * PlayerService.action, and advances ticks before asserting with f.ck or f.near. Many assertions
 * read state from WitchArtsSmoke.silk(f). The private anchor helper posts a RightClickBlock event
 * on the NeoForge bus, with a hit point half a block from the block centre toward the clicked
 * face, so anchoring goes through the ordinary interaction event. Scenarios share the probe p,
 * zombie z, blocks left and right, and the local sp, so their order matters.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Server acceptance for the Silk Arts: real geometry, hostiles and surfaces. */
public final class SilkenArtsSmoke{private static void anchor(ServerPlayer p,BlockPos pos,Direction face){NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p,InteractionHand.MAIN_HAND,pos,new BlockHitResult(Vec3.atCenterOf(pos).add(face.getUnitVec3().scale(.5D)),face,pos,false)));}
 /**
  * Try-with-resources closes the fixture whether run returns normally or throws; p is the caster
  * for every scenario below.
  */
 public static int run(MinecraftServer server)throws Exception{try(SeaFixture f=new SeaFixture(server,18304)){SeaFixture.Probe p=f.p;
 // The check expects exactly five ids; adding or removing a module changes this count.
 f.ck(SilkenArts.ids().size()==5,"five Silk/affliction modules");
 // Gates each module by rank: it must be acquired at its own Demoness sequence but not at sequence
 // plus one, so a sequence-6 module passes at Demoness 6 and fails at 7. It must also fail for
 // Fool 5.
 for(String id:SilkenArts.ids()){RevampModules.Definition a=RevampModules.get(id);f.ck(RevampModules.acquired(CharacterState.adminSequence("demoness",a.sequence()),id),"rank acquired "+id);f.ck(!RevampModules.acquired(CharacterState.adminSequence("demoness",a.sequence()+1),id),"early rank denied "+id);f.ck(!RevampModules.acquired(CharacterState.adminSequence("fool",5),id),"other path denied "+id);}

 // The two stone anchors are six blocks apart, at west 3 and east 3, both four blocks south. The
 // first anchor must leave f.sp() unchanged, and the second must commit exactly one span and lower
 // it by 8.
 WitchArtsSmoke.ready(f,6,"revamp_demonia_fios");BlockPos left=f.base.west(3).south(4),right=f.base.east(3).south(4);f.l.setBlock(left,Blocks.STONE.defaultBlockState(),2);f.l.setBlock(right,Blocks.STONE.defaultBlockState(),2);double sp=f.sp();f.cast();anchor(p,left,Direction.EAST);f.near(f.sp(),sp,"first actual surface anchor is free");anchor(p,right,Direction.WEST);f.ck(SurfaceThreads.count(p)==1,"real anchored span committed by native block interactions");f.near(f.sp(),sp-8,"current surface weave setup cost");f.ck(ArcaneGeometry.count(p,Items.STRING)==0,"spiritual thread is conjured without inventory string");
 // Clearing the runtime must leave the count at 1, so the span has to be rebuilt from persisted
 // state. Removing the left block drops the count to 0 within 4 ticks, and the modifier must be
 // gone 31 ticks later. The right block is cleared so later scenarios start without anchors.
 Zombie z=f.zombie(0,4);f.ticks(4);Identifier restraint=Identifier.fromNamespaceAndPath("lotm","surface_thread_bind");f.ck(z.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(restraint),"actual span intersection applies finite movement restraint");SurfaceThreads.clear(p);f.ck(SurfaceThreads.count(p)==1,"physical span persists through runtime reconstruction");f.l.setBlock(left,Blocks.AIR.defaultBlockState(),2);f.ticks(4);f.ck(SurfaceThreads.count(p)==0,"destroyed anchor releases span");f.ticks(31);f.ck(!z.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(restraint),"owned restraint expires without speed leak");f.l.setBlock(right,Blocks.AIR.defaultBlockState(),2);

 // Reuses zombie z, set to target p, and aims at its eyes. After 16 ticks the charm costs 15 and
 // the target is null. Thirty more ticks must restore p as target, while lotm_charm_immune stays
 // above the current game time.
 WitchArtsSmoke.ready(f,6,"revamp_demonia_encanto");z.snapTo(f.at.add(0,0,5));z.setTarget(p);f.aim(z.getEyePosition());sp=f.sp();f.cast();f.ticks(16);f.near(f.sp(),sp-15,"charm origin cost");f.ck(z.getTarget()==null,"ordinary hostile temporarily loses native attention");f.ticks(30);f.ck(z.getTarget()==p,"unassigned prior target restores at bounded end");f.ck(z.getPersistentData().getLongOr("lotm_charm_immune",0L)>f.clock.getGameTime(),"target immunity survives end");

 // Six points of mob damage come first so the cocoon has a wound to heal. After the cast, 40 ticks
 // must heal exactly 4. By 106 ticks after the cast the cocoon must be open, with health
 // unchanged, so the heal is one-time.
 WitchArtsSmoke.ready(f,6,"revamp_demonia_casulo");z.snapTo(f.at.add(0,0,3));WitchArtsSmoke.unhurt(p);float start=p.getHealth();p.hurtServer(f.l,f.l.damageSources().mobAttack(z),6);f.near(start-p.getHealth(),6,"real hostile wound establishes healing credit");float hurt=p.getHealth();sp=f.sp();f.cast();f.ticks(16);f.near(f.sp(),sp-22.5,"cocoon entry payment");f.ck(SilkenArts.closed(p),"native cocoon closes");f.ticks(40);f.near(p.getHealth(),hurt+4,"intact shell heals at most recorded four HP");f.ticks(50);f.ck(!SilkenArts.closed(p),"cocoon maximum four-second duration");f.near(p.getHealth(),hurt+4,"no repeated free heal");
 // After a 3-point hit inside the shell, health must not drop and integrity must read 7. That hit
 // also cancels the later heal. A cancel_cast action must open the cocoon.
 WitchArtsSmoke.ready(f,6,"revamp_demonia_casulo");z.snapTo(f.at.add(0,0,3));WitchArtsSmoke.unhurt(p);p.hurtServer(f.l,f.l.damageSources().mobAttack(z),4);f.cast();f.ticks(16);WitchArtsSmoke.unhurt(p);hurt=p.getHealth();p.hurtServer(f.l,f.l.damageSources().mobAttack(z),3);f.near(p.getHealth(),hurt,"shell absorbs within real integrity budget");f.near(WitchArtsSmoke.silk(f).get("integrity").getAsDouble(),7,"actual shell budget consumed");f.ticks(40);f.near(p.getHealth(),hurt,"any hostile contact forfeits intact-shell healing");PlayerService.action(p,new LotmNetwork.Action("cancel_cast","",0));f.ck(!SilkenArts.closed(p),"Backspace opens defence freely");

 // Activation costs 22.4 and yields three strands. A second cast strikes z and spends one. After
 // f.aux(), an 8-point hit costs only 6 HP, so one strand absorbs 2, and 121 idle ticks must leave
 // zero strands.
 WitchArtsSmoke.ready(f,5,"revamp_demonia_cabelos");z.snapTo(f.at.add(0,0,2));f.aim(z.getEyePosition());sp=f.sp();f.cast();f.ticks(8);f.near(f.sp(),sp-22.4,"braid activation price");f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt()==3,"three visible bounded braids");float hp=z.getHealth();f.cast();f.ck(z.getHealth()<hp,"hair arc causes actual physical contact");f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt()==2,"arc consumes one strand");f.aux();WitchArtsSmoke.unhurt(p);hp=p.getHealth();p.hurtServer(f.l,f.l.damageSources().mobAttack(z),8);f.near(hp-p.getHealth(),6,"one braid diverts bounded two HP");f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt()==1,"defensive contact spends strand");f.ticks(121);f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt()==0,"hair does not regenerate limitless contacts");

 // The spider has no AI and 100 HP, so affliction damage shows as a small drop.
 // WitchArtsSmoke.unhurt runs before each of the 110 ticks, and the test expects health to end
 // within [94, 100).
 WitchArtsSmoke.ready(f,5,"revamp_demonia_aflicao");Spider spider=EntityTypes.SPIDER.create(f.l,EntitySpawnReason.COMMAND);f.ck(spider!=null,"native physiological hostile");spider.snapTo(f.at.add(0,0,4));spider.setNoAi(true);spider.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);spider.setHealth(100);f.l.addFreshEntity(spider);f.actors.add(spider);f.area.ensureVisible();f.ground(f.base.south(4).below());sp=f.sp();f.cast();f.ticks(16);f.near(f.sp(),sp-38.4,"fixed affliction source cost");f.ck(WitchArtsSmoke.silk(f).get("cloud").getAsBoolean(),"source is fixed in actual observed world");for(int i=0;i<110;i++){WitchArtsSmoke.unhurt(spider);f.ticks(1);}f.ck(WitchArtsSmoke.silk(f).get("exposed").getAsInt()>=1,"physical exposure tracked by source");f.ck(spider.getHealth()<100&&spider.getHealth()>=94,"finite stage-three budget at most six base HP");
 // Purification is advanced by stepping RevampRuntime.tick for the purifier on each of 24 ticks.
 // Exposure must clear with spider health unchanged and a lotm_witch_purified timestamp set.
 // f.shift() then withdraws the cloud, and 241 ticks later no exposure may remain.
 f.ck(!WitchArts.harmful(spider,6),"weaker purifier cannot erase Sequence five source");SeaFixture.Probe purifier=WitchArtsSmoke.other(f,"sun",5,2,2);CharacterState pc=PlayerService.state(purifier);f.ck(pc.bind(0,0,"revamp_sol_purificacao").allowed(),"solar purifier can bind its real ability");PlayerService.save(purifier,pc);purifier.lookAt(EntityAnchorArgument.Anchor.EYES,spider.getEyePosition());float beforePurification=spider.getHealth();PlayerService.action(purifier,new LotmNetwork.Action("cast","",0));for(int i=0;i<24;i++){f.ticks(1);RevampRuntime.tick(purifier);}f.ck(!WitchArts.harmful(spider,5),"native Sun purification actually clears Demoness exposure");f.near(spider.getHealth(),beforePurification,"purification does not substitute an attack for cleansing");RevampRuntime.clear(purifier);f.ck(spider.getPersistentData().getLongOr("lotm_witch_purified",0L)>f.clock.getGameTime(),"purification grants finite reinfection protection");f.shift();f.ck(!WitchArtsSmoke.silk(f).get("cloud").getAsBoolean(),"free withdrawal removes physical source");f.ticks(241);f.ck(WitchArtsSmoke.silk(f).get("exposed").getAsInt()==0,"no offline or indefinite disease propagation");
 // PvP is enabled on both players so the shears interaction counts as hostile. One braid must be
 // cut for exactly 1 HP of damage, and p.pvp is reset afterwards.
 WitchArtsSmoke.ready(f,5,"revamp_demonia_cabelos");f.cast();f.ticks(8);SeaFixture.Probe cutter=WitchArtsSmoke.other(f,"tyrant",9,1,0);p.pvp=true;cutter.pvp=true;cutter.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.SHEARS));WitchArtsSmoke.unhurt(p);float cutHealth=p.getHealth();NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(cutter,InteractionHand.MAIN_HAND,p,p.position()));f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt()==2,"hostile shears counter physically removes one braid");f.near(cutHealth-p.getHealth(),1,"cut braid returns only one bounded HP of pain");p.pvp=false;

 // Forty ticks in the cloud must arm lotm_witch_cough on q. q's cast is then reported as deferred.
 // For 7 ticks spirituality stays unchanged and channeling has not started, and channeling must
 // begin on the eighth tick.
 WitchArtsSmoke.ready(f,5,"revamp_demonia_aflicao");p.pvp=true;SeaFixture.Probe q=WitchArtsSmoke.other(f,"sun",9,0,4);q.pvp=true;CharacterState qc=PlayerService.state(q);f.ck(qc.bind(0,0,"revamp_sol_hino").allowed(),"victim has real hotbar power");PlayerService.save(q,qc);f.aux();f.ground(f.base.south(4).below());f.cast();f.ticks(40);f.ck(q.getPersistentData().getLongOr("lotm_witch_cough",0L)>f.clock.getGameTime(),"real concentration exposure arms one cough");double qs=PlayerService.state(q).spirituality();PlayerService.action(q,new LotmNetwork.Action("cast","",0));JsonObject queue=new JsonObject();SilkenArts.snapshot(q,queue);f.ck(queue.getAsJsonObject("silk").get("deferred").getAsBoolean(),"native hotbar input deferred once by cough");for(int i=0;i<7;i++){f.ticks(1);RevampRuntime.tick(q);}f.near(PlayerService.state(q).spirituality(),qs,"deferred cast pays nothing before release");f.ck(!PlayerService.channeling(q),"deferred cast has not started early");f.ticks(1);RevampRuntime.tick(q);f.ck(PlayerService.channeling(q),"same authenticated hotbar cast starts after eight ticks");RevampRuntime.clear(q);p.pvp=false;

 // Re-places both stones cleared earlier and gives p one string in slot 1. The permission lambda
 // denies only the right block, so no span commits, no cost is paid and the string stays.
 // Permission is then reset to allow every position.
 WitchArtsSmoke.ready(f,6,"revamp_demonia_fios");p.getInventory().setItem(1,new ItemStack(Items.STRING));f.l.setBlock(left,Blocks.STONE.defaultBlockState(),2);f.l.setBlock(right,Blocks.STONE.defaultBlockState(),2);sp=f.sp();f.cast();anchor(p,left,Direction.EAST);WorldService.setUsePermission((who,pos)->!pos.equals(right));anchor(p,right,Direction.WEST);f.ck(SurfaceThreads.count(p)==0,"protected second anchor cannot commit");f.near(f.sp(),sp,"invalid geometry pays no SP");f.ck(ArcaneGeometry.count(p,Items.STRING)==1,"invalid geometry preserves physical material");WorldService.setUsePermission((who,pos)->true);
 // Reports under the name silken-arts with 5 and returns the accumulated check count to the
 // caller.
 WitchArtsSmoke.report(f,"silken-arts",5);return f.checks;}}
 /**
  * The private constructor keeps the class from being instantiated, since it is used only through
  * run.
  */
 private SilkenArtsSmoke(){}}
