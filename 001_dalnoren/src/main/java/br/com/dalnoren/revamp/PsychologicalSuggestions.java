/*
 * Lets a player plant one order in a mob or another player, contested by comparing the caster's
 * strength with the host's resistance. apply checks the order and stores an Influence in the
 * shared ACTIVE map, either starting it at once or arming it until a trigger (damage, an
 * encounter, a bell, reaching an area, a cast) calls fire. The owner's per-tick call to tick
 * re-checks every influence and steers mob targets, while SuggestionGoal moves mobs and the event
 * handlers veto target changes, react to damage and bells, and drop influences when entities
 * leave. Entries leave ACTIVE only through end, which also restores AI, targets and flags.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.ClownAbilities;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.MagicianAbilities;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import java.io.IOException;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Resistance-contested suggestions; a host carries at most one order at a time. */
public final class PsychologicalSuggestions {
    /**
     * The cost of each action is not read anywhere in this class.
     */
    public enum Action {IGNORE(20), ATTACK(30), INVESTIGATE(25), RETREAT(25), PROTECT(30), HESITATE(20), FORGET(20); public final int cost;Action(int cost){this.cost=cost;}}
    public enum Trigger {NOW, ATTACKED, ENCOUNTER, BELL, AREA, CAST}
    /**
     * The condition fields are separate from the action fields, so a trigger can watch a different
     * entity or point than the one the order acts on.
     */
    public record Order(Action action, Trigger trigger, UUID other, BlockPos point, UUID conditionEntity, BlockPos conditionPoint) {
        /**
         * Shorthand constructor that reuses the action's entity and point as the trigger
         * condition.
         */
        public Order(Action action, Trigger trigger, UUID other, BlockPos point) {this(action, trigger, other, point, other, point);}
    }
    /**
     * Armed influences get a 1200-tick window to fire; otherwise until is the run length. The
     * owner's epoch and rank are captured here so tick can end the influence after an epoch change
     * and soothe can compare ranks.
     */
    static final class Influence {final ServerPlayer owner;final LivingEntity host;final Order order;final long epoch;final int rank;long until;boolean armed;boolean nativeAiLease;SuggestionGoal goal;Influence(ServerPlayer p, LivingEntity h, Order o, int ticks){owner=p;host=h;order=o;epoch=PlayerService.state(p).epoch();rank=PsychologicalSuggestions.rank(p);armed=o.trigger!=Trigger.NOW;until=RevampSupport.now(p)+(armed?1200:ticks);}}
    /**
     * Holds one influence per host, which is why apply refuses a host already present. Entries
     * are ended when their host or owner leaves the level.
     */
    private static final Map<LivingEntity, Influence> ACTIVE=new WeakHashMap<>();
    /**
     * Lower numbers are stronger; players without a sequence and mobs without a known pathway
     * count as 10. For example, rank 10 adds 0 to resistance, while rank 7 adds (10-7)*14 = 42.
     */
    public static int rank(LivingEntity e){if(e instanceof ServerPlayer p){Catalog.Sequence s=PlayerService.state(p).currentSequence();return s==null?10:s.level();}if(e instanceof Mob m&&Catalog.INSTANCE.pathway(BeyonderActors.pathway(m))!=null)return BeyonderActors.sequence(m);return 10;}
    /**
     * Player hosts also need the caster to be able to harm them, the level's PvP rule and the
     * mod's PvP switch.
     */
    public static boolean eligible(ServerPlayer p, LivingEntity e){return e!=null&&e!=p&&e.isAlive()&&!e.isRemoved()&&e.level()==p.level()&&!e.isSpectator()&&!e.isInvulnerable()&&!e.getPersistentData().getBooleanOr("lotm_mindless",false)&&!Set.of("minecraft:iron_golem","minecraft:snow_golem").contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString())&&WorldService.mayUse(p,e.blockPosition())&&(!(e instanceof ServerPlayer q)||p.canHarmPlayer(q)&&p.level().getGameRules().get(GameRules.PVP)&&ManipulatorArts.pvpEnabled());}
    /**
     * Adds flat bonuses to the rank term. For example, a rank 7 boss under an active mind-resist
     * window gets 42+120+100 = 262.
     */
    public static int resistance(ServerPlayer p, LivingEntity e){int r=(10-rank(e))*14;if(e instanceof ServerPlayer night&&NightwatcherAbilities.acquired(PlayerService.state(night)))r+=NightwatcherArts.dark(night)?18:8;if(SkillTargets.boss(e))r+=120;if(e instanceof ServerPlayer q)r+=(int)(OccultService.state(q).sanity/10.0);if(e.getPersistentData().getLongOr("lotm_anti_divination_until",0)>RevampSupport.now(p))r+=60;if(e.getPersistentData().getLongOr("lotm_mind_resist_until",0)>RevampSupport.now(p))r+=100;if(InfectedControl.controller(e)!=null||e.getPersistentData().contains("lotm_body_controller"))r+=20;return r;}
    /**
     * For example, a rank 5 caster with 60 acting and 100 sanity gets 80+6+5 = 91.
     */
    public static int strength(ServerPlayer p){return(10-rank(p))*16+PlayerService.state(p).actingPercent()/10+(int)(OccultService.state(p).sanity/20.0);}
    public static boolean wins(ServerPlayer p, LivingEntity e){return eligible(p,e)&&strength(p)>resistance(p,e);} 
    /**
     * Players accept only passive orders; mobs accept ATTACK or PROTECT only if they have an
     * attack damage attribute or can make ranged attacks.
     */
    public static boolean compatible(LivingEntity e, Action a){if(e instanceof ServerPlayer)return Set.of(Action.IGNORE,Action.FORGET,Action.HESITATE,Action.RETREAT).contains(a);return e instanceof Mob m&&((a!=Action.ATTACK&&a!=Action.PROTECT)||m.getAttribute(Attributes.ATTACK_DAMAGE)!=null||m instanceof RangedAttackMob);}
    /**
     * Only influences that have not yet expired count toward the caster's cap.
     */
    public static int count(ServerPlayer p){return(int)ACTIVE.values().stream().filter(i->i.owner==p&&i.until>RevampSupport.now(p)).count();}
    public static boolean has(LivingEntity e){return ACTIVE.containsKey(e);}

    public static boolean apply(ServerPlayer p, LivingEntity e, Order o){return apply(p,e,o,false);}
    /**
     * Checks run in order and stop at the first failure: eligibility, compatibility, the contest,
     * a free host, a cap of three unless dragon is set, then validOrder. Durations are 40 ticks
     * for players, 30 for HESITATE, else 160+acting*7/5 (acting 50 gives 230). The goal is added
     * even while armed, because canUse stays false until activation.
     */
    static boolean apply(ServerPlayer p, LivingEntity e, Order o, boolean dragon){if(!eligible(p,e)||!compatible(e,o.action)||!wins(p,e)||ACTIVE.containsKey(e)||(!dragon&&count(p)>=3)||!validOrder(p,e,o))return false;int duration=e instanceof ServerPlayer?40:o.action==Action.HESITATE?30:160+PlayerService.state(p).actingPercent()*7/5;Influence i=new Influence(p,e,o,duration);ACTIVE.put(e,i);if(e instanceof Mob m){i.goal=new SuggestionGoal(i,m);m.goalSelector.addGoal(0,i.goal);}
        // Armed orders are recorded for the full 1200-tick arming window rather than the run
        // length.
        if(!i.armed)activate(i,duration);else MindFacts.put(e,"suggestion",2,p,rank(p),RevampSupport.now(p),1200);
        ManipulatorVisuals.sigil(p,e);if(e instanceof ServerPlayer q)ManipulatorArts.say(q,"influence",Component.translatable("lotm.manipulator.action."+o.action.name().toLowerCase()));return true;}
    /**
     * Targets, action points and trigger points must lie within 32 blocks (1024 squared) of the
     * host and be loaded and usable by the caster. An ENCOUNTER trigger only needs its entity to
     * be alive in the host's level.
     */
    static boolean validOrder(ServerPlayer p, LivingEntity e, Order o){if(o==null)return false;LivingEntity other=resolve(e,o.other);if(Set.of(Action.IGNORE,Action.ATTACK,Action.RETREAT,Action.PROTECT).contains(o.action)&&(other==null||other==e||other.distanceToSqr(e)>1024||!WorldService.mayUse(p,other.blockPosition())))return false;if(o.action==Action.ATTACK&&other instanceof ServerPlayer q&&(!p.canHarmPlayer(q)||!p.level().getGameRules().get(GameRules.PVP)||!ManipulatorArts.pvpEnabled()))return false;if(o.action==Action.INVESTIGATE&&(o.point==null||!p.level().hasChunkAt(o.point)||Vec3.atCenterOf(o.point).distanceToSqr(e.position())>1024||!WorldService.mayUse(p,o.point)))return false;if(o.trigger==Trigger.ENCOUNTER&&resolve(e,o.conditionEntity)==null)return false;if(o.trigger==Trigger.AREA||o.trigger==Trigger.BELL)return o.conditionPoint!=null&&p.level().hasChunkAt(o.conditionPoint)&&WorldService.mayUse(p,o.conditionPoint)&&!(Vec3.atCenterOf(o.conditionPoint).distanceToSqr(e.position())>1024);return true;}
    /**
     * Returns null unless the id names a living entity in the host's server level.
     */
    static LivingEntity resolve(LivingEntity e, UUID id){return id!=null&&e.level() instanceof ServerLevel l&&l.getEntity(id) instanceof LivingEntity v&&v.isAlive()?v:null;}

    /**
     * Shared by immediate orders and fired triggers; it resets armed and restarts the clock from
     * now.
     */
    private static void activate(Influence i, int duration){
        i.armed=false;
        i.until=RevampSupport.now(i.owner)+duration;
        LivingEntity e=i.host;
        // The hesitation window is capped at 40 ticks even when the order runs longer.
        if(i.order.action==Action.HESITATE)interrupt(e,Math.min(duration,40));
        if(i.order.action==Action.FORGET){
            if(e instanceof Mob m){m.setTarget(null);m.setLastHurtByMob(null);m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);m.getBrain().eraseMemory(MemoryModuleType.ANGRY_AT);}
            if(e instanceof ServerPlayer q){PerceptionPowers.leave(q);MentalPowers.cancel(q);}
        }
        // PROTECT keeps the current target here; tick then picks the ward's attacker.
        if(e instanceof Mob m){
            if(i.order.action==Action.ATTACK)m.setTarget(resolve(e,i.order.other));
            else if(i.order.action!=Action.PROTECT)m.setTarget(null);
        }
        // A mob with AI turned off gets it back for the order; the lease flag is persisted so that
        // end or restore can turn AI off again.
        if(e instanceof Mob m&&(m.isNoAi()&&i.goal!=null&&i.goal.canUse())){
            i.nativeAiLease=true;
            m.getPersistentData().putBoolean("lotm_suggestion_ai_lease",true);
            m.setNoAi(false);
        }
        MindFacts.put(e,"suggestion",2,i.owner,i.rank,RevampSupport.now(i.owner),duration);
    }
    /**
     * Game time is read from the overworld, and the max means a shorter interrupt never cuts an
     * existing window short. Players also lose every pending cast or focus across the listed
     * ability systems.
     */
    public static void interrupt(LivingEntity e,int ticks){long t=e.level().getServer().overworld().getGameTime();e.getPersistentData().putLong("lotm_manipulator_hesitate",Math.max(t+ticks,e.getPersistentData().getLongOr("lotm_manipulator_hesitate",0)));if(e instanceof ServerPlayer p){RevampRuntime.cancel(p);FoolAbilities.cancel(p);ClownAbilities.cancel(p);MagicianAbilities.cancel(p);ExpansionPowers.cancel(p);SunPowers.cancel(p);CastingFocus.clear(p);}else if(e instanceof Mob m)WildBeyonderPowers.interrupted(m);}
    public static boolean inhibited(LivingEntity e){return e.getPersistentData().getLongOr("lotm_manipulator_hesitate",0)>e.level().getServer().overworld().getGameTime();}
    /**
     * The trigger fires before the check, so a HESITATE fired by this cast sets the hesitation
     * window via activate, and the same cast is reported as inhibited.
     */
    public static boolean beforeCast(LivingEntity e){Influence i=ACTIVE.get(e);if(i!=null&&i.armed&&i.order.trigger==Trigger.CAST)fire(i);return inhibited(e);}
    /**
     * Compares from the top. For example, margin 100 on a rank 10 host gives unconscious, on rank
     * 9 gives collapse, and margin 60 gives panic.
     */
    public static String deprivationOutcome(int margin,int rank){return margin<=0?"resisted":rank==10&&margin>=100?"unconscious":margin>=80?"collapse":margin>=55?"panic":margin>=25?"confusion":"submission";}
    /**
     * Maps the outcome to an order: unconscious and collapse hesitate, panic retreats from the
     * caster, and the rest forget. Confusion instead sends an attack-capable host at the nearest
     * eligible, unfriendly, visible mob within 12 blocks. It bypasses the cap via dragon, then
     * overrides the duration (players 30; otherwise 60, 30, 80 or 40). A resisted attempt still
     * costs the host a 4-tick interrupt.
     */
    static void deprivation(ServerPlayer p, LivingEntity host, int margin){String result=deprivationOutcome(margin,rank(host));if(result.equals("resisted")){interrupt(host,4);return;}Action action=switch(result){case "unconscious","collapse"->Action.HESITATE;case "panic"->Action.RETREAT;default->Action.FORGET;};UUID other=action==Action.RETREAT?p.getUUID():null;if(result.equals("confusion")&&compatible(host,Action.ATTACK)){Mob alternative=p.level().getEntitiesOfClass(Mob.class,host.getBoundingBox().inflate(12),e->e!=host&&eligible(p,e)&&!RevampSupport.friendly(p,e)&&host.hasLineOfSight(e)).stream().min(java.util.Comparator.comparingDouble(host::distanceToSqr)).orElse(null);if(alternative!=null){action=Action.ATTACK;other=alternative.getUUID();}}if(!apply(p,host,new Order(action,Trigger.NOW,other,null),true))return;Influence i=ACTIVE.get(host);int duration=host instanceof ServerPlayer?30:switch(result){case "unconscious"->60;case "collapse"->30;case "panic"->80;default->40;};i.until=RevampSupport.now(p)+duration;host.getPersistentData().putString("lotm_dragon_deprivation",result);if(action==Action.HESITATE){interrupt(host,duration);host.getPersistentData().putLong("lotm_dragon_immobile",i.until);}if(host instanceof ServerPlayer q)ManipulatorArts.say(q,"deprivation",Component.translatable("lotm.manipulator.deprivation."+result));}
    /**
     * Only active orders count. PROTECT approves whatever the mob currently targets, which tick
     * chose.
     */
    public static boolean forcedEnemy(Mob mob, LivingEntity target){Influence i=ACTIVE.get(mob);return i!=null&&!i.armed&&(i.order.action==Action.ATTACK&&target.getUUID().equals(i.order.other)||i.order.action==Action.PROTECT&&mob.getTarget()==target);}
    public static boolean nativeNavigation(Mob mob){Influence i=ACTIVE.get(mob);return i!=null&&!i.armed&&i.goal!=null&&i.goal.canUse();}
    /**
     * Expired, armed or absent influences allow any change. IGNORE forbids only the named entity,
     * ATTACK allows only the named entity or clearing, PROTECT allows anything, and the other
     * actions allow only clearing.
     */
    public static boolean mayTarget(LivingEntity e, LivingEntity target){Influence i=ACTIVE.get(e);return i==null||i.armed||i.until<=RevampSupport.now(i.owner)||switch(i.order.action){case IGNORE->target==null||!target.getUUID().equals(i.order.other);case ATTACK->target==null||target.getUUID().equals(i.order.other);case INVESTIGATE,RETREAT,HESITATE,FORGET->target==null;default->true;};}
    /**
     * Compares horizontal distances only. Inside 6 blocks of the threat, a move that ends closer
     * is blocked; for example, going from 4 to 3.9 blocks (16 to 15.21, below 15.99) is refused.
     * The immobile flag blocks every move.
     */
    public static boolean blocksApproach(ServerPlayer p,double x,double z){if(p.getPersistentData().getLongOr("lotm_dragon_immobile",0)>RevampSupport.now(p))return true;Influence i=ACTIVE.get(p);if(i==null||i.armed||i.order.action!=Action.RETREAT)return false;LivingEntity threat=resolve(p,i.order.other);if(threat==null)return false;double old=p.position().multiply(1,0,1).distanceToSqr(threat.position().multiply(1,0,1));return old<36&&new Vec3(x,0,z).distanceToSqr(threat.position().multiply(1,0,1))<old-.01;}

    /**
     * Re-runs the contest at trigger time; losing ends the influence instead of starting it.
     */
    private static void fire(Influence i){if(!eligible(i.owner,i.host)||strength(i.owner)<=resistance(i.owner,i.host)){end(i.host);return;}activate(i,i.host instanceof ServerPlayer?40:160);ManipulatorArts.say(i.owner,"triggered");}
    /**
     * Iterates a copy because fire may remove entries. The bell must be at the condition point or
     * directly beside it, and the host within 32 blocks.
     */
    public static void bell(ServerLevel l, BlockPos pos){for(Influence i:List.copyOf(ACTIVE.values()))if(i.armed&&i.host.level()==l&&i.order.trigger==Trigger.BELL&&i.order.conditionPoint!=null&&i.order.conditionPoint.distSqr(pos)<=1&&i.host.distanceToSqr(Vec3.atCenterOf(pos))<=1024)fire(i);}
    /**
     * Ends influences whose owner can no longer act, whose epoch changed, whose host is gone,
     * unloaded or in another level, whose time ran out, or whose area is no longer usable. Armed
     * AREA fires within 2 blocks of the point; ENCOUNTER fires within 8 blocks with line of sight.
     * Active ATTACK re-asserts its target every tick and ends if the target is gone. PROTECT picks
     * the ward's last attacker, or else the first mob within 12 blocks targeting the ward.
     */
    public static void tick(ServerPlayer p){for(Influence i:List.copyOf(ACTIVE.values()))if(i.owner==p){if(!RevampSupport.usable(p)||PlayerService.state(p).epoch()!=i.epoch||!i.host.isAlive()||i.host.isRemoved()||i.host.level()!=p.level()||!p.level().hasChunkAt(i.host.blockPosition())||RevampSupport.now(p)>=i.until||!WorldService.mayUse(p,i.host.blockPosition())){end(i.host);continue;}if(i.armed){if(i.order.trigger==Trigger.AREA&&i.order.conditionPoint!=null&&i.host.distanceToSqr(Vec3.atCenterOf(i.order.conditionPoint))<=4)fire(i);else if(i.order.trigger==Trigger.ENCOUNTER){LivingEntity e=resolve(i.host,i.order.conditionEntity);if(e!=null&&i.host.distanceToSqr(e)<=64&&i.host.hasLineOfSight(e))fire(i);}continue;}if(i.host instanceof Mob m){if(i.order.action==Action.ATTACK){LivingEntity target=resolve(m,i.order.other);if(target==null){end(m);continue;}m.setTarget(target);}else if(i.order.action==Action.PROTECT){LivingEntity ward=resolve(m,i.order.other);LivingEntity foe=ward==null?null:ward.getLastHurtByMob();if(foe==null&&ward!=null)foe=p.level().getEntitiesOfClass(Mob.class,ward.getBoundingBox().inflate(12),a->a!=m&&a.getTarget()==ward).stream().findFirst().orElse(null);if(foe!=null&&foe!=p&&foe!=m&&foe!=ward&&eligible(p,foe))m.setTarget(foe);}else if(!mayTarget(m,m.getTarget()))m.setTarget(null);}}}
    /**
     * The target is cleared only if it is still the ordered one. The host then gets 100 ticks of
     * mind resistance, adding 100 to resistance, so an immediate re-suggestion usually fails.
     */
    public static void end(LivingEntity e){Influence i=ACTIVE.remove(e);if(i==null)return;if(e instanceof Mob m){if(i.goal!=null){m.goalSelector.removeGoal(i.goal);i.goal.stop();}if(i.nativeAiLease){m.setNoAi(true);m.getPersistentData().remove("lotm_suggestion_ai_lease");}if(i.order.action==Action.ATTACK&&m.getTarget()!=null&&m.getTarget().getUUID().equals(i.order.other))m.setTarget(null);}e.getPersistentData().remove("lotm_dragon_immobile");e.getPersistentData().remove("lotm_dragon_deprivation");e.getPersistentData().remove("lotm_manipulator_hesitate");e.getPersistentData().putLong("lotm_mind_resist_until",RevampSupport.now(i.owner)+100);}
    /**
     * Covers both influences the player owns and any placed on the player.
     */
    public static void clear(ServerPlayer p){for(Influence i:List.copyOf(ACTIVE.values()))if(i.owner==p||i.host==p)end(i.host);} 
    /**
     * A soother whose rank is equal or lower in number ends the influence. Ranks 4 or below also
     * purge the host's archived personas, and IO failures are ignored.
     */
    public static void soothe(LivingEntity e,int rank){Influence i=ACTIVE.get(e);if(i!=null&&rank<=i.rank)end(e);if(rank<=4&&e.level() instanceof ServerLevel l){try{VirtualPersonaArchive.get(l.getServer()).purge(e.getUUID(),rank,l.getServer().overworld().getGameTime());}catch(IOException ignored){}}}

    /**
     * Runs at lowest priority so that earlier handlers have already set the final new target.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void target(LivingChangeTargetEvent e){if(!mayTarget(e.getEntity(),e.getNewAboutToBeSetTarget()))e.setCanceled(true);}
    /**
     * Only health lost counts. An armed ATTACKED order fires; otherwise 4 or more damage, or any
     * hit from the order's named entity, breaks the influence.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post e){if(e.getHealthDamage()<=0)return;Influence i=ACTIVE.get(e.getEntity());if(i==null)return;if(i.armed&&i.order.trigger==Trigger.ATTACKED)fire(i);else if(e.getHealthDamage()>=4||i.order.other!=null&&e.getSource().getEntity()!=null&&i.order.other.equals(e.getSource().getEntity().getUUID()))end(i.host);}

    static final class SuggestionGoal extends Goal {
        final Influence i; final Mob mob; int repath;
        SuggestionGoal(Influence i,Mob m){this.i=i;mob=m;setFlags(EnumSet.of(Flag.MOVE,Flag.LOOK));}
        /**
         * Runs only while this exact influence is current and active, and only for actions that
         * move or hold the mob.
         */
        public boolean canUse(){return ACTIVE.get(mob)==i&&!i.armed&&Set.of(Action.INVESTIGATE,Action.RETREAT,Action.HESITATE).contains(i.order.action)&&i.order.action!=Action.IGNORE;}
        public boolean canContinueToUse(){return canUse()&&i.until>RevampSupport.now(i.owner);}
        public boolean requiresUpdateEveryTick(){return true;}
        /**
         * Repaths every 10 ticks. RETREAT aims 8 blocks horizontally away from the threat, falling
         * back to +x when both stand at the same spot. The order ends once the mob is within 1
         * block of the destination, or if ArcaneGeometry rejects the path.
         */
        public void tick(){if(i.order.action==Action.HESITATE||i.order.action==Action.FORGET){mob.getNavigation().stop();return;}if(repath++%10!=0)return;Vec3 dest=i.order.point==null?null:Vec3.atBottomCenterOf(i.order.point);if(i.order.action==Action.RETREAT){LivingEntity threat=resolve(mob,i.order.other);if(threat==null){end(mob);return;}Vec3 away=mob.position().subtract(threat.position()).multiply(1,0,1).normalize();if(away.lengthSqr()<.01)away=new Vec3(1,0,0);dest=mob.position().add(away.scale(8));}if(dest==null||mob.distanceToSqr(dest)<1){end(mob);return;}Path path=mob.getNavigation().createPath(BlockPos.containing(dest),0);if(!ArcaneGeometry.pathAllowed(i.owner,path)){end(mob);return;}mob.getNavigation().moveTo(path,1.0);}
        public void stop(){mob.getNavigation().stop();}
    }
    /**
     * Fires bell triggers for block-change events whose position currently holds a bell, unless an
     * earlier handler cancelled them.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void signal(VanillaGameEvent e){if(!e.isCanceled()&&e.getLevel() instanceof ServerLevel l&&e.getVanillaEvent().equals(GameEvent.BLOCK_CHANGE)&&l.getBlockState(BlockPos.containing(e.getEventPosition())).is(Blocks.BELL))bell(l,BlockPos.containing(e.getEventPosition()));}
    /**
     * Turns AI back off for a mob that rejoins still carrying the lease flag but with no live
     * influence in ACTIVE.
     */
    @SubscribeEvent public static void restore(EntityJoinLevelEvent e){if(!e.getLevel().isClientSide()&&e.getEntity() instanceof Mob m&&m.getPersistentData().getBooleanOr("lotm_suggestion_ai_lease",false)&&!ACTIVE.containsKey(m)){m.setNoAi(true);m.getPersistentData().remove("lotm_suggestion_ai_lease");}}
    /**
     * Ends influences held by an entity that leaves, and those given by a player who leaves.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent e){if(e.getLevel().isClientSide())return;if(e.getEntity() instanceof ServerPlayer p)clear(p);else if(e.getEntity() instanceof LivingEntity l)end(l);}
    private PsychologicalSuggestions(){}
}
