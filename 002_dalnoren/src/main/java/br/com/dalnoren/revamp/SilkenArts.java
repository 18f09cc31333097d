/*
 * Runs five player skills on top of a per-player State: floor threads chained between blocks, a
 * charm that makes a mob drop its target, a damage-absorbing cocoon, a load-based affliction that
 * can spread, and short-lived hair strands. cast and secondary check input and either act at once
 * or store a Prep, and the per-player tick later completes that Prep through finish, then keeps
 * every running effect going in a fixed order. Handlers on the NeoForge event bus intercept
 * damage, targeting, item use, projectiles and block clicks, and read or change the same State,
 * CHARMS and VECTORS maps. cancel and clear unwind that shared state, and state() rebuilds it
 * whenever the captured runtime context stops validating.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SilkenArts {
    /**
     * The only ids this module answers for; cast returns false and secondary does nothing for any
     * other id.
     */
    private static final Set<String> IDS = Set.of("revamp_demonia_fios", "revamp_demonia_encanto", "revamp_demonia_casulo", "revamp_demonia_aflicao", "revamp_demonia_cabelos");
    /**
     * Key of the transient speed modifier that the cocoon adds and endCocoon removes; one fixed
     * key lets addOrUpdate replace the modifier instead of stacking it.
     */
    private static final Identifier COCOON_SLOW = Identifier.fromNamespaceAndPath("lotm", "cocoon_closed");
    /**
     * A cast waiting out its wind-up. until is when finish runs, aim is the look vector at cast
     * time, floor is set only for ground-placed disease, target only for the charm, and mode
     * snapshots diseaseMode or threadMode so a later mode switch does not change a cast in flight.
     */
    private record Prep(String id, long until, Vec3 aim, BlockPos floor, UUID target, int mode) {}

    /**
     * One strand between two floor blocks, running 0.7 above the top of each block. torn is set by
     * cuts or by oversized crossers, and the next tick then drops the strand.
     */
    private static final class Thread {
        final BlockPos from, to;
        final long until;
        final Display.ItemDisplay knot;
        boolean torn;
        /**
         * The knot display is placed over b, the new end, which is the same point end() returns.
         */
        Thread(ServerPlayer p, BlockPos a,BlockPos b,long end){from=a;to=b;until=end;knot=WitchVisuals.create(p,"knot",Vec3.atBottomCenterOf(b.above()).add(0,.7,0),.4f,.4f,.4f);}
        Vec3 start(){return Vec3.atBottomCenterOf(from.above()).add(0,.7,0);} Vec3 end(){return Vec3.atBottomCenterOf(to.above()).add(0,.7,0);}
    }
    /**
     * Load on one entity from the running disease cast. until is copied from diseaseEnd, stage
     * only rises, pulses counts up to three stage-3 hits spaced by pulse, spread lets the body
     * pass load on once, and reduced (undead) halves the pulse damage.
     */
    private static final class Exposure{final LivingEntity body;final long until;final boolean reduced;int load,stage,pulses;long pulse;boolean spread;Exposure(LivingEntity e,long u,int l){body=e;until=u;load=l;reduced=e.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD);}}
    private static final class State {
        /**
         * threadMode cycles 0 to 4, diseaseMode and hairMode 0 to 2, and activeDiseaseMode freezes
         * the mode of the running disease cast. integrity and initial hold cocoon health; credit
         * gathers recent enemy wound damage (capped at 4), which becomes heal if the cocoon closes
         * before woundUntil.
         */
        final RevampRuntime.Context context; Prep prep; int threadMode,hairMode,diseaseMode,activeDiseaseMode,strands; long threadUntil,cocoon,hairUntil,woundUntil,cloudUntil,diseaseEnd,hitCocoonAt; float integrity,initial,credit,heal; BlockPos anchor; Vec3 cloud; Display.ItemDisplay shell;
        /**
         * warned records when each crosser first touched a thread. bound holds entities already
         * affected by the current web; it is capped at 6 and cleared only when the first thread of
         * a new web is paid for.
         */
        final List<Thread> threads=new ArrayList<>(); final Map<UUID,Long> warned=new HashMap<>(); final Set<UUID> bound=new HashSet<>(); final List<Display.ItemDisplay> hair=new ArrayList<>();
        /**
         * exposures keeps insertion order. exposedEver caps a cast at six distinct bodies and
         * stops a body that was cured or dropped from being infected again by the same cast.
         */
        final Map<UUID,Exposure> exposures=new LinkedHashMap<>(); final Set<UUID> exposedEver=new HashSet<>();
        /**
         * hitCocoonAt starts at Long.MIN_VALUE so the wound handler's same-tick check cannot match
         * before the cocoon has taken any hit.
         */
        State(ServerPlayer p){context=RevampRuntime.Context.capture(p);hitCocoonAt=Long.MIN_VALUE;}
    }
    /**
     * prior is the mob's target before the charm; endCharm restores it only if the mob has not
     * chosen another target.
     */
    private record Charm(ServerPlayer owner, RevampRuntime.Context context, Mob body, LivingEntity prior, long until) {}
    /**
     * Holds a cast delayed by the cough, with the page and slot binding at delay time, so tick can
     * drop the cast if the player changed page or rebound that slot.
     */
    private record Deferred(RevampRuntime.Context context, LotmNetwork.Action action, int page, String binding, long until) {}
    /**
     * origin is the spawn point of the shot; the range checks compare against 196, which is 14
     * blocks squared.
     */
    private record Vector(ServerPlayer owner, RevampRuntime.Context context, Snowball body, Vec3 origin) {}
    /**
     * Weak keys let these entries go once nothing else holds the player or mob object.
     */
    private static final Map<ServerPlayer,State> STATES=new WeakHashMap<>();
    private static final Map<Mob,Charm> CHARMS=new WeakHashMap<>();
    private static final Map<ServerPlayer,Deferred> DEFERRED=new WeakHashMap<>();
    /**
     * Keyed by UUID and held strongly, so entries leave only through tick, the impact handler and
     * clear.
     */
    private static final Map<UUID,Vector> VECTORS=new HashMap<>();

    public static void register(){NeoForge.EVENT_BUS.register(SilkenArts.class);} public static Set<String> ids(){return IDS;}
    /**
     * Creates the State on demand. A stored State whose captured context no longer validates is
     * cleared first (threads, hair, cocoon, charms and vectors) and replaced, so no effect runs on
     * a stale context.
     */
    private static State state(ServerPlayer p){State s=STATES.get(p); if(s!=null&&!s.context.valid(p)){clear(p);s=null;} if(s==null){s=new State(p);STATES.put(p,s);} return s;}
    static void say(ServerPlayer p,String key,Object...a){p.sendSystemMessage(Component.translatable("lotm.silk."+key,a));}
    /**
     * cocoon holds an end time, not a flag, so closed turns false by itself once that time passes;
     * busy also counts a pending wind-up.
     */
    public static boolean closed(ServerPlayer p){State s=STATES.get(p);return s!=null&&s.cocoon>RevampSupport.now(p);} public static boolean busy(ServerPlayer p){State s=STATES.get(p);return s!=null&&(s.prep!=null||s.cocoon>RevampSupport.now(p));}
    /**
     * True while any long-running part is alive: wind-up, cocoon, hair, threads, an unused anchor,
     * exposures or a cloud.
     */
    public static boolean sustained(ServerPlayer p){State s=STATES.get(p);return s!=null&&(busy(p)||s.hairUntil>RevampSupport.now(p)||!s.threads.isEmpty()||s.anchor!=null||!s.exposures.isEmpty()||s.cloud!=null);}
    /**
     * Only "cast" actions are intercepted, and while one cast is already deferred every further
     * cast is swallowed. Otherwise a cough time still in the future delays a slot 0 to 8 cast by
     * 8. The cough entry is removed here, so one cough delays exactly one cast. Returns true when
     * the action was queued or swallowed.
     */
    public static boolean defer(ServerPlayer p,LotmNetwork.Action a){if(!a.action().equals("cast"))return false;long until=p.getPersistentData().getLongOr("lotm_witch_cough",0L);if(DEFERRED.containsKey(p))return true;if(until<=RevampSupport.now(p)||PlayerService.channeling(p)||a.number()<0||a.number()>8)return false;CharacterState c=PlayerService.state(p);p.getPersistentData().remove("lotm_witch_cough");DEFERRED.put(p,new Deferred(RevampRuntime.Context.capture(p),a,c.page(),c.bindings().get(c.page()*9+a.number()),RevampSupport.now(p)+8));say(p,"cough_delay");return true;}

    public static boolean cast(ServerPlayer p,String id){if(!IDS.contains(id))return false; State s=state(p);
        // Shift with the disease skill withdraws it for free, before any availability check: the
        // cloud goes and each load drops by 25. Example: a load of 30 falls to 5 and is removed,
        // while 40 falls to 15 and stays.
        if(id.equals("revamp_demonia_aflicao")&&p.isShiftKeyDown()){s.cloud=null;for(Exposure x:s.exposures.values())x.load=Math.max(0,x.load-25);s.exposures.values().removeIf(x->x.load<10);say(p,"withdraw");return true;}
        // While hair is active, a recast spends a strand through hairAction and skips canCast, the
        // cocoon lock and the cooldown.
        if(id.equals("revamp_demonia_cabelos")&&s.hairUntil>RevampSupport.now(p)){hairAction(p,s);return true;} if(!ArcaneGeometry.canCast(p,id)||closed(p)){RevampSupport.tell(p,"unavailable");return true;}
        // Outside mode 4, the thread skill places points through weave, which does its own
        // cooldown check; mode 4 falls through to a timed cast. Every other cast is refused while
        // on cooldown.
        if(id.equals("revamp_demonia_fios")&&s.threadMode!=4){weave(p,s);return true;} if(PlayerService.state(p).cooldownRemaining(id,RevampSupport.now(p))>0){RevampSupport.tell(p,"denied","COOLDOWN");return true;}
        // The charm target is checked here and again in finish, since it can move, die or gain
        // immunity during the wind-up.
        BlockPos floor=null;UUID target=null;if(id.equals("revamp_demonia_encanto")){LivingEntity e=RevampSupport.looked(p,8);if(e==null||!WitchArts.hostile(p,e,8)||e.getPersistentData().getLongOr("lotm_charm_immune",0L)>RevampSupport.now(p)){say(p,"target");return true;}target=e.getUUID();}
        // Disease modes 0 and 1 need a floor within 12; mode 2 fires a projectile and needs none.
        if(id.equals("revamp_demonia_aflicao")&&s.diseaseMode<2){floor=ArcaneGeometry.floor(p,12);if(floor==null){say(p,"floor");return true;}}
        if(id.equals("revamp_demonia_casulo")&&WitchArts.substituted(p)){say(p,"exclusive");return true;}
        // mode stores diseaseMode for the disease and threadMode for every other id. A wind-up of
        // zero finishes in the same call.
        s.prep=new Prep(id,RevampSupport.now(p)+RevampModules.get(id).windup(),p.getLookAngle(),floor,target,id.equals("revamp_demonia_aflicao")?s.diseaseMode:s.threadMode);SkillFeedback.begin(p,id,RevampModules.get(id).windup());if(RevampModules.get(id).windup()==0)finish(p,s);return true;}

    /**
     * Each call picks a floor point within 12; the first call sets the anchor and each later one
     * draws a thread from it.
     */
    private static void weave(ServerPlayer p,State s){BlockPos point=ArcaneGeometry.floor(p,12);if(point==null){say(p,"floor");return;}
        // Setting the anchor costs nothing. The cooldown is checked only when starting a fresh
        // web, so it does not block an anchor set after threads already exist.
        if(s.anchor==null){if(s.threads.isEmpty()&&PlayerService.state(p).cooldownRemaining("revamp_demonia_fios",RevampSupport.now(p))>0){RevampSupport.tell(p,"denied","COOLDOWN");return;}s.anchor=point;say(p,"anchor");return;}
        // Rejected when three threads exist, the point repeats the anchor, the two block centres
        // are more than 12 apart (144 is 12 squared), the line between them is blocked, or there
        // is no string.
        if(s.threads.size()>=3||point.equals(s.anchor)||Vec3.atCenterOf(point).distanceToSqr(Vec3.atCenterOf(s.anchor))>144||!ArcaneGeometry.line(p,Vec3.atBottomCenterOf(s.anchor.above()).add(0,.7,0),Vec3.atBottomCenterOf(point.above()).add(0,.7,0))||ArcaneGeometry.count(p,Items.STRING)<1){say(p,"thread_denied");return;}
        // Only the first thread of a web is charged, and it fixes a shared end time 500 ahead.
        // Every thread takes one string, and the new end becomes the anchor, so threads chain:
        // anchor A, click B gives A–B, then click C gives B–C.
        if(s.threads.isEmpty()){if(!ArcaneGeometry.charge(p,"revamp_demonia_fios",RevampModules.referenceCost(6,6)))return;s.threadUntil=RevampSupport.now(p)+500;s.bound.clear();} ArcaneGeometry.take(p,Items.STRING,1);s.threads.add(new Thread(p,s.anchor,point,s.threadUntil));s.anchor=point;say(p,"woven",s.threads.size());}

    /**
     * Each press steps the mode and wraps around, so hair mode 2 goes to 0. Switching threads into
     * mode 4 ends the current web. Ignored while busy. For an id with no modes, mode stays 0 and
     * the message still sends.
     */
    public static void secondary(ServerPlayer p,String id){if(!IDS.contains(id)||busy(p))return;State s=state(p);int mode=0; if(id.equals("revamp_demonia_fios")){mode=s.threadMode=(s.threadMode+1)%5;if(mode==4)endThreads(s);} if(id.equals("revamp_demonia_aflicao")){mode=s.diseaseMode=(s.diseaseMode+1)%3;} if(id.equals("revamp_demonia_cabelos")){mode=s.hairMode=(s.hairMode+1)%3;} say(p,"mode",Component.translatable("lotm.silk.mode."+id+"."+mode));OccultService.sync(p,false,"");}

    /**
     * prep and the casting focus are cleared before any check, so every early return below still
     * leaves no pending cast.
     */
    private static void finish(ServerPlayer p,State s){Prep prep=s.prep;s.prep=null;CastingFocus.clear(p);if(prep==null||!WitchArts.permitted(p,prep.id))return;
        // The charm rechecks target, hostility and immunity, then charges. It grants 360 of charm
        // immunity and 30 of distraction. An ordinary mob is charmed for 30 with its target and
        // navigation cleared; a player instead has their preparations interrupted.
        if(prep.id.equals("revamp_demonia_encanto")){Entity e=p.level().getEntity(prep.target);if(!(e instanceof LivingEntity body)||!WitchArts.hostile(p,body,8)||body.getPersistentData().getLongOr("lotm_charm_immune",0L)>RevampSupport.now(p))return;if(!ArcaneGeometry.charge(p,prep.id,RevampModules.get(prep.id).cost()))return;body.getPersistentData().putLong("lotm_charm_immune",RevampSupport.now(p)+360);body.getPersistentData().putLong("lotm_witch_distracted",RevampSupport.now(p)+30);if(body instanceof Mob mob&&ArcaneGeometry.ordinaryTarget(p,body)){Charm c=new Charm(p,RevampRuntime.Context.capture(p),mob,mob.getTarget(),RevampSupport.now(p)+30);CHARMS.put(mob,c);mob.getNavigation().stop();mob.setTarget(null);}else if(body instanceof ServerPlayer q){SeaTempest.interruptPreparation(q);WitchArts.cancel(q);interrupt(q);}ArcaneGeometry.particles(p,p.getEyePosition(),body.getEyePosition(),0xCC97BE);say(p,"charmed");}
        else if(prep.id.equals("revamp_demonia_casulo")){if(WitchArts.substituted(p)||!ArcaneGeometry.charge(p,prep.id,RevampModules.get(prep.id).cost()))return;s.cocoon=RevampSupport.now(p)+80;s.integrity=s.initial=RevampModules.acquired(PlayerService.state(p),"revamp_demonia_cabelos")?12f:10f;s.heal=s.woundUntil>RevampSupport.now(p)?Math.min(4f,s.credit):0f;s.credit=0;s.shell=WitchVisuals.create(p,"cocoon",p.position().add(0,1,0),1,1,1);AttributeInstance speed=p.getAttribute(Attributes.MOVEMENT_SPEED);if(speed!=null)speed.addOrUpdateTransientModifier(new AttributeModifier(COCOON_SLOW,-.9,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));say(p,"closed");}
        else if(prep.id.equals("revamp_demonia_cabelos")){if(!ArcaneGeometry.charge(p,prep.id,RevampModules.get(prep.id).cost()))return;s.hairUntil=RevampSupport.now(p)+120;s.strands=3;for(int i=0;i<3;i++)s.hair.add(WitchVisuals.create(p,"braid",p.position().add(0,1.6,0),1,1,1));say(p,"hair");}
        else if(prep.id.equals("revamp_demonia_fios")){if(!ArcaneGeometry.charge(p,prep.id,RevampModules.get(prep.id).cost()))return;arc(p,prep.aim,3,3,false);}
        else{if(prep.mode<2&&(prep.floor==null||!ArcaneGeometry.floor(p,prep.floor)||!ArcaneGeometry.line(p,p.getEyePosition(),Vec3.atBottomCenterOf(prep.floor.above()).add(0,.3,0))))return;if(!ArcaneGeometry.charge(p,prep.id,RevampModules.referenceCost(5,prep.mode==2?7:12)))return;s.exposures.clear();s.exposedEver.clear();s.activeDiseaseMode=prep.mode;s.cloud=null;s.diseaseEnd=RevampSupport.now(p)+240;if(prep.mode==2){Snowball shot=new Snowball(p.level(),p,new ItemStack(Items.SNOWBALL));shot.setNoGravity(true);shot.setItem(WitchVisuals.item("vector"));shot.shoot(prep.aim.x,prep.aim.y,prep.aim.z,1.1f,0f);shot.getPersistentData().putBoolean("lotm_witch_vector",true);if(p.level().addFreshEntity(shot))VECTORS.put(shot.getUUID(),new Vector(p,RevampRuntime.Context.capture(p),shot,shot.position()));}else{s.cloud=Vec3.atBottomCenterOf(prep.floor.above());s.cloudUntil=RevampSupport.now(p)+120;}}
        // Reached only when the chosen branch ran to its end; each branch returns earlier if its
        // recheck or charge fails. The cocoon lasts 80 with integrity 12 if the hair skill is
        // acquired, else 10. Disease mode 2 fires a gravity-free snowball tracked in VECTORS;
        // modes 0 and 1 place a cloud on the floor for 120, and every mode clears earlier
        // exposures.
        SkillFeedback.success(p,prep.id,p.position());OccultService.sync(p,false,"");
    }
    /**
     * Hits hostiles in a box 4 around the player whose direction from the eyes has a dot product
     * with aim of at least 0.55. The post-increment check allows exactly max hits: n reaches 3
     * after the third hit and the fourth target breaks out. Players take a flat 2. Impact and
     * conduct fire only if health actually dropped.
     */
    private static void arc(ServerPlayer p,Vec3 aim,int max,float a,boolean flame){int n=0;for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(4),e->WitchArts.hostile(p,e,4))){if(e.getEyePosition().subtract(p.getEyePosition()).normalize().dot(aim)<.55)continue;if(n++>=max)break;float hp=e.getHealth();PowerDamage.tagged(flame?"revamp_demonia_cabelos":"revamp_demonia_fios",()->e.hurtServer(p.level(),p.level().damageSources().playerAttack(p),e instanceof ServerPlayer?2f:a));if(e.getHealth()<hp){SkillFeedback.impact(p,flame?"revamp_demonia_cabelos":"revamp_demonia_fios",e,hp-e.getHealth());if(flame)WitchArts.conduct(p,e);}}}
    /**
     * Mode 0 strikes in a cone, and mode 1 only parries, through the damage handler. Mode 2 pulls
     * a narrow target (width 1.1 or less) within 4 by 0.25 toward the player, or with no target
     * pulls the player 0.25 toward a floor point. A pull blocked by collision or region costs no
     * strand, and the last strand ends the hair.
     */
    private static void hairAction(ServerPlayer p,State s){if(!WitchArts.permitted(p,"revamp_demonia_cabelos")||s.strands<=0)return;if(s.hairMode==1){say(p,"parry");return;}if(s.hairMode==0){arc(p,p.getLookAngle(),3,3,true);s.strands--;}else{LivingEntity b=RevampSupport.looked(p,4);if(b!=null&&WitchArts.hostile(p,b,4)&&ArcaneGeometry.ordinaryTarget(p,b)&&b.getBbWidth()<=1.1){Vec3 v=p.position().subtract(b.position()).normalize().scale(.25);if(!ArcaneGeometry.allowed(p,b.position(),b.position().add(v))||!p.level().noCollision(b,b.getBoundingBox().move(v)))return;b.setDeltaMovement(b.getDeltaMovement().add(v));b.syncVelocity=true;s.strands--;}else{BlockPos floor=ArcaneGeometry.floor(p,4);if(floor==null)return;Vec3 v=Vec3.atBottomCenterOf(floor.above()).subtract(p.position()).normalize().scale(.25);if(!ArcaneGeometry.allowed(p,p.position(),p.position().add(v))||!p.level().noCollision(p,p.getBoundingBox().move(v)))return;p.setDeltaMovement(p.getDeltaMovement().add(v));p.syncVelocity=true;s.strands--;}}if(s.strands==0)endHair(s);}
    /**
     * Skips non-hostiles, bodies purified within the window set by purge, and undead that are not
     * spiritual. A known body gains load up to 60. A new body must be within the six-per-cast cap
     * and starts at no less than 10: a cloud tick of 4 starts at 10, a vector hit of 30 at 30.
     */
    private static void expose(ServerPlayer p,State s,LivingEntity e,int load){if(!WitchArts.hostile(p,e,20)||e.getPersistentData().getLongOr("lotm_witch_purified",0L)>RevampSupport.now(p)||e.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD)&&!OccultService.spiritual(e))return;Exposure x=s.exposures.get(e.getUUID());if(x!=null){x.load=Math.min(60,x.load+load);return;}if(s.exposedEver.size()>=6||s.exposedEver.contains(e.getUUID()))return;s.exposedEver.add(e.getUUID());s.exposures.put(e.getUUID(),new Exposure(e,s.diseaseEnd,Math.max(10,load)));}
    /**
     * True if any tracked caster of at least this rank currently holds a load on the entity.
     */
    public static boolean harmful(LivingEntity e,int tier){for(var pair:STATES.entrySet())if(WitchArts.rank(pair.getKey())>=tier&&pair.getValue().exposures.containsKey(e.getUUID()))return true;return false;}
    /**
     * Removes the entity from every qualifying caster; on success it also marks the entity
     * purified for 60 past overworld game time and clears its cough entry.
     */
    public static boolean purge(LivingEntity e,int tier){boolean done=false;for(var pair:STATES.entrySet())if(WitchArts.rank(pair.getKey())>=tier)done|=pair.getValue().exposures.remove(e.getUUID())!=null;if(done&&e.level() instanceof ServerLevel level){e.getPersistentData().putLong("lotm_witch_purified",level.getServer().overworld().getGameTime()+60);e.getPersistentData().remove("lotm_witch_cough");}return done;}

    /**
     * endCharm removes the entry before restoring the target, so the target handler no longer sees
     * a charm and does not cancel that restore.
     */
    private static void endThreads(State s){for(Thread t:s.threads)WitchVisuals.remove(t.knot);s.threads.clear();s.anchor=null;s.warned.clear();} private static void endHair(State s){s.hairUntil=0;s.strands=0;for(Display.ItemDisplay h:s.hair)WitchVisuals.remove(h);s.hair.clear();} private static void endCocoon(ServerPlayer p,State s){s.cocoon=0;s.heal=0;WitchVisuals.remove(s.shell);s.shell=null;AttributeInstance speed=p.getAttribute(Attributes.MOVEMENT_SPEED);if(speed!=null)speed.removeModifier(COCOON_SLOW);} private static void endCharm(Charm c){CHARMS.remove(c.body);if(c.body.getTarget()==null&&c.prior!=null&&c.prior.isAlive())c.body.setTarget(c.prior);c.body.getPersistentData().remove("lotm_witch_distracted");}

    /**
     * Runs the per-player upkeep; the order below matters, since finish can start a cocoon, hair,
     * threads or a cloud that the later steps then maintain.
     */
    public static void tick(ServerPlayer p){
        // A deferred cast is replayed only if the context still validates and the same skill is
        // bound on the same page and slot; otherwise it is dropped.
        Deferred d=DEFERRED.get(p);if(d!=null&&RevampSupport.now(p)>=d.until){DEFERRED.remove(p);CharacterState c=PlayerService.state(p);if(d.context.valid(p)&&c.page()==d.page&&c.bindings().get(c.page()*9+d.action.number()).equals(d.binding))PlayerService.action(p,d.action);}
        // Players without the thread skill lose all state; the rest go through state(), which also
        // replaces a state whose context has gone stale.
        State s=STATES.get(p);if(!RevampModules.acquired(PlayerService.state(p),"revamp_demonia_fios")){if(s!=null)clear(p);return;}State active=state(p);s=active;
        // Losing permission mid-wind-up cancels the whole cast, including any cocoon.
        if(s.prep!=null){if(!WitchArts.permitted(p,s.prep.id)){cancel(p);return;}if(RevampSupport.now(p)>=s.prep.until)finish(p,s);}
        // The shell shows cracked after any absorbed damage. The stored heal is paid once, only
        // while the shell is undamaged and 40 or less remains: with a duration of 80 that is
        // halfway through.
        if(s.cocoon>0){if(RevampSupport.now(p)>=s.cocoon||s.integrity<=0||!WitchArts.permitted(p,"revamp_demonia_casulo"))endCocoon(p,s);else{WitchVisuals.update(s.shell,s.integrity<s.initial?"cocoon_cracked":"cocoon",p.position().add(0,1,0),p.getYRot(),0);if(s.heal>0&&s.integrity==s.initial&&s.cocoon-RevampSupport.now(p)<=40){float hp=p.getHealth();p.heal(s.heal);SkillFeedback.healing(p,"revamp_demonia_casulo",p,p.getHealth()-hp);s.heal=0;}}}
        // Braids circle the head 0.3 out, 120 degrees apart, swaying up to 15 degrees; displays at
        // an index beyond the remaining strands are removed.
        if(s.hairUntil>0){if(RevampSupport.now(p)>=s.hairUntil||!WitchArts.permitted(p,"revamp_demonia_cabelos")||s.strands<=0)endHair(s);else for(int i=0;i<s.hair.size();i++){Display.ItemDisplay h=s.hair.get(i);if(i>=s.strands)WitchVisuals.remove(h);else{double angle=Math.toRadians(p.getYRot()+i*120+Math.sin(RevampSupport.now(p)*.12)*15);WitchVisuals.update(h,"braid",p.position().add(Math.cos(angle)*.3,1.65,Math.sin(angle)*.3),(float)Math.toDegrees(angle),0);}}}
        // All threads of a web share threadUntil and expire together.
        if(!s.threads.isEmpty()&&(!WitchArts.permitted(p,"revamp_demonia_fios")||RevampSupport.now(p)>=s.threadUntil))endThreads(s);
        // Iterates a copy because strands are removed mid-loop. A strand drops when an end loses
        // its floor, the line is blocked, the player is over 32 blocks away (1024) or it is torn.
        // Every 4th tick, burning, wide (over 1.1) or tall (over 2.4) crossers tear it. Others get
        // 10 of warning while their horizontal speed is cut to 75% on each check, then are bound
        // once, up to six per web. Mode 0 only reports the crossing; modes 2 and 3 pay per
        // binding, and the slot is used even if payment fails. Slowness is added only if none is
        // present.
        for(Thread t:List.copyOf(s.threads)){if(!ArcaneGeometry.floor(p,t.from)||!ArcaneGeometry.floor(p,t.to)||!ArcaneGeometry.line(p,t.start(),t.end())||p.distanceToSqr(t.start())>1024||t.torn){s.threads.remove(t);WitchVisuals.remove(t.knot);continue;}if(RevampSupport.now(p)%4!=0)continue;ArcaneGeometry.particles(p,t.start(),t.end(),0x9B829F);for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,new AABB(t.start(),t.end()).inflate(.8),e->WitchArts.hostile(p,e,24)&&e.getBoundingBox().inflate(.15).clip(t.start(),t.end()).isPresent())){if(e.isOnFire()||e.getBbWidth()>1.1||e.getBbHeight()>2.4){t.torn=true;break;}if(s.bound.contains(e.getUUID()))continue;long warned=s.warned.computeIfAbsent(e.getUUID(),x->RevampSupport.now(p));if(RevampSupport.now(p)-warned<10){e.setDeltaMovement(e.getDeltaMovement().multiply(.75,1,.75));e.syncVelocity=true;if(e instanceof ServerPlayer q&&RevampSupport.now(p)-warned<4)say(q,"thread_warning");continue;}if(s.bound.size()>=6)break;s.bound.add(e.getUUID());if(s.threadMode==0){say(p,"crossed",e.getDisplayName());continue;}if(!ArcaneGeometry.ordinaryTarget(p,e)||s.threadMode>=2&&!OccultService.pay(p,RevampModules.referenceCost(6,1)))continue;if(e.getEffect(MobEffects.SLOWNESS)==null)e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,s.threadMode==2?30:20,s.threadMode==1?1:0,false,true,true),p);if(s.threadMode==3)WitchArts.conduct(p,e);}}
        // active stands in for s inside the lambda because s is reassigned and cannot be captured.
        // Every 4th tick, hostiles within about 3.46 blocks of the centre (squared distance under
        // 12) gain load 4.
        if(s.cloud!=null){if(RevampSupport.now(p)>=s.cloudUntil||!WitchArts.permitted(p,"revamp_demonia_aflicao")||!ArcaneGeometry.allowed(p,p.position(),s.cloud)||p.position().distanceToSqr(s.cloud)>1024)s.cloud=null;else if(RevampSupport.now(p)%4==0){ArcaneGeometry.particles(p,s.cloud,s.cloud.add(0,.35,0),0xBBB2D1);for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,new AABB(s.cloud.add(-3,0,-3),s.cloud.add(3,3,3)),e->WitchArts.hostile(p,e,20)&&e.position().distanceToSqr(active.cloud)<12))expose(p,s,e,4);}}
        // Outside the cloud, load grows by 2 in mode 2 (up to 60) and otherwise decays by 1. Stage
        // thresholds are 10, 25 and 50, and the stage only rises, so a load falling from 30 to 24
        // stays at stage 2. In modes 1 and 2, stage 2 sets the cough entry that defer later
        // consumes. Stage 3 deals up to three pulses 20 apart; the first pulse passes load 10 to
        // one nearby hostile and stops at the first new exposure.
        if(RevampSupport.now(p)%4==0)for(Exposure x:List.copyOf(s.exposures.values())){boolean inside=s.cloud!=null&&x.body.position().distanceToSqr(s.cloud)<12;if(!inside)x.load=s.activeDiseaseMode==2?Math.min(60,x.load+2):Math.max(0,x.load-1);if(x.load<10||RevampSupport.now(p)>=x.until||!x.body.isAlive()||!WitchArts.permitted(p,"revamp_demonia_aflicao")||!WitchArts.hostile(p,x.body,24)){s.exposures.remove(x.body.getUUID());continue;}int stage=x.load>=50?3:x.load>=25?2:1;if(stage>x.stage){x.stage=stage;if(x.body instanceof ServerPlayer q){say(q,"exposed",stage);if(stage==2&&s.activeDiseaseMode!=0)q.getPersistentData().putLong("lotm_witch_cough",x.until);}if(stage==2&&s.activeDiseaseMode==0&&x.body.getEffect(MobEffects.SLOWNESS)==null)x.body.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,40,0,false,true,true),p);if(stage==3)x.pulse=RevampSupport.now(p)+20;}if(stage==3&&x.pulses<3&&RevampSupport.now(p)>=x.pulse){x.pulses++;x.pulse=RevampSupport.now(p)+20;WitchArts.spiritual(p,"revamp_demonia_aflicao",x.body,x.reduced?1:2,0,false);if(!x.spread){x.spread=true;for(LivingEntity other:p.level().getEntitiesOfClass(LivingEntity.class,x.body.getBoundingBox().inflate(2),o->o!=x.body&&WitchArts.hostile(p,o,20))){int before=s.exposures.size();expose(p,s,other,10);if(s.exposures.size()>before)break;}}}}
        // A charm ends on timeout, a stale context, lost hostility or lost permission; the earlier
        // damage handler also ends it.
        for(Charm c:List.copyOf(CHARMS.values()))if(c.owner==p&&(RevampSupport.now(p)>=c.until||!c.context.valid(p)||!WitchArts.hostile(p,c.body,8)||!WitchArts.permitted(p,"revamp_demonia_encanto")))endCharm(c);
        // A vector shot is discarded once over 14 blocks from its origin, dead, outside the
        // allowed region or owned by a stale context.
        for(Vector v:List.copyOf(VECTORS.values()))if(v.owner==p&&(!v.context.valid(p)||!v.body.isAlive()||v.origin.distanceToSqr(v.body.position())>196||!ArcaneGeometry.allowed(p,v.origin,v.body.position()))){VECTORS.remove(v.body.getUUID());v.body.discard();}
    }

    /**
     * Only hits from an enemy living source that do not bypass invulnerability count. The cocoon
     * absorbs up to its integrity: with 10 left, a hit of 6 leaves 4 and deals nothing, and a
     * later hit of 7 absorbs 4, lets 3 through and breaks it. Any hit cancels the stored heal.
     * Otherwise parry hair removes 2 from non-magic hits per strand.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void incoming(LivingIncomingDamageEvent e){if(!(e.getEntity()instanceof ServerPlayer p))return;State s=STATES.get(p);if(s==null||e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)||!(e.getSource().getEntity()instanceof LivingEntity enemy)||!MartialPowers.enemy(p,enemy))return;if(s.cocoon>RevampSupport.now(p)&&e.getAmount()>0){s.hitCocoonAt=RevampSupport.now(p);float absorb=Math.min(s.integrity,e.getAmount());s.integrity-=absorb;s.heal=0;e.setAmount(e.getAmount()-absorb);if(s.integrity<=0)endCocoon(p,s);}else if(s.hairUntil>RevampSupport.now(p)&&s.hairMode==1&&s.strands>0&&!e.getSource().is(DamageTypes.MAGIC)&&!e.getSource().is(DamageTypes.INDIRECT_MAGIC)){e.setAmount(Math.max(0,e.getAmount()-2));s.strands--;if(s.strands==0)endHair(s);}}
    /**
     * Health damage ends a charm on the mob and cancels a player's wind-up. Credit counts only
     * enemy hits taken with no cocoon up and not in the same tick as a cocoon hit, is capped at 4
     * and opens a window of 200.
     */
    @SubscribeEvent public static void wounded(LivingDamageEvent.Post e){if(e.getHealthDamage()>0&&e.getEntity()instanceof Mob m&&CHARMS.containsKey(m))endCharm(CHARMS.get(m));if(e.getHealthDamage()>0&&e.getEntity()instanceof ServerPlayer p){State s=STATES.get(p);if(s==null)return;if(s.prep!=null){s.prep=null;CastingFocus.clear(p);}if(s.cocoon==0&&s.hitCocoonAt!=RevampSupport.now(p)&&e.getSource().getEntity()instanceof LivingEntity attacker&&attacker!=p&&MartialPowers.enemy(p,attacker)){s.credit=Math.min(4,s.credit+e.getHealthDamage());s.woundUntil=RevampSupport.now(p)+200;}}}
    /**
     * While the cocoon is closed, melee attacks and item use are cancelled at highest priority.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void attack(AttackEntityEvent e){if(e.getEntity()instanceof ServerPlayer p&&closed(p))e.setCanceled(true);} @SubscribeEvent(priority=EventPriority.HIGHEST) public static void item(LivingEntityUseItemEvent.Start e){if(e.getEntity()instanceof ServerPlayer p&&closed(p))e.setCanceled(true);}
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void instantItem(PlayerInteractEvent.RightClickItem e){if(e.getEntity()instanceof ServerPlayer p&&closed(p))e.setCanceled(true);} @SubscribeEvent(priority=EventPriority.HIGHEST) public static void closedBlock(PlayerInteractEvent.RightClickBlock e){if(e.getEntity()instanceof ServerPlayer p&&closed(p))e.setCanceled(true);}
    /**
     * A hostile player using shears on the owner cuts one strand and deals 1 damage that is
     * credited to the cutter.
     */
    @SubscribeEvent public static void cutHair(PlayerInteractEvent.EntityInteract e){if(!(e.getEntity()instanceof ServerPlayer enemy)||!(e.getTarget()instanceof ServerPlayer owner)||!e.getItemStack().is(Items.SHEARS)||!WitchArts.hostile(owner,enemy,4))return;State s=STATES.get(owner);if(s==null||s.hairUntil<=RevampSupport.now(owner)||s.strands<=0)return;s.strands--;if(s.strands==0)endHair(s);PowerDamage.tagged("revamp_demonia_cabelos",()->owner.hurtServer(owner.level(),owner.level().damageSources().playerAttack(enemy),1));owner.level().sendParticles(ParticleTypes.CRIT,owner.getX(),owner.getY()+1.6,owner.getZ(),4,.2,.1,.2,.01);}
    /**
     * While a charm runs and the mob is still hostile, only attempts to set a non-null target are
     * cancelled, so clearing the target stays possible.
     */
    @SubscribeEvent public static void target(LivingChangeTargetEvent e){if(e.getEntity()instanceof Mob m&&CHARMS.containsKey(m)&&e.getNewAboutToBeSetTarget()!=null){Charm c=CHARMS.get(m);if(RevampSupport.now(c.owner)<c.until&&WitchArts.hostile(c.owner,m,8))e.setCanceled(true);}}
    /**
     * A vector loaded from disk has no VECTORS entry, so it is dropped on load. Arrows shot by a
     * distracted player are turned 0.0873 radians about the vertical axis.
     */
    @SubscribeEvent public static void projectile(EntityJoinLevelEvent e){if(e.loadedFromDisk()&&e.getEntity().getPersistentData().getBooleanOr("lotm_witch_vector",false)){e.setCanceled(true);e.getEntity().discard();return;}if(!(e.getEntity()instanceof AbstractArrow arrow)||!(arrow.getOwner()instanceof ServerPlayer p)||p.getPersistentData().getLongOr("lotm_witch_distracted",0L)<=RevampSupport.now(p))return;Vec3 v=arrow.getDeltaMovement();arrow.setDeltaMovement(v.yRot(.0873f));arrow.syncVelocity=true;}
    /**
     * Entries are removed on any impact, and the impact itself is always cancelled. Only an entity
     * hit within 14 blocks of the origin and in an allowed region adds load 30; any other hit just
     * discards the shot.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void vector(ProjectileImpactEvent e){Vector v=VECTORS.remove(e.getProjectile().getUUID());if(v==null)return;e.setCanceled(true);if(v.context.valid(v.owner)&&e.getRayTraceResult()instanceof EntityHitResult hit&&hit.getEntity()instanceof LivingEntity body&&v.origin.distanceToSqr(hit.getLocation())<=196&&ArcaneGeometry.allowed(v.owner,v.origin,hit.getLocation())){State s=state(v.owner);expose(v.owner,s,body,30);}v.body.discard();}
    /**
     * Shears or a blade used on a block within about 4.47 blocks (squared 20), where the player
     * may use it, tears every thread ending at that block in the same level, whatever its owner;
     * the owner's next tick drops it.
     */
    @SubscribeEvent public static void cut(PlayerInteractEvent.RightClickBlock e){if(!(e.getEntity()instanceof ServerPlayer p)||!e.getItemStack().is(Items.SHEARS)&&!WitchArts.blade(e.getItemStack())||p.distanceToSqr(Vec3.atCenterOf(e.getPos()))>20||!WorldService.mayUse(p,e.getPos()))return;for(var pair:STATES.entrySet())if(pair.getKey().level()==p.level())for(Thread t:pair.getValue().threads)if(t.from.equals(e.getPos())||t.to.equals(e.getPos()))t.torn=true;}

    /**
     * Writes status under "silk", using zeros and false for a player with no State.
     */
    public static void snapshot(ServerPlayer p,JsonObject out){JsonObject o=new JsonObject();State s=STATES.get(p);o.addProperty("threads",s==null?0:s.threads.size());o.addProperty("anchor",s!=null&&s.anchor!=null);o.addProperty("integrity",s==null?0:s.integrity);o.addProperty("closed",closed(p));o.addProperty("strands",s==null?0:s.strands);o.addProperty("exposed",s==null?0:s.exposures.size());o.addProperty("cloud",s!=null&&s.cloud!=null);o.addProperty("deferred",DEFERRED.containsKey(p));out.add("silk",o);}
    /**
     * Overrides the shown cost: disease mode 2 charges the cheaper vector rate, and a hair recast
     * costs nothing.
     */
    public static void describe(ServerPlayer p,String id,JsonObject row){State s=STATES.get(p);if(s!=null&&id.equals("revamp_demonia_aflicao")&&s.diseaseMode==2)row.addProperty("cost",RevampModules.referenceCost(5,7));if(s!=null&&id.equals("revamp_demonia_cabelos")&&s.hairUntil>RevampSupport.now(p))row.addProperty("cost",0);}
    /**
     * Drops only a pending wind-up; running effects continue.
     */
    public static void interrupt(ServerPlayer p){State s=STATES.get(p);if(s!=null&&s.prep!=null){s.prep=null;CastingFocus.clear(p);}}
    /**
     * cancel drops the deferral, wind-up, cocoon and a lone anchor but keeps threads, hair,
     * exposures and charms. clear runs cancel, then removes the State and ends threads, hair,
     * cocoon and every charm and vector the player owns; exposures and the cloud go with the
     * State.
     */
    public static void cancel(ServerPlayer p){DEFERRED.remove(p);State s=STATES.get(p);if(s==null)return;if(s.prep!=null){s.prep=null;CastingFocus.clear(p);}if(s.cocoon>0)endCocoon(p,s);if(s.threads.isEmpty())s.anchor=null;} public static void clear(ServerPlayer p){cancel(p);State s=STATES.remove(p);if(s!=null){endThreads(s);endHair(s);endCocoon(p,s);}for(Charm c:List.copyOf(CHARMS.values()))if(c.owner==p)endCharm(c);for(Vector v:List.copyOf(VECTORS.values()))if(v.owner==p){VECTORS.remove(v.body.getUUID());v.body.discard();}}
    private SilkenArts(){}
}
