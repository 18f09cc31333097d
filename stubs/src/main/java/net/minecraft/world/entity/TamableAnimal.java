// Stand-in for Minecraft's TamableAnimal: only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class TamableAnimal extends Animal {
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;
    private EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean isTame() { return tame; }
    /**
     * applyTameEffects is ignored here; in Minecraft a true value also applies the taming side
     * effects.
     */
    public void setTame(boolean tame, boolean applyTameEffects) { this.tame = tame; }
    public void tame(Player player) {
        setTame(true, true);
        setOwner(player);
    }
    public void setOwner(LivingEntity owner) { this.owner = EntityReference.of(owner); }
    public void setOwnerReference(EntityReference<LivingEntity> owner) { this.owner = owner; }
    public EntityReference<LivingEntity> getOwnerReference() { return owner; }
    public LivingEntity getOwner() { return owner == null ? null : owner.getEntity(level(), LivingEntity.class); }
    public boolean isOwnedBy(LivingEntity entity) { return owner != null && owner.matches(entity); }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean sit) { this.orderedToSit = sit; }
    public boolean isInSittingPose() { return inSittingPose; }
    public void setInSittingPose(boolean sitting) { this.inSittingPose = sitting; }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        if (owner != null) out.putString("Owner", owner.getUUID().toString());
        out.putBoolean("Sitting", orderedToSit);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        owner = in.getString("Owner").map(s -> new EntityReference<LivingEntity>(UUID.fromString(s))).orElse(null);
        tame = owner != null;
        // The sitting pose is not set from Sitting here, unlike Minecraft, which restores it to
        // match.
        orderedToSit = in.getBooleanOr("Sitting", false);
    }
}
