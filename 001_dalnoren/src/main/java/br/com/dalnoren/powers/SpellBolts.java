/*
 * Server-side bolts, kept per player: launch or launchFrom checks the request and stores a Bolt
 * that records the current casting context, the owner's epoch and its dimension. tick moves each
 * bolt at most once per game time and cancels it when its owner, dimension, permission or world
 * use changes. Each step builds a segment, lets a barrier bend it, clips it against blocks and
 * sweeps it for living bodies. The nearest body wins over the wall, and the impact callback runs
 * only inside the bolt's notary event and casting context. clear ends every visual and notary
 * event for one player.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.DistortionBarrier;
import br.com.dalnoren.revamp.NotarialRuntime;
import br.com.dalnoren.revamp.ProphetArts;
import br.com.dalnoren.revamp.ProphetGrimoire;
import br.com.dalnoren.revamp.RevampLaw;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Bounded server projectiles with continuous ray collision and stable performed-only authority. */
public final class SpellBolts {
    private static final class Bolt {
        final NotarialRuntime.Event notary;
        /**
         * Read at construction, so it is non-null only when the bolt is built inside
         * ProphetCasting.run, as launchFrom does. When it is null the player is the caster, and
         * tick then checks acquisition instead of body permission.
         */
        final ProphetCasting.Context casting = ProphetCasting.context();
        final String id; final String dimension; final long epoch;final long visual; final double range;final double speed;Vec3 direction; final Consumer<LivingEntity> impact;
        final Consumer<BlockHitResult> blockImpact; Vec3 at; double travelled;
        Bolt(ServerPlayer p,String id,CastAim aim,double range,double speed,Consumer<LivingEntity>impact,Consumer<BlockHitResult>blockImpact){this.id=id;this.range=range;this.speed=speed;this.impact=impact;this.blockImpact=blockImpact;epoch=PlayerService.state(p).epoch();dimension=p.level().dimension().identifier().toString();at=ProphetCasting.origin(p);notary=NotarialRuntime.flying(p,id,at);
            // With no casting context the aim supplies the direction. With one, the direction runs
            // from the body's origin to the aim point, so a bolt leaving a separate body still
            // heads where the player aimed.
            direction=casting==null?aim.direction(p,range):aim.point().subtract(at).normalize();visual=SkillActions.start(p,id,ActionVisual.Profile.PROJECTILE,"travel",at,at.add(direction),6);}
    }
    /**
     * Weak keys let a player's entries go once the player object is no longer referenced. LAST
     * holds the game time of the player's last processed tick.
     */
    private static final Map<ServerPlayer, List<Bolt>> ACTIVE=new WeakHashMap<>(); private static final Map<ServerPlayer,Long> LAST=new WeakHashMap<>();
    /**
     * A player may have at most four bolts in flight; a player with no entry counts as zero.
     */
    public static boolean room(ServerPlayer p){return ACTIVE.getOrDefault(p,List.of()).size()<4;}
    /** Creates an authoritative flying bolt. Impact occurs only after collision and only then reaches the skill. */
    public static boolean launch(ServerPlayer p,String id,CastAim aim,double range,double speed,Consumer<LivingEntity>impact){return launch(p,id,aim,range,speed,impact,b->{});}

    public static boolean launch(ServerPlayer p,String id,CastAim aim,double range,double speed,Consumer<LivingEntity>impact,Consumer<BlockHitResult>blockImpact){
        // A player launch needs range in (0,32] and speed in (0,4] blocks per tick. Any failed
        // condition returns false and stores nothing.
        if(RevampLaw.blocks(p,id)||!room(p)||!ExpansionPowers.canAct(p)||!ExpansionPowers.acquired(p,id)||range<=0||range>32||speed<=0||speed>4)return false;
        ACTIVE.computeIfAbsent(p,k->new ArrayList<>()).add(new Bolt(p,id,aim,range,speed,impact,blockImpact));return true;
    }

    /** Launches from an explicit origin on behalf of a permitted casting body. */
    public static boolean launchFrom(ServerPlayer p,LivingEntity body,String id,Vec3 origin,CastAim aim,double range,double speed,Consumer<LivingEntity>impact){
        // Casting from a body allows range up to 48, and the line from the body's eyes to the
        // chosen origin must itself be allowed.
        if(!ProphetArts.permitted(p,body)||!room(p)||!ExpansionPowers.lineAllowed(p,body.getEyePosition(),origin)
                ||range<=0||range>48||speed<=0||speed>4)return false;
        // Inside this context the new Bolt captures the body and its origin. Block hits are
        // ignored for these bolts because the block callback does nothing.
        return ProphetCasting.run(new ProphetCasting.Context(body,origin),()->{
            ACTIVE.computeIfAbsent(p,k->new ArrayList<>()).add(new Bolt(p,id,aim,range,speed,impact,b->{}));
            return true;});
    }
    /** Terminates every bolt owned by the given player and ends its visuals. */
    public static void clear(UUID id){
        // The keys are copied so that removing from ACTIVE inside the loop does not disturb the
        // iteration.
        for(ServerPlayer p:List.copyOf(ACTIVE.keySet()))if(p.getUUID().equals(id)){
            for(Bolt b:ACTIVE.remove(p)){SkillActions.end(p,b.visual);NotarialRuntime.discard(b.notary);}LAST.remove(p);}}
    /** Advances each bolt once per game tick using a ray against blocks and bodies. */
    public static void tick(ServerPlayer p){List<Bolt>bolts=ACTIVE.get(p);if(bolts==null||Objects.equals(LAST.put(p,ExpansionPowers.now(p)),ExpansionPowers.now(p)))return;
        // The early return stores the current time in LAST and skips when the previous value was
        // already that time, so a second call in the same game time moves nothing.
        Iterator<Bolt>it=bolts.iterator();
        // A bolt is cancelled with no impact when its owner is dead or spectating, the epoch or
        // dimension changed, the skill or casting body is no longer permitted, or world use is
        // denied at the owner's block.
        while(it.hasNext()){Bolt b=it.next();if(!p.isAlive()||p.isSpectator()||b.epoch!=PlayerService.state(p).epoch()||!b.dimension.equals(p.level().dimension().identifier().toString())||(b.casting==null?!ExpansionPowers.acquired(p,b.id):!ProphetArts.permitted(p,b.casting.body()))||!WorldService.mayUse(p,p.blockPosition())){SkillActions.end(p,b.visual);NotarialRuntime.discard(b.notary);it.remove();continue;}
            // The step is clamped to the range left, so the last step lands exactly on it: range
            // 10 at speed 4 gives steps of 4, 4 and 2.
            double step=Math.min(b.speed,b.range-b.travelled);
            Vec3 curved=DistortionBarrier.redirect(p.level(),p,b.at,b.direction.scale(step));
            // Only the bent direction is kept; the step length stays the same.
            if(curved!=null)b.direction=curved.normalize();
            Vec3 end=b.at.add(b.direction.scale(step));
            if(ProphetGrimoire.blocksRay(p.level(),b.casting==null?p:b.casting.body(),b.at,end,8)
                    ||!ExpansionPowers.lineAllowed(p,b.at,end)){
                // A ray stopped by a grimoire, or a segment whose line is not allowed, ends the
                // bolt like a cancel, with no callback.
                SkillActions.end(p,b.visual);NotarialRuntime.discard(b.notary);it.remove();continue;}
            BlockHitResult wall=p.level().clip(new ClipContext(b.at,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));
            // Shortening the segment to the wall keeps bodies behind the wall out of the sweep
            // below.
            if(wall.getType()==HitResult.Type.BLOCK)end=wall.getLocation();
            // end was reassigned, so the lambdas need this effectively final copy.
            Vec3 finish=end;
            // A box around the segment, padded by 0.25, is narrowed to bodies whose box, padded by
            // 0.1, the segment actually crosses. The owner and the casting body are excluded.
            List<LivingEntity> hits=p.level().getEntitiesOfClass(LivingEntity.class,new AABB(b.at,end).inflate(.25),e->e!=p&&(b.casting==null||e!=b.casting.body())&&e.isAlive()&&!e.isSpectator()&&e.getBoundingBox().inflate(.1).clip(b.at,finish).isPresent());
            // Sorts by the distance from the start to where the segment enters each box, nearest
            // first.
            hits.sort(Comparator.comparingDouble(e->e.getBoundingBox().inflate(.1).clip(b.at,finish).orElse(finish).distanceToSqr(b.at)));
            Vec3 entityHit=hits.isEmpty()?end:hits.getFirst().getBoundingBox().inflate(.1).clip(b.at,end).orElse(end);
            SkillActions.update(p,b.visual,"travel",b.at,entityHit,6);
            // Any body or wall hit finishes the bolt and completes its notary event rather than
            // discarding it. The impact runs only if the first body is an enemy, so a non-enemy
            // body absorbs the bolt with no callback. The block callback runs only when no body
            // was hit.
            if(!hits.isEmpty()||wall.getType()==HitResult.Type.BLOCK){SkillActions.end(p,b.visual);it.remove();if(!hits.isEmpty()&&SkillTargets.enemy(p,hits.getFirst()))NotarialRuntime.run(b.notary,()->ProphetCasting.run(b.casting,()->{b.impact.accept(hits.getFirst());return true;}));else if(hits.isEmpty()&&wall.getType()==HitResult.Type.BLOCK)NotarialRuntime.run(b.notary,()->b.blockImpact.accept(wall));NotarialRuntime.complete(b.notary);}
            else{b.travelled+=step;b.at=end;NotarialRuntime.position(b.notary,end);if(b.travelled>=b.range-.0001){SkillActions.end(p,b.visual);NotarialRuntime.discard(b.notary);it.remove();}}}
        // A miss moves the bolt on, and the 0.0001 tolerance lets summed steps that fall just
        // short in floating point still expire. An emptied list is removed so room counts zero and
        // later ticks return at once.
        if(bolts.isEmpty())ACTIVE.remove(p);}
    private SpellBolts(){}
}
