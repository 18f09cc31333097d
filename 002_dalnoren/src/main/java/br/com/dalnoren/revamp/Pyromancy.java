/*
 * Runs the server side of five fire abilities: cast and secondary take input, hold and release
 * drive the charged attack, and tick advances every timed effect for one player. Per-player State
 * keeps mode, heat, charge, reserve, whip, dash, volley and marks. Launched Snowball shots and
 * PyreActor flame entities sit in UUID-keyed maps that record their owner. Event handlers resolve
 * shot impacts, let attacks break flame actors, drop these entities when loaded from disk, and
 * adjust or cancel on damage. Charge auto-release, shot ageing and flame movement happen only in
 * tick, so it must run every tick for every player.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class Pyromancy {
	/**
	 * The five ability ids handled here; cast and secondary return at once for any other id, and
	 * incoming zeroes self-inflicted damage tagged with any of them.
	 */
	private static final Set<String> IDS = Set.of("revamp_sacerdote_vermelho_piromancia",
			"revamp_sacerdote_vermelho_comprimir", "revamp_sacerdote_vermelho_fogo_corpo",
			"revamp_sacerdote_vermelho_corpo_chamas", "revamp_sacerdote_vermelho_salva");
	/**
	 * start and aim are fixed when the charge begins; heartbeat is refreshed by hold, and tick
	 * cancels the charge once it is more than 20 ticks stale.
	 */
	private record Charge(long start, long heartbeat, Vec3 aim) {}
	/**
	 * A finished compressed charge kept for later: damage is what the orb will deal, paid is the
	 * cost already charged (credited against salva), until is the expiry tick.
	 */
	private record Reserve(UUID token, float damage, double paid, long until) {}
	/**
	 * Whip sweep from one cast; hits collects struck UUIDs so each entity is hit once and at most
	 * three are hit per sweep.
	 */
	private record Whip(Vec3 aim, long until, Set<UUID> hits) {}
	/**
	 * Pending ride on an own shot: the shot UUID, the fixed dash direction and the tick at which
	 * tick starts the dash.
	 */
	private record Travel(UUID shot, Vec3 aim, long until) {}
	/**
	 * Salvo progress: index of the next shot, tick it is due, and a struck set handed to every
	 * shot of the volley so they share one hit record.
	 */
	private record Volley(List<Vec3> points, int index, long next, UUID token, Set<UUID> struck) {}
	/**
	 * Mutable per-player state; mode is kept in 0..2 and heat in 0..100, and world is the level
	 * the state was built in.
	 */
	private static final class State {
		final RevampRuntime.Context context; final Object world; int mode; double heat; long last;
		/**
		 * moving and remaining describe the active dash (direction and blocks left); recovery is
		 * the tick until which busy still reports true.
		 */
		Charge charge; Reserve reserve; Whip whip; Travel travel; Vec3 moving; double remaining; long recovery; Volley volley;
		/**
		 * Target points for the salvo, at most three, valid until marksUntil.
		 */
		final List<Vec3> marks = new ArrayList<>(); long marksUntil;
		// Stored heat only carries over while the context epoch is unchanged.
		State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); world = p.level();
			mode = Math.clamp(p.getPersistentData().getIntOr("lotm_pyre_mode", 0), 0, 2);
			CompoundTag t = p.getPersistentData().getCompoundOrEmpty("lotm_pyre_heat"); double h = t.getDoubleOr("value",0);
			heat = t.getLongOr("epoch",-1)==context.epoch()&&Double.isFinite(h)?Math.clamp(h,0,100):0; last=RevampSupport.now(p); }
	}
	private static final class Shot {
		/**
		 * Each shot lives at most 80 ticks; last and distance accumulate the path flown so range
		 * can be capped at 20 blocks for piromancia shots and 24 for the others.
		 */
		final ServerPlayer owner; final RevampRuntime.Context context; final Snowball body; final String id; final int kind; final float damage; final long until; final Set<UUID> hit; Vec3 last; double distance;
		Shot(ServerPlayer p, Snowball shot, String id, int kind, float damage, Set<UUID> hit) { owner=p; context=RevampRuntime.Context.capture(p); body=shot; this.id=id; this.kind=kind; this.damage=damage; this.hit=hit; until=RevampSupport.now(p)+80; last=shot.position(); }
	}
	private static final class Flame {
		/**
		 * floor is null for a moving flame (120-tick life, steering toward point or target) and
		 * set for a seeded flame that stays above that block (600-tick life).
		 */
		final ServerPlayer owner; final RevampRuntime.Context context; final PyreActor body; final long until; final BlockPos floor; Vec3 point, last; final UUID target; double travelled;
		Flame(ServerPlayer p, PyreActor body, BlockPos floor, Vec3 point, UUID target) { owner=p; context=RevampRuntime.Context.capture(p); this.body=body; this.floor=floor; this.point=point; this.target=target; last=body.position(); until=RevampSupport.now(p)+(floor==null?120:600); }
	}
	/**
	 * Keyed by player object; state replaces stale entries, and clear removes them explicitly.
	 */
	private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
	/**
	 * Insertion-ordered, so lookups that take the first match (ownShot, ignite) pick the oldest
	 * entry; loops that may discard iterate over a copy.
	 */
	private static final Map<UUID, Shot> SHOTS = new LinkedHashMap<>();
	private static final Map<UUID, Flame> FLAMES = new LinkedHashMap<>();

	public static Set<String> ids() { return IDS; }
	public static void register() { NeoForge.EVENT_BUS.register(Pyromancy.class); }
	public static ItemStack visual(String kind) { ItemStack s = new ItemStack(Items.BLAZE_ROD); s.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm","pyre_"+kind)); return s; }
	/**
	 * A state built under an invalid context or in another level is thrown away along with all the
	 * player's shots and flames, then rebuilt, which restores heat only if the epoch still
	 * matches.
	 */
	private static State state(ServerPlayer p) { State s=STATES.get(p); if(s!=null&&(!s.context.valid(p)||s.world!=p.level())) { clear(p); s=null; } if(s==null) { s=new State(p); STATES.put(p,s); } return s; }
	/**
	 * True while any timed action runs or the post-dash recovery has not elapsed; a held reserve
	 * alone does not count.
	 */
	public static boolean busy(ServerPlayer p) { State s=STATES.get(p); return s!=null&&(s.charge!=null||s.travel!=null||s.remaining>0||s.recovery>RevampSupport.now(p)||s.whip!=null||s.volley!=null); }
	/**
	 * busy, plus a held reserve or any live owned shot or flame.
	 */
	public static boolean sustained(ServerPlayer p) { State s=STATES.get(p); return busy(p)||s!=null&&s.reserve!=null||FLAMES.values().stream().anyMatch(f->f.owner==p)||SHOTS.values().stream().anyMatch(f->f.owner==p); }
	public static void say(ServerPlayer p,String key,Object... args){p.sendSystemMessage(Component.translatable("lotm.pyre."+key,args));}
	private static boolean hostile(ServerPlayer p,LivingEntity e,double range){return MartialPowers.enemy(p,e)&&RevampSupport.visible(p,e,range);}
	/**
	 * The larger remaining cooldown of comprimir and salva; a new compression may only start when
	 * both are zero.
	 */
	private static long shared(ServerPlayer p){CharacterState c=PlayerService.state(p);return Math.max(c.cooldownRemaining("revamp_sacerdote_vermelho_comprimir",RevampSupport.now(p)),c.cooldownRemaining("revamp_sacerdote_vermelho_salva",RevampSupport.now(p)));}
	/**
	 * Pushes both shared cooldowns to now + ticks, but only for the abilities the player has
	 * acquired.
	 */
	private static void lock(ServerPlayer p,int ticks){CharacterState c=PlayerService.state(p);for(String id:List.of("revamp_sacerdote_vermelho_comprimir","revamp_sacerdote_vermelho_salva"))if(RevampModules.acquired(c,id))c.extendCooldown(id,RevampSupport.now(p)+ticks);PlayerService.save(p,c);}
	/**
	 * Clamps heat to 0..100 and writes it with the current epoch, which is what the State
	 * constructor compares on rebuild.
	 */
	private static void heat(ServerPlayer p,State s,double gain){s.heat=Math.clamp(s.heat+gain,0,100);CompoundTag t=new CompoundTag();t.putLong("epoch",s.context.epoch());t.putDouble("value",s.heat);p.getPersistentData().put("lotm_pyre_heat",t);}
	// At most six live shots per player.
	private static boolean room(ServerPlayer p,int n){return SHOTS.values().stream().filter(s->s.owner==p).count()+n<=6;}

	/**
	 * Returns false only for ids outside IDS; once the id is recognised it returns true even when
	 * the cast is refused, with the refusal reported by a message.
	 */
	public static boolean cast(ServerPlayer p,String id){
		if(!IDS.contains(id)) return false;
		// This id is passive; its only effect is gating tick and incoming.
		if(id.equals("revamp_sacerdote_vermelho_fogo_corpo")) return true;
		State s=state(p);
		// Pressing comprimir again while charging releases the charge; this is checked before
		// canCast, so release applies its own checks instead.
		if(id.equals("revamp_sacerdote_vermelho_comprimir")&&s.charge!=null){release(p,false);return true;}
		if(!ArcaneGeometry.canCast(p,id)||!s.context.valid(p)){RevampSupport.tell(p,"unavailable");return true;}
		if(id.equals("revamp_sacerdote_vermelho_piromancia")){
			// Sneaking redirects to seeding or extinguishing fire, which skips the heat and
			// shot-budget checks below.
			if(p.isShiftKeyDown()) { seed(p,s); return true; }
			// Heat of 80 or more blocks casting; mode 2 needs three free slots of the six-shot
			// budget, other modes one.
			if(s.heat>=80||!room(p,s.mode==2?3:1)){say(p,"heat_or_budget");return true;}
			// Mode 2 allows at most three moving (unseeded) flames per player at a time.
			if(s.mode==2&&FLAMES.values().stream().filter(f->f.owner==p&&f.floor==null).count()>=3){say(p,"crows_full");return true;}
			double cost=RevampModules.referenceCost(7,s.mode==2?7:4);
			// If charge fails nothing else happens and no heat is added; mode 2 adds 20 heat, the
			// others 9.
			if(!ArcaneGeometry.charge(p,id,cost)) return true; heat(p,s,s.mode==2?20:9);
			// Mode 0 fires a 7-damage lance, mode 1 starts an 8-tick whip that tick sweeps, and
			// mode 2 sends three flames in lanes -1, 0 and 1 toward a visible hostile's eyes or a
			// point up to 20 blocks ahead, then pushes this id's cooldown 280 ticks out.
			if(s.mode==0) launch(p,id,0,7,p.getLookAngle(),new HashSet<>());
			else if(s.mode==1) { s.whip=new Whip(p.getLookAngle(),RevampSupport.now(p)+8,new HashSet<>()); CastingFocus.begin(p,8,0.35); }
			else { LivingEntity target=RevampSupport.looked(p,20); Vec3 point=target!=null&&hostile(p,target,20)?target.getEyePosition():endpoint(p,p.getLookAngle(),20); for(int i=-1;i<=1;i++) crow(p,point,target!=null&&hostile(p,target,20)?target.getUUID():null,i); CharacterState cooldown=PlayerService.state(p); cooldown.extendCooldown(id,RevampSupport.now(p)+280); PlayerService.save(p,cooldown); }
			SkillFeedback.resolved(p,id); return true;
		}
		if(id.equals("revamp_sacerdote_vermelho_comprimir")){
			// A held reserve fires as an orb with its stored damage along the current look
			// direction; it costs nothing further and adds no heat, but locks both shared
			// cooldowns for 320 ticks.
			if(s.reserve!=null){ if(!room(p,1)){say(p,"heat_or_budget");return true;} Reserve r=s.reserve;s.reserve=null;launch(p,id,1,r.damage,p.getLookAngle(),new HashSet<>());lock(p,320);say(p,"reserve_fired");return true;}
			// The 60-tick focus matches the point at which tick force-releases the charge.
			if(shared(p)<=0&&!(s.heat>=80)&&room(p,1)){s.charge=new Charge(RevampSupport.now(p),RevampSupport.now(p),p.getLookAngle());CastingFocus.begin(p,60,0.35);SkillFeedback.begin(p,id,40);say(p,"compressing");return true;}
			say(p,"compress_wait");return true;
		}
		if(id.equals("revamp_sacerdote_vermelho_corpo_chamas")){
			// Needs an own live shot in the crosshair within 8 blocks, and refuses in water or
			// while riding.
			Shot f=ownShot(p);if(f==null||p.isInWater()||p.isPassenger()){say(p,"own_flame");return true;}
			Vec3 dir=f.body.getDeltaMovement().normalize();
			// A zero velocity normalizes to length 0, so the 0.9 check rejects stalled shots; the
			// first 0.8-block step and the landing point 8 blocks ahead must both pass.
			if(dir.lengthSqr()<0.9||!travelSafe(p,p.position(),dir,0.8)||!RevampSupport.safe(p,p.position().add(dir.scale(8)))){say(p,"route");return true;}
			// The ability is charged only when the travel starts in tick, 8 ticks later, after
			// everything is rechecked.
			s.travel=new Travel(f.body.getUUID(),dir,RevampSupport.now(p)+8);CastingFocus.begin(p,8,0.35);SkillFeedback.begin(p,id,8);return true;
		}
		if(id.equals("revamp_sacerdote_vermelho_salva")){
			// Sneaking salva adds a mark up to 24 blocks ahead; a fourth mark empties the list
			// first, so it starts over with just the new one, and every mark refreshes the
			// 120-tick expiry.
			if(p.isShiftKeyDown()){ if(s.marks.size()>=3)s.marks.clear(); s.marks.add(endpoint(p,p.getLookAngle(),24)); s.marksUntil=RevampSupport.now(p)+120; say(p,"salvo_mark",s.marks.size()); return true; }
			// Needs an unexpired reserve, room for three shots and no salva cooldown.
			Reserve r=s.reserve;if(r==null||r.until<=RevampSupport.now(p)||!room(p,3)||PlayerService.state(p).cooldownRemaining(id,RevampSupport.now(p))>0){say(p,"need_reserve");return true;}
			// Only the part of salva's cost not already paid by the reserve is charged: a cost of
			// 12 after paying 9.6 charges 2.4, and a reserve that paid more charges 0.
			double delta=Math.max(0,RevampModules.get(id).cost()-r.paid);if(!ArcaneGeometry.charge(p,id,delta))return true;s.reserve=null;lock(p,400);heat(p,s,18);
			// Unexpired marks are copied as the targets; otherwise one point up to 24 blocks ahead
			// is used, and the marks are emptied in both cases.
			List<Vec3> points=s.marksUntil>RevampSupport.now(p)&&!s.marks.isEmpty()?List.copyOf(s.marks):List.of(endpoint(p,p.getLookAngle(),24));s.marks.clear();
			// next is now, so the first shot goes out on the next tick pass; shots follow 6 ticks
			// apart at offsets 0, 6 and 12, inside the 13-tick focus.
			s.volley=new Volley(points,0,RevampSupport.now(p),r.token,new HashSet<>());CastingFocus.begin(p,13,0.35);say(p,"salvo");return true;
		}
		return true;
	}
	/**
	 * The first block hit within range, or the point at full range from the eyes when nothing is
	 * hit.
	 */
	private static Vec3 endpoint(ServerPlayer p,Vec3 aim,double range){BlockHitResult h=ArcaneGeometry.block(p,aim,range);return h.getType()==HitResult.Type.MISS?p.getEyePosition().add(aim.scale(range)):h.getLocation();}
	/**
	 * Ignored while busy; piromancia cycles mode 0, 1, 2, 0 and saves it, salva drops all marks,
	 * and the client is synced for any handled id.
	 */
	public static void secondary(ServerPlayer p,String id){if(!IDS.contains(id)||busy(p))return;State s=state(p);if(id.equals("revamp_sacerdote_vermelho_piromancia")){s.mode=(s.mode+1)%3;p.getPersistentData().putInt("lotm_pyre_mode",s.mode);say(p,"mode",Component.translatable("lotm.pyre.form."+s.mode));}if(id.equals("revamp_sacerdote_vermelho_salva")){s.marks.clear();say(p,"marks_clear");}OccultService.sync(p,false,"");}
	/**
	 * Keeps start and aim and only moves the heartbeat, so the caller must hold at least every 20
	 * ticks or tick cancels the charge.
	 */
	public static void hold(ServerPlayer p){State s=STATES.get(p);if(s!=null&&s.charge!=null){Charge c=s.charge;s.charge=new Charge(c.start,RevampSupport.now(p),c.aim);}}
	/**
	 * Releases under 16 ticks fizzle at no cost; f rises from 0 to 1 over ticks 16 to 40, with
	 * more than 40 ticks adding 18 heat. For example, 28 ticks gives f=0.5, cost
	 * referenceCost(7,10), damage 10.5 and heat +25. At 50 ticks f=1, damage is 13 and heat is
	 * +50. Availability is rechecked because tick can release without cast. Sneaking with salva
	 * acquired stores a 120-tick reserve that records the cost paid; otherwise the orb flies along
	 * the aim captured at charge start.
	 */
	public static void release(ServerPlayer p,boolean cancel){State s=STATES.get(p);if(s==null||s.charge==null)return;Charge c=s.charge;s.charge=null;CastingFocus.clear(p);if(cancel){say(p,"charge_cancelled");return;}long ticks=RevampSupport.now(p)-c.start;if(ticks<16){say(p,"charge_short");return;}double f=Math.clamp((ticks-16)/24.0,0,1);double cost=RevampModules.referenceCost(7,8+4*f);if(!room(p,1)||!RevampSupport.usable(p)||p.getPersistentData().getLongOr("lotm_spell_silence_until",0)>RevampSupport.now(p)||!RevampModules.acquired(PlayerService.state(p),"revamp_sacerdote_vermelho_comprimir")||RevampLaw.blocks(p,"revamp_sacerdote_vermelho_comprimir")||RevampTransfers.blocked(p,"revamp_sacerdote_vermelho_comprimir")||!ArcaneGeometry.charge(p,"revamp_sacerdote_vermelho_comprimir",cost))return;float damage=(float)(8+5*f);heat(p,s,18+14*f+(ticks>40?18:0));if(p.isShiftKeyDown()&&RevampModules.acquired(PlayerService.state(p),"revamp_sacerdote_vermelho_salva")){s.reserve=new Reserve(UUID.randomUUID(),damage,cost,RevampSupport.now(p)+120);say(p,"reserve",Math.round(cost*10)/10.0);}else{launch(p,"revamp_sacerdote_vermelho_comprimir",1,damage,c.aim,new HashSet<>());lock(p,320);}SkillFeedback.resolved(p,"revamp_sacerdote_vermelho_comprimir");OccultService.sync(p,false,"");}
	/**
	 * Orbs (kind 1) fly at 0.8, lances at 1.25, without gravity. The tag lets loaded drop the shot
	 * after a reload, and the caller's set becomes the shot's hit record. The shot is tracked only
	 * if the level accepted it.
	 */
	private static void launch(ServerPlayer p,String id,int kind,float damage,Vec3 aim,Set<UUID> shared){Snowball b=new Snowball(p.level(),p,visual(kind==1?"orb":"lance"));b.setNoGravity(true);b.shoot(aim.x,aim.y,aim.z,kind==1?.8f:1.25f,0);b.getPersistentData().putBoolean("lotm_pyre_shot",true);if(p.level().addFreshEntity(b)){SHOTS.put(b.getUUID(),new Shot(p,b,id,kind,damage,shared));SkillActions.start(p,id,ActionVisual.Profile.PROJECTILE,"impact",p.getEyePosition(),p.getEyePosition().add(aim),10);}}
	/**
	 * Spawns 0.8 blocks in front of the eyes, turned by lane times 0.35 radians of yaw, so the
	 * three lanes fan out.
	 */
	private static void crow(ServerPlayer p,Vec3 point,UUID target,int lane){PyreActor b=PyreActor.TYPE.get().create(p.level(),EntitySpawnReason.EVENT);if(b==null)return;b.kind(0);b.snapTo(p.getEyePosition().add(p.getLookAngle().yRot(lane*.35f).scale(.8)));if(p.level().addFreshEntity(b))FLAMES.put(b.getUUID(),new Flame(p,b,null,point,target));}
	/**
	 * Fire at the looked-at block, above it or on the hit face is removed at the mode-0 cost.
	 * Otherwise a seed flame is placed above the floor up to 12 blocks away. That needs fewer than
	 * three seeds, no seed already prepared there by this class or HuntNocturne, and permission to
	 * place fire there, although no fire block is placed. The cost is charged only after the actor
	 * is created.
	 */
	private static void seed(ServerPlayer p,State s){BlockHitResult h=ArcaneGeometry.block(p,p.getLookAngle(),12);BlockPos fire=null;for(BlockPos at:List.of(h.getBlockPos(),h.getBlockPos().above(),h.getBlockPos().relative(h.getDirection())))if(p.level().getBlockState(at).is(Blocks.FIRE)){fire=at;break;}if(fire!=null){if(!ArcaneGeometry.line(p,p.getEyePosition(),Vec3.atCenterOf(fire))||!ArcaneGeometry.mayRemove(p,fire)||!ArcaneGeometry.charge(p,"revamp_sacerdote_vermelho_piromancia",RevampModules.referenceCost(7,4)))return;p.level().removeBlock(fire,false);say(p,"extinguished");return;}BlockPos floor=ArcaneGeometry.floor(p,12);if(floor==null||FLAMES.values().stream().filter(f->f.owner==p&&f.floor!=null).count()>=3||prepared(p,floor)||HuntNocturne.prepared(p,floor)||!ArcaneGeometry.mayPlace(p,floor.above(),Blocks.FIRE.defaultBlockState())){say(p,"seed_floor");return;}PyreActor b=PyreActor.TYPE.get().create(p.level(),EntitySpawnReason.EVENT);if(b==null)return;if(!ArcaneGeometry.charge(p,"revamp_sacerdote_vermelho_piromancia",RevampModules.referenceCost(7,4)))return;b.kind(1);b.snapTo(Vec3.atBottomCenterOf(floor.above()));if(p.level().addFreshEntity(b)){FLAMES.put(b.getUUID(),new Flame(p,b,floor,null,null));heat(p,s,5);say(p,"seed");}}
	/**
	 * True when the player has a still-valid seed on exactly this floor block.
	 */
	public static boolean prepared(ServerPlayer p,BlockPos floor){return FLAMES.values().stream().anyMatch(f->f.owner==p&&floor.equals(f.floor)&&valid(f));}
	/**
	 * Consumes the first valid seed on the floor. A hostile target gets 4 damage only if it is
	 * within 3 blocks (9 squared) of the seed's base and in line from just above it. Particles
	 * play whether or not anything is hit.
	 */
	public static boolean ignite(ServerPlayer p,BlockPos floor,LivingEntity target){Flame f=FLAMES.values().stream().filter(x->x.owner==p&&floor.equals(x.floor)&&valid(x)).findFirst().orElse(null);if(f==null)return false;discard(f);if(target!=null&&hostile(p,target,24)&&ArcaneGeometry.line(p,Vec3.atBottomCenterOf(floor.above()).add(0,.2,0),target.getEyePosition())&&target.position().distanceToSqr(Vec3.atBottomCenterOf(floor.above()))<=9)hit(p,"revamp_sacerdote_vermelho_piromancia",target,4,null,false);p.level().sendParticles(ParticleTypes.FLAME,floor.getX()+.5,floor.getY()+1.2,floor.getZ()+.5,8,.3,.3,.3,.01);return true;}
	/**
	 * The 1024 bound keeps the owner within 32 blocks of the actor.
	 */
	private static boolean valid(Flame f){return f.body.isAlive()&&f.context.valid(f.owner)&&RevampModules.acquired(PlayerService.state(f.owner),"revamp_sacerdote_vermelho_piromancia")&&RevampSupport.now(f.owner)<f.until&&f.owner.level()==f.body.level()&&WorldService.mayUse(f.owner,f.body.blockPosition())&&f.owner.distanceToSqr(f.body)<=1024;}
	/**
	 * Player attackers must be allowed to use the actor's block; any other attacker, such as a
	 * projectile owner, always breaks it.
	 */
	public static boolean breakActor(PyreActor body,Entity attacker){Flame f=FLAMES.get(body.getUUID());if(f==null)return false;if(attacker instanceof ServerPlayer p&&!WorldService.mayUse(p,body.blockPosition()))return false;discard(f);return true;}
	private static void discard(Flame f){FLAMES.remove(f.body.getUUID());f.body.discard();}
	private static void discard(Shot s){SHOTS.remove(s.body.getUUID());s.body.discard();}
	/**
	 * Health is read before and after because the damage call may be reduced or cancelled;
	 * feedback and confirm run only for real loss. The tagged wrapper is what lets incoming
	 * recognise the ability id.
	 */
	private static void hit(ServerPlayer p,String id,LivingEntity target,float base,Vec3 at,boolean focused){if(!hostile(p,target,26))return;WarpathTactics.Strike strike=WarpathTactics.projectile(p,target,id,at,base,focused);float before=target.getHealth();PowerDamage.tagged(id,()->target.hurtServer(p.level(),p.level().damageSources().indirectMagic(p,p),strike.damage()));float actual=Math.max(0,before-target.getHealth());if(actual>0){SkillFeedback.impact(p,id,target,actual);WarpathTactics.confirm(p,target,strike);}}
	/**
	 * The range check includes the final segment up to the impact point. An orb centre is nudged
	 * 0.08 off a wall along its face. Up to four hostiles within 2.5 blocks and in line of sight
	 * take damage, nearest first. A direct hit takes full damage; others lose up to half with
	 * distance, so a box centre 1.25 blocks away takes 75%, and players take at most 6. A lance
	 * damages each entity once per shared set, capped at 5 against players. A salva shot hitting
	 * an already-struck target pushes it 0.12 away horizontally instead.
	 */
	private static void impact(Shot s,HitResult hit){ServerPlayer p=s.owner;Vec3 at=hit.getLocation();if(!s.context.valid(p)||!RevampModules.acquired(PlayerService.state(p),s.id)||s.body.isInWater()||s.distance+s.last.distanceTo(at)>(s.id.equals("revamp_sacerdote_vermelho_piromancia")?20:24)||!ArcaneGeometry.allowed(p,s.last,at))return;if(s.kind==1){Vec3 center=hit instanceof BlockHitResult wall?at.add(new net.minecraft.world.phys.Vec3(wall.getDirection().getStepX(),wall.getDirection().getStepY(),wall.getDirection().getStepZ()).scale(0.08)):at;List<LivingEntity> list=p.level().getEntitiesOfClass(LivingEntity.class,new AABB(center.add(-2.5,-2.5,-2.5),center.add(2.5,2.5,2.5)),e->hostile(p,e,26)&&e.position().distanceToSqr(center)<=6.25&&ArcaneGeometry.line(p,center,e.getEyePosition()));list.sort(Comparator.comparingDouble(e->e.position().distanceToSqr(center)));int n=0;for(LivingEntity e:list){if(n++>=4)break;boolean direct=hit instanceof EntityHitResult eh&&eh.getEntity()==e;float amount=(float)(s.damage*(direct?1.0:1-.5*Math.clamp(e.getBoundingBox().getCenter().distanceTo(center)/2.5,0,1)));if(e instanceof ServerPlayer)amount=Math.min(6,amount);hit(p,s.id,e,amount,at,hit instanceof EntityHitResult eh&&eh.getEntity()==e);}p.level().sendParticles(ParticleTypes.FLAME,center.x,center.y,center.z,18,.8,.6,.8,.01);SkillActions.start(p,s.id,ActionVisual.Profile.IMPACT,"impact",center,center.add(0,.2,0),12);return;}if(hit instanceof EntityHitResult eh&&eh.getEntity() instanceof LivingEntity e&&hostile(p,e,26)){if(s.hit.add(e.getUUID()))hit(p,s.id,e,e instanceof ServerPlayer?Math.min(5,s.damage):s.damage,at,s.id.equals("revamp_sacerdote_vermelho_salva"));else if(s.id.equals("revamp_sacerdote_vermelho_salva")&&ArcaneGeometry.ordinaryTarget(p,e)){Vec3 delta=e.position().subtract(p.position()).multiply(1,0,1).normalize().scale(.12);if(ArcaneGeometry.allowed(p,e.position(),e.position().add(delta))){e.setDeltaMovement(e.getDeltaMovement().add(delta));e.syncVelocity=true;}}}}
	/**
	 * Any owned projectile striking a PyreActor breaks it. For tracked shots the vanilla impact is
	 * cancelled. A piromancia lance that struck an entity is moved 0.35 past the hit point and
	 * keeps flying until its hit set reaches two; every other case discards the shot.
	 */
	@SubscribeEvent(priority=EventPriority.HIGHEST) public static void collision(ProjectileImpactEvent e){HitResult target=e.getRayTraceResult();if(target instanceof EntityHitResult h&&h.getEntity() instanceof PyreActor actor&&e.getProjectile().getOwner()!=null)breakActor(actor,e.getProjectile().getOwner());Shot s=SHOTS.get(e.getEntity().getUUID());if(s==null)return;e.setCanceled(true);impact(s,target);if(s.kind==0&&s.id.equals("revamp_sacerdote_vermelho_piromancia")&&target instanceof EntityHitResult&&s.hit.size()<2){s.body.setPos(target.getLocation().add(s.body.getDeltaMovement().normalize().scale(.35)));return;}discard(s);}
	/**
	 * Melee within 6 blocks (36 squared) breaks an actor, and the attack itself is cancelled only
	 * when the break succeeded.
	 */
	@SubscribeEvent public static void attack(AttackEntityEvent e){if(e.getTarget() instanceof PyreActor actor&&e.getEntity() instanceof ServerPlayer p&&p.distanceToSqr(actor)<=36&&breakActor(actor,p))e.setCanceled(true);}
	// Shots and flame actors are transient and never restored from disk.
	@SubscribeEvent public static void loaded(EntityJoinLevelEvent e){if(e.loadedFromDisk()&&(e.getEntity().getPersistentData().getBooleanOr("lotm_pyre_shot",false)||e.getEntity() instanceof PyreActor)){e.setCanceled(true);e.getEntity().discard();}}
	/**
	 * The first own live shot within 8 blocks whose 1.2-block box crosses an 8-block look ray and
	 * that is in line of sight.
	 */
	private static Shot ownShot(ServerPlayer p){Vec3 from=p.getEyePosition(),end=from.add(p.getLookAngle().scale(8));return SHOTS.values().stream().filter(s->s.owner==p&&s.body.isAlive()&&s.body.position().distanceToSqr(from)<=64&&new AABB(s.body.position().add(-.6,-.6,-.6),s.body.position().add(.6,.6,.6)).clip(from,end).isPresent()&&ArcaneGeometry.line(p,from,s.body.position())).findFirst().orElse(null);}
	/**
	 * A step is accepted only if the segment is allowed, the destination is not in fluid, and the
	 * player's box moved there hits nothing.
	 */
	private static boolean travelSafe(ServerPlayer p,Vec3 from,Vec3 dir,double length){Vec3 to=from.add(dir.scale(length));if(!ArcaneGeometry.allowed(p,from,to)||!p.level().getFluidState(BlockPos.containing(to)).isEmpty())return false;return p.level().noCollision(p,p.getBoundingBox().move(to.subtract(p.position())));}
	/**
	 * Losing the passive id clears everything. Heat drops per elapsed tick, with the gap capped at
	 * 20: 0.075 per tick dry and 0.25 in water, so 20 ticks give 1.5 or 5. Silence cancels running
	 * actions. A charge force-releases at 60 ticks, cancels when hold has been silent for over 20,
	 * and every third tick shows particles that grow and change colour as it fills over 40 ticks.
	 */
	public static void tick(ServerPlayer p){State s=STATES.get(p);if(!RevampModules.acquired(PlayerService.state(p),"revamp_sacerdote_vermelho_fogo_corpo")){if(s!=null)clear(p);return;}s=state(p);long n=RevampSupport.now(p),elapsed=Math.clamp(n-s.last,0,20);s.last=n;if(elapsed>0)heat(p,s,-elapsed*(p.isInWater()?.25:.075));if(p.getPersistentData().getLongOr("lotm_spell_silence_until",0)>n&&(s.charge!=null||s.travel!=null||s.whip!=null||s.volley!=null))cancel(p);if(s.reserve!=null&&s.reserve.until<=n){s.reserve=null;say(p,"reserve_lost");}if(s.charge!=null){if(n-s.charge.start>=60)release(p,false);else if(n-s.charge.heartbeat>20)release(p,true);else if(n%3==0){double t=Math.clamp((n-s.charge.start)/40.0,0,1);Vec3 hand=p.getEyePosition().add(s.charge.aim.scale(.6));p.level().sendParticles(new DustParticleOptions(t>=1?0xFFF3C3:0xE65C24,.6f),hand.x,hand.y-.2,hand.z,3,.12+t*.08,(.12+t*.08),(.12+t*.08),0);}}
	// Over 8 ticks the 4-block beam sweeps yaw from -0.8 radians by 0.2 per tick. Each tick it
	// damages new hostiles its line crosses, dealing 5, or 3 to players, until three are hit; the
	// whip ends at until.
	if(s.whip!=null){Whip w=s.whip;double age=8-(w.until-n);double a=-.8+age*.2;Vec3 from=p.getEyePosition().add(0,-.3,0),to=from.add(w.aim.yRot((float)a).scale(4));ArcaneGeometry.particles(p,from,to,0xF48D37);for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,new AABB(from,to).inflate(.3),e->hostile(p,e,5)&&!w.hits.contains(e.getUUID())))if(w.hits.size()>=3)break;else if(e.getBoundingBox().inflate(.1).clip(from,to).isPresent()&&ArcaneGeometry.line(p,from,e.getEyePosition())){w.hits.add(e.getUUID());hit(p,"revamp_sacerdote_vermelho_piromancia",e,e instanceof ServerPlayer?3:5,null,false);}if(n>=w.until){s.whip=null;CastingFocus.clear(p);}}
	// At the start tick everything is rechecked, including that the shot is still owned, alive and
	// within 10 blocks, and the cost is charged. Success consumes the shot and begins an 8-block
	// dash with 15 heat.
	if(s.travel!=null&&n>=s.travel.until){Travel t=s.travel;s.travel=null;Shot f=SHOTS.get(t.shot);CastingFocus.clear(p);if(f==null||f.owner!=p||!f.body.isAlive()||p.distanceToSqr(f.body)>100||!travelSafe(p,p.position(),t.aim,.8)||!RevampSupport.safe(p,p.position().add(t.aim.scale(8)))||!ArcaneGeometry.charge(p,"revamp_sacerdote_vermelho_corpo_chamas",RevampModules.get("revamp_sacerdote_vermelho_corpo_chamas").cost()))say(p,"route");else{discard(f);s.moving=t.aim;s.remaining=8;heat(p,s,15);}}
	// Moves at most 0.8 blocks a tick, so an unblocked 8-block dash takes ten ticks. The teleport
	// syncs the client to the server position. remaining drops by the distance actually moved, and
	// water, a blocked step, or moving less than 0.1 blocks ends the dash with a 10-tick recovery.
	if(s.remaining>0){double amount=Math.min(.8,s.remaining);if(p.isInWater()||!travelSafe(p,p.position(),s.moving,amount)){s.remaining=0;s.recovery=n+10;say(p,"route_stopped");}else{Vec3 old=p.position();p.move(MoverType.SELF,s.moving.scale(amount));Vec3 at=p.position();p.connection.teleport(at.x,at.y,at.z,p.getYRot(),p.getXRot());p.setDeltaMovement(Vec3.ZERO);s.remaining-=old.distanceTo(at);if(old.distanceToSqr(at)<0.01||s.remaining<=0.01){s.remaining=0;s.recovery=n+10;}p.level().sendParticles(ParticleTypes.FLAME,at.x,at.y+.8,at.z,5,.2,.5,.2,0);}}
	// The point index wraps, so two marks are used as 0, 1, 0. A shot that lacks room or is not
	// allowed is skipped but still counted, and the volley ends after index 2, that is after three
	// attempts.
	if(s.volley!=null&&n>=s.volley.next){Volley v=s.volley;Vec3 point=v.points.get(v.index%v.points.size());Vec3 aim=point.subtract(p.getEyePosition()).normalize();if(room(p,1)&&ArcaneGeometry.allowed(p,p.getEyePosition(),point))launch(p,"revamp_sacerdote_vermelho_salva",0,6,aim,v.struck);s.volley=v.index>=2?null:new Volley(v.points,v.index+1,n+6,v.token,v.struck);if(s.volley==null)CastingFocus.clear(p);}
	// Shots are discarded once invalid, past their 80-tick life, wet, over range or on a
	// disallowed segment; otherwise their path length grows by this tick's movement.
	for(Shot f:List.copyOf(SHOTS.values()))if(f.owner==p){double d=f.last.distanceTo(f.body.position());if(!f.context.valid(p)||!f.body.isAlive()||n>=f.until||f.body.isInWater()||f.distance+d>(f.id.equals("revamp_sacerdote_vermelho_piromancia")?20:24)||!ArcaneGeometry.allowed(p,f.last,f.body.position())){discard(f);continue;}f.distance+=d;f.last=f.body.position();if(n%2==0)p.level().sendParticles(ParticleTypes.FLAME,f.body.getX(),f.body.getY(),f.body.getZ(),1,.03,.03,.03,0);}
	// Seeds stay put and are dropped when their floor is no longer valid. Moving flames re-aim at
	// a target they can see. Velocity is 0.7 of the old one plus 0.12 toward the point, capped at
	// 0.45 per tick. A flame is discarded on a wall, a disallowed segment or after 24 blocks
	// travelled. It is also discarded after striking the first listed hostile for 3 (2 against
	// players), or once within about 0.32 blocks of its point.
	for(Flame f:List.copyOf(FLAMES.values()))if(f.owner==p){if(!valid(f)||f.body.isInWater()||!p.level().getFluidState(f.body.blockPosition()).isEmpty()){discard(f);continue;}if(f.floor!=null){if(!ArcaneGeometry.floor(p,f.floor)){discard(f);continue;}if(n%8==0)p.level().sendParticles(ParticleTypes.FLAME,f.body.getX(),f.body.getY()+.4,f.body.getZ(),2,.1,.1,.1,0);continue;}if(f.target!=null&&p.level().getEntity(f.target) instanceof LivingEntity target&&RevampSupport.visible(p,target,20)&&ArcaneGeometry.line(p,f.body.position(),target.getEyePosition()))f.point=target.getEyePosition();Vec3 delta=f.point.subtract(f.body.position());Vec3 velocity=f.body.getDeltaMovement().scale(.7).add(delta.normalize().scale(.12));if(velocity.length()>.45)velocity=velocity.normalize().scale(.45);Vec3 end=f.body.position().add(velocity);BlockHitResult wall=p.level().clip(new ClipContext(f.body.position(),end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));if(wall.getType()!=HitResult.Type.MISS||!ArcaneGeometry.allowed(p,f.body.position(),end)||f.travelled>24){discard(f);continue;}List<LivingEntity> collision=p.level().getEntitiesOfClass(LivingEntity.class,new AABB(f.body.position(),end).inflate(.35),e->hostile(p,e,24)&&e.getBoundingBox().inflate(.2).clip(f.body.position(),end).isPresent());if(!collision.isEmpty()){LivingEntity e=collision.getFirst();hit(p,"revamp_sacerdote_vermelho_piromancia",e,e instanceof ServerPlayer?2:3,null,false);discard(f);continue;}f.body.setDeltaMovement(velocity);f.body.setPos(end);f.travelled+=velocity.length();if(n%3==0)p.level().sendParticles(ParticleTypes.FLAME,end.x,end.y,end.z,1,0,0,0,0);if(delta.lengthSqr()<.1)discard(f);}}
	/**
	 * With the passive, damage the player deals to themself while one of these ability ids is
	 * tagged is zeroed. Fire damage without a source entity is halved unless soul fire is at the
	 * player's feet or below them.
	 */
	@SubscribeEvent public static void incoming(LivingIncomingDamageEvent e){if(!(e.getEntity() instanceof ServerPlayer p)||!RevampModules.acquired(PlayerService.state(p),"revamp_sacerdote_vermelho_fogo_corpo"))return;DamageSource src=e.getSource();if(src.getEntity()==p&&IDS.contains(PowerDamage.ability())){e.setAmount(0);return;}if((src.is(DamageTypes.IN_FIRE)||src.is(DamageTypes.ON_FIRE))&&src.getEntity()==null&&!p.level().getBlockState(p.blockPosition()).is(Blocks.SOUL_FIRE)&&!p.level().getBlockState(p.blockPosition().below()).is(Blocks.SOUL_FIRE)){e.setAmount(e.getAmount()*.5f);}}
	/**
	 * Any real health loss interrupts the player's running actions.
	 */
	@SubscribeEvent public static void damaged(LivingDamageEvent.Post e){if(e.getHealthDamage()>0&&e.getEntity() instanceof ServerPlayer p)cancel(p);}
	/**
	 * Heat, reserve and marks survive; an interrupted dash still starts the 10-tick recovery.
	 */
	public static void cancel(ServerPlayer p){State s=STATES.get(p);if(s==null)return;s.charge=null;s.travel=null;s.whip=null;s.volley=null;if(s.remaining>0)s.recovery=RevampSupport.now(p)+10;s.remaining=0;CastingFocus.clear(p);}
	/**
	 * Removes the state and discards every shot and flame this player owns.
	 */
	public static void clear(ServerPlayer p){cancel(p);STATES.remove(p);for(Shot s:List.copyOf(SHOTS.values()))if(s.owner==p)discard(s);for(Flame f:List.copyOf(FLAMES.values()))if(f.owner==p)discard(f);}
	public static List<Snowball> shots(ServerPlayer p){return SHOTS.values().stream().filter(s->s.owner==p).map(s->s.body).toList();}
	public static List<PyreActor> actors(ServerPlayer p){return FLAMES.values().stream().filter(f->f.owner==p).map(f->f.body).toList();}
	/**
	 * Reports live costs for display: comprimir follows the charge ramp (referenceCost(7,8) under
	 * 16 ticks), piromancia follows the mode with a 280 or 120 tick cooldown, and salva shows only
	 * the reserve's unpaid part.
	 */
	public static void describe(ServerPlayer p,String id,JsonObject row){State s=STATES.get(p);if(id.equals("revamp_sacerdote_vermelho_comprimir")&&s!=null&&s.charge!=null)row.addProperty("cost",RevampModules.referenceCost(7,8+4*Math.clamp((RevampSupport.now(p)-s.charge.start-16)/24.0,0,1)));if(id.equals("revamp_sacerdote_vermelho_piromancia")){row.addProperty("cost",RevampModules.referenceCost(7,s!=null&&s.mode==2?7:4));row.addProperty("cooldownTicks",s!=null&&s.mode==2?280:120);}if(id.equals("revamp_sacerdote_vermelho_salva")&&s!=null&&s.reserve!=null)row.addProperty("cost",Math.max(0,RevampModules.get(id).cost()-s.reserve.paid));}
	/**
	 * chargeTicks is clamped to 0..60 to match the forced release, and reserveTicks never goes
	 * below zero.
	 */
	public static void snapshot(ServerPlayer p,JsonObject out){State s=STATES.get(p);if(s==null)return;JsonObject row=new JsonObject();row.addProperty("heat",s.heat);row.addProperty("mode",s.mode);row.addProperty("charging",s.charge!=null);row.addProperty("chargeTicks",s.charge==null?0:Math.clamp(RevampSupport.now(p)-s.charge.start,0,60));row.addProperty("reserveTicks",s.reserve==null?0:Math.max(0,s.reserve.until-RevampSupport.now(p)));row.addProperty("travelling",s.remaining>0);row.addProperty("marks",s.marks.size());out.add("pyre",row);}
	private Pyromancy(){}
}
