// Stand-in for Minecraft's Projectile: only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/** A projectile keeps its owner and moves by its motion each tick, hitting the first block or entity in its way (no gravity or drag). */
public abstract class Projectile extends Entity {
    private EntityReference<Entity> owner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public Entity getOwner() { return owner == null ? null : owner.getEntity(level(), Entity.class); }
    public void setOwner(Entity entity) { this.owner = EntityReference.of(entity); }
    public boolean ownedBy(Entity entity) { return owner != null && owner.matches(entity); }

    /**
     * inaccuracy is ignored here, so the motion is exactly the normalized direction times
     * velocity. For example, direction (3,0,4) at velocity 1.5 gives (0.6,0,0.8)×1.5 =
     * (0.9,0,1.2). Minecraft instead adds a random spread that grows with inaccuracy.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(dir);
        double horizontal = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        setYRot((float) Math.toDegrees(Math.atan2(dir.x, dir.z)));
        setXRot((float) Math.toDegrees(Math.atan2(dir.y, horizontal)));
        yRotO = getYRot();
        xRotO = getXRot();
        hasBeenShot = true;
    }
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double f = -Math.sin(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        double g = -Math.sin(Math.toRadians(xRot + roll));
        double h = Math.cos(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        shoot(f, g, h, velocity, inaccuracy);
        Vec3 m = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(m.x, shooter.onGround() ? 0.0 : m.y, m.z));
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        Entity o = getOwner();
        return o == null || leftOwner || !o.isPassengerOfSameVehicle(target);
    }
    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult e) onHitEntity(e);
        else if (hit instanceof BlockHitResult b) onHitBlock(b);
    }
    protected void onHitEntity(EntityHitResult hit) { }
    protected void onHitBlock(BlockHitResult hit) { }

    /**
     * Server side, before moving: the first block or hittable entity the motion's segment crosses is reported
     * through ProjectileImpactEvent and, unless a handler cancels it, hit; then it moves by its motion.
     */
    @Override public void tick() {
        super.tick();
        Vec3 motion = getDeltaMovement();
        if (!leftOwner) leftOwner = getOwner() == null || !getOwner().getBoundingBox().inflate(1.0).intersects(getBoundingBox());
        if (!noPhysics && motion.lengthSqr() > 0 && !level().isClientSide()) {
            Vec3 from = position(), to = from.add(motion);
            HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
            EntityHitResult entity = entityHit(from, to);
            if (entity != null) hit = entity;
            if (hit.getType() != HitResult.Type.MISS
                    && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) onHit(hit);
            if (isRemoved()) return;
        }
        if (!noPhysics || getDeltaMovement().lengthSqr() > 0) setPos(position().add(getDeltaMovement()));
    }

    /** The nearest entity it may hit (not its owner before it has left it) whose box, grown by 0.3, the segment enters. */
    private EntityHitResult entityHit(Vec3 from, Vec3 to) {
        Entity best = null;
        Vec3 at = null;
        double nearest = Double.MAX_VALUE;
        for (Entity e : level().getEntities(this, getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0),
                e -> canHitEntity(e) && (leftOwner || e != getOwner()))) {
            var clip = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (clip.isEmpty() || from.distanceToSqr(clip.get()) >= nearest) continue;
            best = e;
            at = clip.get();
            nearest = from.distanceToSqr(at);
        }
        return best == null ? null : new EntityHitResult(best, at);
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        if (owner != null) out.putString("Owner", owner.getUUID().toString());
        if (leftOwner) out.putBoolean("LeftOwner", true);
        out.putBoolean("HasBeenShot", hasBeenShot);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        owner = in.getString("Owner").map(s -> new EntityReference<Entity>(UUID.fromString(s))).orElse(null);
        leftOwner = in.getBooleanOr("LeftOwner", false);
        hasBeenShot = in.getBooleanOr("HasBeenShot", false);
    }
}
