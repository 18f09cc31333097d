/*
 * Runs six player abilities through a prepare/execute handshake, a per-tick state machine and
 * event hooks that change mob targeting, outgoing damage and fall damage. prepare checks the
 * ability and its world conditions, then stores a Plan in PREPARED. execute accepts that Plan only
 * in the same game tick and epoch, and starts a channel whose length depends on the ability. tick
 * drains spirituality while a focus ability is active, turns finished channels into timed effects
 * or guided movement, and drops all state when the abilities are lost or use is forbidden.
 * Per-player State in STATES is rebuilt whenever the player's epoch or dimension changes, and the
 * event handlers read it.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Bounded scene orchestration for assassin disciplines. */
public final class AssassinPowers {
    /**
     * Ability ids handled here; IDS below is the whitelist that prepare checks and implemented
     * returns.
     */
    public static final String BODY = "demoness_9_corpo_leve";
    public static final String EYES = "demoness_9_olhos_de_aguia";
    public static final String SHADOW = "demoness_9_ocultar_na_sombra";
    public static final String STRIKE = "demoness_9_golpe_de_assassinato";
    public static final String FEATHER = "demoness_9_queda_de_pluma";
    public static final String FLANK = "demoness_9_passo_de_flanqueio";
    private static final Set<String> IDS = Set.of(BODY, EYES, SHADOW, STRIKE, FEATHER, FLANK);
    /**
     * Key of the movement-speed modifier; because it is keyed, hasModifier in tick stops it from
     * stacking, and clear can remove it by id.
     */
    private static final Identifier LIGHT_BODY = Identifier.fromNamespaceAndPath("lotm", "assassin_light_body");

    /**
     * Snapshot taken by prepare; tick is the game time used to demand same-tick execution, and end
     * and target stay null for abilities that do not move the player.
     */
    private record Plan(String id, long epoch, long tick, Vec3 start, Vec3 end, UUID target) {}

    /**
     * Timers hold absolute game ticks, and each one is active while its value is greater than now.
     * destination and jumpStart drive guided movement, and strikeImmunity maps a mob UUID to the
     * tick before which it cannot take the strike bonus again.
     */
    private static final class State {
        final ServerPlayer p;
        final long epoch; final ResourceKey<Level> dimension;
        Plan channel; long channelUntil, lastDrain, shadowUntil, strikeUntil, featherUntil, flankUntil;
        long moveUntil, markersUntil; Vec3 destination, lastPosition, jumpStart; long jumpStarted; UUID flankTarget;
        List<Vec3> markers = List.of(); boolean movingInAir;
        final Map<UUID,Long> strikeImmunity = new HashMap<>();
        State(ServerPlayer p){ this.p=p; this.epoch=PlayerService.state(p).epoch(); this.dimension=p.level().dimension(); this.lastPosition=p.position(); }
    }
    private static final Map<UUID,State> STATES = new HashMap<>();
    private static final Map<UUID,Plan> PREPARED = new HashMap<>();
    private AssassinPowers(){}
    public static Set<String> implemented(){ return IDS; }
    /**
     * Every timer uses the overworld clock whatever dimension the player is in, so all timers
     * share one time base.
     */
    private static long now(ServerPlayer p){ return p.level().getServer().overworld().getGameTime(); }
    private static boolean acquired(ServerPlayer p, String id){ return PlayerService.state(p).availableAbilityIds().contains(id); }
    /**
     * Stale state, meaning a different epoch or dimension, goes through clear, so changing
     * dimension also drops the prepared plan, channels, shadow, markers and the speed modifier
     * before fresh state is built.
     */
    private static State state(ServerPlayer p){ var s=STATES.get(p.getUUID()); if(s!=null&&(s.epoch!=PlayerService.state(p).epoch()||!s.dimension.equals(p.level().dimension()))){clear(p.getUUID()); s=null;} if(s==null){s=new State(p); STATES.put(p.getUUID(),s);} return s; }
    private static void say(ServerPlayer p,String t){ p.sendSystemMessage(L10n.component(t)); }

    /**
     * A guided move in progress counts as channeling too, so prepare refuses a new ability until
     * the move ends.
     */
    public static boolean isChanneling(UUID id){ State s=STATES.get(id); return s!=null&&(s.channel!=null||s.destination!=null); }
    public static void clear(UUID id){ PREPARED.remove(id); State s=STATES.remove(id); if(s!=null){ var a=s.p.getAttribute(Attributes.MOVEMENT_SPEED); if(a!=null) a.removeModifier(LIGHT_BODY); } }
    /**
     * Unlike clear, this keeps the State, so strike, flank and feather timers and strike immunity
     * survive; only the plan, channel, movement and shadow stop.
     */
    public static void cancel(ServerPlayer p){ PREPARED.remove(p.getUUID()); State s=STATES.get(p.getUUID()); if(s!=null){s.channel=null; s.destination=null; s.shadowUntil=0;} }

    /**
     * Returns null on success, otherwise a message for the player. The earlier plan is removed
     * first, so a failed prepare also discards it.
     */
    public static String prepare(ServerPlayer p, String id){
        PREPARED.remove(p.getUUID());
        if(!IDS.contains(id)||!p.isAlive()||p.isSpectator()||p.isSleeping()||p.isPassenger()||!acquired(p,id)||!WorldService.mayUse(p,p.blockPosition())) return "Técnica indisponível.";
        if(isChanneling(p.getUUID())) return "Termine a técnica atual.";
        State s=state(p); Vec3 end=null; UUID target=null;
        switch(id){
            // The target point is 4 blocks ahead on the horizontal plane, since multiply(1,0,1)
            // drops pitch before normalising.
            case BODY -> { if(!p.onGround()) return "O salto assistido começa em solo firme."; end=p.position().add(p.getLookAngle().multiply(1,0,1).normalize().scale(4)); if(!safeJump(p,p.position(),end)) return "O salto exige um arco físico livre de quatro blocos e apoio seguro na chegada."; }
            // Needs the player airborne with at most 16 blocks fallen, and a visible landing spot
            // within 16 blocks below the glide end.
            case FEATHER -> { if(p.onGround()||p.fallDistance>16) return "Ative durante uma queda de até 16 blocos, antes de tocar o chão."; end=p.position().add(p.getLookAngle().multiply(1,0,1).normalize().scale(4)); if(!safePath(p,p.position(),end,true)||landing(p,end)==null) return "O deslizamento exige trajeto livre e uma aterrissagem visível segura em até dezesseis blocos abaixo."; }
            // (-f.z,0,f.x) is perpendicular to the facing. For example, facing +x gives f=(1,0,0)
            // and side (0,0,5), and sneaking negates it. The endpoint must stay within 8 blocks of
            // the mob (64 squared).
            case FLANK -> { Mob mob=lookedMob(p,8); if(mob==null) return "Observe um hostil comum a até oito blocos."; target=mob.getUUID(); Vec3 f=p.getLookAngle().multiply(1,0,1).normalize(); Vec3 side=new Vec3(-f.z,0,f.x).scale(p.isShiftKeyDown()?-5:5); end=p.position().add(side); if(end.distanceToSqr(mob.position())>64||!safePath(p,p.position(),end,false)) return "O flanco precisa de cinco blocos de rota livre ao lado do hostil; agachar inverte o lado."; }
            case SHADOW -> { if(!shadowConditions(p,s,false)) return "Agache em luz até 7, sem contato com hostis, e mantenha a postura por dois segundos."; }
            case STRIKE -> { if(!blade(p)) return "Use mão vazia ou espada para preparar o ataque pelas costas."; }
            default -> {}
        }
        PREPARED.put(p.getUUID(), new Plan(id,s.epoch,now(p),p.position(),end,target)); return null;
    }

    /**
     * A plan is discarded unless id, epoch and tick all match prepare. The channel lasts 40 ticks
     * for shadow and eyes, 1 for feather and 10 otherwise. lastDrain starts now, so the first
     * drain comes 20 ticks later.
     */
    public static void execute(ServerPlayer p, String id){ var plan=PREPARED.remove(p.getUUID()); if(plan==null||!plan.id().equals(id)||plan.epoch()!=PlayerService.state(p).epoch()||plan.tick()!=now(p)) return; State s=state(p); s.channel=plan; s.channelUntil=now(p)+(id.equals(SHADOW)||id.equals(EYES)?40:id.equals(FEATHER)?1:10); s.lastDrain=now(p); }

    public static void tick(ServerPlayer p){
        // Players with none of the six abilities lose their state entirely on every tick.
        if(IDS.stream().noneMatch(id->acquired(p,id))){clear(p.getUUID());return;}
        State s=state(p); long t=now(p);
        if(!p.isAlive()||p.isSpectator()||!WorldService.mayUse(p,p.blockPosition())){clear(p.getUUID());return;}
        var move=p.getAttribute(Attributes.MOVEMENT_SPEED);
        // Adds 15% of base speed; a transient modifier is not saved with the player.
        if(acquired(p,BODY)&&move!=null&&!move.hasModifier(LIGHT_BODY)) move.addTransientModifier(new AttributeModifier(LIGHT_BODY,0.15,AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        // Opening any container menu interrupts the channel, and for shadow so does breaking its
        // stance. Otherwise the plan resolves once channelUntil is reached.
        if(s.channel!=null){ Plan plan=s.channel; if(p.containerMenu!=p.inventoryMenu||plan.id().equals(SHADOW)&&!shadowConditions(p,s,false)){s.channel=null; say(p,"Preparo interrompido; custo e recarga mantidos.");} else if(t>=s.channelUntil){s.channel=null; resolve(p,s,plan);} }
        // An active shadow is checked with moving=true, which adds the per-tick movement limit to
        // the stance rules.
        if(s.shadowUntil>t&&!shadowConditions(p,s,true)){s.shadowUntil=0; say(p,"A sombra se desfez: luz, contato, postura ou movimento revelou você.");}
        boolean focus=s.shadowUntil>t||s.channel!=null&&(s.channel.id().equals(SHADOW)||s.channel.id().equals(EYES));
        // Once per 20 ticks of focus, it charges 2 for the eyes channel and 1 otherwise. A failed
        // spend ends both shadow and channel, and a successful one saves the updated player state.
        if(focus&&t-s.lastDrain>=20){ double cost=s.channel!=null&&s.channel.id().equals(EYES)?2:1; var state=PlayerService.state(p); if(!OccultService.spend(p,state,cost).allowed()){s.shadowUntil=0;s.channel=null;say(p,"Espiritualidade insuficiente; foco encerrado.");} else{PlayerService.save(p,state);s.lastDrain=t;} }
        // While hidden, hostiles within 20 blocks that currently target the player lose that
        // target.
        if(s.shadowUntil>t){ for(Mob mob:p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(20),m->hostile(p,m)&&m.getTarget()==p)) mob.setTarget(null); }
        // A jump advances by elapsed/10, so the arc takes 10 ticks. At 5 ticks the point is
        // halfway and 0.8 higher, since sin(pi/2)=1. A straight move steps by the fraction
        // 0.7/dist, so 3.5 blocks away moves 0.2 of the way, which is 0.7 blocks. Either kind
        // stops on timeout, a blocked path, a failed move or arrival.
        if(s.destination!=null){
            if(s.jumpStart!=null){double done=Math.min(1,(t-s.jumpStarted)/10.0); Vec3 next=jumpPoint(s.jumpStart,s.destination,done); if(t>=s.moveUntil||!safePath(p,p.position(),next,true)||!PowerMovement.move(p,next)||done>=1){s.destination=null;s.jumpStart=null;}}
            else if(t<s.moveUntil&&safePath(p,p.position(),s.destination,s.movingInAir)){double dist=p.position().distanceTo(s.destination); Vec3 next=p.position().lerp(s.destination,Math.min(1,0.7/Math.max(0.001,dist))); if(!PowerMovement.move(p,next)||dist<=0.7)s.destination=null;}
            else s.destination=null;
        }
        // Markers are re-emitted every 10 ticks, but only those still in view and in usable areas.
        if(s.markersUntil>t&&t%10==0) for(Vec3 m:s.markers) if(visible(p,m)&&WorldService.mayUse(p,BlockPos.containing(m))) p.level().sendParticles(ParticleTypes.END_ROD,m.x,m.y,m.z,2,.04,.04,.04,0);
        // Expired immunity entries are pruned every 100 ticks.
        if(t%100==0) s.strikeImmunity.values().removeIf(v->v<=t);
        // Recorded last, so the next tick's shadow check measures exactly one tick of movement.
        s.lastPosition=p.position();
    }

    /**
     * Paths are checked again from the current position, because the player may have moved during
     * the channel; if the check fails, nothing happens. Movement gets a 30-tick window, feather
     * arms fall protection for 200 ticks and flank arms a 60-tick bonus against its target.
     */
    private static void resolve(ServerPlayer p,State s,Plan plan){ long t=now(p); switch(plan.id()){
        case BODY,FEATHER,FLANK -> { boolean aerial=plan.id().equals(FEATHER); boolean jump=plan.id().equals(BODY); if(jump?safeJump(p,p.position(),plan.end()):safePath(p,p.position(),plan.end(),aerial)){s.destination=plan.end();s.moveUntil=t+30;s.movingInAir=aerial;s.jumpStart=jump?p.position():null;s.jumpStarted=t;if(aerial)s.featherUntil=t+200;if(plan.id().equals(FLANK)){s.flankUntil=t+60;s.flankTarget=plan.target();} p.level().sendParticles(ParticleTypes.CLOUD,p.getX(),p.getY()+.1,p.getZ(),8,.2,.1,.2,.01);} }
        // Markers last 100 ticks. The looked-at mob is searched up to 32 blocks away, and its gaze
        // point 1.5 blocks ahead of its eyes is shown only if the player can see it.
        case EYES -> { s.markers=visibleSupports(p); s.markersUntil=t+100; Mob mob=lookedMob(p,32); say(p,"Olhos de águia: "+s.markers.size()+" apoios realmente vistos."+(mob==null?"":(" Hostil olha para "+direction(mob.getLookAngle())+"; sua atenção pode mudar."))); if(mob!=null){Vec3 m=mob.getEyePosition().add(mob.getLookAngle().scale(1.5)); if(visible(p,m))p.level().sendParticles(ParticleTypes.END_ROD,m.x,m.y,m.z,4,.1,.1,.1,0);} }
        // 160 ticks is 8 seconds, and the stance is checked again because it can lapse during the
        // channel.
        case SHADOW -> { if(shadowConditions(p,s,false)){s.shadowUntil=t+160; say(p,"Oculto da atenção de hostis comuns por até 8 s; 1 SP/s. Jogadores continuam vendo seu personagem. Luz, contato, ataques ou movimento rápido encerram a postura.");} }
        case STRIKE -> { if(blade(p)){s.strikeUntil=t+120; say(p,"Ataque pelas costas preparado por 6 s. Confirme um golpe real em hostil que não esteja mirando você.");} }
        default -> {}
    }}

    /**
     * Cancels a new target only while the shadow is active and its stance still holds.
     */
    @SubscribeEvent public static void target(LivingChangeTargetEvent e){ if(e.getNewAboutToBeSetTarget() instanceof ServerPlayer p&&e.getEntity() instanceof Mob mob){var s=STATES.get(p.getUUID());if(s!=null&&s.shadowUntil>now(p)&&hostile(p,mob)&&shadowConditions(p,s,true))e.setNewAboutToBeSetTarget(null);} }
    /**
     * Any damage the player causes ends shadow. Bonuses need direct, non-scripted damage to a
     * hostile. A pending strike is used up on the first such hit: +6 if behind, holding a blade
     * and not immune, which then sets 240 ticks of immunity. A flank hit on its target adds +2 if
     * behind. For example, 4 damage from behind with both gives 12.
     */
    @SubscribeEvent public static void incoming(LivingIncomingDamageEvent e){ if(e.getSource().getEntity() instanceof ServerPlayer p){var s=STATES.get(p.getUUID()); if(s==null)return; s.shadowUntil=0; if(PowerDamage.scripted()||e.getSource().getDirectEntity()!=p||!(e.getEntity() instanceof Mob mob)||!hostile(p,mob))return; long t=now(p); boolean behind=behind(p,mob)&&mob.getTarget()!=p; float bonus=0; if(s.strikeUntil>t){s.strikeUntil=0; if(behind&&blade(p)&&s.strikeImmunity.getOrDefault(mob.getUUID(),0L)<=t){bonus+=6; s.strikeImmunity.put(mob.getUUID(),t+240);}} if(s.flankUntil>t&&mob.getUUID().equals(s.flankTarget)){s.flankUntil=0;if(behind)bonus+=2;} if(bonus>0)e.setAmount(e.getAmount()+bonus);} }
    /**
     * Losing any health breaks both shadow and channel.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post e){ if(e.getHealthDamage()>0&&e.getEntity() instanceof ServerPlayer p){var s=STATES.get(p.getUUID());if(s!=null){s.shadowUntil=0;s.channel=null;}} }
    /**
     * Feather cancels a fall of up to 16 blocks once, and its timer is used up even on a longer
     * fall. The light-body ability then cuts the remaining damage by 25%.
     */
    @SubscribeEvent public static void fall(LivingFallEvent e){ if(e.getEntity() instanceof ServerPlayer p&&WorldService.mayUse(p,p.blockPosition())){State s=STATES.get(p.getUUID());if(s!=null&&s.featherUntil>now(p)){s.featherUntil=0;if(e.getDistance()<=16){e.setDamageMultiplier(0);return;}} if(acquired(p,BODY))e.setDamageMultiplier(e.getDamageMultiplier()*.75f);} }

    /**
     * .0225 is 0.15 blocks squared per tick. The stance also needs light level 7 or less, no
     * sprinting and no hostile within 1.25 blocks of the hitbox.
     */
    private static boolean shadowConditions(ServerPlayer p,State s,boolean moving){ return p.isShiftKeyDown()&&!p.isSprinting()&&p.level().getMaxLocalRawBrightness(p.blockPosition())<=7&&(!moving||p.position().distanceToSqr(s.lastPosition)<=.0225)&&p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(1.25),m->hostile(p,m)).isEmpty(); }
    /**
     * Accepts an empty main hand or any item whose registry path ends in _sword.
     */
    private static boolean blade(ServerPlayer p){ return p.getMainHandItem().isEmpty()||BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem()).getPath().endsWith("_sword"); }
    /**
     * to points from the mob to the player. A dot product below -0.35 with the mob's horizontal
     * look means the player is more than about 110 degrees off its facing.
     */
    private static boolean behind(ServerPlayer p,Mob mob){ Vec3 to=p.position().subtract(mob.position()).multiply(1,0,1).normalize(); return mob.getLookAngle().multiply(1,0,1).normalize().dot(to)<-.35; }
    /**
     * Excludes mobs with any of the listed tags, the three listed entity types, invulnerable or
     * allied mobs, and mobs in places the player may not use.
     */
    private static boolean hostile(ServerPlayer p,Mob mob){ return (mob instanceof Enemy||WorldService.isEcologyThreat(p,mob))&&mob.isAlive()&&!mob.isInvulnerable()&&!mob.isAlliedTo(p)&&Collections.disjoint(mob.entityTags(),Set.of("lotm_service_npc","lotm_owned","lotm_summoned","lotm_training"))&&!Set.of("minecraft:warden","minecraft:wither","minecraft:ender_dragon").contains(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString())&&WorldService.mayUse(p,mob.blockPosition()); }
    /**
     * score starts at range squared, so the result is the closest hit along the look ray within
     * range, among visible hostiles.
     */
    private static Mob lookedMob(ServerPlayer p,double range){ Vec3 eye=p.getEyePosition(); Mob best=null; double score=range*range; for(Mob mob:p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(range),m->hostile(p,m)&&p.hasLineOfSight(m))){var hit=mob.getBoundingBox().inflate(.1).clip(eye,eye.add(p.getLookAngle().scale(range))); if(hit.isPresent()&&eye.distanceToSqr(hit.get())<score){score=eye.distanceToSqr(hit.get());best=mob;}} return best; }
    /**
     * Clips against block colliders and ignores fluids, so water does not block the line of sight.
     */
    private static boolean visible(ServerPlayer p,Vec3 v){ return p.level().clip(new ClipContext(p.getEyePosition(),v,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)).getType()==HitResult.Type.MISS; }
    /**
     * The dominant horizontal axis decides the answer: +x is east, -x west, +z south and -z north.
     */
    private static String direction(Vec3 v){ return Math.abs(v.x)>Math.abs(v.z)?v.x>0?"leste":"oeste":v.z>0?"sul":"norte"; }
    /**
     * Samples every 2 blocks up to 32 ahead, scanning from 2 above to 3 below. It keeps the first
     * solid block whose top is visible and fits the player's box, and stops at 8 points.
     */
    private static List<Vec3> visibleSupports(ServerPlayer p){ List<Vec3> result=new ArrayList<>(); Vec3 ahead=p.getLookAngle().multiply(1,0,1).normalize(); for(int d=2;d<=32&&result.size()<8;d+=2){Vec3 sample=p.position().add(ahead.scale(d)); for(int y=2;y>=-3;y--){BlockPos pos=BlockPos.containing(sample).offset(0,y,0); if(!p.level().hasChunkAt(pos))continue; Vec3 top=Vec3.atBottomCenterOf(pos.above()).add(0,.05,0); if(!p.level().getBlockState(pos).getCollisionShape(p.level(),pos).isEmpty()&&WorldService.mayUse(p,pos)&&visible(p,top)&&p.level().noCollision(p,p.getBoundingBox().move(top.subtract(p.position())))){result.add(top);break;}}} return List.copyOf(result); }
    /**
     * Drops one block at a time, from 0 to 16, and returns the first spot with supported space
     * that is visible just above the feet.
     */
    private static Vec3 landing(ServerPlayer p,Vec3 to){ for(int drop=0;drop<=16;drop++){Vec3 pos=to.add(0,-drop,0); AABB box=p.getBoundingBox().move(pos.subtract(p.position())); if(space(p,box,false)&&visible(p,pos.add(0,.1,0)))return pos;} return null; }
    /**
     * A sine arc starts and ends at height offset 0 and peaks at +0.8 when progress is 0.5.
     */
    private static Vec3 jumpPoint(Vec3 start,Vec3 end,double progress){ return start.lerp(end,progress).add(0,Math.sin(Math.PI*progress)*.8,0); }

    /**
     * Allows about 4 blocks (16.01 squared), requires a supported landing, and checks 41 air
     * samples along the arc.
     */
    private static boolean safeJump(ServerPlayer p,Vec3 start,Vec3 end){ if(end==null||start.distanceToSqr(end)>16.01)return false; if(!space(p,p.getBoundingBox().move(end.subtract(p.position())),false))return false; for(int i=0;i<=40;i++) if(!space(p,p.getBoundingBox().move(jumpPoint(start,end,i/40.0).subtract(p.position())),true))return false; return true; }
    /**
     * Limited to about 5 blocks (25.01 squared) and sampled every 0.125 blocks, so a 5-block path
     * takes 40 steps and 41 checks.
     */
    private static boolean safePath(ServerPlayer p,Vec3 start,Vec3 end,boolean air){ if(end==null||start.distanceToSqr(end)>25.01)return false; int steps=Math.max(1,(int)Math.ceil(start.distanceTo(end)/.125)); for(int i=0;i<=steps;i++){Vec3 pos=start.lerp(end,i/(double)steps); if(!space(p,p.getBoundingBox().move(pos.subtract(p.position())),air))return false;} return true; }
    /**
     * Every block the box touches must be loaded, usable, inside the world border and free of
     * fluid, and the box must not collide. Unless air is set, a usable supporting block within
     * 0.15 below is also required.
     */
    private static boolean space(ServerPlayer p,AABB box,boolean air){ for(BlockPos pos:BlockPos.betweenClosed(BlockPos.containing(box.minX,box.minY,box.minZ),BlockPos.containing(box.maxX,box.maxY,box.maxZ))){ if(!p.level().hasChunkAt(pos)||!WorldService.mayUse(p,pos)||!p.level().getWorldBorder().isWithinBounds(pos)||!p.level().getFluidState(pos).isEmpty())return false; } if(!p.level().noCollision(p,box))return false; if(air)return true; var support=p.level().findSupportingBlock(p,box.move(0,-.15,0)); return support.isPresent()&&WorldService.mayUse(p,support.get()); }
}
