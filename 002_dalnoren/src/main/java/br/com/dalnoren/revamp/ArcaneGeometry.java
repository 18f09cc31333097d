/*
 * Server-side helpers for spells that act on exact positions. They cover cast gating and cost
 * charging, eye-based block and entity raycasts, and checks that sampled points of a segment or
 * path lie in loaded chunks the player may use. Other helpers draw particles, spawn block display
 * entities, count and remove inventory items, and post placement or break events before terrain
 * changes. Most spatial checks call WorldService.mayUse on each position they touch, and the
 * event-based checks call it both before and after posting.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** Validated terrain and entity rays for exact-position effects. */
public final class ArcaneGeometry {
    /**
     * Asks OccultService to approve the activation at this cost. On denial it tells the player the
     * result code and returns false without saving. On approval it saves the character state c,
     * which activation may have updated, and records the skill as accepted.
     */
    public static boolean charge(ServerPlayer p,String id,double cost){
        CharacterState c=PlayerService.state(p); CharacterState.Result r=OccultService.activation(p,c,id,cost);
        if(!r.allowed()){RevampSupport.tell(p,"denied",r.code());return false;}
        PlayerService.save(p,c);SkillFeedback.trackAccepted(p,id);return true;
    }
    /**
     * Every condition must hold. A missing silence key reads as 0, so a player who was never
     * silenced passes the last check.
     */
    public static boolean canCast(ServerPlayer p,String id){
        return !BodyRefuge.closed(p)&&RevampSupport.usable(p)&&RevampModules.acquired(PlayerService.state(p),id)&&
            !PlayerService.channeling(p)&&!RevampTransfers.blocked(p,id)&&
            !RevampLaw.blocks(p,id)&&!p.isSleeping()&&
            p.getPersistentData().getLongOr("lotm_spell_silence_until",0L)<=RevampSupport.now(p);
    }
    public static void say(ServerPlayer p,String key,Object... a){p.sendSystemMessage(Component.translatable("lotm.arcane."+key,a));}
    /**
     * Casts from the eye along aim scaled by range, using outline shapes and ignoring fluids.
     */
    public static BlockHitResult block(ServerPlayer p,Vec3 aim,double range){Vec3 o=p.getEyePosition();
        return p.level().clip(new ClipContext(o,o.add(aim.scale(range)),ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,p));}
    /**
     * Samples every half block: n = ceil(distance × 2), at least 1. A 10-block segment gives n =
     * 20, so 21 points are checked. A segment longer than 48 blocks makes n exceed 96 and is
     * rejected outright. Each sample must be in a loaded chunk, usable by the player, and inside
     * the world border.
     */
    public static boolean allowed(ServerPlayer p,Vec3 a,Vec3 b){int n=Math.max(1,(int)Math.ceil(a.distanceTo(b)*2.0));if(n>96)return false;
        for(int i=0;i<=n;i++){BlockPos at=BlockPos.containing(a.lerp(b,i/(double)n));
            if(!p.level().hasChunkAt(at)||!WorldService.mayUse(p,at)||!p.level().getWorldBorder().isWithinBounds(at))return false;}
        return true;
    }
    public static boolean line(ServerPlayer p,Vec3 a,Vec3 b){
        // allowed runs first, so the collider raycast only runs over checked space. MISS means no
        // solid block lies between a and b.
        return allowed(p,a,b)&&p.level().clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,p)).getType()==HitResult.Type.MISS;
    }
    public static boolean pathAllowed(ServerPlayer p,Path path){
        // A null path, or one that cannot reach its goal, fails. Each node and the block above it
        // must be usable, covering a two-block-tall body.
        if(path==null||!path.canReach())return false;
        for(int i=0;i<path.getNodeCount();i++){BlockPos at=path.getNode(i).asBlockPos();
            if(!p.level().hasChunkAt(at)||!WorldService.mayUse(p,at)||!WorldService.mayUse(p,at.above()))return false;}
        return true;
    }
    public static boolean enemy(ServerPlayer p,LivingEntity e,double range){
        // Counts as hostile if it is an Enemy, a player p may harm, or a mob currently targeting
        // p. It must also be visible within range and not friendly.
        return RevampSupport.visible(p,e,range)&&!RevampSupport.friendly(p,e)&&
            (e instanceof Enemy||e instanceof ServerPlayer q&&p.canHarmPlayer(q)||
             e instanceof Mob m&&m.getTarget()==p);
    }
    public static boolean ordinaryTarget(ServerPlayer p,LivingEntity e){
        // Bosses are never ordinary. A wild beyonder qualifies only when its sequence is at least
        // the player's current sequence level; other entities pass.
        return !SkillTargets.boss(e)&&(!(e instanceof WildBeyonderEntity w)||
            w.sequence()>=PlayerService.state(p).currentSequence().level());
    }
    public static boolean floor(ServerPlayer p,BlockPos at){
        // Needs a sturdy top face and two air blocks above. The check at.getY()+2 < maxY keeps
        // that headroom inside the world height.
        return at!=null&&at.getY()>=p.level().getMinY()&&at.getY()+2<p.level().getMaxY()&&
            p.level().hasChunkAt(at)&&WorldService.mayUse(p,at)&&WorldService.mayUse(p,at.above())&&
            WorldService.mayUse(p,at.above(2))&&
            p.level().getBlockState(at).isFaceSturdy(p.level(),at,Direction.UP)&&
            p.level().getBlockState(at.above()).isAir()&&
            p.level().getBlockState(at.above(2)).isAir();
    }
    public static BlockPos floor(ServerPlayer p,int range){BlockHitResult h=block(p,p.getLookAngle(),range);
        // Only a hit on a block's top face counts; otherwise it returns null. immutable() detaches
        // the result from the hit object.
        return h.getType()==HitResult.Type.BLOCK&&h.getDirection()==Direction.UP&&floor(p,h.getBlockPos())?h.getBlockPos().immutable():null;}
    public static LivingEntity target(ServerPlayer p,Vec3 aim,double range){
        Vec3 origin=p.getEyePosition();BlockHitResult hit=block(p,aim,range);
        // The ray ends at the first block hit, so entities behind walls fall outside the search.
        Vec3 end=hit.getType()==HitResult.Type.MISS?origin.add(aim.scale(range)):hit.getLocation();
        LivingEntity best=null;double d=origin.distanceToSqr(end);
        for(LivingEntity e:(List<LivingEntity>)p.level().getEntitiesOfClass(LivingEntity.class,new AABB(origin,end).inflate(.5),
                t->enemy(p,t,range))){
            // Keeps the nearest crossing. Each hitbox is grown by 0.13 and clipped against the
            // ray. d starts at the ray length squared, so only crossings before the end win, and
            // the path from the eye to the crossing must pass allowed.
            Optional<Vec3> cross=e.getBoundingBox().inflate(.13).clip(origin,end);
            if(cross.isPresent()&&cross.get().distanceToSqr(origin)<d&&allowed(p,origin,cross.get())){best=e;d=cross.get().distanceToSqr(origin);}
        }
        return best;
    }
    /**
     * About three points per block, with n clamped to 1..32. A 20-block line gives n = 32, so
     * points spread thinner past about 10.7 blocks.
     */
    public static void particles(ServerPlayer p,Vec3 a,Vec3 b,int color){int n=Math.clamp((int)(a.distanceTo(b)*3),1,32);
        for(int i=0;i<=n;i++){Vec3 v=a.lerp(b,i/(double)n);
            if(p.level().hasChunkAt(BlockPos.containing(v))&&WorldService.mayUse(p,BlockPos.containing(v)))p.level().sendParticles(
                new DustParticleOptions(color,.6f),v.x,v.y,v.z,1,0,0,0,0);}
    }
    /**
     * Sixteen points spaced π/8 apart circle the bottom centre of the block above the floor,
     * raised 0.04.
     */
    public static void ring(ServerPlayer p,BlockPos floor,double radius,int color){Vec3 c=Vec3.atBottomCenterOf(floor.above()).add(0,.04,0);
        for(int i=0;i<16;i++){double a=Math.PI*i/8;Vec3 v=c.add(Math.cos(a)*radius,0,Math.sin(a)*radius);
            if(p.level().hasChunkAt(BlockPos.containing(v))&&WorldService.mayUse(p,BlockPos.containing(v)))p.level().sendParticles(
                new DustParticleOptions(color,.6f),v.x,v.y,v.z,1,0,0,0,0);}
    }
    public static Display.BlockDisplay display(ServerPlayer p,BlockState state,Vec3 at){
        // The block state comes from an NBT tag, and the entity is tagged lotm_arcane_visual.
        // Returns null if creation or spawning fails.
        Display.BlockDisplay e=EntityTypes.BLOCK_DISPLAY.create(p.level(),EntitySpawnReason.EVENT);if(e==null)return null;
        CompoundTag tag=new CompoundTag();tag.put("block_state",NbtUtils.writeBlockState(state));
        e.load(TagValueInput.create(ProblemReporter.DISCARDING,p.registryAccess(),tag));
        e.snapTo(at.x,at.y,at.z,0,0);e.getPersistentData().putBoolean("lotm_arcane_visual",true);
        return p.level().addFreshEntity(e)?e:null;
    }
    public static int count(ServerPlayer p,Item item){int total=0;
        for(int i=0;i<p.getInventory().getContainerSize();i++)if(p.getInventory().getItem(i).is(item))total+=p.getInventory().getItem(i).getCount();
        return total;
    }
    /**
     * Takes from the lowest slots first until n is met. If the player holds fewer than n, it
     * removes all it finds without failing, then broadcasts the change to the open menu.
     */
    public static void take(ServerPlayer p,Item item,int n){for(int i=0;i<p.getInventory().getContainerSize()&&n>0;i++){ItemStack s=p.getInventory().getItem(i);if(s.is(item)){int take=Math.min(n,s.getCount());s.shrink(take);n-=take;}}
        p.containerMenu.broadcastChanges();}

    /** Protection and mods must approve terrain mutation. */
    public static boolean mayPlace(ServerPlayer p,BlockPos at,BlockState intended){
        if(!WorldService.mayUse(p,at))return false;
        BlockSnapshot snapshot=BlockSnapshot.create(
            p.level().dimension(),p.level(),at);
        BlockEvent.EntityPlaceEvent event=new BlockEvent.EntityPlaceEvent(snapshot,
            p.level().getBlockState(at.below()),p){
            @Override public BlockState getPlacedBlock(){return intended;}
            public BlockState getState(){return intended;}
        };
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled()&&WorldService.mayUse(p,at);
    }
    public static boolean mayRemove(ServerPlayer p,BlockPos at){
        if(!WorldService.mayUse(p,at))return false;
        // Listeners see the block currently at the position; a cancel blocks removal.
        BreakBlockEvent event=new BreakBlockEvent(p.level(),
            at,p.level().getBlockState(at),p);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled()&&WorldService.mayUse(p,at);
    }
    private ArcaneGeometry(){}
}
