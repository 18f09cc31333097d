/*
 * Lets a player fold a 10 by 8 by 10 box of space around themselves into a sealed region that only
 * they may enter. prepare raycasts for a floor, validArea checks the box, and a confirm menu calls
 * start, which checks again, charges 45 and records a Region under the owner's UUID. tick charges
 * upkeep, shows visuals and ends regions that lapse. movement, the event handlers and separated
 * read the shared REGIONS map to stop movement, damage, targeting, interaction and explosions
 * across a boundary. The server's tick thread owns REGIONS, and clients see only the copied View
 * list.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class SecretConcealment {
    /**
     * Plain snapshot of a region that can be copied to clients; owner and dimension are strings so
     * it can be compared without server objects.
     */
    public record View(String dimension, String owner, AABB box, Vec3 exit, long until) {}
    static final class Region {
        final ServerPlayer owner; final ServerLevel level; final long epoch, begins, until; final AABB box; final Vec3 exit; final List<Display.ItemDisplay> visuals = new ArrayList<>(); long payment;
        /**
         * Activation waits 20 after creation and lasts 600 more, which the menu shows as 30 s. The
         * first upkeep is due 20 after activation. The exit sits at the box's x centre on its
         * floor, 0.15 inside the minZ wall.
         */
        Region(ServerPlayer p, AABB bounds) { owner=p; level=p.level(); epoch=PlayerService.state(p).epoch(); box=bounds; begins=SecretsSorcerer.now(level.getServer())+20; until=begins+600; payment=begins+20; exit=new Vec3((box.minX+box.maxX)/2,box.minY,box.minZ+.15); }
        View view() { return new View(level.dimension().identifier().toString(), owner.getUUID().toString(), box, exit, until); }
    }
    /**
     * Keyed by owner UUID, so each player has at most one region. CLIENT is replaced as a whole,
     * never changed in place, so readers on other threads see a complete list.
     */
    private static final Map<UUID,Region> REGIONS=new HashMap<>(); private static volatile List<View> CLIENT=List.of(); private SecretConcealment(){}
    public static void clientViews(List<View> views){ CLIENT=List.copyOf(views); }
    /**
     * Regions still in their 20-step warm-up are left out, so they do not block anything yet.
     */
    static List<View> views(ServerLevel l){ return REGIONS.values().stream().filter(r->r.level==l&&SecretsSorcerer.now(l.getServer())>=r.begins).map(Region::view).toList(); }
    public static boolean active(ServerPlayer p){ return REGIONS.containsKey(p.getUUID()); }

    static void prepare(ServerPlayer p){
        // A second use while a region exists toggles it off instead of starting a new one.
        if(active(p)){ end(p); return; }
        BlockHitResult hit=p.level().clip(new ClipContext(p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(12)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The ray must hit the top face of a block within 12 blocks, ignoring fluids.
        if(hit.getType()!=HitResult.Type.BLOCK||hit.getDirection()!=Direction.UP){ SecretsSorcerer.tell(p,"floor"); return; }
        // Example: a hit on block (10,64,20) gives centre (10.5,65,20.5) and a box from x 5.5 to
        // 15.5, y 65 to 73 and z 15.5 to 25.5.
        Vec3 center=Vec3.atBottomCenterOf(hit.getBlockPos().above()); AABB box=new AABB(center.x-5,center.y,center.z-5,center.x+5,center.y+8,center.z+5);
        if(!validArea(p,box)){ SecretsSorcerer.tell(p,"area_denied"); return; }
        // The menu callback goes through start, which validates again, because the world may
        // change while the menu is open.
        InteractionMenus.open(p,"lotm.secrets.confirm","lotm.secrets.confirm.help",List.of(new InteractionMenus.Choice("confirm","lotm.secrets.menu.confirm",BlockPos.containing(center).toShortString()+" | 45 SP + 2 SP/s | 30 s",true)),id->start(p,box));
    }
    static boolean validArea(ServerPlayer p,AABB box){
        // The caster must stand inside the box. The server allows at most 16 regions at once, and
        // the room from SecretsSorcerer must not be open.
        if(!SecretsSorcerer.usable(p,"door_4_space_concealment")||p.level().dimension().equals(SecretsSorcerer.DIMENSION)||!box.contains(p.position())||REGIONS.size()>=16||SecretsSorcerer.room(p)!=null&&SecretsSorcerer.room(p).open) return false;
        // Inflating by 1 keeps a gap of at least one block between regions on the same level.
        if(REGIONS.values().stream().anyMatch(r->r.level==p.level()&&r.box.inflate(1).intersects(box))) return false;
        // the shell (walls, ceiling and floor below) must be loaded, usable and free of fluids, block entities, redstone and pistons
        for(BlockPos at:BlockPos.betweenClosed(BlockPos.containing(box.minX,box.minY-1,box.minZ),BlockPos.containing(box.maxX,box.maxY,box.maxZ))){
            // Every block in the range must be loaded, usable by the caster and within the world
            // border, including interior blocks.
            if(!p.level().hasChunkAt(at)||!WorldService.mayUse(p,at)||!p.level().getWorldBorder().isWithinBounds(at)) return false;
            // The box faces lie at half-block offsets. With minX 5.5, the test x<=5.5 picks column
            // 5, and maxX-1 = 14.5 picks column 15. The floor is layer 64 (y < 65), and the
            // ceiling is layers 72 and 73.
            boolean edge=at.getX()<=box.minX||at.getX()>=box.maxX-1||at.getZ()<=box.minZ||at.getZ()>=box.maxZ-1||at.getY()>=box.maxY-1||at.getY()<box.minY; BlockState b=p.level().getBlockState(at); if(edge&&(!b.getFluidState().isEmpty()||b.hasBlockEntity()||b.isSignalSource()||b.getBlock() instanceof PistonBaseBlock||b.getBlock() instanceof MovingPistonBlock)) return false;
        }
        // no entity may straddle the boundary, ride, be too strong, or be a protected player inside
        for(Entity e:p.level().getEntities((Entity)null,box.inflate(1),e->!e.getPersistentData().getBooleanOr("lotm_secret_visual",false))){ if(e.getBoundingBox().intersects(box)&&(!(box.minX<=e.getBoundingBox().minX)||!(box.minY<=e.getBoundingBox().minY)||!(box.minZ<=e.getBoundingBox().minZ)||!(box.maxX>=e.getBoundingBox().maxX)||!(box.maxY>=e.getBoundingBox().maxY)||!(box.maxZ>=e.getBoundingBox().maxZ)))return false; if(box.contains(e.position())&&(e.isPassenger()||e.isVehicle()||e instanceof LivingEntity l&&RevampLaw.rank(l)<4))return false; if(e instanceof ServerPlayer q&&q!=p&&box.contains(q.position())&&(!p.canHarmPlayer(q)||!q.canHarmPlayer(p)||q.isCreative()||q.isSpectator()))return false; }
        // Both sides of the door must be safe to stand on: one block outside the minZ wall and one
        // block inside it.
        Vec3 exit=new Vec3((box.minX+box.maxX)/2,box.minY,box.minZ-1); return SecretsSorcerer.safe(p.level(),p,exit)&&SecretsSorcerer.safe(p.level(),p,exit.add(0,0,2));
    }
    /**
     * Validation comes before payment, so a failed check costs nothing.
     */
    static boolean start(ServerPlayer p,AABB box){ if(!validArea(p,box)||!SecretsSorcerer.pay(p,45))return false; Region r=new Region(p,box); REGIONS.put(p.getUUID(),r); SecretVisuals.burst(p.level(),box.getCenter().add(0,-3,0)); SecretsSorcerer.tell(p,"folding"); return true; }
    /**
     * Returns quietly if there is no region, so it can be called freely. A real end adds a
     * cooldown of 20.
     */
    public static void end(ServerPlayer p){ Region r=REGIONS.remove(p.getUUID()); if(r==null)return; SecretVisuals.remove(r.visuals); SecretVisuals.burst(r.level,r.exit); SecretsSorcerer.cooldown(p,"door_4_space_concealment",20); }
    public static boolean separated(ServerLevel l,Vec3 from,Vec3 to){ for(Region r:REGIONS.values()) if(r.level==l&&SecretsSorcerer.now(l.getServer())>=r.begins&&crosses(r.box,from,to)) return true; return false; }
    /**
     * Matches block centres in a band about two blocks thick around each active region's faces:
     * within 1 outside the box but not more than 1 inside it.
     */
    public static boolean boundaryBlock(ServerLevel l,BlockPos p){ Vec3 at=Vec3.atCenterOf(p); for(Region r:REGIONS.values()) if(r.level==l&&SecretsSorcerer.now(l.getServer())>=r.begins&&r.box.inflate(1).contains(at)&&!r.box.deflate(1).contains(at)) return true; return false; }
    /**
     * A segment crosses when exactly one endpoint is inside, or when both are outside and it
     * passes through the box. A segment with both ends inside never crosses.
     */
    public static boolean crosses(AABB box,Vec3 from,Vec3 to){ return box.contains(from)!=box.contains(to)||!box.contains(from)&&box.clip(from,to).isPresent(); }
    // passage through the door on the minZ wall: anyone may leave, only the owner may enter
    private static boolean gate(View r,Entity e,Vec3 from,Vec3 to){ boolean inside=r.box.contains(from); if(!inside&&!r.owner.equals(e.getUUID().toString()))return false; double dz=to.z-from.z; if(Math.abs(dz)<1.0e-8) return false; double t=(r.box.minZ-from.z)/dz; if(t<0||t>1)return false; Vec3 at=from.lerp(to,t); return Math.abs(at.x-r.exit.x)<.75&&at.y>=r.exit.y&&at.y<r.exit.y+2.8; }
    public static Vec3 movement(Entity e,Vec3 requested){
        // Only the server runs SecretExile.contain first. The server reads the live regions, while
        // clients use the CLIENT snapshot.
        if(e.isSpectator()||e.getPersistentData().getBooleanOr("lotm_secret_visual",false)) return requested; Vec3 move=e.level().isClientSide()?requested:SecretExile.contain(e,requested); List<View> regions=e.level() instanceof ServerLevel l?views(l):CLIENT; Vec3 from=e.position();
        // Regions are applied in turn, each working on the move as already shortened by earlier
        // ones.
        for(View r:regions){
            // A move through the door passes unchanged. Any other crossing is cut back by 28
            // halvings, which is exact to about 2^-28 of the move. A further 0.001 is then removed
            // so the entity stops short of the face.
            if(!e.level().dimension().identifier().toString().equals(r.dimension)) continue; Vec3 to=from.add(move); if(!crosses(r.box,from,to)||gate(r,e,from,to)) continue;
            // binary search for the farthest fraction of the move that stays on this side of the boundary
            double lo=0,hi=1; boolean inside=r.box.contains(from); for(int n=0;n<28;n++){ double m=(lo+hi)*.5; Vec3 mid=from.lerp(to,m); boolean blocked=inside?!r.box.contains(mid):r.box.contains(mid)||r.box.clip(from,mid).isPresent(); if(blocked)hi=m;else lo=m; } move=move.scale(Math.max(0,lo-.001));
        } return move;
    }
    /**
     * Looks for a safe spot 1.5 beyond the exit, about 1.35 outside the minZ wall. A spot that is
     * missing or inside the box is skipped in favour of any other region the player stands in.
     */
    public static boolean exit(ServerPlayer p){ for(Region r:REGIONS.values()) if(r.level==p.level()&&r.box.contains(p.position())){ Vec3 dest=SecretsSorcerer.safeNear(p.level(),p,r.exit.add(0,0,-1.5)); if(dest!=null&&!r.box.contains(dest)) return SecretsSorcerer.transfer(p,p.level(),dest)!=null; } return false; }
    /**
     * Iterates over a copy because end removes from REGIONS. Dying, changing level, a changed
     * epoch, losing the ability, expiry or becoming unusable all end the region. Visuals are
     * created on the first active tick and tried again while none exist.
     */
    static void tick(MinecraftServer s){ long t=SecretsSorcerer.now(s); for(Region r:List.copyOf(REGIONS.values())){ if(r.level.getServer()!=s)continue; ServerPlayer p=r.owner; if(!p.isAlive()||p.level()!=r.level||PlayerService.state(p).epoch()!=r.epoch||!SecretsAbilities.acquired(PlayerService.state(p))||t>=r.until||!RevampSupport.usable(p)){ end(p); continue; } if(t<r.begins){ if(t%4==0)SecretVisuals.stars(r.level,r.exit,t); continue; } if(r.visuals.isEmpty()){ Display.ItemDisplay veil=SecretVisuals.create(r.level,"veil",r.box.getCenter(),10,8,10); if(veil!=null)r.visuals.add(veil); Display.ItemDisplay door=SecretVisuals.create(r.level,"gate",r.exit.add(0,1.3,-.35),1,1,1); if(door!=null)r.visuals.add(door); }
        // Upkeep of 2 is charged every 20. The overlay shows the remaining count rounded up, so 21
        // left shows 2. Losing permission on any block inside ends the region.
        if(t>=r.payment){ r.payment=t+20; if(!SecretsSorcerer.pay(p,2)){ end(p); continue; } for(ServerPlayer q:r.level.players())if(r.box.contains(q.position()))q.sendOverlayMessage(Component.translatable("lotm.secrets.area_timer",(r.until-t+19)/20)); for(BlockPos b:BlockPos.betweenClosed(BlockPos.containing(r.box.minX,r.box.minY,r.box.minZ),BlockPos.containing(r.box.maxX,r.box.maxY,r.box.maxZ)))if(!WorldService.mayUse(p,b)){ end(p); break; } }
        // Mobs within 16 of the box drop a target that lies across any region boundary.
        for(Mob m:r.level.getEntitiesOfClass(Mob.class,r.box.inflate(16),m->m.getTarget()!=null))if(separated(r.level,m.position(),m.getTarget().position()))m.setTarget(null); }
    }
    /**
     * Runs at highest priority so later handlers see the cancellation. Damage with no known
     * position is not affected. A living attacker of rank below 4 breaks every region its line
     * crosses and the hit goes through, while any other source is cancelled.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void damage(LivingIncomingDamageEvent e){ if(!(e.getEntity().level() instanceof ServerLevel l))return; Entity source=e.getSource().getEntity(); Vec3 from=source!=null?source.position():e.getSource().getSourcePosition(); if(from==null)return; if(!separated(l,from,e.getEntity().position()))return; if(source instanceof LivingEntity powerful&&RevampLaw.rank(powerful)<4){ for(Region r:List.copyOf(REGIONS.values()))if(r.level==l&&crosses(r.box,from,e.getEntity().position()))end(r.owner); } else e.setCanceled(true); }
    @SubscribeEvent public static void targeting(LivingChangeTargetEvent e){ if(e.getEntity().level() instanceof ServerLevel l&&e.getNewAboutToBeSetTarget()!=null&&separated(l,e.getEntity().position(),e.getNewAboutToBeSetTarget().position()))e.setNewAboutToBeSetTarget(null); }
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void interact(PlayerInteractEvent.EntityInteract e){ if(e.getEntity().level() instanceof ServerLevel l&&separated(l,e.getEntity().position(),e.getTarget().position()))e.setCanceled(true); }
    /**
     * In SecretsSorcerer.DIMENSION explosions break no blocks at all. Elsewhere, blocks and
     * entities on the other side of a boundary from the blast centre are spared.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void blast(ExplosionEvent.Detonate e){ if(!(e.getLevel() instanceof ServerLevel l))return; if(l.dimension().equals(SecretsSorcerer.DIMENSION)){e.getAffectedBlocks().clear();return;} Vec3 origin=e.getExplosion().center(); e.getAffectedBlocks().removeIf(b->separated(l,origin,Vec3.atCenterOf(b))); e.getAffectedEntities().removeIf(a->separated(l,origin,a.position())); }
}
