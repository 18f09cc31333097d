/*
 * Keeps per-player state for two tricks: a door handle that is worked or held shut from up to 6
 * blocks away, and a dropped item floated to the caster or to a chosen friendly player. cast
 * starts either trick, secondary picks the carry recipient, and tick, called per player, advances
 * or drops the state each update. Three weak maps keyed by the caster hold this state, and leave
 * clears all of them. A hold must be kept alive through heartbeat, and release either triggers a
 * one-off use or ends a hold. Event handlers let other players force a held door and end
 * everything when the caster takes damage.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Two minor door tricks: working or holding shut a handle from a distance, and carrying a
 * dropped item to the caster or a chosen friendly player.
 */
public final class MinorTricks {
    /**
     * Snapshot taken at cast time; valid fails once the player is unusable, changes level or their
     * state epoch moves on, which ends the trick.
     */
    private record Context(long epoch, Object level) {
        static Context of(ServerPlayer p){return new Context(PlayerService.state(p).epoch(), p.level());}
        boolean valid(ServerPlayer p){return RevampSupport.usable(p)&&p.level()==level&&PlayerService.state(p).epoch()==epoch;}
    }
    /**
     * began, heartbeat and nextFee share RevampSupport.now units; force counts attempts to push
     * the held door open, and three ends the hold.
     */
    private static final class Handle {final Context context; final BlockHitResult hit; final long began; long heartbeat; long nextFee; boolean released; boolean holding; int force;
        Handle(ServerPlayer p, BlockHitResult h){context=Context.of(p);hit=h;began=heartbeat=RevampSupport.now(p);nextFee=RevampSupport.now(p)+20;}}
    /**
     * Chosen carry target, valid until the until time and only while the snapshotting context is
     * still valid.
     */
    private record Recipient(UUID who, long until, Context context) {}
    /**
     * count and identity record the stack at start so tick can abort if the item is swapped or its
     * stack size changes mid-flight; until allows 30 time units.
     */
    private static final class Carry {final Context context; final ItemEntity item; final ServerPlayer to; final long until; final int count; final Object identity;
        Carry(ServerPlayer p, ItemEntity item, ServerPlayer to){context=Context.of(p);this.item=item;this.to=to;until=RevampSupport.now(p)+30;count=item.getItem().getCount();identity=item.getItem().getItem();}}
    private static final Map<ServerPlayer, Handle> HANDLES=new WeakHashMap<>();
    private static final Map<ServerPlayer, Carry> CARRY=new WeakHashMap<>();
    private static final Map<ServerPlayer, Recipient> RECIPIENTS=new WeakHashMap<>();
    /**
     * True only while a handle is pending its first use, not once it has become a hold.
     */
    public static boolean busy(ServerPlayer p){return HANDLES.containsKey(p)&&!HANDLES.get(p).holding;}
    public static boolean sustained(ServerPlayer p){return HANDLES.containsKey(p)||CARRY.containsKey(p);}
    private MinorTricks(){}

    private static void message(ServerPlayer p,String key,Object...args){p.sendSystemMessage(Component.translatable("lotm.tricks."+key,args));}

    /**
     * Ray of length 6 from the eyes against outline shapes, ignoring fluids; returns null unless a
     * permitted block was hit.
     */
    public static BlockHitResult handle(ServerPlayer p){Vec3 from=p.getEyePosition();BlockHitResult hit=p.level().clip(new ClipContext(from,from.add(p.getLookAngle().scale(6)),ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,p));return hit.getType()==HitResult.Type.BLOCK&&permitted(p,hit.getBlockPos())?hit:null;}
    /**
     * Maps an upper door half to the block below, so both halves of a door compare equal.
     */
    private static BlockPos bottom(BlockState s,BlockPos at){return s.getBlock()instanceof DoorBlock&&s.getValue(DoorBlock.HALF)==DoubleBlockHalf.UPPER?at.below():at;}
    private static boolean ordinary(BlockState s){return (s.getBlock()instanceof DoorBlock d&&d.type().canOpenByHand())||s.getBlock()instanceof TrapDoorBlock&&s.is(BlockTags.WOODEN_TRAPDOORS)||s.getBlock()instanceof LeverBlock;}
    /**
     * Besides range (squared distance 36, i.e. 6 blocks) and ownership, a door is refused unless
     * the block above its base is the same door and both halves may be used.
     */
    private static boolean permitted(ServerPlayer p,BlockPos at){if(!p.level().hasChunkAt(at)||!WorldService.mayUse(p,at)||p.getEyePosition().distanceToSqr(Vec3.atCenterOf(at))>36)return false;BlockState s=p.level().getBlockState(at);if(!ordinary(s))return false;BlockPos base=bottom(s,at);return !(s.getBlock()instanceof DoorBlock)||(p.level().hasChunkAt(base.above())&&p.level().getBlockState(base.above()).getBlock()==s.getBlock()&&WorldService.mayUse(p,base)&&WorldService.mayUse(p,base.above()));}
    /**
     * Sight passes if nothing is hit, the target itself is hit, or the hit block is the other half
     * of the same door.
     */
    private static boolean line(ServerPlayer p,BlockPos at){Vec3 end=Vec3.atCenterOf(at);BlockHitResult clip=p.level().clip(new ClipContext(p.getEyePosition(),end,ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,p));return clip.getType()==HitResult.Type.MISS||clip.getBlockPos().equals(at)||bottom(p.level().getBlockState(clip.getBlockPos()),clip.getBlockPos()).equals(bottom(p.level().getBlockState(at),at));}
    /**
     * Costs are checked and paid through the occult activation; state is saved only on success.
     */
    private static boolean charge(ServerPlayer p,String id){var c=PlayerService.state(p);var ok=OccultService.activation(p,c,id,RevampModules.get(id).cost());if(!ok.allowed()){RevampSupport.tell(p,"denied",ok.code());return false;}PlayerService.save(p,c);SkillFeedback.trackAccepted(p,id);return true;}

    /**
     * Recasting the handle trick while one exists cancels it, and through leave also clears any
     * carry and recipient.
     */
    public static boolean cast(ServerPlayer p,String id){if(!id.equals("revamp_door_soleira")&&!id.equals("revamp_door_mao"))return false;if(id.equals("revamp_door_soleira")&&HANDLES.containsKey(p)){leave(p);return true;}if(!RevampSupport.usable(p)||!RevampModules.acquired(PlayerService.state(p),id)||PlayerService.channeling(p)||RevampTransfers.blocked(p,id)){RevampSupport.tell(p,"unavailable");return true;}
        // No cost is taken here; the handle is charged later in tick, on release or when the hold
        // begins.
        if(id.equals("revamp_door_soleira")){BlockHitResult hit=handle(p);if(hit==null){message(p,"no_handle");return true;}HANDLES.put(p,new Handle(p,hit));return true;}
        // An expired or invalid recipient falls back to the caster, but a valid recipient who
        // can't be found yields null and a refusal. Charging happens only after every check,
        // including a clear path to half a block above the target.
        if(CARRY.containsKey(p)){message(p,"occupied");return true;}ItemEntity item=item(p);Recipient rec=RECIPIENTS.get(p);ServerPlayer to=rec!=null&&rec.context.valid(p)&&rec.until>RevampSupport.now(p)?(p.level().getEntity(rec.who)instanceof ServerPlayer friend?friend:null):p;if(item==null||to==null||to.level()!=p.level()||!to.isAlive()||to.isSpectator()||(to!=p&&(!RevampSupport.friendly(p,to)||!RevampSupport.visible(p,to,6)))||item.distanceToSqr(to)>36||!path(p,item.position(),to.position().add(0,.5,0))){message(p,"no_item");return true;}if(!charge(p,id))return true;CARRY.put(p,new Carry(p,item,to));return true;}

    /**
     * Block items may be carried in stacks of at most 16, other items up to 64, and an item
     * already carried by anyone is skipped.
     */
    private static boolean eligible(ServerPlayer p,ItemEntity item){return item.isAlive()&&!item.isRemoved()&&(item.getOwner()==null||item.getOwner()==p)&&(item.getTarget()==null||item.getTarget().equals(p.getUUID()))&&item.getItem().getCount()<=(item.getItem().getItem()instanceof BlockItem?16:64)&&WorldService.mayUse(p,item.blockPosition())&&!CARRY.values().stream().anyMatch(c->c.item==item);}
    /**
     * The ray is shortened to the first solid block, then the item whose box, grown by 0.25, is
     * crossed nearest to the eyes wins.
     */
    public static ItemEntity item(ServerPlayer p){Vec3 from=p.getEyePosition(),to=from.add(p.getLookAngle().scale(6));BlockHitResult hit=p.level().clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));if(hit.getType()!=HitResult.Type.MISS)to=hit.getLocation();ItemEntity best=null;double distance=from.distanceToSqr(to);for(ItemEntity e:p.level().getEntitiesOfClass(ItemEntity.class,new AABB(from,to).inflate(.4),e->eligible(p,e))){var intersection=e.getBoundingBox().inflate(.25).clip(from,to);if(intersection.isPresent()&&from.distanceToSqr(intersection.get())<distance){best=e;distance=from.distanceToSqr(intersection.get());}}return best;}
    /**
     * Samples the segment every eighth of a block, endpoints included: a 3 block gap gives 24
     * steps and 25 samples. Each sample needs a loaded, usable chunk inside the border and room
     * for a 0.25 block cube.
     */
    private static boolean path(ServerPlayer p,Vec3 from,Vec3 to){if(from.distanceToSqr(to)>36)return false;int steps=Math.max(1,(int)Math.ceil(from.distanceTo(to)*8));for(int i=0;i<=steps;i++){Vec3 a=from.lerp(to,(double)i/steps);BlockPos at=BlockPos.containing(a);if(!p.level().hasChunkAt(at)||!WorldService.mayUse(p,at)||!p.level().getWorldBorder().isWithinBounds(at)||!p.level().noCollision(new net.minecraft.world.phys.AABB(a.x-.125,a.y,a.z-.125,a.x+.125,a.y+.25,a.z+.125)))return false;}return true;}
    /**
     * Looking at a friendly player within 6 blocks sets them as recipient for 600 time units;
     * anything else resets to self.
     */
    public static void secondary(ServerPlayer p,String id){if(!id.equals("revamp_door_mao"))return;var seen=RevampSupport.looked(p,6);if(seen instanceof ServerPlayer q&&RevampSupport.friendly(p,q)){RECIPIENTS.put(p,new Recipient(q.getUUID(),RevampSupport.now(p)+600,Context.of(p)));message(p,"recipient",q.getDisplayName());}else{RECIPIENTS.remove(p);message(p,"self");}}
    public static void heartbeat(ServerPlayer p){Handle h=HANDLES.get(p);if(h!=null)h.heartbeat=RevampSupport.now(p);}
    /**
     * A pending handle is only marked released so tick performs the use with its checks; a hold or
     * a cancel ends immediately.
     */
    public static void release(ServerPlayer p,boolean cancel){Handle h=HANDLES.get(p);if(h==null)return;if(cancel||h.holding)HANDLES.remove(p);else h.released=true;}
    /**
     * The handle is dropped silently if the context breaks, the module is lost, no heartbeat came
     * for over 25 units, or range or sight fails.
     */
    public static void tick(ServerPlayer p){Handle h=HANDLES.get(p);if(h!=null){BlockPos at=h.hit.getBlockPos();BlockState s=p.level().getBlockState(at);if(!h.context.valid(p)||!RevampModules.acquired(PlayerService.state(p),"revamp_door_soleira")||RevampSupport.now(p)-h.heartbeat>25||!permitted(p,at)||!line(p,at)){HANDLES.remove(p);return;}
            // A release before the hold starts works the block once as if clicked, if the charge
            // succeeds.
            if(h.released&&!h.holding){if(charge(p,"revamp_door_soleira"))s.useWithoutItem(p.level(),p,h.hit);HANDLES.remove(p);return;}
            // Held for 5 units without release, a door that is not powered becomes a hold: it is
            // charged and closed.
            if(!h.holding&&RevampSupport.now(p)-h.began>=5){if(!(s.getBlock()instanceof DoorBlock)||s.getValue(DoorBlock.POWERED)||!charge(p,"revamp_door_soleira")){HANDLES.remove(p);return;}h.holding=true;((DoorBlock)s.getBlock()).setOpen(p,p.level(),s,at,false);s=p.level().getBlockState(at);message(p,"holding");}
            // A hold breaks on redstone power, after 600 units from began, or at force 3. Upkeep
            // is taken every 20 units, and each time the door is found open it adds force and is
            // closed again.
            if(h.holding){if(s.getValue(DoorBlock.POWERED)||RevampSupport.now(p)-h.began>600||h.force>=3){HANDLES.remove(p);message(p,"broken");return;}if(RevampSupport.now(p)>=h.nextFee){h.nextFee=RevampSupport.now(p)+20;if(!RevampSupport.spend(p,RevampModules.referenceCost(8,.2))){HANDLES.remove(p);return;}}if(s.getValue(DoorBlock.OPEN)){h.force++;((DoorBlock)s.getBlock()).setOpen(p,p.level(),s,at,false);}if(p.tickCount%4==0)p.level().sendParticles(new DustParticleOptions(0x80CFE8,.65f),at.getX()+.5,at.getY()+.7,at.getZ()+.5,2,.15,.12,.15,0);}}
        // The carry re-checks every start condition each update. Within 0.4 blocks of the target
        // (squared 0.16) it resolves; otherwise it moves at most 0.45 blocks with velocity zeroed
        // and synced.
        Carry c=CARRY.get(p);if(c==null)return;ItemEntity e=c.item;Vec3 to=c.to.position().add(0,.5,0);if(!c.context.valid(p)||!RevampModules.acquired(PlayerService.state(p),"revamp_door_mao")||!e.isAlive()||c.until<=RevampSupport.now(p)||c.to.level()!=p.level()||!c.to.isAlive()||c.to.isSpectator()||(c.to!=p&&!RevampSupport.friendly(p,c.to))||c.to.distanceToSqr(p)>36||e.getItem().getCount()!=c.count||e.getItem().getItem()!=c.identity||(e.getOwner()!=null&&e.getOwner()!=p)||(e.getTarget()!=null&&!e.getTarget().equals(p.getUUID()))||!path(p,e.position(),to)){CARRY.remove(p);return;}if(e.position().distanceToSqr(to)<.16){CARRY.remove(p);SkillFeedback.resolved(p,"revamp_door_mao");return;}Vec3 move=to.subtract(e.position());if(move.length()>.45)move=move.normalize().scale(.45);e.move(MoverType.SELF,move);e.setDeltaMovement(Vec3.ZERO);e.syncVelocity=true;p.level().sendParticles(new DustParticleOptions(0x85CDE9,.6f),e.getX(),e.getY()+.12,e.getZ(),1,0,0,0,0);}

    /**
     * The entries are copied so handles can be removed while looping. Clicking either half of a
     * held door is checked; the caster clicking it ends their own hold. Off-hand clicks are only
     * cancelled, and a main-hand click adds 1 force, or 3 if the visitor's sequence level is 7 or
     * lower, so the third ordinary push, or one such push, breaks the hold.
     */
    @SubscribeEvent public static void attempted(PlayerInteractEvent.RightClickBlock e){if(!(e.getEntity()instanceof ServerPlayer visitor))return;for(var entry:List.copyOf(HANDLES.entrySet())){ServerPlayer p=entry.getKey();Handle h=entry.getValue();if(h.holding&&h.context.valid(p)&&p.level()==visitor.level()){BlockPos a=h.hit.getBlockPos(),b=e.getPos();if(!a.equals(b)&&!bottom(p.level().getBlockState(a),a).equals(bottom(p.level().getBlockState(b),b)))continue;if(visitor==p){HANDLES.remove(p);return;}if(e.getHand()!=InteractionHand.MAIN_HAND){e.setCanceled(true);return;}h.force+=PlayerService.state(visitor).currentSequence()!=null&&PlayerService.state(visitor).currentSequence().level()<=7?3:1;if(h.force<3){e.setCanceled(true);}else{HANDLES.remove(p);message(p,"broken");}}}}
    /**
     * Any damage that reaches health ends all of the victim's tricks and clears their movement
     * powers.
     */
    @SubscribeEvent public static void hurt(LivingDamageEvent.Post e){if(e.getHealthDamage()<=0||!(e.getEntity()instanceof ServerPlayer p))return;leave(p);MovementPowers.clear(p);}
    public static void leave(ServerPlayer p){HANDLES.remove(p);CARRY.remove(p);RECIPIENTS.remove(p);}
}
