// Stand-in for Minecraft's LivingEntity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    private float absorptionAmount;
    private boolean dead;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private Entity lastHurtMob;
    private int lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    private ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private BlockPos sleepingPos;
    private boolean fallFlying;
    private boolean experienceConsumed;
    protected boolean skipDropExperience;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float lastHurt;
    public float attackAnim;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int damageCooldownTime;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE)
                .add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH);
    }

    // ----- attributes -----
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    // ----- health -----
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    public void heal(float amount) {
        amount = LivingHooks.onHeal(this, amount);
        if (amount <= 0) return;
        float current = getHealth();
        if (current > 0.0F) setHealth(current + amount);
    }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.clamp(amount, 0.0F, Math.max(0.0F, getMaxAbsorption())); }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    public boolean isInvertedHealAndHarm() { return false; }
    public boolean isBaby() { return false; }

    // ----- damage and death -----
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return isInvulnerableToBase(source); }

    /** Damage: the events may change or cancel it; armor, resistance and absorption take their share; zero health kills. */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (!LivingHooks.onIncomingDamage(this, container)) return false;
        amount = container.getNewDamage();
        if (amount < 0) return false;
        // Minecraft tests the bypasses-cooldown damage tag here; this stub checks just these two
        // damage types.
        boolean cooldownBypass = source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
        if (invulnerableTime > 10 && !cooldownBypass) {
            if (amount <= lastHurt) return false;
            container.modifyReduction(DamageContainer.Reduction.INVULNERABILITY, lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = container.getPostAttackInvulnerabilityTicks();
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
        }
        if (attacker instanceof Player player) lastHurtByPlayer = player;
        // No shield blocking, knockback, hurt sound or damage broadcast happens in this stub,
        // unlike Minecraft; only the damage, the attacker records and death follow.
        actuallyHurt(level, source, container);
        this.lastDamageSource = source;
        this.lastDamageStamp = level().getGameTime();
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) { actuallyHurt(level, source, new DamageContainer(source, amount)); }

    protected void actuallyHurt(ServerLevel level, DamageSource source, DamageContainer container) {
        if (isInvulnerableTo(level, source)) return;
        float amount = container.getNewDamage();
        // Armor items lose no durability here, and protection enchantments reduce nothing, unlike
        // Minecraft.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = getArmorValue();
            float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float reduction = Math.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
            container.modifyReduction(DamageContainer.Reduction.ARMOR, amount * reduction / 25.0F);
        }
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE) && !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            float current = container.getNewDamage();
            container.modifyReduction(DamageContainer.Reduction.MOB_EFFECTS, current * Math.min(resistance.getAmplifier() + 1, 5) * 5 / 25.0F);
        }
        float absorbed = container.modifyReduction(DamageContainer.Reduction.ABSORPTION, Math.min(getAbsorptionAmount(), container.getNewDamage()));
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float damage = LivingHooks.onDamagePre(this, container);
        if (damage > 0) {
            float before = getHealth();
            setHealth(before - damage);
            damage = before - getHealth();
        } else {
            damage = 0;
        }
        LivingHooks.onDamagePost(this, container, damage);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (LivingHooks.onDeath(this, source)) return;
        dead = true;
        Entity killer = source.getEntity();
        if (level() instanceof ServerLevel serverLevel) {
            if (killer instanceof LivingEntity living) living.awardKillScore(this, source);
            dropAllDeathLoot(serverLevel, source);
        }
        setPose(Pose.DYING);
    }
    /** Drops go through LivingDropsEvent (the list starts with what dropEquipment spawned), then experience. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
        capturedDrops = drops;
        try {
            // Only what dropEquipment spawns is gathered; Minecraft also rolls the entity's loot
            // table and custom death drops.
            dropEquipment(level);
        } finally {
            capturedDrops = null;
        }
        boolean recentlyHit = lastHurtByPlayer != null;
        if (!LivingHooks.onDrops(this, source, drops, recentlyHit)) {
            for (var item : drops) level.addFreshEntity(item);
        }
        dropExperience(level, source.getEntity());
    }
    protected void dropExperience(ServerLevel level, Entity killer) {
        if (!skipDropExperience && lastHurtByPlayer != null && shouldDropExperience()) {
            int xp = LivingHooks.onExperienceDrop(this, lastHurtByPlayer, getExperienceReward(level, killer));
            // All points go into one orb here; Minecraft splits the reward across several orbs.
            if (xp > 0) { experienceConsumed = true; level.addFreshEntity(new ExperienceOrb(level, getX(), getY(), getZ(), xp)); }
        }
    }
    /** While death loot is gathered, spawnAtLocation adds to this list instead of the level. */
    private java.util.List<net.minecraft.world.entity.item.ItemEntity> capturedDrops;
    @Override public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (capturedDrops == null) return super.spawnAtLocation(level, stack);
        if (stack.isEmpty()) return null;
        var item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        capturedDrops.add(item);
        return item;
    }
    protected void dropEquipment(ServerLevel level) { }
    public void awardKillScore(Entity killed, DamageSource source) { }
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }
    @Override public void kill(ServerLevel level) { hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE); }
    public boolean isDead() { return dead; }
    public int getExperienceReward(ServerLevel level, Entity killer) { return 0; }
    public boolean shouldDropExperience() { return !isBaby(); }
    public boolean wasExperienceConsumed() { return experienceConsumed; }
    public void skipDropExperience() { this.skipDropExperience = true; }
    public void knockback(double strength, double x, double z) {
        var event = LivingHooks.onKnockback(this, (float) strength, x, z);
        if (event == null) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        double len = Math.sqrt(x * x + z * z);
        // A near-zero direction cancels the push here; Minecraft instead picks a small random
        // direction and still knocks the entity back.
        if (len < 1.0E-5) return;
        Vec3 push = new Vec3(x / len * strength, 0, z / len * strength);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2.0 - push.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - push.z);
    }
    public void knockback(double strength, double x, double z, DamageSource source, float unused) { knockback(strength, x, z); }
    /** Fall damage past the safe distance, times the multiplier, none for the fall-immune types; true when it hurt. */
    @Override public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        if (getType().is(net.minecraft.tags.EntityTypeTags.FALL_DAMAGE_IMMUNE)) return false;
        var event = LivingHooks.onFall(this, fallDistance, multiplier);
        if (event == null) return false;
        fallDistance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        int damage = (int) Math.ceil((fallDistance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        // No fall or landing sounds play in this stub, unlike Minecraft.
        if (damage <= 0 || !(level() instanceof ServerLevel server)) return false;
        return hurtServer(server, source, damage);
    }
    /**
     * Null here, where Minecraft gives the generic hurt sound; getDeathSound likewise gives null
     * instead of the generic death sound.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) { this.lastHurtByMob = mob; this.lastHurtByMobTimestamp = tickCount; }
    public Player getLastHurtByPlayer() { return lastHurtByPlayer; }
    /**
     * memoryTime is ignored, so the player is kept until replaced and counts as a recent hit at
     * any later death; Minecraft forgets it after that many ticks.
     */
    public void setLastHurtByPlayer(Player player, int memoryTime) { this.lastHurtByPlayer = player; }
    public Entity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity mob) { this.lastHurtMob = mob; this.lastHurtMobTimestamp = tickCount; }
    public DamageSource getLastDamageSource() { return getLastDamageSource(40); }
    /** The last damage taken within the given number of game ticks, or null. */
    public DamageSource getLastDamageSource(int withinTicks) {
        if (lastDamageSource != null && level().getGameTime() - lastDamageStamp > withinTicks) lastDamageSource = null;
        return lastDamageSource;
    }
    /**
     * A player is attackable on Peaceful difficulty here, unlike Minecraft, which refuses that
     * case.
     */
    public boolean canAttack(LivingEntity target) { return target != this && target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive() && !isSpectator(); }
    /** Within 128 blocks, and no block's collision shape between this entity's eyes and the other's. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level() || distanceToSqr(other) >= 128.0 * 128.0) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(getEyePosition(), other.getEyePosition(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    // ----- effects -----
    public Collection<MobEffectInstance> getActiveEffects() { return List.copyOf(activeEffects.values()); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!LivingHooks.onEffectApplicable(this, effect, canBeAffected(effect))) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect);
            LivingHooks.onEffectAdded(this, null, effect, source);
            return true;
        }
        MobEffectInstance before = new MobEffectInstance(old);
        if (old.update(effect)) {
            old.getEffect().value().addAttributeModifiers(this, old.getAmplifier());
            LivingHooks.onEffectAdded(this, before, old, source);
            return true;
        }
        return false;
    }
    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.put(effect.getEffect(), effect);
        if (old == null) onEffectAdded(effect);
        else effect.getEffect().value().addAttributeModifiers(this, effect.getAmplifier());
    }
    protected void onEffectAdded(MobEffectInstance effect) {
        effect.getEffect().value().addAttributeModifiers(this, effect.getAmplifier());
        effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
    }
    protected void onEffectsRemoved(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(this);
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        if (getAbsorptionAmount() > getMaxAbsorption()) setAbsorptionAmount(getMaxAbsorption());
    }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) {
        if (!LivingHooks.onEffectRemove(this, effect, activeEffects.get(effect))) return false;
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectsRemoved(removed);
        return true;
    }
    public boolean removeAllEffects() {
        boolean any = false;
        for (Holder<MobEffect> effect : List.copyOf(activeEffects.keySet())) any |= removeEffect(effect);
        return any;
    }
    /** Each effect's periodic action (server side), then its duration counts down; run-out effects leave. */
    protected void tickEffects() {
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) {
            if (activeEffects.get(effect.getEffect()) != effect) continue;
            MobEffect type = effect.getEffect().value();
            boolean keep = true;
            if (level() instanceof ServerLevel server && effect.getDuration() != 0
                    && type.shouldApplyEffectTickThisTick(effect.getDuration(), effect.getAmplifier())) {
                keep = type.applyEffectTick(server, this, effect.getAmplifier());
            }
            if (!keep || !effect.tickDown()) {
                LivingHooks.onEffectExpired(this, effect);
                if (activeEffects.remove(effect.getEffect(), effect)) onEffectsRemoved(effect);
            }
        }
    }

    // ----- equipment and items -----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getItemBySlot(EquipmentSlot.MAINHAND) : getItemBySlot(EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public boolean isHolding(Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }
    /**
     * No animation packet reaches watching clients here, unlike Minecraft's swing, and the
     * broadcast flags of the overloads are ignored.
     */
    public void swing(InteractionHand hand) { swinging = true; swingingArm = hand; }
    public void swing(InteractionHand hand, boolean broadcast) { swing(hand); }
    public void swing(InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation) { swing(hand); }
    public void swing(InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean broadcast) { swing(hand); }
    public float getSwingAnimation(float partial) { return attackAnim; }
    /**
     * Always the right arm here; in Minecraft each kind of entity supplies its own.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public ItemStack getItemHeldByArm(HumanoidArm arm) { return getMainArm() == arm ? getMainHandItem() : getOffhandItem(); }
    @Override public SlotAccess getSlot(int slot) {
        for (EquipmentSlot s : EquipmentSlot.values()) {
            int index = switch (s.getType()) {
                case HAND -> 98 + s.getIndex();
                case HUMANOID_ARMOR -> 100 + s.getIndex();
                case ANIMAL_ARMOR -> 105;
                case SADDLE -> 400;
            };
            if (index == slot) return SlotAccess.of(() -> getItemBySlot(s), stack -> setItemSlot(s, stack));
        }
        return super.getSlot(slot);
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedItemHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        int duration = LivingHooks.onUseItemStart(this, stack, hand, stack.getUseDuration(this));
        if (duration < 0) return;
        useItem = stack;
        usedItemHand = hand;
        useItemRemaining = duration;
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    /** Lets go of the item in use: LivingEntityUseItemEvent.Stop is posted with the use time left, then the item's releaseUsing runs. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            // The event's cancellation is ignored and releaseUsing always runs, unlike NeoForge,
            // where cancelling Stop skips it.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining));
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }
    /**
     * Never true here, unlike Minecraft, where an entity holding up a blocking item such as a
     * shield blocks.
     */
    public boolean isBlocking() { return false; }
    @Override public boolean isPickable() { return !isRemoved(); }

    // ----- sleeping, flying, rotation -----
    public boolean isSleeping() { return sleepingPos != null; }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public boolean startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        // The bed block is not marked occupied here, unlike Minecraft.
        sleepingPos = pos;
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
        return true;
    }
    public void stopSleeping() {
        // Unlike Minecraft, the entity stays where it lay and the bed is not freed.
        sleepingPos = null;
        setPose(Pose.STANDING);
    }
    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean flying) { this.fallFlying = flying; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { this.yBodyRot = rot; }
    public float getVisualRotationYInDegrees() { return yBodyRot; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    /**
     * The speed is dropped here; Minecraft stores it for the entity's movement.
     */
    public void setSpeed(float speed) { }

    // ----- size -----
    public EntityDimensions getDefaultDimensions(Pose pose) { return getType() != null ? getType().getDimensions() : EntityDimensions.scalable(0.6F, 1.8F); }
    @Override public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? EntityDimensions.fixed(0.2F, 0.2F) : getDefaultDimensions(pose).scale(getScale());
    }
    @Override public Vec3 getPassengerRidingPosition(Entity passenger) { return super.getPassengerRidingPosition(passenger); }

    // ----- ticking -----
    /** The entity's own tick: the base tick, then item use, then the AI step. */
    @Override public void tick() {
        super.tick();
        updatingUsingItem();
        aiStep();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }
    /** Per-tick state: effects count down, the hurt flash fades, and a dead entity goes after 20 ticks. */
    @Override public void baseTick() {
        // No drowning, suffocation or air handling runs here, unlike Minecraft's living base tick.
        super.baseTick();
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        if (hurtTime > 0) hurtTime--;
        if (health > getMaxHealth()) health = getMaxHealth();
        tickEffects();
    }
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        // Neither NeoForge's Tick event nor the item's per-tick use action runs here, unlike
        // Minecraft; only the countdown does.
        if (!ItemStack.isSameItem(getItemInHand(usedItemHand), useItem)) { stopUsingItem(); return; }
        // A use with no duration (0) is held until released: its time left goes below 0.
        if (--useItemRemaining == 0) completeUsingItem();
    }
    /** Finishes using the held item (eating, drinking...): the item's result replaces it in the hand. */
    protected void completeUsingItem() {
        if (useItem.isEmpty()) return;
        InteractionHand hand = usedItemHand;
        ItemStack used = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        result = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, used, hand, 0, result)).getResultStack();
        if (result != getItemInHand(hand)) setItemInHand(hand, result);
        stopUsingItem();
    }
    /** The entity moves by its motion (no collision). */
    public void aiStep() { move(MoverType.SELF, getDeltaMovement()); }

    // ----- saving -----
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putFloat("Health", health);
        out.putFloat("AbsorptionAmount", absorptionAmount);
        out.putInt("HurtTime", hurtTime);
        out.putInt("DeathTime", deathTime);
        if (!activeEffects.isEmpty()) out.store("active_effects", MobEffectInstance.CODEC.listOf(), List.copyOf(activeEffects.values()));
        // Only base values are saved, keyed by attribute name; Minecraft's save keeps a list that
        // also holds each attribute's modifiers.
        ValueOutput attrs = out.child("attributes");
        for (var instance : attributes.getSyncableAttributes()) {
            attrs.putDouble(instance.getAttribute().getRegisteredName(), instance.getBaseValue());
        }
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        in.child("attributes").ifPresent(attrs -> net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.listElements().forEach(ref -> {
            double base = attrs.getDoubleOr(ref.key().identifier().toString(), Double.NaN);
            if (!Double.isNaN(base)) attributes.getInstance(ref).setBaseValue(base);
        }));
        setHealth(in.getFloatOr("Health", getMaxHealth()));
        hurtTime = in.getIntOr("HurtTime", 0);
        deathTime = in.getIntOr("DeathTime", 0);
        activeEffects.clear();
        for (MobEffectInstance effect : in.read("active_effects", MobEffectInstance.CODEC.listOf()).orElse(List.of())) {
            activeEffects.put(effect.getEffect(), effect);
            effect.getEffect().value().addAttributeModifiers(this, effect.getAmplifier());
        }
        setAbsorptionAmount(in.getFloatOr("AbsorptionAmount", 0));
    }
}
