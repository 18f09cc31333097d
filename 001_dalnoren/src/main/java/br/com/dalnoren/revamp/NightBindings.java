/*
 * Lets a player cast two kinds of night binding: hairs, which are strands stretched between two
 * block anchors or shot at a looked-at enemy, and veils placed on an allied entity. STATES keeps
 * one State per player, holding the mode, a pending first anchor and up to six hairs. VEILS maps
 * each veiled entity to its single Veil. cast and veil create entries, and tick, run per player,
 * advances hair travel, binds and restrains enemies, redraws strands and expires both kinds. The
 * attack and damage handlers wear down hair integrity, while clear and stop tear everything down
 * and send veil mode 0 to nearby viewers.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class NightBindings {
    /**
     * One shared modifier key lets restrain skip adding a second slowdown through hasModifier, and
     * lets release remove it by key.
     */
    private static final Identifier BOUND = Identifier.fromNamespaceAndPath("lotm", "night_hair_tension");
    static final class Hair {
        /**
         * first and second are set only for anchor-to-anchor hairs. until is began plus the
         * configured hair ticks. remove matches id in its string form.
         */
        final UUID id=UUID.randomUUID(); final Vec3 start, finish; final BlockPos first,second; final long began,until; final List<Display.ItemDisplay> strands=new ArrayList<>(); final Interaction handle;
        /**
         * target stays null for a stretched hair until an enemy crosses it. tether is where the
         * target was bound, and boundAt is the tick it happened, which drives the hold limit and
         * the 40-tick disrupt pulse. The hair is dropped once integrity falls to 0 or below.
         */
        LivingEntity target; Vec3 tether; float integrity=32F; boolean arrived; long boundAt;
        Hair(ServerPlayer p,Vec3 s,Vec3 f,BlockPos a,BlockPos b,LivingEntity t){start=s;finish=f;first=a;second=b;target=t;began=RevampSupport.now(p);until=began+NightwatcherConfig.hairTicks();
            // The handle is the hittable entity that attack matches. Its persistent tags are
            // swapped so it carries the nightwatcher marker instead of the other visual marker.
            handle=NightmareVisuals.handle(p,s,.55F,.65F); if(handle!=null){handle.getPersistentData().remove("lotm_night_visual");handle.getPersistentData().putBoolean("lotm_nightwatcher_visual",true);}
            // create checks these four displays for null and discards the whole hair if any
            // failed.
            for(int i=0;i<4;i++)strands.add(NightwatcherVisuals.create(p,"hair",s,1)); }
        /**
         * Discarding also strips the speed modifier from any held target.
         */
        void discard(){strands.forEach(NightwatcherVisuals::remove);NightwatcherVisuals.remove(handle);release(target);}
    }
    /**
     * anchor and block hold a pending first anchor until anchorUntil. state() replaces the whole
     * State once its captured context stops being valid.
     */
    static final class State { final RevampRuntime.Context context; final List<Hair> hairs=new ArrayList<>(); int mode; Vec3 anchor; BlockPos block; long anchorUntil; State(ServerPlayer p){context=RevampRuntime.Context.capture(p);} }
    /**
     * connections true hides the target from players (hiddenFrom, synced as mode 2). False makes
     * mobs lose it (obscures, mode 1).
     */
    record Veil(ServerPlayer owner,RevampRuntime.Context context,LivingEntity target,boolean connections,long until) {}
    /**
     * Keying VEILS by target means a new veil on an entity replaces the previous one, whoever
     * owned it.
     */
    static final Map<ServerPlayer,State> STATES=new WeakHashMap<>(); static final Map<LivingEntity,Veil> VEILS=new WeakHashMap<>();
    private NightBindings(){}
    /**
     * A stale state is cleared first, so its hairs are discarded and its owner's veils are removed
     * before a fresh State is made.
     */
    private static State state(ServerPlayer p){State s=STATES.get(p);if(s!=null&&!s.context.valid(p)){clear(p);s=null;}if(s==null){s=new State(p);STATES.put(p,s);}return s;}
    public static boolean active(ServerPlayer p){State s=STATES.get(p);return s!=null&&!s.hairs.isEmpty()||VEILS.values().stream().anyMatch(v->v.owner==p);}
    /**
     * Switching mode drops any half-placed anchor.
     */
    static void mode(ServerPlayer p,int mode){state(p).mode=mode;cancelPlacement(p);NightwatcherArts.say(p,mode==0?"hair_mode":"veil_mode");}
    /**
     * At six hairs the limit is reported before any aiming happens.
     */
    static void cast(ServerPlayer p){if(!NightwatcherArts.permitted(p,"darkness_4_night_manifestations")||PlayerService.channeling(p))return;State s=state(p);if(s.mode==1){NightwatcherArts.open(p,"veil");return;}if(s.hairs.size()>=6){NightwatcherArts.say(p,"hair_limit");return;}
        LivingEntity target=RevampSupport.looked(p,20);
        // Once an entity is looked at, the cast ends here even when it is not an enemy or is
        // obstructed, so it never falls through to anchor placement. The strand runs from 0.25
        // above the caster's feet to 0.4 above the target's.
        if(target!=null){if(NightwatcherArts.enemy(p,target,20)&&ArcaneGeometry.line(p,p.getEyePosition(),target.getBoundingBox().getCenter())){Vec3 a=p.position().add(0,.25,0);create(p,s,a,target.position().add(0,.4,0),null,null,target);cancelPlacement(p);}return;}
        var hit=ArcaneGeometry.block(p,p.getLookAngle(),20); if(hit.getType()!=HitResult.Type.BLOCK||!WorldService.mayUse(p,hit.getBlockPos()))return;
        // The hit point is pushed 0.08 along the face normal so the anchor sits just outside the
        // block.
        Vec3 face=hit.getDirection().getUnitVec3(); Vec3 at=hit.getLocation().add(face.scale(.08));
        // The first anchor is kept for 200 ticks. The second must be 1 to 20 blocks away (squared
        // 1 to 400) with a clear line: anchors 15 apart give 225 and are accepted, while 25 apart
        // give 625 and are refused.
        if(s.anchor==null){s.anchor=at;s.block=hit.getBlockPos().immutable();s.anchorUntil=RevampSupport.now(p)+200;NightwatcherArts.say(p,"first_anchor");}
        else if(s.anchor.distanceToSqr(at)<1||s.anchor.distanceToSqr(at)>400||!ArcaneGeometry.line(p,s.anchor,at)){NightwatcherArts.say(p,"anchors_blocked");}
        else{create(p,s,s.anchor,at,s.block,hit.getBlockPos().immutable(),null);cancelPlacement(p);}
    }
    /**
     * Cheap checks come first, then the entities are spawned, then the cost is spent. A failure
     * after spawning discards the visuals without charging, and the shared cooldown is set only on
     * success.
     */
    static boolean create(ServerPlayer p,State s,Vec3 start,Vec3 finish,BlockPos a,BlockPos b,LivingEntity target){
        if(s.hairs.size()>=6||p.getPersistentData().getLongOr("lotm_night_hair_ready",0)>RevampSupport.now(p)||!ArcaneGeometry.line(p,start,finish))return false;
        Hair h=new Hair(p,start,finish,a,b,target);
        if(h.handle==null||h.strands.contains(null)){h.discard();return false;}
        if(!RevampSupport.spend(p,NightwatcherConfig.hairCost())){h.discard();return false;}p.getPersistentData().putLong("lotm_night_hair_ready",RevampSupport.now(p)+NightwatcherConfig.hairCooldown());s.hairs.add(h);return true;
    }
    /**
     * The cost is the last check, so a refused cast charges nothing. An owner may hold 4 veils,
     * but recasting on a target already veiled by that owner is allowed at the limit and replaces its veil.
     */
    static void veil(ServerPlayer p,LivingEntity target,boolean connections){if(!NightwatcherArts.ally(p,target)||!NightwatcherArts.permitted(p,"darkness_4_night_manifestations")||p.getPersistentData().getLongOr("lotm_night_veil_ready",0)>RevampSupport.now(p)||(VEILS.values().stream().filter(v->v.owner==p).count()>=4&&(VEILS.get(target)==null||VEILS.get(target).owner!=p))||!RevampSupport.spend(p,NightwatcherConfig.veilCost()))return;
        // The captured context lets valid() drop the veil once the owner's context changes.
        p.getPersistentData().putLong("lotm_night_veil_ready",RevampSupport.now(p)+NightwatcherConfig.veilCooldown());var contextValue=RevampRuntime.Context.capture(p);
        VEILS.put(target,new Veil(p,contextValue,target,connections,RevampSupport.now(p)+NightwatcherConfig.veilTicks()));
        // The veil is sent at once instead of waiting for tick's 10-tick resync.
        syncVeil(target,connections?2:1);
        NightwatcherArts.say(p,connections?"connections_on":"appearance_on");
    }
    /**
     * Every condition is rechecked on each use, so any failure makes hiddenFrom and obscures
     * false, and tick then removes the veil.
     */
    private static boolean valid(Veil v){return v!=null&&v.context.valid(v.owner)&&v.target.isAlive()&&!v.target.isRemoved()&&v.target.level()==v.owner.level()&&RevampSupport.now(v.owner)<v.until&&v.owner.level().isPositionEntityTicking(v.target.blockPosition())&&WorldService.mayUse(v.owner,v.target.blockPosition())&&NightwatcherArts.permitted(v.owner,"darkness_4_night_manifestations");}
    /**
     * An observer sees through only with authority at least 8 above the owner's. With owner
     * authority 5, an observer at 12 is hidden from (12 < 13) and one at 13 is not.
     */
    public static boolean hiddenFrom(ServerPlayer observer,LivingEntity target){Veil v=VEILS.get(target);return valid(v)&&v.connections&&observer!=v.owner&&observer!=target&&NightwatcherArts.authority(observer)<NightwatcherArts.authority(v.owner)+8;}
    /**
     * An appearance veil hides the target only beyond 4 blocks (squared 16), and only if the
     * target did not last hurt the mob. It also fails when the mob senses, or when the mob's
     * resistance reaches the owner's authority.
     */
    public static boolean obscures(Mob watcher,LivingEntity target){Veil v=VEILS.get(target);return valid(v)&&!v.connections&&watcher.getLastHurtByMob()!=target&&watcher.distanceToSqr(target)>16&&!NightwatcherArts.senses(watcher)&&NightwatcherArts.resistance(watcher)<NightwatcherArts.authority(v.owner);}
    private static void release(LivingEntity target){if(target==null)return;var d=target.getAttribute(Attributes.MOVEMENT_SPEED);if(d!=null)d.removeModifier(BOUND);}
    /**
     * The hair breaks if the target is no longer an enemy within 32 blocks or the line from start
     * is blocked. A target bound directly by cast gets its tether and boundAt here on the first
     * call.
     */
    private static void restrain(ServerPlayer p,Hair h){LivingEntity t=h.target;if(!NightwatcherArts.enemy(p,t,32)||!ArcaneGeometry.line(p,h.start,t.position().add(0,.4,0))){h.integrity=0;return;}
        // Applying -0.65 with ADD_MULTIPLIED_TOTAL leaves 35% of movement speed.
        if(h.tether==null){h.tether=t.position();h.boundAt=RevampSupport.now(p);}var speed=t.getAttribute(Attributes.MOVEMENT_SPEED);if(speed!=null&&!speed.hasModifier(BOUND))speed.addTransientModifier(new AttributeModifier(BOUND,-.65,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // A target more than 0.75 blocks (squared 0.5625) from the tether horizontally is pulled
        // back to 0.7 blocks from the tether along its offset. The hair snaps instead if that spot
        // collides or the line to it is blocked. Players move through teleportTo, and other
        // entities through setPos.
        Vec3 offset=t.position().subtract(h.tether);if(offset.horizontalDistanceSqr()>.5625){Vec3 safe=h.tether.add(offset.normalize().scale(.7));if(t.level().noCollision(t,t.getBoundingBox().move(safe.subtract(t.position())))&&ArcaneGeometry.line(p,t.position().add(0,.2,0),safe.add(0,.2,0))){if(t instanceof ServerPlayer player)player.teleportTo(player.level(),safe.x,safe.y,safe.z,Set.of(),player.getYRot(),player.getXRot(),false);else t.setPos(safe);}else h.integrity=0;}
        // Struggling costs 0.12 plus attack damage/80, capped at 0.4, with no attribute counting
        // as 1. Attack damage 8 costs 0.22 per tick, and 40 costs 0.52.
        Vec3 velocity=t.getDeltaMovement();if(velocity.horizontalDistanceSqr()>.005||offset.horizontalDistanceSqr()>.25)h.integrity-=.12F+(float)Math.min(.4,(t.getAttribute(Attributes.ATTACK_DAMAGE)==null?1:t.getAttributeValue(Attributes.ATTACK_DAMAGE))/80);
        // Burning costs 0.9 per tick. A target whose resistance exceeds the caster's authority
        // costs 1.5 more.
        if(t.isOnFire())h.integrity-=.9F;if(NightwatcherArts.resistance(t)>NightwatcherArts.authority(p))h.integrity-=1.5F;
        // A bind lasts at most 100 ticks on players and 160 on others.
        if(RevampSupport.now(p)-h.boundAt>(t instanceof ServerPlayer?100:160))h.integrity=0;
        // Because 0 % 40 is 0, the first pulse fires on the binding tick itself.
        if((RevampSupport.now(p)-h.boundAt)%40==0&&NightwatcherArts.authority(p)>NightwatcherArts.resistance(t))NightmareArts.disrupt(p,t,6);
    }
    /**
     * Veils owned by the player are processed even when they have no State.
     */
    static void tick(ServerPlayer p){
        State s=STATES.get(p);
        if(s!=null){
            // Returning here also skips the veil loop, but clear has already removed this player's
            // veils.
            if(!s.context.valid(p)||!NightwatcherArts.permitted(p,"darkness_4_night_manifestations")){clear(p);return;}
            if(s.anchor!=null&&RevampSupport.now(p)>s.anchorUntil)cancelPlacement(p);
            // The loop iterates a copy because hairs are removed inside it.
            for(Hair h:List.copyOf(s.hairs)){
                // A hair goes when it expires or breaks, when its handle is gone, or when the
                // player is over 64 blocks (squared 4096) from start. It also goes when either end
                // is in a non-ticking chunk, when its span is disallowed, or when either anchor
                // block turns to air.
                if(RevampSupport.now(p)>=h.until||h.integrity<=0||h.handle==null||!h.handle.isAlive()||p.distanceToSqr(h.start)>4096||!p.level().isPositionEntityTicking(BlockPos.containing(h.start))||!p.level().isPositionEntityTicking(BlockPos.containing(h.finish))||!ArcaneGeometry.allowed(p,h.start,h.finish)||h.first!=null&&(p.level().getBlockState(h.first).isAir()||p.level().getBlockState(h.second).isAir())){h.discard();s.hairs.remove(h);continue;}
                // Travel takes two ticks per block and at least 4. A 6-block shot takes 12 ticks,
                // so after 3 ticks progress is 0.25. A bound target's end follows it at 0.5 above
                // its feet.
                Vec3 target=h.target==null?h.finish:h.target.position().add(0,.5,0);double progress=Math.min(1,(RevampSupport.now(p)-h.began)/Math.max(4,h.start.distanceTo(target)*2));h.arrived=progress>=1;Vec3 current=h.start.lerp(target,progress);
                // a stretched strand snags the first enemy crossing it; a bound one keeps holding its target
                if(h.target==null&&h.arrived){for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,new AABB(h.start,h.finish).inflate(.4),q->NightwatcherArts.enemy(p,q,48)))if(e.getBoundingBox().inflate(.15).clip(h.start,h.finish).isPresent()){h.target=e;h.tether=e.position();h.boundAt=RevampSupport.now(p);break;}}
                else if(h.arrived)restrain(p,h);
                // Skipping the redraw leaves integrity at 0, so the hair is removed on the next
                // tick.
                if(h.target==null&&!ArcaneGeometry.line(p,h.start,h.finish)){h.integrity=0;continue;}
                // While unbound or travelling, the strands run to the tip, stacked 0.025 apart.
                // Once bound, each ends on a 0.4-radius circle around the target, a quarter turn
                // apart, at heights 0.3 to 1.05.
                for(int i=0;i<h.strands.size();i++){Vec3 wave=current;if(h.target!=null&&h.arrived){double phase=RevampSupport.now(p)*.08+i*Math.PI/2;wave=h.target.position().add(Math.cos(phase)*.4,.3+i*.25,Math.sin(phase)*.4);}segment(h.strands.get(i),h.start.add(0,i*.025,0),wave);}
                // The handle sits invisible mid-span on a stretched hair and shows at the tip once
                // the hair holds a target.
                h.handle.setPos(h.target==null?h.start.lerp(h.finish,.5):current);h.handle.setInvisible(h.target==null);
            }
        }
        // Invalid veils are removed and sent as mode 0. Valid ones are resent every 10 ticks so
        // that viewers coming into range receive them.
        for(Veil v:List.copyOf(VEILS.values()))if(v.owner==p){if(!valid(v)){VEILS.remove(v.target);syncVeil(v.target,0);}else if(RevampSupport.now(p)%10==0)syncVeil(v.target,v.connections?2:1);}
    }
    /**
     * The display is placed at the midpoint, turned by yaw and pitch, and stretched along z to the
     * span's length. The horizontal length is floored at 0.001 so a vertical span still gets an
     * angle. A span from (0,0,0) to (0,0,2) gives yaw 0, pitch 0 and length 2.
     */
    static void segment(Display.ItemDisplay d,Vec3 a,Vec3 b){Vec3 delta=b.subtract(a);NightwatcherVisuals.update(d,"hair",a.lerp(b,.5),(float)Math.toDegrees(Math.atan2(-delta.x,delta.z)),(float)-Math.toDegrees(Math.atan2(delta.y,Math.max(.001,delta.horizontalDistance()))));NightwatcherVisuals.scale(d,1,1,(float)delta.length());}
    /**
     * Only the first hair whose 0.5-inflated box the 6-block sight line crosses loses 12
     * integrity, and the remainder is reported, floored at 0. Another player's hair is skipped for
     * an actor of rank above 5 when its light is below 10 and it is at least 2 blocks away.
     */
    static void inspect(ServerPlayer actor){Vec3 start=actor.getEyePosition(),end=start.add(actor.getLookAngle().scale(6));for(var entry:STATES.entrySet()){if(entry.getKey().level()!=actor.level())continue;for(Hair h:List.copyOf(entry.getValue().hairs)){if(new AABB(h.start,h.finish).inflate(.5).clip(start,end).isEmpty()||!WorldService.mayUse(actor,h.handle.blockPosition()))continue;boolean hidden=actor!=entry.getKey()&&NightwatcherArts.rank(actor)>5&&actor.level().getMaxLocalRawBrightness(h.handle.blockPosition())<10&&actor.distanceToSqr(h.handle)>=4;if(hidden)continue;h.integrity-=12;NightwatcherArts.say(actor,"hair_inspected",Math.max(0,Math.round(h.integrity)));return;}}}
    /**
     * An id that matches no hair does nothing.
     */
    static void remove(ServerPlayer p,String id){State s=STATES.get(p);if(s!=null)for(Hair h:List.copyOf(s.hairs))if(h.id.toString().equals(id)){h.discard();s.hairs.remove(h);}}
    static void cancelPlacement(ServerPlayer p){State s=STATES.get(p);if(s!=null){s.anchor=null;s.block=null;}}
    /**
     * With no State, an empty hair array and mode 0 are written. Distance runs from the player to
     * each hair's start and is rounded to whole blocks.
     */
    static void snapshot(ServerPlayer p,JsonObject output){var hairs=new JsonArray();State s=STATES.get(p);if(s!=null)for(Hair h:s.hairs){var e=new JsonObject();e.addProperty("id",h.id.toString());e.addProperty("distance",Math.round(p.position().distanceTo(h.start)));e.addProperty("integrity",Math.round(h.integrity));e.addProperty("bound",h.target!=null);hairs.add(e);}output.add("hairs",hairs);output.addProperty("bindingMode",s==null?0:s.mode);}
    /**
     * The packet goes to every player in the level within 128 blocks (squared 16384). obscured is
     * true for modes 0 and 1, and for mode 2 only when hiddenFrom is true for that viewer.
     */
    private static void syncVeil(LivingEntity target,int mode){if(target.level() instanceof ServerLevel)for(ServerPlayer viewer:((ServerLevel)target.level()).players()){if(viewer.distanceToSqr(target)<16384){JsonObject packet=new JsonObject();packet.addProperty("veil",mode);packet.addProperty("entity",target.getId());packet.addProperty("uuid",target.getUUID().toString());packet.addProperty("obscured",mode!=2||hiddenFrom(viewer,target));NightwatcherNetwork.send(viewer,packet.toString());}}}
    /**
     * Both veils the player owns and veils placed on the player are removed.
     */
    static void clear(ServerPlayer p){State s=STATES.remove(p);if(s!=null)s.hairs.forEach(Hair::discard);for(Veil v:List.copyOf(VEILS.values()))if(v.owner==p||v.target==p){VEILS.remove(v.target);syncVeil(v.target,0);}}
    /**
     * Leftover veils are dropped without any sync.
     */
    static void stop(){for(ServerPlayer p:List.copyOf(STATES.keySet()))clear(p);VEILS.clear();}
    /**
     * Hitting a handle within 6 blocks (squared 36) costs that hair at least 4 integrity. The
     * attack is cancelled, and only the first match is hit.
     */
    @SubscribeEvent public static void attack(AttackEntityEvent event){if(!(event.getEntity() instanceof ServerPlayer p))return;for(var entry:STATES.entrySet())if(entry.getKey().level()==p.level())for(Hair h:entry.getValue().hairs)if(h.handle==event.getTarget()&&p.distanceToSqr(h.handle)<=36&&WorldService.mayUse(p,h.handle.blockPosition())){h.integrity-=Math.max(4,p.getAttributeValue(Attributes.ATTACK_DAMAGE));event.setCanceled(true);return;}}
    /**
     * Every hair holding the damaged entity loses damage ×3 for fire and ×0.5 otherwise. For
     * example, 4 fire damage costs 12 integrity and 4 other damage costs 2.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event){if(event.getHealthDamage()<=0)return;for(State s:STATES.values())for(Hair h:s.hairs)if(h.target==event.getEntity())h.integrity-=event.getHealthDamage()*(event.getSource().is(DamageTypeTags.IS_FIRE)?3F:.5F);}
}
