// Stand-in for Minecraft's Projectile: only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A projectile keeps its owner and moves by its motion each tick; it detects no hits by itself (no collision). */
public abstract class Projectile extends Entity {
    private EntityReference<Entity> owner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public Entity getOwner() { return owner == null ? null : owner.getEntity(level(), Entity.class); }
    public void setOwner(Entity entity) { this.owner = EntityReference.of(entity); }
    public boolean ownedBy(Entity entity) { return owner != null && owner.matches(entity); }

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

    @Override public void tick() {
        super.tick();
        if (!noPhysics || getDeltaMovement().lengthSqr() > 0) setPos(position().add(getDeltaMovement()));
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
