/*
 * Runs six server-side solar abilities, each prepared by cast (or toggled by secondary), held as a
 * Prep in the caster's State during its windup, and resolved by finish once tick reaches the
 * Prep's end tick. finish re-checks the world before charging and applying the effect, because the
 * target, hand item or floor may have changed during the windup. Event handlers feed the same
 * State: added buffs become Manifest records for invalidation, spiritual damage to halo allies
 * becomes Wound records for the liturgy, and cleansing leaves short Immunity entries that block
 * reapplication. Blessed items carry a ledger token in custom data, and hits or block breaks with
 * them spend charges from that ledger. Per-player and per-entity data sit in weak maps; broken
 * queues harvests, and finishHarvests settles them on a later tick.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class SolarArts {
    /**
     * Abilities this class answers to; cast, secondary and describe return early for any other id.
     */
    private static final Set<String> IDS = Set.of("revamp_sol_purificacao","revamp_sol_bencao","revamp_sol_julgamento","revamp_sol_invalidar","revamp_sol_santidade","revamp_sol_halo");
    /**
     * Custom-data key under which a blessed item stores its ledger receipt UUID as a string.
     */
    private static final String TOKEN="lotm_solar_blessing";
    /**
     * Effects purification can weaken, in priority order: influence returns the first of these
     * found on the target.
     */
    private static final List<Holder<MobEffect>> CLEAN=List.of(MobEffects.POISON,MobEffects.WITHER,MobEffects.BLINDNESS,MobEffects.DARKNESS,WarpathContent.WOUND);
    /**
     * Only these effects, when newly added, are recorded as manifestations that invalidation can
     * later weaken.
     */
    private static final List<Holder<MobEffect>> BUFFS=List.of(MobEffects.ABSORPTION,MobEffects.STRENGTH,MobEffects.RESISTANCE,MobEffects.SPEED,MobEffects.FIRE_RESISTANCE);
    /**
     * A pending cast: until is the tick at which tick calls finish, signature is the exact effect
     * instance seen at cast time (compared by identity later), hand is a copy of the held item,
     * and mode is the bless mode, or 2 for a liturgy recast of an active halo.
     */
    private record Prep(String id,long until,UUID target,Holder<MobEffect> effect,MobEffectInstance signature,BlockPos floor,ItemStack hand,int mode){}
    /**
     * One observed buff: first is when it was added, seen is the last tick it was still visible,
     * and ticks counts the visible ticks, capped at 40.
     */
    private record Manifest(UUID actor,Holder<MobEffect> effect,MobEffectInstance signature,long first,long seen,int ticks){}
    /**
     * Blocks the same effect at this amplifier or lower from being reapplied until the given tick.
     */
    private record Immunity(Holder<MobEffect> effect,int amplifier,long until){}
    /**
     * Damage recorded for one ally, capped at 4, with the tick it was last added to.
     */
    private record Wound(float damage,long at){}
    private record Harvest(ServerPlayer p,BlockPos at,BlockState before,ItemStack tool,long tick){}
    /**
     * Per-caster state, discarded by state() when the captured context stops being valid or the
     * player changes level; blessMode (clamped to 0..1) and fixed are restored from the player's
     * persistent data so the toggles survive that reset.
     */
    private static final class State{final RevampRuntime.Context context;final Object world;Prep prep;boolean halo;long haloUntil,paid,pulse;Vec3 anchor;int blessMode;boolean fixed;BlockPos band;long bandUntil;final Set<UUID> bandContested=new HashSet<>();final Map<UUID,Manifest> observed=new LinkedHashMap<>();final Map<UUID,Wound> wounds=new LinkedHashMap<>();State(ServerPlayer p){context=RevampRuntime.Context.capture(p);world=p.level();blessMode=Math.clamp(p.getPersistentData().getIntOr("lotm_bless_mode",0),0,1);fixed=p.getPersistentData().getBooleanOr("lotm_halo_fixed",false);}}
    private static final Map<ServerPlayer,State> STATES=new WeakHashMap<>();
    private static final Map<LivingEntity,List<Immunity>> IMMUNITIES=new WeakHashMap<>();
    /**
     * Shared by all players; broken caps it at 128 entries and finishHarvests only processes the
     * calling player's own entries.
     */
    private static final List<Harvest> HARVESTS=new ArrayList<>();
    /**
     * Identity set of entities whose buff is being replaced by invalidation, so the resulting
     * Added event is not recorded as a new manifestation.
     */
    private static final Set<LivingEntity> REPLACING=Collections.newSetFromMap(new IdentityHashMap<>());

    public static Set<String> ids(){return IDS;}
    public static void register(){SolarCountermeasures.register();NeoForge.EVENT_BUS.register(SolarArts.class);}
    public static boolean supports(ServerPlayer p){return RevampModules.acquired(PlayerService.state(p),"revamp_sol_purificacao");}
    /**
     * Returns the cached State, or first clears it (ending any halo) and builds a fresh one when
     * the context is stale or the level object differs, so state never leaks across dimensions.
     */
    private static State state(ServerPlayer p){State s=STATES.get(p);if(s!=null&&(!s.context.valid(p)||s.world!=p.level())){clear(p);s=null;}if(s==null){s=new State(p);STATES.put(p,s);}return s;}
    private static void say(ServerPlayer p,String key,Object... args){p.sendSystemMessage(Component.translatable("lotm.solar."+key,args));}
    public static boolean busy(ServerPlayer p){State s=STATES.get(p);return s!=null&&s.prep!=null;}
    /**
     * True during a windup, while the halo is on, or while a sanctity band is still before its end
     * tick.
     */
    public static boolean sustained(ServerPlayer p){State s=STATES.get(p);return busy(p)||s!=null&&(s.halo||s.bandUntil>RevampSupport.now(p));}
    /**
     * Allies are the caster, pets the caster owns, and players for whom MentalPowers grants
     * consent; everything else is judged by hostile.
     */
    private static boolean ally(ServerPlayer p,LivingEntity e){return e==p||e instanceof TamableAnimal pet&&pet.isOwnedBy(p)||e instanceof ServerPlayer&&MentalPowers.consent(p,e);}
    private static boolean hostile(ServerPlayer p,LivingEntity e,double range){return!ally(p,e)&&ArcaneGeometry.enemy(p,e,range);}
    /**
     * A harmful witch, shadow, flesh or sanguine mark that this caster's rank can purge.
     */
    private static boolean marked(ServerPlayer p,LivingEntity e){return WitchArts.harmful(e,rank(p))||ShadowArts.harmful(e,rank(p))||FleshArts.harmful(e,rank(p))||SanguineArts.harmful(e,rank(p));}
    /**
     * Only ordinary targets whose spirit rank is at least the caster's sequence level can be
     * marked, cleansed by the column or invalidated.
     */
    private static boolean authority(ServerPlayer p,LivingEntity e){return ArcaneGeometry.ordinaryTarget(p,e)&&SpiritSession.rank(e)>=rank(p);}
    private static int rank(ServerPlayer p){return PlayerService.state(p).currentSequence().level();}
    public static boolean vulnerable(LivingEntity e){return e.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD)||OccultService.spiritual(e)&&!(e instanceof ServerPlayer)&&!(e instanceof WildBeyonderEntity);}
    /**
     * The amplifier limit is 7 minus the caster's level: at level 5, Poison with amplifier 0 to 2
     * qualifies, while at level 8 the limit is -1 and nothing qualifies.
     */
    private static Holder<MobEffect> influence(ServerPlayer p,LivingEntity e){if(e==null)return null;for(var type:CLEAN){var f=e.getEffect(type);if(f!=null&&f.getAmplifier()<=7-rank(p))return type;}return null;}
    /**
     * The caster targeting itself only needs to be able to act; anyone else must be visible within
     * range with a clear line between eyes.
     */
    private static boolean reachable(ServerPlayer p,LivingEntity e,double range){return e==p?RevampSupport.usable(p):RevampSupport.visible(p,e,range)&&ArcaneGeometry.line(p,p.getEyePosition(),e.getEyePosition());}
    /**
     * Falls back to the caster when nothing is looked at within 12 blocks, so purification
     * defaults to self.
     */
    private static LivingEntity subject(ServerPlayer p){LivingEntity e=RevampSupport.looked(p,12);return e==null?p:e;}
    /**
     * A missing or malformed token makes UUID parsing throw, which is reported as null, meaning
     * unblessed.
     */
    private static UUID token(ItemStack item){try{return UUID.fromString(item.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getStringOr(TOKEN,""));}catch(IllegalArgumentException bad){return null;}}
    private static String itemId(ItemStack item){return BuiltInRegistries.ITEM.getKey(item.getItem()).toString();}
    /**
     * Charges count only when the ledger entry belongs to this player, names the same item type
     * and has not expired; any mismatch reads as 0.
     */
    public static int charges(ServerPlayer p,ItemStack item){UUID id=token(item);SolarLedger.Blessing b=id==null?null:SolarLedger.get(p.level()).blessings.get(id);return b!=null&&b.owner().equals(p.getUUID())&&b.item().equals(itemId(item))&&b.until()>RevampSupport.now(p)?b.charges():0;}
    /**
     * Both modes require a single, damageable item; mode 0 accepts swords or axes, mode 1 accepts
     * pickaxes, shovels, hoes or axes.
     */
    private static boolean equipment(ItemStack s,int mode){return s.getCount()==1&&s.isDamageableItem()&&(mode==0?s.is(ItemTags.SWORDS)||s.is(ItemTags.AXES):s.is(ItemTags.PICKAXES)||s.is(ItemTags.SHOVELS)||s.is(ItemTags.HOES)||s.is(ItemTags.AXES));}

    /**
     * Returns false only for ids outside IDS; every refusal still returns true after telling the
     * player why. Judgment is swapped for sanctity once sanctity is learned. A halo recast pays up
     * front and starts a 60-tick liturgy Prep in mode 2. Purification needs a cleansable effect, a
     * mark, or a vulnerable hostile target, and an unwilling non-hostile target needs consent from
     * BodyRefuge or ShepherdArts; sneaking only previews and spends nothing.
     */
    public static boolean cast(ServerPlayer p,String requested){if(!IDS.contains(requested))return false;State s=state(p);String id=requested.equals("revamp_sol_julgamento")&&RevampModules.acquired(PlayerService.state(p),"revamp_sol_santidade")?"revamp_sol_santidade":requested;if(id.equals("revamp_sol_halo")&&s.halo&&p.isShiftKeyDown()){endHalo(p,s);return true;}if(!ArcaneGeometry.canCast(p,id)){RevampSupport.tell(p,"unavailable");return true;}if(id.equals("revamp_sol_halo")&&s.halo){if(!RevampSupport.spend(p,RevampModules.referenceCost(5,4))){RevampSupport.tell(p,"denied","NO_SPIRITUALITY");return true;}s.prep=new Prep(id,RevampSupport.now(p)+60,null,null,null,null,ItemStack.EMPTY,2);begin(p,id,60);return true;}LivingEntity e=null;Holder<MobEffect> effect=null;MobEffectInstance sig=null;BlockPos floor=null;int mode=s.blessMode;if(id.equals("revamp_sol_purificacao")){e=subject(p);if(!reachable(p,e,12)){say(p,"no_influence");return true;}effect=influence(p,e);if(effect==null&&!marked(p,e)&&(!vulnerable(e)||!hostile(p,e,12))){say(p,"no_influence");return true;}if(e!=p&&!ally(p,e)&&(e instanceof ServerPlayer||!hostile(p,e,12))&&!BodyRefuge.mayPurify(p,e)&&!ShepherdArts.mayPurify(p,e)){say(p,"consent");return true;}sig=effect==null?null:e.getEffect(effect);if(p.isShiftKeyDown()){say(p,"preview",e.getDisplayName(),effect==null?Component.translatable("lotm.solar.undead"):Component.translatable(effect.value().getDescriptionId()));return true;}}
 // Blessing refuses an unsuitable item, no glowstone dust, an item that still has charges, or a
 // ledger already holding 8192 blessings.
 if(id.equals("revamp_sol_bencao")&&(!equipment(p.getMainHandItem(),mode)||ArcaneGeometry.count(p,Items.GLOWSTONE_DUST)<1||charges(p,p.getMainHandItem())>0||SolarLedger.get(p.level()).blessings.size()>=8192)){say(p,"equipment");return true;}
 // Sanctity searches for a floor up to 24 blocks and judgment up to 18; either ability's remaining
 // cooldown blocks both, so they share one cooldown.
 if(id.equals("revamp_sol_julgamento")||id.equals("revamp_sol_santidade")){floor=ArcaneGeometry.floor(p,id.equals("revamp_sol_santidade")?24:18);if(floor==null){say(p,"floor");return true;}if(Math.max(PlayerService.state(p).cooldownRemaining("revamp_sol_julgamento",RevampSupport.now(p)),PlayerService.state(p).cooldownRemaining("revamp_sol_santidade",RevampSupport.now(p)))>0){say(p,"column_cooldown");return true;}}
 // The target's buff must have been seen for at least 16 ticks, within 200 ticks of its first
 // sighting, and still be the same instance; a replaced or refreshed effect fails the identity
 // check.
 if(id.equals("revamp_sol_invalidar")){e=RevampSupport.looked(p,12);var m=e==null?null:s.observed.get(e.getUUID());if(e==null||!hostile(p,e,12)||m==null||m.ticks<16||RevampSupport.now(p)-m.first>200||e.getEffect(m.effect)!=m.signature||!authority(p,e)||SolarCountermeasures.active(e)){say(p,"observe");return true;}effect=m.effect;sig=m.signature;if(p.isShiftKeyDown()){say(p,"preview",e.getDisplayName(),Component.translatable(effect.value().getDescriptionId()));return true;}}
 // An anchored halo is fixed to the liturgy focus, which must be within 7 blocks (49 squared).
 if(id.equals("revamp_sol_halo")&&s.fixed){Entity focus=LiturgyPowers.focus(p);if(focus==null||p.distanceToSqr(focus)>49){say(p,"focus");return true;}s.anchor=focus.position();}
 // A zero-tick windup resolves at once; otherwise tick calls finish when the end tick arrives.
 s.prep=new Prep(id,RevampSupport.now(p)+RevampModules.get(id).windup(),e==null?null:e.getUUID(),effect,sig,floor,p.getMainHandItem().copy(),mode);begin(p,id,RevampModules.get(id).windup());if(RevampModules.get(id).windup()==0)finish(p,s);return true;}
    /**
     * CastingFocus gets at least one tick even for an instant ability.
     */
    private static void begin(ServerPlayer p,String id,int ticks){CastingFocus.begin(p,Math.max(1,ticks),0.35);SkillFeedback.begin(p,id,ticks);OccultService.sync(p,false,"");}
    /**
     * Ignored during a windup; the halo's anchored/procession toggle only changes while no halo is
     * active, so the anchor cannot change under a running halo.
     */
    public static void secondary(ServerPlayer p,String id){if(!IDS.contains(id)||busy(p))return;State s=state(p);if(id.equals("revamp_sol_bencao")){s.blessMode=1-s.blessMode;p.getPersistentData().putInt("lotm_bless_mode",s.blessMode);say(p,s.blessMode==0?"weapon":"tool");}if(id.equals("revamp_sol_halo")&&!s.halo){s.fixed=!s.fixed;p.getPersistentData().putBoolean("lotm_halo_fixed",s.fixed);say(p,s.fixed?"anchored":"procession");}OccultService.sync(p,false,"");}

    /**
     * Clears the Prep before anything else so a failed check cannot resolve the cast twice. Every
     * cast-time check is repeated (target reachable with the same effect instance, consent,
     * blessed item unchanged, floor still valid within range plus 2 and in sight, focus still
     * near), and only then does ArcaneGeometry.charge take the cost, so a refused cast costs
     * nothing. Purification without an effect or a mark hurts the vulnerable target for 8, then
     * purges all four schools. Blessing writes the new ledger receipt into the held item and takes
     * one glowstone dust. Invalidation runs inside REPLACING, and the halo starts with a 200-tick
     * duration.
     */
    private static void finish(ServerPlayer p,State s){Prep prep=s.prep;s.prep=null;CastingFocus.clear(p);if(prep==null)return;String id=prep.id;if(id.equals("revamp_sol_halo")&&prep.mode==2){if(!s.halo){say(p,"changed");return;}liturgy(p,s);endHalo(p,s);return;}LivingEntity e=prep.target==null?null:p.level().getEntity(prep.target) instanceof LivingEntity l?l:null;if((id.equals("revamp_sol_purificacao")||id.equals("revamp_sol_invalidar"))&&(!reachable(p,e,12)||(prep.effect!=null&&e.getEffect(prep.effect)!=prep.signature))){say(p,"changed");return;}if(id.equals("revamp_sol_purificacao")&&e!=p&&!ally(p,e)&&(e instanceof ServerPlayer||!hostile(p,e,12))&&!BodyRefuge.mayPurify(p,e)&&!ShepherdArts.mayPurify(p,e)){say(p,"changed");return;}if(id.equals("revamp_sol_purificacao")&&prep.effect==null&&!marked(p,e)&&(!vulnerable(e)||!hostile(p,e,12))){say(p,"changed");return;}if(id.equals("revamp_sol_invalidar")&&(!hostile(p,e,12)||!authority(p,e)||SolarCountermeasures.active(e))){say(p,"changed");return;}if(id.equals("revamp_sol_bencao")&&(!ItemStack.isSameItemSameComponents(prep.hand,p.getMainHandItem())||!equipment(p.getMainHandItem(),prep.mode)||ArcaneGeometry.count(p,Items.GLOWSTONE_DUST)<1||charges(p,p.getMainHandItem())>0)){say(p,"changed");return;}if((id.equals("revamp_sol_julgamento")||id.equals("revamp_sol_santidade"))&&(!ArcaneGeometry.floor(p,prep.floor)||p.distanceToSqr(Vec3.atCenterOf(prep.floor))>Math.pow(RevampModules.get(id).range()+2,2)||!ArcaneGeometry.line(p,p.getEyePosition(),Vec3.atBottomCenterOf(prep.floor.above()).add(0,.05,0)))){say(p,"changed");return;}if(id.equals("revamp_sol_halo")&&s.fixed&&(LiturgyPowers.focus(p)==null||s.anchor==null||s.anchor.distanceToSqr(p.position())>49)){say(p,"changed");return;}if(!ArcaneGeometry.charge(p,id,RevampModules.get(id).cost()))return;if(id.equals("revamp_sol_purificacao")){if(prep.effect!=null)cleanse(p,e,prep.effect);else if(!marked(p,e))PowerDamage.hurt(p,id,e,8);ShadowArts.purge(e,rank(p));FleshArts.purge(e,rank(p));SanguineArts.purge(e,rank(p));WitchArts.purge(e,rank(p));say(p,"purified",e.getDisplayName());}if(id.equals("revamp_sol_bencao")){String kind=prep.mode==0?"weapon":"tool";var receipt=SolarLedger.get(p.level()).create(p.getUUID(),itemId(p.getMainHandItem()),kind,RevampSupport.now(p));CustomData.update(DataComponents.CUSTOM_DATA,p.getMainHandItem(),t->t.putString(TOKEN,receipt.toString()));ArcaneGeometry.take(p,Items.GLOWSTONE_DUST,1);p.containerMenu.broadcastChanges();say(p,"blessed",prep.mode==0?8:16);}if(id.equals("revamp_sol_invalidar")){var f=e.getEffect(prep.effect);REPLACING.add(e);try{SolarCountermeasures.weaken(e,f,RevampSupport.now(p));}finally{REPLACING.remove(e);}s.observed.remove(e.getUUID());filaments(p,e);say(p,"invalidated",e.getDisplayName());}if(id.equals("revamp_sol_julgamento")||id.equals("revamp_sol_santidade")){column(p,s,prep);CharacterState c=PlayerService.state(p);c.extendCooldown(id,RevampSupport.now(p)+RevampModules.get(id).cooldown());PlayerService.save(p,c);}if(id.equals("revamp_sol_halo")){s.halo=true;s.haloUntil=RevampSupport.now(p)+200;s.paid=s.pulse=RevampSupport.now(p);s.wounds.clear();say(p,"halo_on");}SkillFeedback.resolved(p,id);OccultService.sync(p,false,"");}
    /**
     * Lowers the effect one level at the same duration; at amplifier 0 it is removed and a 60-tick
     * immunity is added. Example: Poison amplifier 1 becomes Poison amplifier 0, and a second
     * cleanse removes it and blocks new amplifier-0 Poison for 60 ticks. Expired and same-type
     * immunities are pruned first, and the oldest is dropped beyond four.
     */
    private static void cleanse(ServerPlayer p,LivingEntity e,Holder<MobEffect> type){var f=e.getEffect(type);if(f==null||f.getAmplifier()>7-rank(p))return;int a=f.getAmplifier(),d=f.getDuration();e.removeEffect(type);if(a>0)e.addEffect(new MobEffectInstance(type,d,a-1,f.isAmbient(),f.isVisible(),f.showIcon()),p);else{var list=IMMUNITIES.computeIfAbsent(e,x->new ArrayList<>());list.removeIf(i->i.until<=RevampSupport.now(p)||i.effect.equals(type));if(list.size()>=4)list.removeFirst();list.add(new Immunity(type,a,RevampSupport.now(p)+60));}filaments(p,e);}
    private static void filaments(ServerPlayer p,LivingEntity e){p.level().sendParticles(new DustParticleOptions(0xEFE0AD,.65f),e.getX(),e.getY()+.9,e.getZ(),9,.3,.5,.3,.01);SkillActions.start(p,"revamp_sol_purificacao",ActionVisual.Profile.HEAL,"impact",p.getEyePosition(),e.getEyePosition(),12);}
    /**
     * Hits a cylinder of radius 1.5 (sanctity 2.5) and height 5 above the floor, nearest first, at
     * most 3 (sanctity 5) targets: 6/8 damage to players, 10/14 to others. n is incremented even
     * on the check that breaks, so with 4 targets and a limit of 3 it ends at 4 and the message
     * reports min(n, 3) = 3. Eight beams rise at 45-degree steps and stop at the first solid
     * block; sanctity then leaves a 60-tick band on that floor.
     */
    private static void column(ServerPlayer p,State s,Prep prep){boolean high=prep.id.equals("revamp_sol_santidade");double radius=high?2.5:1.5;Vec3 foot=Vec3.atBottomCenterOf(prep.floor.above());var targets=p.level().getEntitiesOfClass(LivingEntity.class,new AABB(foot.add(-radius,0,-radius),foot.add(radius,5,radius)),e->hostile(p,e,high?26:20)&&e.position().distanceToSqr(new Vec3(foot.x,e.getY(),foot.z))<=radius*radius&&ArcaneGeometry.line(p,foot.add(0,.05,0),e.getEyePosition()));targets.sort(Comparator.comparingDouble(e->e.position().distanceToSqr(foot)));int n=0;for(LivingEntity e:targets){if(n++>=(high?5:3))break;PowerDamage.hurt(p,prep.id,e,e instanceof ServerPlayer?(high?8:6):(high?14:10));if(authority(p,e)){if(e.getEffect(MobEffects.GLOWING)==null)e.addEffect(new MobEffectInstance(MobEffects.GLOWING,60,0,false,false,true),p);if(high){var type=influence(p,e);if(type!=null)cleanse(p,e,type);}}}for(int i=0;i<8;i++){double a=i*Math.PI/4;Vec3 start=foot.add(Math.cos(a)*radius*.7,.05,Math.sin(a)*radius*.7);var roof=p.level().clip(new ClipContext(start,start.add(0,5,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));Vec3 end=roof.getType()==HitResult.Type.MISS?start.add(0,5,0):roof.getLocation();ArcaneGeometry.particles(p,start,end,high?0xFFF2D0:0xEAC16C);}SkillActions.start(p,prep.id,ActionVisual.Profile.IMPACT,"impact",foot,foot.add(0,2,0),16);if(high){s.band=prep.floor;s.bandUntil=RevampSupport.now(p)+60;s.bandContested.clear();}say(p,"column",Math.min(n,high?5:3));}
    private static Vec3 center(ServerPlayer p,State s){return s.fixed?s.anchor:p.position();}
    /**
     * Allies within 7 blocks of the halo center and in sight from 1.5 blocks above it; the caster
     * sorts first through the -1 key, and at most four are returned.
     */
    private static List<LivingEntity> allies(ServerPlayer p,State s){Vec3 at=center(p,s);if(at==null)return List.of();var list=p.level().getEntitiesOfClass(LivingEntity.class,new AABB(at.add(-7,-4,-7),at.add(7,4,7)),e->e.isAlive()&&ally(p,e)&&e.position().distanceToSqr(at)<=49&&ArcaneGeometry.line(p,at.add(0,1.5,0),e.getEyePosition()));list.sort(Comparator.comparingDouble(e->e==p?-1:e.position().distanceToSqr(at)));return list.subList(0,Math.min(4,list.size()));}
    /**
     * Each listed ally's wound is consumed, and at most 4 health is restored; only allies whose
     * health actually rose are counted and shown filaments.
     */
    private static void liturgy(ServerPlayer p,State s){int healed=0;for(var e:allies(p,s)){var wound=s.wounds.remove(e.getUUID());if(wound==null||RevampSupport.now(p)-wound.at>200)continue;float before=e.getHealth();e.heal(Math.min(4,wound.damage));if(e.getHealth()>before){healed++;filaments(p,e);}}say(p,"liturgy",healed);}
    /**
     * Ending the halo always starts a 560-tick cooldown if the ability is still learned.
     */
    private static void endHalo(ServerPlayer p,State s){if(!s.halo)return;s.halo=false;s.anchor=null;s.wounds.clear();CharacterState c=PlayerService.state(p);if(RevampModules.acquired(c,"revamp_sol_halo")){c.extendCooldown("revamp_sol_halo",RevampSupport.now(p)+560);PlayerService.save(p,c);}say(p,"halo_off");OccultService.sync(p,false,"");}
    /**
     * Checks each other caster's live band: the intruder must be hostile, have a spirit rank at
     * least the caster's level, and stand where the caster may act. A host within 2.5 blocks (6.25
     * squared) of the band center and in its sight is protected; bandContested makes each intruder
     * trigger once per band.
     */
    public static boolean contestsEntry(ServerPlayer intruder,LivingEntity host){for(var entry:List.copyOf(STATES.entrySet())){ServerPlayer p=entry.getKey();State s=entry.getValue();if(p==intruder||!s.context.valid(p)||s.band==null||s.bandUntil<=RevampSupport.now(p)||p.level()!=intruder.level()||!RevampModules.acquired(PlayerService.state(p),"revamp_sol_santidade")||!hostile(p,intruder,26)||rank(p)>SpiritSession.rank(intruder)||!WorldService.mayUse(p,intruder.blockPosition()))continue;Vec3 foot=Vec3.atBottomCenterOf(s.band.above());if(host.position().distanceToSqr(foot)<=6.25&&ArcaneGeometry.line(p,foot.add(0,.05,0),host.getEyePosition())&&s.bandContested.add(intruder.getUUID())){say(intruder,"band");return true;}}return false;}
    /**
     * Harvests are settled first, even for players who no longer qualify. A windup is cancelled if
     * the ability is lost or the player is silenced. Manifestations older than 200 ticks are
     * dropped, and the rest gain a tick only while still visible with the same instance. An
     * anchored halo ends if the focus moves more than 0.2 blocks (0.04 squared) or the caster goes
     * beyond 32 blocks (1024); upkeep is paid every 20 ticks, a failed payment ends the halo, and
     * every 40 ticks allies are cleansed and purged.
     */
    public static void tick(ServerPlayer p){finishHarvests(p);State s=STATES.get(p);if(!supports(p)){if(s!=null)clear(p);return;}s=state(p);if(s.prep!=null){if(!RevampModules.acquired(PlayerService.state(p),s.prep.id)||p.getPersistentData().getLongOr("lotm_spell_silence_until",0)>RevampSupport.now(p)){cancel(p);return;}if(s.prep.floor!=null&&RevampSupport.now(p)%3==0)ArcaneGeometry.ring(p,s.prep.floor,s.prep.id.equals("revamp_sol_santidade")?2.5:1.5,0xE8BE67);if(RevampSupport.now(p)>=s.prep.until)finish(p,s);}s.observed.entrySet().removeIf(entry->RevampSupport.now(p)-entry.getValue().first>200);for(var entry:List.copyOf(s.observed.entrySet())){var m=entry.getValue();if(p.level().getEntity(m.actor) instanceof LivingEntity e&&RevampSupport.visible(p,e,12)&&e.getEffect(m.effect)==m.signature)s.observed.put(entry.getKey(),new Manifest(m.actor,m.effect,m.signature,m.first,RevampSupport.now(p),Math.min(40,m.ticks+1)));}s.wounds.entrySet().removeIf(entry->RevampSupport.now(p)-entry.getValue().at>200);if(s.halo){if(RevampSupport.now(p)>=s.haloUntil||!RevampModules.acquired(PlayerService.state(p),"revamp_sol_halo")||(s.fixed&&(LiturgyPowers.focus(p)==null||s.anchor==null||s.anchor.distanceToSqr(LiturgyPowers.focus(p).position())>.04||s.anchor.distanceToSqr(p.position())>1024))){endHalo(p,s);return;}if(RevampSupport.now(p)-s.paid>=20){if(!RevampSupport.spend(p,RevampModules.referenceCost(5,1))){endHalo(p,s);return;}s.paid=RevampSupport.now(p);}if(RevampSupport.now(p)%4==0){Vec3 at=center(p,s).add(0,2.25,0);for(int i=0;i<12;i++){double a=i*Math.PI/6;p.level().sendParticles(new DustParticleOptions(0xF0CD7F,.55f),at.x+Math.cos(a)*.4,at.y,at.z+Math.sin(a)*.4,1,0,0,0,0);}}if(RevampSupport.now(p)-s.pulse>=40){s.pulse=RevampSupport.now(p);for(var e:allies(p,s)){var f=influence(p,e);if(f!=null)cleanse(p,e,f);WitchArts.purge(e,rank(p));ShadowArts.purge(e,rank(p));FleshArts.purge(e,rank(p));SanguineArts.purge(e,rank(p));}}}if(s.band!=null&&s.bandUntil>RevampSupport.now(p)&&RevampSupport.now(p)%6==0)ArcaneGeometry.ring(p,s.band,2.5,0xFFF2D0);}

    /**
     * Expired immunities are pruned using the overworld's game time; a matching effect at or below
     * the stored amplifier is refused.
     */
    @SubscribeEvent public static void applied(MobEffectEvent.Applicable e){var list=IMMUNITIES.get(e.getEntity());if(list==null||!(e.getEntity().level() instanceof ServerLevel l))return;long n=l.getServer().overworld().getGameTime();list.removeIf(i->i.until<=n);for(var immunity:list)if(immunity.effect.equals(e.getEffectInstance().getEffect())&&e.getEffectInstance().getAmplifier()<=immunity.amplifier){e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);break;}}
    /**
     * Only visible, finite buffs of at most 2400 ticks and amplifier 4 are tracked, by every
     * nearby player who knows invalidation and can see the entity. Once 24 entries are held, the
     * first-inserted one is evicted.
     */
    @SubscribeEvent public static void manifested(MobEffectEvent.Added event){LivingEntity e=event.getEntity();MobEffectInstance effect=event.getEffectInstance();if(REPLACING.contains(e)||!BUFFS.contains(effect.getEffect())||!effect.isVisible()||effect.isInfiniteDuration()||effect.getDuration()>2400||effect.getAmplifier()>4)return;for(var p:e.level().getEntitiesOfClass(ServerPlayer.class,e.getBoundingBox().inflate(12),viewer->RevampModules.acquired(PlayerService.state(viewer),"revamp_sol_invalidar")&&RevampSupport.visible(viewer,e,12))){var s=state(p);if(s.observed.size()>=24)s.observed.remove(s.observed.keySet().iterator().next());s.observed.put(e.getUUID(),new Manifest(e.getUUID(),effect.getEffect(),effect,RevampSupport.now(p),RevampSupport.now(p),0));}}

    /**
     * Magic damage, or damage dealt while one of the listed abilities is active, counts as
     * spiritual.
     */
    private static boolean spiritual(DamageSource source){return source.is(DamageTypes.MAGIC)||source.is(DamageTypes.INDIRECT_MAGIC)||!PowerDamage.ability().isEmpty()&&Set.of("revamp_sol_purificacao","revamp_sol_julgamento","revamp_sol_santidade","revamp_sol_fulgor","revamp_hermit_feiticos").contains(PowerDamage.ability());}
    /**
     * A direct melee hit (not an ability) on a vulnerable hostile within 4 blocks spends one
     * weapon charge from the ledger and adds 3 damage.
     */
    @SubscribeEvent public static void incoming(LivingIncomingDamageEvent event){if(!(event.getEntity().level() instanceof ServerLevel l)||event.getAmount()<=0)return;LivingEntity victim=event.getEntity();DamageSource source=event.getSource();if(source.getEntity() instanceof ServerPlayer p&&source.is(DamageTypes.PLAYER_ATTACK)&&source.getDirectEntity()==p&&PowerDamage.ability().isEmpty()&&vulnerable(victim)&&hostile(p,victim,4)){var item=p.getMainHandItem();UUID token=token(item);if(token!=null&&SolarLedger.get(l).use(token,p.getUUID(),itemId(item),"weapon",RevampSupport.now(p))){event.setAmount(event.getAmount()+3);filaments(p,victim);}}
        // A vulnerable attacker dealing spiritual damage to a halo ally, within 7 blocks of the
        // halo center and in its sight, has the damage cut by 15%; the loop returns after the
        // first halo, so overlapping halos do not stack.
        if(!spiritual(source)||!(source.getEntity() instanceof LivingEntity attacker)||!vulnerable(attacker))return;for(var entry:List.copyOf(STATES.entrySet())){ServerPlayer p=entry.getKey();State s=entry.getValue();if(!s.halo||!s.context.valid(p)||p.level()!=l||!ArcaneGeometry.ordinaryTarget(p,attacker)||!allies(p,s).contains(victim)||attacker.position().distanceToSqr(center(p,s))>49||!ArcaneGeometry.line(p,center(p,s).add(0,1.5,0),attacker.getEyePosition()))continue;event.setAmount(event.getAmount()*.85f);return;}}
    /**
     * Any health loss cancels the victim player's windup. Spiritual damage within 200 ticks adds
     * up, capped at 4: 3 damage then 2 more records 4. A new victim is skipped once four wounds
     * are tracked.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post event){if(event.getHealthDamage()<=0)return;LivingEntity victim=event.getEntity();if(victim instanceof ServerPlayer p)cancel(p);if(!spiritual(event.getSource()))return;for(var entry:List.copyOf(STATES.entrySet())){ServerPlayer p=entry.getKey();State s=entry.getValue();if(!s.halo||!s.context.valid(p)||p.level()!=victim.level()||!allies(p,s).contains(victim))continue;var prior=s.wounds.get(victim.getUUID());float amount=event.getHealthDamage()+(prior==null||RevampSupport.now(p)-prior.at>200?0:prior.damage);if(s.wounds.size()>=4&&prior==null)continue;s.wounds.put(victim.getUUID(),new Wound(Math.min(4,amount),RevampSupport.now(p)));}}
    /**
     * Queued only while the breaker has Mining Fatigue and a charged item; the effect is settled
     * on a later tick.
     */
    @SubscribeEvent public static void broken(BreakBlockEvent event){if(event.isCanceled()||!(event.getPlayer() instanceof ServerPlayer p)||!p.hasEffect(MobEffects.MINING_FATIGUE)||charges(p,p.getMainHandItem())<=0||HARVESTS.size()>=128)return;HARVESTS.add(new Harvest(p,event.getPos().immutable(),event.getState(),p.getMainHandItem().copy(),RevampSupport.now(p)));}
    /**
     * An entry is handled once its tick has passed and applied only within 4 ticks, if the block
     * really changed and the player may act there; a spent tool charge removes 20 ticks of Mining
     * Fatigue (100 becomes 80, and 20 or less removes it). clear also ends any halo and drops the
     * player's queued harvests.
     */
    private static void finishHarvests(ServerPlayer p){Iterator<Harvest> it=HARVESTS.iterator();while(it.hasNext()){Harvest h=it.next();if(h.p!=p||RevampSupport.now(p)<=h.tick)continue;it.remove();if(RevampSupport.now(p)-h.tick<=4&&p.level().hasChunkAt(h.at)&&!p.level().getBlockState(h.at).equals(h.before)&&WorldService.mayUse(p,h.at)){var f=p.getEffect(MobEffects.MINING_FATIGUE);UUID token=token(h.tool);if(f!=null&&token!=null&&SolarLedger.get(p.level()).use(token,p.getUUID(),itemId(h.tool),"tool",RevampSupport.now(p))){p.removeEffect(MobEffects.MINING_FATIGUE);if(f.getDuration()>20)p.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE,f.getDuration()-20,f.getAmplifier(),f.isAmbient(),f.isVisible(),f.showIcon()));}}}}public static void cancel(ServerPlayer p){State s=STATES.get(p);if(s!=null&&s.prep!=null){s.prep=null;CastingFocus.clear(p);}}public static void clear(ServerPlayer p){State s=STATES.remove(p);if(s!=null){if(s.halo)endHalo(p,s);CastingFocus.clear(p);}HARVESTS.removeIf(h->h.p==p);}
    /**
     * Overrides the shown cost and cooldown: the halo shows the recast cost while active, and
     * judgment shows sanctity's cost once upgraded.
     */
    public static void describe(ServerPlayer p,String id,JsonObject row){if(!IDS.contains(id))return;State s=STATES.get(p);if(id.equals("revamp_sol_halo")){row.addProperty("cooldownTicks",560);row.addProperty("cost",RevampModules.referenceCost(5,s!=null&&s.halo?4:8));}if(id.equals("revamp_sol_julgamento")&&RevampModules.acquired(PlayerService.state(p),"revamp_sol_santidade")){row.addProperty("cost",RevampModules.get("revamp_sol_santidade").cost());row.addProperty("cooldownTicks",440);}}
    /**
     * Also reported for players without the abilities as long as the held item carries charges, in
     * which case only the charge count is sent.
     */
    public static void snapshot(ServerPlayer p,JsonObject out){if(!supports(p)&&charges(p,p.getMainHandItem())<=0)return;State s=STATES.get(p);JsonObject o=new JsonObject();o.addProperty("charges",charges(p,p.getMainHandItem()));if(s!=null){o.addProperty("halo",s.halo);o.addProperty("haloTicks",s.halo?Math.max(0,s.haloUntil-RevampSupport.now(p)):0L);o.addProperty("blessMode",s.blessMode);o.addProperty("fixed",s.fixed);o.addProperty("preparing",s.prep==null?"":s.prep.id);o.addProperty("bandTicks",Math.max(0,s.bandUntil-RevampSupport.now(p)));}out.add("solar",o);}
    private SolarArts(){}
}
