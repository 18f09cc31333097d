/*
 * Runs a toggled area ability that fixes a heat source in front of the player. The source burns
 * nearby creatures and items, breaks and ignites blocks, and shows particles until it ends. cast
 * stores one Sun per player in the shared SUNS map. tick must run for each player to keep it
 * going, and clear removes the sun, its display and its fires. Each heat pulse collects sanctuary
 * boxes and skips anything inside them, then ignite records the fire blocks it places so that
 * clearFire and maintainsFire can find them later.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.expansion.ExpansionState;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.MonumentalStructures;
import br.com.dalnoren.world.structures.OrganizationStructureCatalog;
import br.com.dalnoren.world.structures.OrganizationStructureState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MiniSun {
	/**
	 * Per-cast record: the anchor point, level, dimension and player epoch at cast time, the
	 * display model, the solar-fire positions this sun placed or adopted, and pulse, the time of
	 * the last damage pulse.
	 */
	private static final class Sun {
		final Vec3 at;
		final ServerLevel level; final Set<BlockPos> fires=new HashSet<>(); final long epoch,until; final String dimension; final Display.ItemDisplay model; long pulse;
		/**
		 * until is 600 past the cast time in RevampSupport.now units, and tick ends the sun once
		 * that time is reached.
		 */
		Sun(ServerPlayer p, Vec3 at){ this.at=at; level=p.level(); epoch=PlayerService.state(p).epoch(); dimension=p.level().dimension().identifier().toString(); pulse=RevampSupport.now(p); until=pulse+600L; model=DawnVisuals.create(p,"mini_sun",at,3F,3F,3F); }
	}
	/**
	 * Keyed weakly by player, so an entry does not keep a discarded player object alive; a player
	 * has at most one sun.
	 */
	private static final Map<ServerPlayer,Sun> SUNS=new WeakHashMap<>();
	public static boolean active(ServerPlayer p){ return SUNS.containsKey(p); }
	private static void say(ServerPlayer p,String key){ p.sendSystemMessage(Component.translatable("lotm.holy."+key)); }
	/**
	 * A second cast while active ends the sun, which also starts its cooldown through clear,
	 * instead of making another one.
	 */
	public static void cast(ServerPlayer p){
		if(active(p)){clear(p);return;} if(!SunDemigod.canUse(p,"sun_4_mini_sun")){say(p,"unavailable");return;} if(PlayerService.state(p).cooldownRemaining("sun_4_mini_sun",RevampSupport.now(p))>0){say(p,"cooldown");return;}
		// Aims with a block-collider ray up to 24 blocks long that ignores fluids.
		var eye=p.getEyePosition(); var look=p.getLookAngle(); var hit=p.level().clip(new net.minecraft.world.level.ClipContext(eye,eye.add(look.scale(24)),net.minecraft.world.level.ClipContext.Block.COLLIDER,net.minecraft.world.level.ClipContext.Fluid.NONE,p));
		// On a miss the sun sits 14 blocks along the look. On a hit it is pushed 2.5 blocks out
		// along the struck face's normal, so hitting a floor top at y=64 puts it at y=66.5.
		Vec3 at=hit.getType()==HitResult.Type.MISS?eye.add(look.scale(14)):hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()).scale(2.5)); BlockPos pos=BlockPos.containing(at);
		// The anchor must be loaded, inside build height and the world border, and usable by the
		// player; otherwise nothing is paid.
		if(!p.level().hasChunkAt(pos)||!p.level().isInWorldBounds(pos)||!p.level().getWorldBorder().isWithinBounds(pos)||!WorldService.mayUse(p,pos)){say(p,"sun_invalid");return;}
		// If pay refuses the 120 cost, the cast ends with no message from this method.
		if(!SunDemigod.pay(p,120))return; SUNS.put(p,new Sun(p,at)); say(p,"sun_on"); p.level().playSound(null,at.x,at.y,at.z,SoundEvents.BEACON_ACTIVATE,SoundSource.PLAYERS,1.2F,.65F); PlayerService.sync(p,"");
	}
	/**
	 * The 800 cooldown starts only when a sun existed, so clearing an inactive player does
	 * nothing.
	 */
	public static void clear(ServerPlayer p){ var s=SUNS.remove(p); if(s!=null){DawnVisuals.remove(s.model);clearFire(s);SunDemigod.cooldown(p,"sun_4_mini_sun",800);} }
	/**
	 * Removes only loaded blocks that are still solar fire and that no other registered sun keeps.
	 * clear calls this after removing the entry, so the cleared sun no longer counts. Positions in
	 * unloaded chunks are forgotten without being removed.
	 */
	private static void clearFire(Sun s){ for(BlockPos pos:s.fires)if(s.level.hasChunkAt(pos)&&s.level.getBlockState(pos).is(WorldContent.SOLAR_FIRE.get())&&!maintainsFire(s.level,pos))s.level.removeBlock(pos,false); s.fires.clear(); }
	/**
	 * True when some sun in this level tracks pos and its owner could still keep it: the owner is
	 * alive, in the same level, has terrain allowed, is permitted at pos, and pos lies outside
	 * that owner's sanctuaries, which are recomputed for each matching entry.
	 */
	public static boolean maintainsFire(ServerLevel level,BlockPos pos){
		for(var entry:SUNS.entrySet()){ var p=entry.getKey(); var s=entry.getValue(); if(s.level==level&&s.fires.contains(pos)&&p.isAlive()&&p.level()==level&&SunDemigod.terrain(p)&&WorldService.mayUse(p,pos)&&!covered(sanctuaries(p,s.at),Vec3.atCenterOf(pos)))return true; }
		return false;
	}
	public static void tick(ServerPlayer p){
		// Ends the sun on death, lost access, a new epoch, a dimension change or expiry. It also
		// ends when the owner strays beyond 64 blocks (4096 is 64 squared) or the anchor chunk
		// unloads.
		var s=SUNS.get(p); if(s==null)return; if(!p.isAlive()||!SunDemigod.canUse(p,"sun_4_mini_sun")||s.epoch!=PlayerService.state(p).epoch()||!s.dimension.equals(p.level().dimension().identifier().toString())||RevampSupport.now(p)>=s.until||p.distanceToSqr(s.at)>4096||!p.level().hasChunkAt(BlockPos.containing(s.at))){clear(p);return;}
		// Fires are dropped at once when terrain effects become disallowed. Visuals run every
		// fourth player tick. Damage pulses only after 20 now-units since the last one, each costs
		// 12, and the sun ends if the cost is unpaid.
		if(!SunDemigod.terrain(p)&&!s.fires.isEmpty())clearFire(s); if(p.tickCount%4==0)visual(p,s); if(RevampSupport.now(p)-s.pulse<20)return; s.pulse=RevampSupport.now(p); if(!SunDemigod.pay(p,12)){clear(p);return;} heat(p,s.at); PlayerService.sync(p,"");
	}
	/**
	 * Three sources of protected boxes: completed sun sanctuary monuments within 12, grown by one
	 * block; sun organization branches (except keys under landmark08:) whose footprint, grown by
	 * one, meets a 12-block box around the anchor; and non-itinerant sun contacts within 25 on x
	 * and z, each boxed 12 out horizontally, 6 down and 13 up.
	 */
	static List<AABB> sanctuaries(ServerPlayer p,Vec3 at){ var out=new ArrayList<AABB>(); var pos=BlockPos.containing(at); for(var site:MonumentalStructures.completedNear(p.level(),pos,12))if("sun".equals(site.pathway())&&MonumentalStructureCatalog.definition(site.id()).sanctuary())out.add(site.bounds().inflate(1)); for(var b:OrganizationStructureState.get(p.level()).branches.entrySet())if(!b.getKey().startsWith("landmark08:")&&"sun".equals(b.getValue().pathway())){var d=OrganizationStructureCatalog.get("sun");var box=new AABB(b.getValue().x()-1,b.getValue().y()-1,b.getValue().z()-1,b.getValue().x()+d.size().get(0)+1,b.getValue().y()+d.size().get(1)+1,b.getValue().z()+d.size().get(2)+1);if(box.intersects(new AABB(at,at).inflate(12)))out.add(box);} for(var c:ExpansionState.get(p.level()).contacts.values())if(!c.itinerant&&"sun".equals(c.pathway)&&MonumentalStructures.supportsSanctuaryBranch(c.branch)&&Math.abs(c.x-at.x)<25&&Math.abs(c.z-at.z)<25)out.add(new AABB(c.x-12,c.y-6,c.z-12,c.x+13,c.y+13,c.z+13)); return out; }
	/**
	 * Spares the caster, fire-proof or fire-resistant targets, and anything in a sanctuary.
	 * Players are also spared in creative or spectator mode, when the caster may not harm them, or
	 * when they are on the sun pathway. Mobs are spared only when their pathway is sun.
	 */
	private static boolean covered(List<AABB> zones,Vec3 at){return zones.stream().anyMatch(z->z.contains(at));} static boolean immune(ServerPlayer p,LivingEntity e,List<AABB> zones){ if(e==p||e.fireImmune()||e.hasEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE)||covered(zones,e.position()))return true; if(e instanceof ServerPlayer q){var seq=PlayerService.state(q).currentSequence(); return q.isCreative()||q.isSpectator()||!p.canHarmPlayer(q)||seq!=null&&seq.pathwayId().equals("sun");} return e instanceof net.minecraft.world.entity.Mob m&&"sun".equals(BeyonderActors.pathway(m)); }
	/**
	 * Damage falls with distance d from the anchor: 16 within 3 blocks, then 2 less per block, so
	 * d=5.5 gives 11 and d=8 gives 6. The nearest 64 living targets within 8 blocks are tried.
	 * Burning, knockback and feedback follow only if health actually dropped; the push is 0.18
	 * outward plus 0.04 upward.
	 */
	static void heat(ServerPlayer p,Vec3 at){ var zones=sanctuaries(p,at); var box=new AABB(at,at).inflate(8); for(var e:p.level().getEntitiesOfClass(LivingEntity.class,box,l->l.isAlive()&&!l.isSpectator()&&l.position().distanceToSqr(at)<=64).stream().sorted(java.util.Comparator.comparingDouble(l->l.distanceToSqr(at))).limit(64).toList())if(!immune(p,e,zones)&&WorldService.mayUse(p,e.blockPosition())&&ArcaneGeometry.line(p,at,e.getBoundingBox().getCenter())){double d=e.position().distanceTo(at); float a=(float)(d<=3?16:16-(d-3)*2); float before=e.getHealth(); PowerDamage.tagged("sun_4_mini_sun",()->e.hurtServer(p.level(),p.damageSources().indirectMagic(p,p),a)); if(e.getHealth()<before){e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(),40)); var v=e.position().subtract(at).normalize().scale(.18); e.setDeltaMovement(e.getDeltaMovement().add(v.x,.04,v.z)); e.syncVelocity=true; SkillFeedback.impact(p,"sun_4_mini_sun",e,before-e.getHealth());}}
		// Items within 8 blocks take a flat 8 fire damage, at most 64 of them and in no distance
		// order.
		for(var e:p.level().getEntitiesOfClass(ItemEntity.class,box,l->l.isAlive()&&l.position().distanceToSqr(at)<=64).stream().limit(64).toList())if(!e.fireImmune()&&!covered(zones,e.position())&&WorldService.mayUse(p,e.blockPosition())&&ArcaneGeometry.line(p,at,e.position()))e.hurtServer(p.level(),p.damageSources().inFire(),8);
		// Without terrain permission the pulse stops after damage. Candidates lie within radius 8
		// and exclude block entities, unbreakable blocks and those with explosion resistance of
		// 1200 or more. They must be flammable at any range, or within 3 blocks (9 squared) with
		// hardness 3 or less.
		if(!SunDemigod.terrain(p))return; BlockPos c=BlockPos.containing(at); var positions=new ArrayList<BlockPos>(); for(BlockPos q:BlockPos.betweenClosed(c.offset(-8,-8,-8),c.offset(8,8,8))){double d=Vec3.atCenterOf(q).distanceToSqr(at);if(d>64||!p.level().hasChunkAt(q)||covered(zones,Vec3.atCenterOf(q)))continue;BlockState b=p.level().getBlockState(q);if(b.isAir()||b.is(WorldContent.SOLAR_FIRE.get())||b.hasBlockEntity()||b.getDestroySpeed(p.level(),q)<0||b.getBlock().getExplosionResistance()>=1200)continue;boolean flammable=b.is(net.minecraft.tags.BlockTags.LOGS)||b.is(net.minecraft.tags.BlockTags.PLANKS)||b.is(net.minecraft.tags.BlockTags.LEAVES)||b.is(net.minecraft.tags.BlockTags.WOOL)||b.ignitedByLava();if(flammable||d<=9&&b.getDestroySpeed(p.level(),q)<=3)positions.add(q.immutable());}
		// At most 16 blocks are destroyed per pulse, nearest first and without drops. The sight
		// line aims 0.55 from the block center toward the anchor, just past the block's surface,
		// so the block cannot block its own check.
		positions.sort(java.util.Comparator.comparingDouble(q->Vec3.atCenterOf(q).distanceToSqr(at))); int done=0; for(BlockPos q:positions){if(done>=16)break;Vec3 face=Vec3.atCenterOf(q).add(at.subtract(Vec3.atCenterOf(q)).normalize().scale(.55));if(!WorldService.mayUse(p,q)||!p.level().getWorldBorder().isWithinBounds(q)||!ArcaneGeometry.line(p,at,face)||!ArcaneGeometry.mayRemove(p,q))continue;if(p.level().destroyBlock(q,false,p)){done++;p.level().sendParticles(ParticleTypes.FLAME,q.getX()+.5,q.getY()+.5,q.getZ()+.5,7,.3,.3,.3,.03);p.level().sendParticles(ParticleTypes.SMOKE,q.getX()+.5,q.getY()+.6,q.getZ()+.5,3,.2,.2,.2,.02);}} ignite(p,at,zones); }
	/**
	 * Drops tracked fires whose loaded blocks are gone. It then probes 24 points 15 degrees apart,
	 * alternating radii 4.5 and 6.5, starting one block above the anchor and scanning down up to 8
	 * blocks for air over a sturdy top face. It places at most 12 per pulse and starts no new
	 * probe once 48 fires are tracked. Solar fire already found is adopted, and each column stops
	 * after one placement attempt.
	 */
	private static void ignite(ServerPlayer p,Vec3 c,List<AABB> zones){ var s=SUNS.get(p); if(s==null)return; s.fires.removeIf(q->p.level().hasChunkAt(q)&&!p.level().getBlockState(q).is(WorldContent.SOLAR_FIRE.get())); var block=WorldContent.SOLAR_FIRE.get(); int placed=0; for(int i=0;i<24&&placed<12&&s.fires.size()<48;i++){double ang=i*Math.PI/12,r=i%2==0?4.5:6.5; BlockPos base=BlockPos.containing(c.add(Math.cos(ang)*r,1,Math.sin(ang)*r)); for(int y=0;y<8;y++){BlockPos q=base.below(y); if(!p.level().hasChunkAt(q)||Vec3.atCenterOf(q).distanceToSqr(c)>64||covered(zones,Vec3.atCenterOf(q)))continue; if(p.level().getBlockState(q).is(block)){s.fires.add(q.immutable());break;} if(p.level().getBlockState(q).isAir()&&p.level().getBlockState(q.below()).isFaceSturdy(p.level(),q.below(),Direction.UP)&&WorldService.mayUse(p,q)&&WorldService.mayUse(p,q.below())&&ArcaneGeometry.line(p,c,Vec3.atCenterOf(q))&&ArcaneGeometry.mayPlace(p,q,block.defaultBlockState())){if(p.level().setBlock(q,block.defaultBlockState(),3)){s.fires.add(q.immutable());p.level().scheduleTick(q,block,40);placed++;}break;}}}}
	/**
	 * Spins the model by twice the time modulo 360 and spreads 28 flame points evenly over a
	 * sphere of radius 1.75 using the golden angle. A ring of 36 dust points sits 0.55 below the
	 * anchor, its radius growing from 1.5 toward 8 over each 20-unit cycle. The sound plays only
	 * when tickCount is a multiple of 40, which the every-fourth-tick call still reaches.
	 */
	private static void visual(ServerPlayer p,Sun s){ float y=RevampSupport.now(p)%360*2; DawnVisuals.update(s.model,"mini_sun",s.at,y,12); double phase=RevampSupport.now(p)*.065; for(int i=0;i<28;i++){double yy=1-2*(i+.5)/28,r=Math.sqrt(1-yy*yy),a=i*2.39996+phase; Vec3 pt=s.at.add(Math.cos(a)*r*1.75,yy*1.75,Math.sin(a)*r*1.75); p.level().sendParticles(ParticleTypes.FLAME,pt.x,pt.y,pt.z,1,.02,.02,.02,.015); if(i%4==0)p.level().sendParticles(ParticleTypes.END_ROD,pt.x,pt.y,pt.z,1,0,0,0,.025);} double br=1.5+(RevampSupport.now(p)%20)/20.0*6.5; int rays=36; for(int i=0;i<rays;i++){double ang=i*Math.PI/18; Vec3 pt=s.at.add(Math.cos(ang)*br,-.55,Math.sin(ang)*br); p.level().sendParticles(new DustParticleOptions(0xffd060,1.25F),pt.x,pt.y,pt.z,1,0,0,0,0);} if(p.tickCount%40==0)p.level().playSound(null,s.at.x,s.at.y,s.at.z,SoundEvents.FIRE_AMBIENT,SoundSource.PLAYERS,.9F,.7F); }
	private MiniSun(){}
}
