/*
 * Runs six techniques in two steps for each player. prepare checks the player, the world and any
 * target, then stores a Plan. execute, only in that same server tick, turns the Plan into a
 * channel, and tick resolves it ten ticks later. Per-player State in STATES holds the channel and
 * the effects that outlast it: a roll movement, a held-closed door, a pulled mob, and timed weapon
 * and guard windows. tick advances each of these, and the two damage listeners read the same State
 * to interrupt channels, apply the armed strike and guard, and zero a bound mob's damage.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class PrisonerPowers {
    public static final String SENSE = "chained_9_sentidos_aprisionados";
    public static final String WEAPON = "chained_9_arma_improvisada";
    public static final String ROLL = "chained_9_fuga_contida";
    public static final String LOCK = "chained_9_trava_improvisada";
    public static final String WILL = "chained_9_vontade_comprimida";
    public static final String LASSO = "chained_9_laco_de_sucata";
    private static final Set<String> IDS = Set.of(SENSE, WEAPON, ROLL, LOCK, WILL, LASSO);
    /**
     * Snapshot taken by prepare; epoch and tick let execute reject a plan from another epoch or an
     * earlier tick, and end, block and target are filled only by ROLL, LOCK and LASSO
     * respectively.
     */
    private record Plan(String id, long epoch, long tick, Vec3 start, Vec3 end, BlockPos block, UUID target) {}
    /**
     * The door being held closed, the state it had when closed (only its block type is compared
     * later), and the expiry tick.
     */
    private record DoorHold(BlockPos position, BlockState original, long until) {}
    private static final class State {
        /**
         * Every timestamp here is an overworld game tick from now; a window is active while the
         * stored tick is greater than now, so 0 means inactive.
         */
        final ServerPlayer player; final long epoch; final ResourceKey<Level> dimension; Plan channel; long until; long guard; long armedUntil; long rollUntil; Vec3 destination; boolean ownPose; float guardReduction=0.30f; DoorHold door; Mob bound; Vec3 anchor; long bindUntil; UUID formerTarget;
        State(ServerPlayer player){this.player=player;epoch=PlayerService.state(player).epoch();dimension=player.level().dimension();}
    }
    /**
     * STATES holds live per-player state, PREPARED holds at most one pending plan per player, and
     * IMMUNE maps a mob UUID to the tick until which it cannot be lassoed again.
     */
    private static final Map<UUID,State> STATES=new HashMap<>(); private static final Map<UUID,Plan> PREPARED=new HashMap<>(); private static final Map<UUID,Long> IMMUNE=new HashMap<>();
    private PrisonerPowers(){}
    /**
     * A player counts as channeling while a plan waits to resolve or a roll is still moving them,
     * and prepare refuses new techniques in either case.
     */
    public static Set<String> implemented(){return IDS;} public static boolean isChanneling(UUID player){State s=STATES.get(player);return s!=null&&(s.channel!=null||s.destination!=null);}
    /**
     * Reads overworld time so every timestamp shares one clock, whatever dimension the player is
     * in.
     */
    private static long now(ServerPlayer p){return p.level().getServer().overworld().getGameTime();}
    /**
     * A stale State from an older epoch or another dimension is cleared, which restores pose and
     * releases any bound mob, before a fresh one is created.
     */
    private static State state(ServerPlayer p){State s=STATES.get(p.getUUID());if(s!=null&&(s.epoch!=PlayerService.state(p).epoch()||!s.dimension.equals(p.level().dimension()))){clear(p.getUUID());s=null;}if(s==null){s=new State(p);STATES.put(p.getUUID(),s);}return s;}
    private static void say(ServerPlayer p,String text){p.sendSystemMessage(L10n.component(text));}
    /**
     * Full teardown: unlike cancel, this also drops the State, releases the bound mob and forgets
     * the door hold.
     */
    public static void clear(UUID id){PREPARED.remove(id);State s=STATES.remove(id);if(s==null)return;restorePose(s);release(s);s.door=null;}
    /**
     * Stops the pending channel and any roll but keeps door holds, binds and timed windows.
     */
    public static void cancel(ServerPlayer p){PREPARED.remove(p.getUUID());State s=STATES.get(p.getUUID());if(s!=null){s.channel=null;s.destination=null;restorePose(s);}}
    /**
     * Returns null when a plan was stored, otherwise a message to show. Each call first discards
     * any earlier plan, so a failed check leaves nothing prepared. Arrow cases do not fall
     * through, and SENSE and WILL need no target data.
     */
    public static String prepare(ServerPlayer p,String id){PREPARED.remove(p.getUUID());if(!IDS.contains(id)||!p.isAlive()||p.isSpectator()||p.isSleeping()||p.isPassenger()||!PlayerService.state(p).availableAbilityIds().contains(id)||!WorldService.mayUse(p,p.blockPosition()))return "Técnica indisponível.";if(isChanneling(p.getUUID()))return "Termine a técnica atual.";State s=state(p);Vec3 end=null;BlockPos block=null;UUID target=null;switch(id){case WEAPON->{if(!p.getMainHandItem().has(DataComponents.TOOL))return "Segure uma ferramenta real: golpe com empurrão, agachado enrosco, e guarda breve durante o preparo.";}case ROLL->{if(p.getForcedPose()!=null)return "Outra técnica controla sua postura.";end=p.position().add(p.getLookAngle().multiply(1,0,1).normalize().scale(4));if(!safePath(p,p.position(),end,true))return "O rolamento exige vão físico livre, piso firme e permissão ao longo dos quatro blocos.";}case LOCK->{block=lookedBlock(p,4);if(block==null||!door(p.level().getBlockState(block))||!WorldService.mayUse(p,block))return "Observe uma porta, alçapão ou portão autorizado a até quatro blocos.";if(s.door!=null&&s.door.until()>now(p))return "Sua trava anterior ainda está ativa.";}case LASSO->{Mob m=lookedMob(p,8);if(m==null)return "Mire num hostil terrestre comum visível a até oito blocos.";if(IMMUNE.getOrDefault(m.getUUID(),0L)>now(p))return "O alvo ainda está resistente a outro laço.";target=m.getUUID();}default->{}}PREPARED.put(p.getUUID(),new Plan(id,s.epoch,now(p),p.position(),end,block,target));return null;}
    /**
     * Silently ignores a plan for a different id, an old epoch or a different tick, so prepare and
     * execute must run in the same tick; a valid plan resolves 10 ticks later.
     */
    public static void execute(ServerPlayer p,String id){Plan plan=PREPARED.remove(p.getUUID());if(plan==null||!plan.id().equals(id)||plan.epoch()!=PlayerService.state(p).epoch()||plan.tick()!=now(p))return;State s=state(p);s.channel=plan;s.until=now(p)+10;}
    /**
     * Opening any container other than the player's inventory interrupts the channel, and the
     * technique then never resolves.
     */
    public static void tick(ServerPlayer p){State s=STATES.get(p.getUUID());if(s==null)return;long t=now(p);if(!p.isAlive()||p.isSpectator()||s.epoch!=PlayerService.state(p).epoch()||!s.dimension.equals(p.level().dimension())||!WorldService.mayUse(p,p.blockPosition())){clear(p.getUUID());return;}if(s.channel!=null){Plan plan=s.channel;if(p.containerMenu!=p.inventoryMenu){s.channel=null;say(p,"Técnica interrompida; custo e recarga mantidos.");}else if(t>=s.until){s.channel=null;resolve(p,s,plan);}}
        // Moves 0.7 blocks per tick toward the destination. At d=3.5 the lerp fraction is
        // 0.7/3.5=0.2, so one 0.7 step; at d<=0.7 the fraction caps at 1, and that move is the
        // last. The roll ends early if the path stops being safe, the move fails or rollUntil
        // passes.
        if(s.destination!=null){if(t<s.rollUntil&&safePath(p,p.position(),s.destination,true)){double d=p.position().distanceTo(s.destination);Vec3 next=p.position().lerp(s.destination,Math.min(1,0.7/Math.max(0.001,d)));if(!PowerMovement.move(p,next)||d<=0.7){s.destination=null;restorePose(s);}}else{s.destination=null;restorePose(s);}}
        // Each tick reopens nothing and re-closes the door if it is found open. The hold ends on
        // expiry, an unloaded chunk, lost permission, or a different block at the spot.
        if(s.door!=null){DoorHold h=s.door;if(t>=h.until()||!p.level().hasChunkAt(h.position())||!WorldService.mayUse(p,h.position()))s.door=null;else{BlockState now=p.level().getBlockState(h.position());if(!now.is(h.original().getBlock()))s.door=null;else if(now.getValue(BlockStateProperties.OPEN))closeDoor(p,h.position(),now);}}
        // Pulls the bound mob at most 0.5 blocks per tick toward its anchor while clearing its
        // path and target. The bind ends after bindUntil, on death, lost sight, lost permission,
        // beyond 10 blocks (distance squared 100) or a blocked step.
        if(s.bound!=null){Mob m=s.bound;if(t>=s.bindUntil||!m.isAlive()||m.isRemoved()||!p.hasLineOfSight(m)||!WorldService.mayUse(p,m.blockPosition())||p.distanceToSqr(m)>100){release(s);}else{m.getNavigation().stop();m.setTarget(null);Vec3 diff=s.anchor.subtract(m.position());Vec3 step=diff.length()>.5?diff.normalize().scale(.5):diff;Vec3 next=m.position().add(step);if(!mobSafePath(p,m,m.position(),next)){release(s);}else{m.setPos(next);m.setDeltaMovement(Vec3.ZERO);m.syncVelocity=true;}}}
        // Expired lasso immunities are pruned only every 100 ticks; lookups compare against now,
        // so stale entries have no effect in between.
        if(t%100==0)IMMUNE.values().removeIf(v->v<=t);}
    /**
     * Rechecks conditions at resolve time, because the world may have changed during the 10-tick
     * channel; a failed check produces nothing and no message.
     */
    private static void resolve(ServerPlayer p,State s,Plan plan){long t=now(p);switch(plan.id()){
        // Marks at most four threats with particles. n can reach 5 when a fifth match breaks the
        // loop, so the shown count is capped with Math.min. The obstacle distance is measured from
        // the player's feet to the looked block's centre.
        case SENSE -> {int n=0;for(Mob m:p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(12),m->(m instanceof Enemy||WorldService.isEcologyThreat(p,m))&&m.isAlive()&&p.hasLineOfSight(m)&&WorldService.mayUse(p,m.blockPosition()))){if(n++>=4)break;p.level().sendParticles(ParticleTypes.END_ROD,m.getX(),m.getEyeY(),m.getZ(),5,.1,.1,.1,0);}BlockPos h=lookedBlock(p,12);say(p,"Patrulhas visíveis: "+Math.min(4,n)+". "+(h==null?"A direção observada está aberta até doze blocos.":"Obstáculo observado a "+Math.round(Math.sqrt(h.distToCenterSqr(p.position())))+" blocos.")+" Ar/correnteza de cenário não registrados não são inventados.");}
        // 120 ticks of armed strike and a 20-tick guard at 20% reduction, only if a tool is still
        // held.
        case WEAPON -> {if(p.getMainHandItem().has(DataComponents.TOOL)){s.armedUntil=t+120;s.guard=t+20;s.guardReduction=.20f;say(p,"Ferramenta preparada por 6 s: primeiro golpe empurra; agachado prende por 1 s. Guarda inicial de 1 s reduz dano físico em 20%.");}}
        // ownPose records that this code set the forced pose, so restorePose undoes only its own
        // change; the roll lasts at most 30 ticks.
        case ROLL -> {if(p.getForcedPose()==null&&safePath(p,p.position(),plan.end(),true)){p.setForcedPose(Pose.SWIMMING);p.setPose(Pose.SWIMMING);s.ownPose=true;s.destination=plan.end();s.rollUntil=t+30;}}
        // Requires the player still within 4 blocks (distance squared 16) of the door; the hold
        // lasts 100 ticks.
        case LOCK -> {if(plan.block()!=null&&p.distanceToSqr(Vec3.atCenterOf(plan.block()))<=16){BlockState now=p.level().getBlockState(plan.block());if(door(now)&&closeDoor(p,plan.block(),now)){s.door=new DoorHold(plan.block(),now,t+100);say(p,"Trava improvisada por 5 s. Quebrar fisicamente a porta encerra a trava.");}}}
        // Removes blindness only when no nausea was removed, so one use cures one of the two.
        case WILL -> {boolean cured=p.removeEffect(MobEffects.NAUSEA);if(!cured)p.removeEffect(MobEffects.BLINDNESS);p.entityTags().remove("lotm_fear");s.guard=t+40;s.guardReduction=.30f;say(p,"Medo/confusão públicos aliviados; próximo golpe físico em 2 s tem 30% de redução.");}
        // The target is looked up again by UUID, so a mob that died, unloaded or became immune
        // since prepare is not bound.
        case LASSO -> {Entity e=p.level().getEntity(plan.target());if(e instanceof Mob m&&eligible(p,m)&&IMMUNE.getOrDefault(m.getUUID(),0L)<=t)bind(p,s,m);}
        default -> {}}}
    /**
     * Any earlier bind is released first. The anchor lies toward the player by distance minus 1.5,
     * kept within 0 to 2: at distance 5 the gap is 2, at 2.5 it is 1. If that path is blocked the
     * mob is held in place. The bind lasts 20 ticks and immunity 120.
     */
    private static void bind(ServerPlayer p,State s,Mob m){release(s);Vec3 away=p.position().subtract(m.position()).multiply(1,0,1).normalize();double gap=Math.min(2,Math.max(0,p.distanceTo(m)-1.5));Vec3 anchor=m.position().add(away.scale(gap));if(!mobSafePath(p,m,m.position(),anchor))anchor=m.position();s.bound=m;s.anchor=anchor;s.formerTarget=m.getTarget()==null?null:m.getTarget().getUUID();s.bindUntil=now(p)+20;IMMUNE.put(m.getUUID(),now(p)+120);m.getNavigation().stop();m.setTarget(null);p.level().sendParticles(ParticleTypes.CRIT,m.getX(),m.getY()+.3,m.getZ(),10,.2,.1,.2,0);}
    /**
     * Restores the mob's previous target only if it has none now and the old target is still alive
     * and attackable; the references are always cleared.
     */
    private static void release(State s){if(s.bound!=null&&s.bound.isAlive()&&s.bound.getTarget()==null&&s.formerTarget!=null&&s.bound.level() instanceof ServerLevel l&&l.getEntity(s.formerTarget) instanceof LivingEntity old&&old.isAlive()&&s.bound.canAttack(old))s.bound.setTarget(old);s.bound=null;s.formerTarget=null;}
    /**
     * Stands the player up only if a standing box fits, so a roll ending under a low ceiling
     * leaves them swimming.
     */
    private static void restorePose(State s){if(!s.ownPose)return;s.ownPose=false;if(s.player.getForcedPose()==Pose.SWIMMING)s.player.setForcedPose(null);if(s.player.getPose()==Pose.SWIMMING&&s.player.level().noCollision(s.player,s.player.getDimensions(Pose.STANDING).makeBoundingBox(s.player.position())))s.player.setPose(Pose.STANDING);}
    /**
     * Any real health loss interrupts the victim's channel. A direct, unscripted hit by an armed
     * player holding a tool on an eligible mob uses up the armed window: crouching binds the mob,
     * otherwise it is pushed 0.65 horizontally away.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event){if(event.getHealthDamage()<=0)return;if(event.getEntity() instanceof ServerPlayer p){State s=STATES.get(p.getUUID());if(s!=null)s.channel=null;}if(!PowerDamage.scripted()&&event.getSource().getEntity() instanceof ServerPlayer p&&event.getSource().getDirectEntity()==p){State s=STATES.get(p.getUUID());if(s==null||s.armedUntil<=now(p)||!p.getMainHandItem().has(DataComponents.TOOL)||!(event.getEntity() instanceof Mob m)||!eligible(p,m))return;s.armedUntil=0;if(p.isShiftKeyDown())bind(p,s,m);else{Vec3 push=m.position().subtract(p.position()).multiply(1,0,1).normalize().scale(.65);m.setDeltaMovement(m.getDeltaMovement().add(push));m.syncVelocity=true;}}}
    /**
     * A bound mob deals no damage while its bind lasts. The guard applies once to the next hit
     * from a living direct attacker: with reduction 0.30, 10 damage becomes 7, and the guard then
     * ends.
     */
    @SubscribeEvent public static void beforeDamage(LivingDamageEvent.Pre event){if(event.getSource().getEntity() instanceof Mob m)for(State s:STATES.values())if(s.bound==m&&s.bindUntil>now(s.player)){event.setNewDamage(0);return;}if(event.getEntity() instanceof ServerPlayer p){State s=STATES.get(p.getUUID());if(s!=null&&s.guard>now(p)&&event.getSource().getDirectEntity() instanceof LivingEntity&&WorldService.mayUse(p,p.blockPosition())){event.setNewDamage(event.getNewDamage()*(1-s.guardReduction));s.guard=0;}}}
    // Posts a place event first so protection handlers can veto closing the block.
    private static boolean closeDoor(ServerPlayer p,BlockPos pos,BlockState origin){if(!WorldService.mayUse(p,pos)||!origin.hasProperty(BlockStateProperties.OPEN))return false;if(!origin.getValue(BlockStateProperties.OPEN))return true;BlockState closed=origin.setValue(BlockStateProperties.OPEN,false);var event=new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(p.level().dimension(),p.level(),pos),p.level().getBlockState(pos.below()),p){@Override public BlockState getPlacedBlock(){return closed;}@Override public BlockState getState(){return closed;}};NeoForge.EVENT_BUS.post(event);return !event.isCanceled()&&WorldService.mayUse(p,pos)&&p.level().getBlockState(pos).equals(origin)&&p.level().setBlock(pos,closed,3);}
    private static boolean door(BlockState s){return s.getBlock() instanceof DoorBlock||s.getBlock() instanceof TrapDoorBlock||s.getBlock() instanceof FenceGateBlock;}
    /**
     * Eligible means a hostile or ecology threat, alive, not allied, without any of the four
     * service, owned, summoned or training tags, not one of the three listed boss types, visible,
     * allowed, narrower than 1.5 and shorter than 3 blocks.
     */
    private static boolean eligible(ServerPlayer p,Mob m){return (m instanceof Enemy||WorldService.isEcologyThreat(p,m))&&m.isAlive()&&!m.isAlliedTo(p)&&!m.entityTags().contains("lotm_service_npc")&&!m.entityTags().contains("lotm_owned")&&!m.entityTags().contains("lotm_summoned")&&!m.entityTags().contains("lotm_training")&&!Set.of("minecraft:warden","minecraft:wither","minecraft:ender_dragon").contains(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString())&&p.hasLineOfSight(m)&&WorldService.mayUse(p,m.blockPosition())&&m.getBbWidth()<1.5&&m.getBbHeight()<3;}
    /**
     * Picks the eligible mob whose slightly enlarged box the look ray enters nearest to the eye,
     * measured at the ray's entry point.
     */
    private static Mob lookedMob(ServerPlayer p,double range){Vec3 eye=p.getEyePosition();Mob best=null;double d=range*range;for(Mob m:p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(range),m->eligible(p,m))){Optional<Vec3> hit=m.getBoundingBox().inflate(.1).clip(eye,eye.add(p.getLookAngle().scale(range)));if(hit.isPresent()&&eye.distanceToSqr(hit.get())<d){best=m;d=eye.distanceToSqr(hit.get());}}return best;}
    /**
     * Clips against block outlines and ignores fluids; a hit block the player may not use counts
     * as no hit.
     */
    private static BlockPos lookedBlock(ServerPlayer p,double range){Vec3 eye=p.getEyePosition();BlockHitResult h=p.level().clip(new ClipContext(eye,eye.add(p.getLookAngle().scale(range)),ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,p));return h.getType()==HitResult.Type.BLOCK&&WorldService.mayUse(p,h.getBlockPos())?h.getBlockPos():null;}
    // Samples the path every eighth of a block and checks each box along the way.
    private static boolean safePath(ServerPlayer p,Vec3 from,Vec3 to,boolean low){if(to==null||from.distanceToSqr(to)>16.01)return false;int steps=Math.max(1,(int)Math.ceil(from.distanceTo(to)/.125));for(int i=0;i<=steps;i++){Vec3 s=from.lerp(to,i/(double)steps);AABB box=(low?p.getDimensions(Pose.SWIMMING):p.getDimensions(Pose.STANDING)).makeBoundingBox(s);if(!space(p,p,box))return false;}return true;}
    /**
     * Same sampling for a mob's current box, limited to about 2 blocks.
     */
    private static boolean mobSafePath(ServerPlayer p,Mob m,Vec3 from,Vec3 to){if(from.distanceToSqr(to)>4.01)return false;int steps=Math.max(1,(int)Math.ceil(from.distanceTo(to)/.125));for(int i=0;i<=steps;i++){AABB box=m.getBoundingBox().move(from.lerp(to,i/(double)steps).subtract(m.position()));if(!space(p,m,box))return false;}return true;}
    /**
     * Every cell the box touches must be loaded, allowed, inside the world border and free of
     * fluid. The box must then collide with nothing and have an allowed supporting block found
     * 0.15 below it.
     */
    private static boolean space(ServerPlayer p,Entity e,AABB box){for(BlockPos pos:BlockPos.betweenClosed(BlockPos.containing(box.minX,box.minY,box.minZ),BlockPos.containing(box.maxX,box.maxY,box.maxZ))){if(!p.level().hasChunkAt(pos)||!WorldService.mayUse(p,pos)||!p.level().getWorldBorder().isWithinBounds(pos)||!p.level().getFluidState(pos).isEmpty())return false;}Optional<BlockPos> support=p.level().findSupportingBlock(e,box.move(0,-.15,0));return p.level().noCollision(e,box)&&support.isPresent()&&WorldService.mayUse(p,support.get());}
}
