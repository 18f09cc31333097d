/*
 * Runs three mundane tool actions chosen by a per-player mode kept in persistent data: a thrown
 * iron nugget (mode 0), a thrown hook that pulls a targeted dropped item (mode 1), and a 40-tick
 * door pick (mode 2). cast starts an action. tick advances a running pick and steers or expires
 * thrown tools. The impact handler resolves tools that hit something. Tools in flight live in
 * SHOTS and picks in PICKS, both weak in-memory maps, so cancel and clear are how they are ended
 * early. A separate right-click handler gives a sprinting, airborne player a short ledge vault.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class PhysicalTools {
    /**
     * Keyed weakly by projectile; each Shot records owner, mode, launch point and deadline for
     * tick and impact to check.
     */
    private static final Map<Snowball, Shot> SHOTS = new WeakHashMap<>();
    /**
     * At most one pick per player; an entry here is what busy reports and what cancel ends.
     */
    private static final Map<ServerPlayer, Pick> PICKS = new WeakHashMap<>();
    public static void register(){NeoForge.EVENT_BUS.register(PhysicalTools.class);}
    /**
     * Stored values outside 0..2 are clamped, so a stored 5 reads as mode 2.
     */
    public static int mode(ServerPlayer p){return Math.clamp(p.getPersistentData().getIntOr("lotm_physical_tool",0),0,2);}
    /**
     * Cycles 0 to 1 to 2 and back to 0, stores the new mode, then announces it.
     */
    public static void next(ServerPlayer p){int m=(mode(p)+1)%3;p.getPersistentData().putInt("lotm_physical_tool",m);ErrorArts.say(p,"tool_mode",Component.translatable("lotm.error.tool."+m));OccultService.sync(p,false,"");}
    public static boolean busy(ServerPlayer p){return PICKS.containsKey(p);}
    /**
     * Returns the nearest allowed item along the look ray, cut short at the first block hit within
     * range, or null.
     */
    public static ItemEntity lookedItem(ServerPlayer p,double range){
        Vec3 from=p.getEyePosition();BlockHitResult wall=ArcaneGeometry.block(p,p.getLookAngle(),range);
        Vec3 to=wall.getType()==HitResult.Type.MISS?from.add(p.getLookAngle().scale(range)):wall.getLocation();
        double best=from.distanceToSqr(to);ItemEntity found=null;
        // Only live stacks of 16 or fewer are candidates; the search box spans the sight segment
        // plus 0.4 on each side.
        for(ItemEntity i:p.level().getEntitiesOfClass(ItemEntity.class,new AABB(from,to).inflate(.4),e->e.isAlive()&&e.getItem().getCount()<=16)){
            // The item box is widened by 0.18 to forgive near misses. best starts at the squared
            // segment length, so only an item in front of the wall end qualifies, and each nearer
            // allowed clip replaces the previous one.
            Optional<Vec3> c=i.getBoundingBox().inflate(.18).clip(from,to);
            if(c.isPresent()&&c.get().distanceToSqr(from)<best&&ArcaneGeometry.allowed(p,from,c.get())){best=c.get().distanceToSqr(from);found=i;}
        }return found;
    }
    /**
     * A null item never qualifies; otherwise it needs no owner or p as owner, and no target or p
     * as target.
     */
    private static boolean own(ServerPlayer p,ItemEntity i){return i!=null&&(i.getOwner()==null||i.getOwner()==p)&&(i.getTarget()==null||i.getTarget().equals(p.getUUID()));}
    public static void cast(ServerPlayer p){
        // Three gates: the cast must be permitted, the module cooldown elapsed, and the 6-tick
        // cadence set after each throw passed.
        if(!ArcaneGeometry.canCast(p,"revamp_error_ferramentas")||PlayerService.state(p).cooldownRemaining("revamp_error_ferramentas",RevampSupport.now(p))>0L
            ||p.getPersistentData().getLongOr("lotm_tool_cadence",0L)>RevampSupport.now(p))return;
        int m=mode(p);
        if(m==2){
            BlockHitResult h=ArcaneGeometry.block(p,p.getLookAngle(),4);BlockState b=p.level().getBlockState(h.getBlockPos());
            // Fails with a message unless the ray within 4 blocks hits a closed, unpowered door at
            // an allowed point.
            if(h.getType()!=HitResult.Type.BLOCK||!(b.getBlock() instanceof DoorBlock)||b.getValue(DoorBlock.OPEN)||b.getValue(DoorBlock.POWERED)||!ArcaneGeometry.allowed(p,p.getEyePosition(),h.getLocation())){ErrorArts.say(p,"pick_door");return;}
            // the pick always works on the lower half of the door
            BlockPos at=b.getValue(DoorBlock.HALF)==DoubleBlockHalf.UPPER?h.getBlockPos().below():h.getBlockPos();
            // Both door halves must be usable by p; a failure returns without a message.
            if(!WorldService.mayUse(p,at)||!WorldService.mayUse(p,at.above()))return;
            // The pick keeps a snapshot of the door state so tick can cancel if it changes; the
            // cost is charged only when the pick completes 40 ticks later.
            PICKS.put(p,new Pick(RevampRuntime.Context.capture(p),at.immutable(),p.level().getBlockState(at),RevampSupport.now(p)+40));CastingFocus.begin(p,40,.45);SkillFeedback.begin(p,"revamp_error_ferramentas",40);return;
        }
        // The hook needs an owned item within 10 blocks; the nugget skips the search.
        ItemEntity item=m==1?lookedItem(p,10):null;if(m==1&&!own(p,item)){ErrorArts.say(p,"hook_target");return;}
        // At most three tools per owner may be in flight.
        if(SHOTS.values().stream().filter(s->s.owner==p).count()>=3){ErrorArts.say(p,"tool_flight");return;}
        var tool=new Snowball(p.level(),p,new ItemStack(m==0?Items.IRON_NUGGET:Items.TRIPWIRE_HOOK));
        // The nugget starts at 1.5 blocks per tick and the hook at 1.1. The tag lets loaded
        // discard the snowball if it comes back from disk.
        tool.setDeltaMovement(p.getLookAngle().scale(m==0?1.5:1.1));tool.getPersistentData().putBoolean("lotm_mundane_tool",true);
        // The cost is charged before spawning; if the charge fails nothing is spawned or recorded.
        if(!ArcaneGeometry.charge(p,"revamp_error_ferramentas",RevampModules.get("revamp_error_ferramentas").cost())||!p.level().addFreshEntity(tool))return;
        // Recording the Shot is what makes tick and impact recognise this snowball. The hook keeps
        // the item's UUID, not the entity.
        p.getPersistentData().putLong("lotm_tool_cadence",RevampSupport.now(p)+6);SHOTS.put(tool,new Shot(p,RevampRuntime.Context.capture(p),tool,m,p.getEyePosition(),RevampSupport.now(p)+40,item==null?null:item.getUUID()));p.swing(InteractionHand.MAIN_HAND,SwingAnimation.DEFAULT,true);BehaviorPowers.threatened(p);SkillFeedback.success(p,"revamp_error_ferramentas",p.getEyePosition());
    }
    /**
     * True when the eye-to-door ray hits nothing or stops on either door half, so the door itself
     * never blocks the view.
     */
    private static boolean pickVisible(ServerPlayer p,BlockPos at){
        BlockHitResult h=p.level().clip(new ClipContext(p.getEyePosition(),Vec3.atCenterOf(at),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));
        return h.getType()==HitResult.Type.MISS||h.getBlockPos().equals(at)||h.getBlockPos().equals(at.above());
    }
    public static void tick(ServerPlayer p){
        Pick pick=PICKS.get(p);
        if(pick!=null){
            // Lost permission, lost view or use rights, more than 5 blocks away (25 squared), or
            // any change of the door state, such as someone opening it, cancels the pick.
            if(!pick.context.valid(p)||!RevampModules.acquired(PlayerService.state(p),"revamp_error_ferramentas")||RevampLaw.blocks(p,"revamp_error_ferramentas")||RevampTransfers.blocked(p,"revamp_error_ferramentas")||!WorldService.mayUse(p,pick.at)||!pickVisible(p,pick.at)||p.distanceToSqr(Vec3.atCenterOf(pick.at))>25||!p.level().getBlockState(pick.at).equals(pick.state)||!WorldService.mayUse(p,pick.at.above())){cancel(p);return;}
            // The pick is removed before charging, so a failed charge ends it without opening the
            // door.
            if(RevampSupport.now(p)>=pick.until){PICKS.remove(p);CastingFocus.clear(p);if(!ArcaneGeometry.charge(p,"revamp_error_ferramentas",RevampModules.get("revamp_error_ferramentas").cost()))return;((DoorBlock)pick.state.getBlock()).setOpen(p,p.level(),pick.state,pick.at,true);SkillFeedback.success(p,"revamp_error_ferramentas",Vec3.atCenterOf(pick.at));ErrorArts.say(p,"picked");}
        }
        // Iterates a copy because tools are removed from SHOTS inside the loop.
        for(var entry:List.copyOf(SHOTS.entrySet())){
            Shot s=entry.getValue();if(s.owner!=p)continue;Snowball tool=entry.getKey();
            // Discarded once past the 40-tick deadline, dead, on another level, beyond 16 blocks
            // (nugget) or 10 blocks (hook) from launch, or when its next step is not allowed.
            if(!s.context.valid(p)||!RevampModules.acquired(PlayerService.state(p),"revamp_error_ferramentas")||!tool.isAlive()||tool.level()!=p.level()||RevampSupport.now(p)>=s.until||tool.position().distanceToSqr(s.origin)>(s.mode==0?256:100)||!ArcaneGeometry.allowed(p,tool.position(),tool.position().add(tool.getDeltaMovement()))){tool.discard();SHOTS.remove(tool);continue;}
            // the hook catches its item when it passes through it and pulls it toward the player
            if(s.item!=null&&p.level().getEntity(s.item) instanceof ItemEntity item&&own(p,item)&&item.getItem().getCount()<=16&&item.getBoundingBox().inflate(.3).clip(tool.position(),tool.position().add(tool.getDeltaMovement())).isPresent()){
                // The pull adds a fixed 0.5 toward the eyes whatever the distance, so an item 8
                // blocks away still gains only 0.5. It applies only with a clear line and an
                // allowed path, but the hook is spent either way.
                Vec3 pull=p.getEyePosition().subtract(item.position()).normalize().scale(.5);if(ArcaneGeometry.line(p,item.position().add(0,.1,0),p.getEyePosition())&&ArcaneGeometry.allowed(p,item.position(),item.position().add(pull))){item.setDeltaMovement(item.getDeltaMovement().add(pull));item.syncVelocity=true;ArcaneGeometry.particles(p,item.position(),p.getEyePosition(),0xC8C2AB);}tool.discard();SHOTS.remove(tool);
            }
        }
    }
    /**
     * Cancels the event for tracked tools so the snowball's own impact never runs. Removing the
     * Shot first means each tool resolves once.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void impact(ProjectileImpactEvent e){
        if(!(e.getProjectile() instanceof Snowball tool))return;Shot s=SHOTS.remove(tool);if(s==null)return;e.setCanceled(true);ServerPlayer p=s.owner;HitResult h=e.getRayTraceResult();
        // Permission is checked again at impact; a failure drops the tool with no effect.
        if(!s.context.valid(p)||!RevampModules.acquired(PlayerService.state(p),"revamp_error_ferramentas")||!ArcaneGeometry.allowed(p,tool.position(),h.getLocation())){tool.discard();return;}
        // The nugget deals 2 damage to an enemy; feedback reports the health actually lost, so a
        // fully absorbed hit reports nothing.
        if(s.mode==0&&h instanceof EntityHitResult eh&&eh.getEntity() instanceof LivingEntity t&&ArcaneGeometry.enemy(p,t,16)){float hp=t.getHealth();PowerDamage.tagged("revamp_error_ferramentas",()->t.hurtServer(p.level(),p.level().damageSources().thrown(tool,p),2F));if(t.getHealth()<hp)SkillFeedback.impact(p,"revamp_error_ferramentas",t,hp-t.getHealth());}
        else if(s.mode==0&&h instanceof BlockHitResult bh){BlockPos at=bh.getBlockPos();BlockState b=p.level().getBlockState(at);if(b.getBlock() instanceof ButtonBlock button&&b.is(BlockTags.WOODEN_BUTTONS))button.press(b,p.level(),at,p);else if(b.getBlock() instanceof PressurePlateBlock&&b.is(BlockTags.WOODEN_PRESSURE_PLATES)&&!b.getValue(PressurePlateBlock.POWERED)){p.level().setBlock(at,b.setValue(PressurePlateBlock.POWERED,true),3);p.level().updateNeighborsAt(at,b.getBlock());p.level().scheduleTick(at,b.getBlock(),20);}p.level().playSound(null,at,SoundEvents.STONE_STEP,SoundSource.PLAYERS,.4F,1.3F);}
        p.level().sendParticles(ParticleTypes.CRIT,h.getLocation().x,h.getLocation().y,h.getLocation().z,4,.1,.1,.1,.02);tool.discard();
    }
    // thrown tools are never restored from disk
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e){if(e.loadedFromDisk()&&e.getEntity().getPersistentData().getBooleanOr("lotm_mundane_tool",false)){e.setCanceled(true);e.getEntity().discard();}}
    @SubscribeEvent
    public static void ledge(PlayerInteractEvent.RightClickBlock e){
        // Needs an empty hand, the destreza module, sprinting while airborne with at most 2 blocks
        // fallen, no channeling, and the 120-tick ledge cooldown passed.
        if(!(e.getEntity() instanceof ServerPlayer p)||!e.getItemStack().isEmpty()||!RevampModules.acquired(PlayerService.state(p),"revamp_error_destreza")||!RevampSupport.usable(p)||!p.isSprinting()||p.onGround()||p.fallDistance>2||PlayerService.channeling(p)||p.getPersistentData().getLongOr("lotm_ledge_until",0L)>RevampSupport.now(p))return;
        // rise is the height from the feet to the top of the clicked block: feet at y 64.2 and a
        // block at y 64 give 0.8, inside 0.25..1.5. The block must be within 2.5 blocks and the
        // raised hitbox must fit.
        BlockPos at=e.getPos();double rise=at.getY()+1-p.getY();if(rise<.25||rise>1.5||p.distanceToSqr(Vec3.atCenterOf(at))>6.25||!ArcaneGeometry.floor(p,at)||!p.level().noCollision(p,p.getBoundingBox().move(0,rise+.1,0)))return;
        // The vertical lift and the move onto the block top are checked as two separate allowed
        // segments.
        Vec3 dir=Vec3.atBottomCenterOf(at.above()).subtract(p.position());if(!ArcaneGeometry.allowed(p,p.position(),p.position().add(0,rise+.1,0))||!ArcaneGeometry.allowed(p,p.position().add(0,rise+.1,0),Vec3.atBottomCenterOf(at.above())))return;
        // Pays 1 before acting. The launch is the horizontal part of the unit direction times
        // 0.35, plus 0.55 upward. Cancelling with SUCCESS stops normal block use.
        if(!OccultService.pay(p,1))return;p.getPersistentData().putLong("lotm_ledge_until",RevampSupport.now(p)+120);p.setDeltaMovement(dir.normalize().multiply(.35,0,.35).add(0,.55,0));p.syncVelocity=true;p.swing(e.getHand(),SwingAnimation.DEFAULT,true);e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);ErrorArts.say(p,"ledge");
    }
    /**
     * Does nothing when no pick is active, so interruption feedback is sent at most once.
     */
    public static void cancel(ServerPlayer p){if(PICKS.remove(p)!=null){CastingFocus.clear(p);SkillFeedback.cancel(p,"revamp_error_ferramentas","lotm.error.interrupted");}}
    /**
     * Ends the pick and discards every tool p still has in flight.
     */
    public static void clear(ServerPlayer p){cancel(p);for(var e:List.copyOf(SHOTS.entrySet()))if(e.getValue().owner==p){e.getKey().discard();SHOTS.remove(e.getKey());}}
    private PhysicalTools() {}
    /**
     * until is the expiry tick; item is the hooked item's UUID, null for the nugget.
     */
    private record Shot(ServerPlayer owner,RevampRuntime.Context context,Snowball actor,int mode,Vec3 origin,long until,UUID item){}
    private record Pick(RevampRuntime.Context context,BlockPos at,BlockState state,long until){}
}
