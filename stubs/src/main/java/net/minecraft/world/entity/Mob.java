// Stand-in for Minecraft's Mob: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected PathNavigation navigation;
    private final Brain<?> brain = new Brain<>();
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private boolean leftHanded;
    private EntitySpawnReason spawnReason;
    private DropChances dropChances = DropChances.DEFAULT;
    private Entity leashHolder;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.navigation = createNavigation(level);
        // Goals are registered on every side here, while Minecraft's Mob registers them only when
        // the level is not client-side.
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() { }
    protected PathNavigation createNavigation(Level level) { return new PathNavigation(this, level); }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public Brain<?> getBrain() { return brain; }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = LivingHooks.onChangeTarget(this, this.target, target); }
    public boolean canAttack(LivingEntity target) { return target != this && target.canBeSeenAsEnemy(); }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) { return canPickUpLoot; }
    public boolean isLeftHanded() { return leftHanded; }
    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }
    @Override public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public EntitySpawnReason getSpawnType() { return spawnReason; }
    public void setSpawnType(EntitySpawnReason reason) { this.spawnReason = reason; }

    public DropChances getDropChances() { return dropChances; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances = dropChances.withEquipmentChance(slot, chance); }
    protected boolean canDispenserEquipIntoSlot(EquipmentSlot slot) { return true; }
    protected boolean canShearEquipment(Player player) { return false; }

    public Entity getLeashHolder() { return leashHolder; }
    public boolean isLeashed() { return leashHolder != null; }
    /**
     * The broadcast flag is ignored here; Minecraft sends a leash link packet to clients when it
     * is true.
     */
    public void setLeashedTo(Entity holder, boolean broadcast) { this.leashHolder = holder; }
    public void dropLeash() { this.leashHolder = null; }
    public boolean canBeLeashed() { return false; }

    public void setZza(float zza) { this.zza = zza; }
    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setYya(float yya) { this.yya = yya; }
    public void stopInPlace() {
        getNavigation().stop();
        setXxa(0.0F); setYya(0.0F); setZza(0.0F);
        setSpeed(0.0F);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Only the alive check runs before mobInteract here; Minecraft's Mob handles leads and spawn
     * eggs first.
     */
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /**
     * Gives xpReward as is, unlike Minecraft, which adds a random bonus for equipment the mob
     * carries when xpReward is above zero.
     */
    @Override public int getExperienceReward(ServerLevel level, Entity killer) { return xpReward; }
    protected SoundEvent getAmbientSound() { return null; }
    protected void customServerAiStep(ServerLevel level) { }

    public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, EntitySpawnReason reason, ConversionParams.AfterConversion<T> after) {
        if (isRemoved() || !(level() instanceof ServerLevel server)) return null;
        T converted = type.create(server, reason);
        if (converted == null) return null;
        converted.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        converted.setNoAi(isNoAi());
        if (hasCustomName()) { converted.setCustomName(getCustomName()); converted.setCustomNameVisible(isCustomNameVisible()); }
        if (isPersistenceRequired()) converted.setPersistenceRequired();
        converted.setInvulnerable(isInvulnerable());
        if (params.keepEquipment()) for (EquipmentSlot slot : EquipmentSlot.values()) converted.setItemSlot(slot, getItemBySlot(slot).copy());
        if (params.preserveCanPickUpLoot()) converted.setCanPickUpLoot(canPickUpLoot());
        after.finalizeConversion(converted);
        server.addFreshEntity(converted);
        LivingHooks.onConverted(this, converted);
        discard();
        return converted;
    }
    public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, ConversionParams.AfterConversion<T> after) {
        return convertTo(type, params, EntitySpawnReason.CONVERSION, after);
    }

    @Override public void tick() {
        super.tick();
        // AI runs straight from tick here, with no move or jump control step; in Minecraft,
        // serverAiStep also ticks those.
        if (!isNoAi() && level() instanceof ServerLevel server && isAlive()) {
            targetSelector.tick();
            goalSelector.tick();
            navigation.tick();
            customServerAiStep(server);
            lookControl.tick();
        }
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Drop chances and the leash holder are not saved here, though Minecraft's Mob saves both.
        out.putBoolean("CanPickUpLoot", canPickUpLoot);
        out.putBoolean("PersistenceRequired", persistenceRequired);
        out.putBoolean("LeftHanded", leftHanded);
        if (noAi) out.putBoolean("NoAI", true);
        if (spawnReason != null) out.putString("spawn_type", spawnReason.name());
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        canPickUpLoot = in.getBooleanOr("CanPickUpLoot", false);
        persistenceRequired = in.getBooleanOr("PersistenceRequired", false);
        leftHanded = in.getBooleanOr("LeftHanded", false);
        noAi = in.getBooleanOr("NoAI", false);
        spawnReason = in.getString("spawn_type").map(EntitySpawnReason::valueOf).orElse(spawnReason);
    }
}
