/*
 * Runs a player's gatekeeper arts: manifesting a bound spirit trace in a host body, opening a gate
 * that pulls, slows and captures enemies, and raising a ward that absorbs spiritual damage for an
 * ally. cast either acts at once or stores a timed Prep; tick, run per player, completes that Prep
 * through finish, then moves the host, regains trace stability, runs the gate and expires the
 * ward. All of this lives in one State per player, rebuilt whenever its captured context stops
 * being valid. Event handlers apply the ward and spirit instability on damage, and keep the gate's
 * invisible focus from dropping loot, experience or surviving a reload. The Threshold methods
 * reuse the gate's visuals for other arts.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class Gatekeepers {
    /**
     * FOCUS tags the invisible Vex behind a gate or threshold so the drop, experience and load
     * handlers can recognise it; SWAP names the persistent tick before which manifesting or
     * recalling is refused, set to now+160 after each swap.
     */
    private static final String FOCUS = "lotm_gate_focus", SWAP = "lotm_gate_host_swap_until";
    /**
     * Only these ids reach the main path of cast; the host action comes in as a shift-cast of
     * revamp_morte_magia.
     */
    private static final Set<String> IDS = Set.of("revamp_morte_arquivo", "revamp_morte_portao", "revamp_morte_guarda");
    /**
     * A pending cast that finish completes once now reaches until. floor and face are used only by
     * the gate, and spirit only by the host action, where it holds the trace id to rebind.
     */
    private record Prep(String id,long until,RevampRuntime.Context context,BlockPos floor,Vec3 face,String spirit) {}
    /**
     * A live gate lasts 100 ticks from creation, and its upkeep is paid every 20 ticks. side is
     * face turned a quarter turn in the horizontal plane: face (0,0,1) gives side (-1,0,0).
     */
    private static final class Gate {
        final Vec3 at, face, side; final Mob focus; final Display.ItemDisplay frame, key; final long until; long upkeep;
        /**
         * Entities given the exposure mark instead of the pull; each is marked at most once per
         * gate, up to 24.
         */
        final Set<UUID> soulMarked = new HashSet<>();
        /**
         * Per-entity count of ticks spent in the gate's lane, capped at 40; an entry is dropped on
         * any tick the entity is not affected, so the count restarts when it leaves.
         */
        final Map<UUID,Integer> pressure = new LinkedHashMap<>();
        final List<LivingEntity> captives = new ArrayList<>();
        /**
         * One chain display per affected entity, removed once that entity stops being affected.
         */
        final Map<UUID,Display.ItemDisplay> chains = new HashMap<>();
        Gate(ServerPlayer p, Vec3 position,Vec3 direction,Mob body,Display.ItemDisplay frameDisplay,Display.ItemDisplay keyDisplay) {
            at=position;face=direction;side=new Vec3(-direction.z,0,direction.x);focus=body;frame=frameDisplay;key=keyDisplay;
            until=RevampSupport.now(p)+100;upkeep=RevampSupport.now(p)+20;
        }
    }
    /**
     * leaf is drawn .65 ahead of the target's eyes along face; that same spot is the centre of the
     * plane intercept tests against.
     */
    private record Ward(LivingEntity target,Vec3 face,long until,Display.ItemDisplay leaf) {}
    /**
     * host and guest are set together in finish and cleared together in recall; hostUntil only
     * means something while host is set.
     */
    private static final class State { final RevampRuntime.Context context; Prep prep; Gate gate; FuneralArts.Hosted host; FuneralRecords.Trace guest; long hostUntil; Ward ward; Display.ItemDisplay palm; State(ServerPlayer p){context=RevampRuntime.Context.capture(p);} }
    /**
     * Weak keys let a discarded player object go away, but displays and entities are removed only
     * through clear, which stopped and state call.
     */
    private static final Map<ServerPlayer,State> STATES = new WeakHashMap<>();
    public static Set<String> ids(){return IDS;}
    /**
     * Registers this class's static handlers and ThresholdCustody's on the NeoForge bus.
     */
    public static void register(){NeoForge.EVENT_BUS.register(Gatekeepers.class);NeoForge.EVENT_BUS.register(ThresholdCustody.class);}
    private static void say(ServerPlayer p,String k,Object...args){p.sendSystemMessage(Component.translatable("lotm.gatekeeper."+k,args));}
    /**
     * A state whose context is no longer valid is fully cleared (gate, host, ward, palm) before a
     * fresh one replaces it.
     */
    private static State state(ServerPlayer p){State s=STATES.get(p);if(s!=null&&!s.context.valid(p)){clear(p);s=null;}if(s==null){s=new State(p);STATES.put(p,s);}return s;}
    /**
     * Each condition must hold: usable, art acquired, not blocked by law or transfers, not
     * sleeping, and any spell silence already expired.
     */
    private static boolean permitted(ServerPlayer p,String id){return RevampSupport.usable(p)&&RevampModules.acquired(PlayerService.state(p),id)&&!RevampLaw.blocks(p,id)&&!RevampTransfers.blocked(p,id)&&!p.isSleeping()&&p.getPersistentData().getLongOr("lotm_spell_silence_until",0)<=RevampSupport.now(p);}
    private static Vec3 horizontal(Vec3 value){return value.multiply(1,0,1).normalize();}
    /**
     * When the look is almost straight up or down, its horizontal part is too short to pass the .9
     * length check, so the direction comes from yaw instead: yaw 90 gives (-1,0,0).
     */
    private static Vec3 facing(ServerPlayer p){Vec3 dir=horizontal(p.getLookAngle());return dir.lengthSqr()>.9?dir:new Vec3(-Math.sin(Math.toRadians(p.getYRot())),0,Math.cos(Math.toRadians(p.getYRot())));}
    /**
     * Puts the host beside the player: .95 along the side vector, .35 forward, .45 up; facing
     * (0,0,1) gives an offset of (-.95,.45,.35).
     */
    public static Vec3 hostPosition(ServerPlayer p){Vec3 dir=facing(p);return p.position().add(new Vec3(-dir.z,0,dir.x).scale(.95)).add(dir.scale(.35)).add(0,.45,0);}
    private static boolean enemy(ServerPlayer p,LivingEntity e,double range){return RevampSupport.visible(p,e,range)&&MartialPowers.enemy(p,e);}
    /**
     * Besides skill allies, the caster counts, as does any non-spectator player the caster cannot
     * harm.
     */
    private static boolean ally(ServerPlayer p,LivingEntity e){return e==p||SkillTargets.ally(p,e)||(e instanceof ServerPlayer q&&(!p.canHarmPlayer(q)&&!q.isSpectator()));}
    /**
     * Collects the player's traces from every level and keeps the three oldest, ordered by at with
     * id as tie-break; regeneration and the snapshot count only these three.
     */
    public static List<FuneralRecords.Trace> archived(ServerPlayer p){
        ArrayList<FuneralRecords.Trace> list=new ArrayList<>();
        for(ServerLevel l:p.level().getServer().getAllLevels())list.addAll(FuneralRecords.get(l).owned(p.getUUID()));
        return list.stream().sorted(Comparator.comparingLong((FuneralRecords.Trace t)->t.at).thenComparing(t->t.id)).limit(3).toList();
    }
    /**
     * True only while this exact trace is in a living, unremoved host before hostUntil, with
     * stability left and no exhaustion; ward casting and interception need this or an open gate.
     */
    public static boolean keeps(ServerPlayer p,String id){State s=STATES.get(p);return s!=null&&s.guest!=null&&s.guest.id.equals(id)&&s.host!=null&&s.host.body().isAlive()&&!s.host.body().isRemoved()&&s.hostUntil>RevampSupport.now(p)&&s.guest.stability>0&&s.guest.exhaustedUntil<=RevampSupport.now(p);}
    /**
     * Requires the archive art; the id shown is cut to its first 8 characters, and the remaining
     * exhaustion is given in whole seconds.
     */
    public static void describe(ServerPlayer p,FuneralRecords.Trace t){if(t!=null&&RevampModules.acquired(PlayerService.state(p),"revamp_morte_arquivo"))say(p,"guest",Component.translatable("lotm.funeral.spirit."+t.kind),t.id.substring(0,Math.min(8,t.id.length())),8,t.stability,(19.2),Math.max(0,t.exhaustedUntil-RevampSupport.now(p))/20);} 
    /**
     * busy covers only a preparation in progress; sustained is true while a prep, gate, host or
     * ward exists.
     */
    public static boolean busy(ServerPlayer p){State s=STATES.get(p);return s!=null&&s.prep!=null;} public static boolean sustained(ServerPlayer p){State s=STATES.get(p);return s!=null&&(s.prep!=null||s.gate!=null||s.host!=null||s.ward!=null);}
    /**
     * Returning false lets other handlers take ids this class does not own; a shift-cast of
     * revamp_morte_pacto still recalls any host here before returning false.
     */
    public static boolean cast(ServerPlayer p,String id){boolean hostAction=id.equals("revamp_morte_magia")&&p.isShiftKeyDown()&&RevampModules.acquired(PlayerService.state(p),"revamp_morte_arquivo");if(!IDS.contains(id)&&!hostAction){if(id.equals("revamp_morte_pacto")&&p.isShiftKeyDown()){State old=STATES.get(p);if(old!=null)recall(p,old,false);}return false;}
        State s=state(p);
        // Recasting the gate while one is open closes it before any permission or cooldown check.
        if(id.equals("revamp_morte_portao")&&s.gate!=null){closeGate(p,s);return true;}
        if(id.equals("revamp_morte_arquivo")){describe(p,FuneralArts.chosenPact(p));return true;}
        // The host action is checked for permission under the archive id rather than magia.
        String operation=hostAction?"revamp_morte_arquivo":id;
        // Refusals still return true so the cast counts as handled.
        if(!permitted(p,operation)||PlayerService.channeling(p)){RevampSupport.tell(p,"unavailable");return true;}
        // The swap wait is rounded up to seconds: 25 ticks left gives (25+19)/20 = 2. The host
        // action returns here, so the cooldown check below never applies to it, and its prep takes
        // 12 ticks.
        if(hostAction){if(p.getPersistentData().getLongOr(SWAP,0)>RevampSupport.now(p)){say(p,"switch_wait",(p.getPersistentData().getLongOr(SWAP,0)-RevampSupport.now(p)+19)/20);return true;}var t=FuneralArts.chosenPact(p);if(t==null||t.taskUntil>RevampSupport.now(p)||t.exhaustedUntil>RevampSupport.now(p)||t.stability<=0){say(p,"guest_needed");return true;}s.prep=new Prep("revamp_morte_arquivo",RevampSupport.now(p)+12,RevampRuntime.Context.capture(p),null,null,t.id);SkillFeedback.begin(p,"revamp_morte_magia",12);return true;}
        if(PlayerService.state(p).cooldownRemaining(id,RevampSupport.now(p))>0){RevampSupport.tell(p,"denied","COOLDOWN");return true;}
        // face points from the gate toward the caster; standing on the gate spot makes that vector
        // too short, so the reverse of the look is used. The space is checked now and again in
        // finish.
        if(id.equals("revamp_morte_portao")){BlockPos floor=gateFloor(p);if(floor==null){say(p,"floor");return true;}Vec3 at=Vec3.atBottomCenterOf(floor.above());Vec3 face=horizontal(p.position().subtract(at));if(face.lengthSqr()<.9)face=horizontal(p.getLookAngle()).scale(-1);if(!space(p,floor,face)){say(p,"floor");return true;}s.prep=new Prep(id,RevampSupport.now(p)+24,RevampRuntime.Context.capture(p),floor,face,"");SkillFeedback.begin(p,id,24);return true;}
        // The ward goes on an ally looked at within 6 blocks, otherwise on the caster, and needs
        // an open gate or a kept host. It is charged before it replaces any old ward, and it lasts
        // 16 ticks.
        LivingEntity candidate=RevampSupport.looked(p,6);LivingEntity target=candidate!=null&&ally(p,candidate)?candidate:p;if(s.gate==null&&!keeps(p,s.guest==null?"":s.guest.id)){say(p,"manifest_needed");return true;}if(!ArcaneGeometry.charge(p,id,RevampModules.get(id).cost()))return true;Vec3 face=horizontal(target.getLookAngle());if(face.lengthSqr()<.9)face=new Vec3(0,0,1);endWard(s);Vec3 at=target.getEyePosition().add(face.scale(.65));s.ward=new Ward(target,face,RevampSupport.now(p)+16,FuneralVisuals.scaled(p,"ward",at,1.2F,1.7F,.2F));say(p,"ward_ready");SkillFeedback.success(p,id,at);return true;
    }
    /**
     * A top face hit within 16 blocks is the floor itself; a side face hit steps one block out
     * from that face and searches 1 to 3 blocks down for floor. Anything else gives null.
     */
    private static BlockPos gateFloor(ServerPlayer p){BlockHitResult hit=ArcaneGeometry.block(p,p.getLookAngle(),16);if(hit.getType()!=HitResult.Type.BLOCK)return null;if(hit.getDirection()==Direction.UP&&ArcaneGeometry.floor(p,hit.getBlockPos()))return hit.getBlockPos().immutable();if(hit.getDirection().getAxis().isHorizontal()){BlockPos front=hit.getBlockPos().relative(hit.getDirection());for(int d=1;d<=3;d++){BlockPos b=front.below(d);if(ArcaneGeometry.floor(p,b))return b.immutable();}}return null;}
    /**
     * The gate needs floor, a clear box 1.7 wide and about 2.85 tall above it, and an allowed line
     * of sight from the eyes to a point one block above its base.
     */
    private static boolean space(ServerPlayer p,BlockPos floor,Vec3 face){Vec3 at=Vec3.atBottomCenterOf(floor.above());return ArcaneGeometry.floor(p,floor)&&ArcaneGeometry.allowed(p,p.getEyePosition(),at.add(0,1,0))&&ArcaneGeometry.line(p,p.getEyePosition(),at.add(0,1,0))&&p.level().noCollision(new AABB(at.add(-.85,.05,-.85),at.add(.85,2.9,.85)));}
    /**
     * prep is cleared before any check, so a failed finish is never retried. Recasting on the
     * trace already hosted pays and recalls it, as a toggle. A new host needs the player's own box
     * clear, and it is dismissed if payment fails. The gate focus is added to the world before
     * charging and discarded if the charge fails. Success feedback and sync run only on paths that
     * reach the end.
     */
    private static void finish(ServerPlayer p,State s){Prep prep = s.prep; s.prep=null; CastingFocus.clear(p); if(prep==null||!prep.context.valid(p)||!permitted(p,prep.id))return; if(prep.id.equals("revamp_morte_arquivo")){var t=FuneralArts.boundEvidence(p, prep.spirit);if(t==null||t.stability<=0||t.exhaustedUntil>RevampSupport.now(p)||t.taskUntil>RevampSupport.now(p)||p.getPersistentData().getLongOr(SWAP,0)>RevampSupport.now(p))return;if(s.host!=null&&s.guest==t){if(!OccultService.pay(p,19.2))return;recall(p,s,false);p.getPersistentData().putLong(SWAP,RevampSupport.now(p)+160);say(p,"recalled");return;}else{if(!p.level().noCollision(p,p.getBoundingBox()))return;var body=FuneralArts.host(p,t);if(body==null)return;if(!OccultService.pay(p,19.2)){FuneralArts.dismissEvidence(p,t.id);return;}recall(p,s,false);s.host=body;s.guest=t;s.hostUntil=RevampSupport.now(p)+600;p.getPersistentData().putLong(SWAP,RevampSupport.now(p)+160);say(p,"manifested",Component.translatable("lotm.funeral.spirit."+t.kind));}}else{if(prep.floor==null||!space(p,prep.floor,prep.face))return;Vec3 at=Vec3.atBottomCenterOf(prep.floor.above());Vex focus=EntityTypes.VEX.create(p.level(),EntitySpawnReason.EVENT);if(focus==null)return;focus.setPos(at.add(0,1.2,0));focus.setNoAi(true);focus.setInvisible(true);focus.setSilent(true);focus.setNoGravity(true);focus.getAttribute(Attributes.MAX_HEALTH).setBaseValue(8);focus.setHealth(8);focus.getPersistentData().putBoolean(FOCUS,true);focus.getPersistentData().putBoolean("lotm_combat_actor",true);focus.entityTags().add("lotm_summoned");if(!p.level().addFreshEntity(focus))return;if(!ArcaneGeometry.charge(p,"revamp_morte_portao",RevampModules.get("revamp_morte_portao").cost())){focus.discard();return;}Display.ItemDisplay d=FuneralVisuals.scaled(p,"gate_closed",at.add(0,1.5,0),2F,3F,.2F);Display.ItemDisplay key=FuneralVisuals.create(p,"keystone",focus.position());s.gate=new Gate(p,at,prep.face,focus,d,key);say(p,"gate_open");}SkillFeedback.success(p,prep.id,p.position());OccultService.sync(p,false,"");}
    /**
     * Reports the open gate's remaining time in whole seconds.
     */
    public static void secondary(ServerPlayer p,String id){if(id.equals("revamp_morte_portao")){State s=STATES.get(p);if(s!=null&&s.gate!=null)say(p,"gate_remaining",Math.max(0,s.gate.until-RevampSupport.now(p))/20);}}
    /**
     * Losing the archive art or usability clears all state. A prep that loses context or
     * permission is cancelled, otherwise it finishes once due. The palm display bobs by a sine of
     * amplitude .03.
     */
    public static void tick(ServerPlayer p){State s=STATES.get(p);if(!RevampModules.acquired(PlayerService.state(p),"revamp_morte_arquivo")){if(s!=null)clear(p);return;}if(!RevampSupport.usable(p)){if(s!=null)clear(p);return;}s=state(p);if(s.prep!=null){if(!s.prep.context.valid(p)||!permitted(p,s.prep.id)){cancel(p);return;}if(RevampSupport.now(p)>=s.prep.until)finish(p,s);}Vec3 dir=facing(p);Vec3 palm=p.position().add(new Vec3(-dir.z,0,dir.x).scale(.35)).add(dir.scale(.15)).add(0,.9+Math.sin(RevampSupport.now(p)*.1)*.03,0);if(s.palm==null)s.palm=FuneralVisuals.scaled(p,"palm",palm,.25F,.25F,.25F);FuneralVisuals.update(s.palm,"palm",palm,p.getYRot());
        // A dead host costs 30 stability and a recall with exhaustion. Removal, expiry, lost
        // permission, a spent or exhausted guest, or more than 12 blocks (144 squared) give a
        // plain recall. Otherwise the body moves a fifth of the way to hostPosition each tick, but
        // only if that step has line of sight and no collision.
        if(s.host!=null){if(!s.host.body().isAlive()){unstable(p,s.guest,30);recall(p,s,true);}else if(s.host.body().isRemoved()||RevampSupport.now(p)>=s.hostUntil||!permitted(p,"revamp_morte_arquivo")||s.guest.stability<=0||s.guest.exhaustedUntil>RevampSupport.now(p)||p.distanceToSqr(s.host.body())>144){recall(p,s,false);}else{Vec3 to=hostPosition(p);var body=s.host.body();Vec3 next=body.position().lerp(to,.2);if(ArcaneGeometry.line(p,body.getEyePosition(),next.add(0,body.getEyeHeight(),0))&&p.level().noCollision(body,body.getBoundingBox().move(next.subtract(body.position()))))body.setPos(next);var style=s.guest.kind==0?"sentinel":(s.guest.kind==1?"frost":"hand");FuneralVisuals.update(s.host.model(),style,body.position().add(0,.5,0),RevampSupport.now(p)%360);}}
        // Every 100 ticks each of the three archived traces loses 1 stability while sanity is
        // below 20; otherwise each unexhausted trace below 100 that is not being hosted gains 1.
        if(RevampSupport.now(p)%100==0)for(var t:archived(p)){if(OccultService.state(p).sanity<20)unstable(p,t,1);else if(t.stability<100&&t.exhaustedUntil<=RevampSupport.now(p)&&!keeps(p,t.id)){t.stability++;FuneralArts.dirtyBound(p,t);}}
        if(s.gate!=null)tickGate(p,s);
        // The ward ends on expiry, lost permission, a dead target, another level, more than 6
        // blocks, or the target ceasing to be an ally; otherwise the leaf follows the target's
        // eyes.
        if(s.ward!=null&&(RevampSupport.now(p)>=s.ward.until||!permitted(p,"revamp_morte_guarda")||!s.ward.target.isAlive()||s.ward.target.level()!=p.level()||p.distanceToSqr(s.ward.target)>36||!ally(p,s.ward.target)))endWard(s);if(s.ward!=null){Ward w=s.ward;FuneralVisuals.update(w.leaf,"ward",w.target.getEyePosition().add(w.face.scale(.65)),(float)Math.toDegrees(Math.atan2(-w.face.x,w.face.z)));}}
    /**
     * Closes on expiry, a lost focus, lost permission, the caster more than 24 blocks away (576
     * squared), a disallowed path, or a failed 4.8 payment on an upkeep tick. The frame shows
     * closed for 6 ticks, opening for 8, then open. Enemies are taken nearest first. An entity is
     * in the lane when it is from .25 behind to 7 ahead, within 1.4 to the side and 2 vertically,
     * and in sight. At most six per tick are handled.
     */
    private static void tickGate(ServerPlayer p,State s){Gate g=s.gate;for(LivingEntity e:List.copyOf(g.captives))if(!e.getPersistentData().contains("lotm_threshold_custody"))g.captives.remove(e);else ThresholdCustody.tick(p,e);if(RevampSupport.now(p)>=g.until||!g.focus.isAlive()||g.focus.isRemoved()||!permitted(p,"revamp_morte_portao")||p.position().distanceToSqr(g.at)>576||!ArcaneGeometry.allowed(p,p.position(),g.at)||(RevampSupport.now(p)>=g.upkeep&&!RevampSupport.spend(p,4.8))){closeGate(p,s);return;}if(RevampSupport.now(p)>=g.upkeep)g.upkeep=RevampSupport.now(p)+20;String frame=g.until-RevampSupport.now(p)>94?"gate_closed":(g.until-RevampSupport.now(p)>86?"gate_opening":"gate_open");float yaw=(float)Math.toDegrees(Math.atan2(-g.face.x,g.face.z));FuneralVisuals.update(g.frame,frame,g.at.add(0,1.5,0),yaw);FuneralVisuals.update(g.key,"keystone",g.focus.position(),RevampSupport.now(p)%360);List<LivingEntity> enemies=p.level().getEntitiesOfClass(LivingEntity.class,new AABB(g.at.add(-8,-.2,-8),g.at.add(8,3,8)),e->enemy(p,e,24)&&!e.getPersistentData().contains("lotm_threshold_custody")&&e.getPersistentData().getLongOr("lotm_threshold_resist",0)<=RevampSupport.now(p));enemies.sort(Comparator.comparingDouble(e->e.position().distanceToSqr(g.at)));HashSet<UUID> affected=new HashSet<>();int count=0;for(LivingEntity e:enemies){Vec3 local=e.position().subtract(g.at);double front=local.dot(g.face),side=local.dot(g.side);if(front<-.25||front>7||Math.abs(side)>1.4||Math.abs(local.y)>2||!ArcaneGeometry.line(p,g.at.add(0,1.1,0),e.getEyePosition()))continue;if(count++>=6)break;affected.add(e.getUUID());int pressure=Math.min(40,g.pressure.getOrDefault(e.getUUID(),0)+1);g.pressure.put(e.getUUID(),pressure);if(!SkillTargets.boss(e)&&ArcaneGeometry.ordinaryTarget(p,e)){Vec3 toward=g.at.subtract(e.position()).multiply(1,0,1);if(toward.lengthSqr()>.1){Vec3 delta=toward.normalize().scale(.16);if(ArcaneGeometry.allowed(p,e.position(),e.position().add(delta))&&p.level().noCollision(e,e.getBoundingBox().move(delta))){e.setDeltaMovement(new Vec3(delta.x,Math.clamp(e.getDeltaMovement().y,-.2,.2),delta.z));e.syncVelocity=true;}}if(e.getEffect(MobEffects.SLOWNESS)==null)e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,12,0,false,true,true),p);if(pressure>=8&&toward.lengthSqr()<1.44&&g.captives.size()<3&&(e instanceof ServerPlayer||(e instanceof Mob&&e.getHealth()<=Math.min(8,e.getMaxHealth()*.25)&&e.getMaxHealth()<=100&&!(e instanceof WildBeyonderEntity)))){Vec3 pocket=parking(p,g,e);if(pocket!=null&&ThresholdCustody.begin(p,e,pocket,e.position(),e instanceof ServerPlayer?40:60)){g.captives.add(e);e.getPersistentData().putLong("lotm_threshold_resist",RevampSupport.now(p)+200);say(p,"captured",e.getDisplayName());}}if(RevampSupport.now(p)%4==0){Display.ItemDisplay chain=g.chains.get(e.getUUID());Vec3 mid=g.at.add(0,.6,0).lerp(e.position().add(0,.5,0),.5);if(chain==null){chain=FuneralVisuals.create(p,"chain",mid);g.chains.put(e.getUUID(),chain);}FuneralVisuals.update(chain,"chain",mid,yaw);ArcaneGeometry.particles(p,g.at.add(0,.5,0),e.position().add(0,.5,0),0x8EB9C6);}}else if(g.soulMarked.size()<24&&g.soulMarked.add(e.getUUID())){e.getPersistentData().putLong("lotm_dead_exposed",RevampSupport.now(p)+40);e.getPersistentData().putString("lotm_dead_exposed_owner",p.getUUID().toString());}}g.pressure.keySet().removeIf(uuid->!affected.contains(uuid));for(UUID id:List.copyOf(g.chains.keySet()))if(!affected.contains(id))WitchVisuals.remove(g.chains.remove(id));}
    // Finds a free spot beside the gate where a captive can be held.
    private static Vec3 parking(ServerPlayer p,Gate g,LivingEntity e){for(double side:List.of(2.5,-2.5,3.5,-3.5)){Vec3 at=g.at.add(g.side.scale(side)).add(g.face.scale(.5));BlockPos b=BlockPos.containing(at);if(ArcaneGeometry.floor(p,b.below())&&ArcaneGeometry.allowed(p,e.position(),at)&&p.level().noCollision(e,e.getBoundingBox().move(at.subtract(e.position()))))return at;}return null;}
    /**
     * Null is ignored. Reaching 0 exhausts for at least 600 ticks. The message appears only when
     * stability drops past a multiple of 25 or hits 0: 51→49 reports, 49→30 does not.
     */
    private static void unstable(ServerPlayer p,FuneralRecords.Trace t,int amount){if(t==null)return;int old=t.stability;t.stability=Math.max(0,t.stability-amount);if(t.stability==0)t.exhaustedUntil=Math.max(t.exhaustedUntil,RevampSupport.now(p)+600);FuneralArts.dirtyBound(p,t);if(t.stability/25<old/25||(t.stability==0&&old>0))say(p,"unstable",Component.translatable("lotm.funeral.spirit."+t.kind),t.stability);} 
    /**
     * An exhausted recall extends exhaustion to at least 400 ticks from now before the host body
     * is dismissed and both fields are cleared.
     */
    private static void recall(ServerPlayer p,State s,boolean exhausted){if(s.host==null)return;if(exhausted&&s.guest!=null){s.guest.exhaustedUntil=Math.max(s.guest.exhaustedUntil,RevampSupport.now(p)+400);FuneralArts.dirtyBound(p,s.guest);}FuneralArts.dismissEvidence(p, s.guest.id);s.host=null;s.guest=null;}
    /**
     * s.gate is cleared first, so later calls from cancel or clear do nothing; captives are
     * released before the focus and displays are removed.
     */
    private static void closeGate(ServerPlayer p,State s){Gate g=s.gate;if(g==null)return;s.gate=null;for(var e:g.captives)ThresholdCustody.release(e);g.focus.discard();WitchVisuals.remove(g.frame);WitchVisuals.remove(g.key);g.chains.values().forEach(WitchVisuals::remove);RevampSupport.endCooldown(p,"revamp_morte_portao");say(p,"closed");}
    /**
     * A gate's threshold on its own, for other arts that open passages: the same invisible focus,
     * frame and keystone, without captives, pressure, upkeep or expiry. height is kept to place the
     * frame, and opened starts the owner's opening animation.
     */
    public record Threshold(ServerPlayer owner,Vec3 at,Vec3 face,Mob focus,Display.ItemDisplay frame,Display.ItemDisplay key,float height,long opened) {}
    /**
     * width and height scale the frame; 2 by 3 is the gate's own size, and the clear box needed
     * above at scales with it (1.7 by 2.9 for 2 by 3). Returns null when that box is blocked or the
     * focus cannot spawn. Nothing is charged: callers pay for their own art.
     */
    public static Threshold createThreshold(ServerPlayer p,Vec3 at,Vec3 face,float width,float height){Vec3 dir=horizontal(face);if(!(dir.lengthSqr()>.9))dir=new Vec3(0,0,1);double half=width*.425;if(!p.level().noCollision(new AABB(at.add(-half,.05,-half),at.add(half,height-.1,half))))return null;Vex focus=EntityTypes.VEX.create(p.level(),EntitySpawnReason.EVENT);if(focus==null)return null;focus.setPos(at.add(0,height*.4,0));focus.setNoAi(true);focus.setInvisible(true);focus.setSilent(true);focus.setNoGravity(true);focus.getAttribute(Attributes.MAX_HEALTH).setBaseValue(8);focus.setHealth(8);focus.getPersistentData().putBoolean(FOCUS,true);focus.getPersistentData().putBoolean("lotm_combat_actor",true);focus.entityTags().add("lotm_summoned");if(!p.level().addFreshEntity(focus))return null;Display.ItemDisplay frame=FuneralVisuals.scaled(p,"gate_closed",at.add(0,height/2,0),width,height,.2F);Display.ItemDisplay key=FuneralVisuals.create(p,"keystone",focus.position());return new Threshold(p,at,dir,focus,frame,key,height,RevampSupport.now(p));}
    /**
     * Per tick: the frame shows closed for 6 ticks, opening for 8 more, then open, as a gate does;
     * the keystone follows the focus and turns.
     */
    public static void animateThreshold(Threshold t){if(t==null)return;long age=RevampSupport.now(t.owner())-t.opened();String frame=age<6?"gate_closed":(age<14?"gate_opening":"gate_open");float yaw=(float)Math.toDegrees(Math.atan2(-t.face().x,t.face().z));FuneralVisuals.update(t.frame(),frame,t.at().add(0,t.height()/2,0),yaw);FuneralVisuals.update(t.key(),"keystone",t.focus().position(),RevampSupport.now(t.owner())%360);}
    /**
     * Null is ignored, so callers may pass a passage that was never made.
     */
    public static void removeThreshold(Threshold t){if(t==null)return;t.focus().discard();WitchVisuals.remove(t.frame());WitchVisuals.remove(t.key());}
    /**
     * Safe to call with no ward; only the leaf display is removed.
     */
    private static void endWard(State s){if(s.ward!=null){WitchVisuals.remove(s.ward.leaf);s.ward=null;}}
    /**
     * Counts as spiritual if the damage type is magic, indirect magic, sonic boom or dragon
     * breath, or if the ability currently dealing power damage is magia or the gate.
     */
    private static boolean spiritual(DamageSource source){return source.is(DamageTypes.MAGIC)||source.is(DamageTypes.INDIRECT_MAGIC)||source.is(DamageTypes.SONIC_BOOM)||source.is(DamageTypes.DRAGON_BREATH)||Set.of("revamp_morte_magia","revamp_morte_portao").contains(PowerDamage.ability());}
    // A ward absorbs spiritual damage whose path crosses the ward plane in front of the protected target.
    @SubscribeEvent(priority=EventPriority.HIGH) public static void intercept(LivingIncomingDamageEvent event){ if(event.getAmount()<=0||!spiritual(event.getSource())||event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)||!(event.getSource().getEntity() instanceof LivingEntity attacker))return; LivingEntity victim=event.getEntity(); for(var entry:STATES.entrySet()){ ServerPlayer p=entry.getKey(); State s=entry.getValue(); Ward w=s.ward; if(w==null||w.target!=victim||w.until<=RevampSupport.now(p)||!permitted(p,"revamp_morte_guarda")||!ally(p,victim)||!enemy(p,attacker,24)||p.distanceToSqr(victim)>36||(s.gate==null&&!keeps(p,s.guest==null?"":s.guest.id)))continue; Vec3 from=event.getSource().getDirectEntity()==null?attacker.getEyePosition():event.getSource().getDirectEntity() instanceof LivingEntity living?living.getEyePosition():event.getSource().getDirectEntity().position(); Vec3 center=victim.getEyePosition().add(w.face.scale(.65)),to=victim.getEyePosition(); double fromDist=from.subtract(center).dot(w.face),toDist=to.subtract(center).dot(w.face); if(fromDist<=0||toDist>=0||fromDist-toDist<.01)continue; Vec3 cross=from.lerp(to,fromDist/(fromDist-toDist)),side=new Vec3(-w.face.z,0,w.face.x); if(Math.abs(cross.subtract(center).dot(side))>1.1||Math.abs(cross.y-center.y)>1.2||!ArcaneGeometry.line(p,from,center)||!ArcaneGeometry.line(p,center,to))continue; float take=Math.min(8,event.getAmount());event.setAmount(event.getAmount()-take);endWard(s); if(s.gate!=null)closeGate(p,s);else recall(p,s,true);say(p,"intercept",take);SkillFeedback.success(p,"revamp_morte_guarda",cross);break;}}
    /**
     * Any health damage to a player with state cancels the prep, gate, host and ward; spiritual
     * damage first costs the guest 15 stability. Spiritual damage to a host body costs its owner's
     * guest 15.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post event){ if(event.getHealthDamage()<=0)return; if(event.getEntity() instanceof ServerPlayer p){ State s=STATES.get(p); if(s!=null){ if(spiritual(event.getSource())&&s.guest!=null)unstable(p,s.guest,15); cancel(p); } }else if(spiritual(event.getSource()))for(var entry:STATES.entrySet())if(entry.getValue().host!=null&&entry.getValue().host.body()==event.getEntity())unstable(entry.getKey(),entry.getValue().guest,15); }
    /**
     * Drops are cleared at lowest priority, after other listeners have added theirs. A focus
     * loaded from disk is cancelled and discarded, so gates and thresholds do not outlast a
     * reload.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void drops(LivingDropsEvent e){if(e.getEntity().getPersistentData().contains(FOCUS))e.getDrops().clear();} @SubscribeEvent public static void xp(LivingExperienceDropEvent e){if(e.getEntity().getPersistentData().contains(FOCUS))e.setDroppedExperience(0);} @SubscribeEvent public static void loaded(EntityJoinLevelEvent e){if(e.loadedFromDisk()&&e.getEntity().getPersistentData().contains(FOCUS)){e.setCanceled(true);e.getEntity().discard();}}
    /**
     * Iterates over a copy because clear removes entries from STATES.
     */
    @SubscribeEvent public static void stopped(ServerStoppingEvent e){for(ServerPlayer p:List.copyOf(STATES.keySet()))if(p.level().getServer()==e.getServer())clear(p);}
    /**
     * Unlike clear, keeps the State and the palm display, so the player's entry stays in the map.
     */
    public static void cancel(ServerPlayer p){State s=STATES.get(p);if(s!=null){s.prep=null;closeGate(p,s);recall(p,s,false);endWard(s);}CastingFocus.clear(p);}
    public static void clear(ServerPlayer p){State s=STATES.remove(p);if(s!=null){s.prep=null;closeGate(p,s);recall(p,s,false);endWard(s);WitchVisuals.remove(s.palm);}CastingFocus.clear(p);}
    /**
     * Writes capacity, the hosted count (at most three), manifested, gate, captives, ward and the
     * remaining switch cooldown in ticks under the gatekeeper key.
     */
    public static void snapshot(ServerPlayer p,JsonObject out){JsonObject j=new JsonObject();State s=STATES.get(p);j.addProperty("capacity",FuneralArts.capacity(p));j.addProperty("hosted",archived(p).size());j.addProperty("manifested",s!=null&&s.host!=null);j.addProperty("gate",s!=null&&s.gate!=null);j.addProperty("captives",s==null||s.gate==null?0:s.gate.captives.size());j.addProperty("ward",s!=null&&s.ward!=null);j.addProperty("switchCooldown",Math.max(0,p.getPersistentData().getLongOr(SWAP,0)-RevampSupport.now(p)));out.add("gatekeeper",j);}
    private Gatekeepers() {}
}
