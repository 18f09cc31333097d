// Stand-in for Minecraft's Entity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    private boolean onGround;
    private float walked;
    private RemovalReason removalReason;
    private boolean addedToLevel;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private CompoundTag persistentData = new CompoundTag();
    private final Set<String> tags = new HashSet<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean invisible;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean permanentlyInvulnerable;
    private boolean glowingTag;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    public int tickCount;
    public int invulnerableTime;
    public boolean noPhysics;
    public double fallDistance;
    public boolean syncVelocity;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    protected boolean wasInLava;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type != null ? type.getDimensions() : EntityDimensions.scalable(0.6F, 1.8F);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    // ----- type, identity, level -----
    public EntityType<?> getType() { return type; }
    public Holder<EntityType<?>> typeHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    /**
     * A new DamageSources is made on every call; the game returns the level's shared one.
     */
    public DamageSources damageSources() { return new DamageSources(registryAccess()); }
    public RandomSource getRandom() { return random; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public String getScoreboardName() { return getStringUUID(); }
    public SynchedEntityData getEntityData() { return entityData; }
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    public boolean isAddedToLevel() { return addedToLevel; }
    public void setAddedToLevel(boolean added) { this.addedToLevel = added; }
    public boolean isSpectator() { return false; }
    public boolean isAlliedTo(Entity other) {
        if (other == null) return false;
        PlayerTeam team = getTeam();
        return team != null && team == other.getTeam();
    }
    public PlayerTeam getTeam() { return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName()); }

    // ----- position, rotation, motion -----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public int getBlockX() { return (int) Math.floor(position.x); }
    public int getBlockY() { return (int) Math.floor(position.y); }
    public int getBlockZ() { return (int) Math.floor(position.z); }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }
    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox(position);
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    /**
     * This rebuilds the bounding box too; the game's setPosRaw leaves the box alone, and only
     * setPos refreshes it.
     */
    public void setPosRaw(double x, double y, double z) { setPos(x, y, z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        // Only the old position is reset; the game's snapTo also copies the rotation into yRotO
        // and xRotO.
        this.xo = x; this.yo = y; this.zo = z;
    }
    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z); }
    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void snapTo(BlockPos pos, float yRot, float xRot) { snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { snapTo(pos); }
    /**
     * The game does this only on a server level and moves passengers along; here any level is used
     * and passengers keep their place.
     */
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z); }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        if (level != this.level) changeLevel(level);
        snapTo(nx, ny, nz, ny2, nx2);
        setYHeadRot(ny2);
        return true;
    }
    /**
     * Sends this entity where the transition says (the same object moves; passengers are left behind);
     * a change of level goes through EntityTravelToDimensionEvent. Null when refused.
     */
    public Entity teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        if (isRemoved() || target == null) return null;
        // The game moves to another level by making a new entity there, removing this one and
        // returning the copy; here this very object moves.
        if (target != level && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, target.dimension())).isCanceled()) return null;
        ejectPassengers();
        stopRiding();
        Vec3 to = transition.position();
        teleportTo(target, to.x, to.y, to.z, transition.relatives(), transition.yRot(), transition.xRot(), true);
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }
    /** Moves this entity into another level: out of the old level's entity list, into the new one's. */
    protected void changeLevel(ServerLevel target) {
        Level old = this.level;
        if (old != null) old.removeEntityFromList(this);
        this.level = target;
        target.addFreshEntity(this);
    }
    /** Moves by delta; each whole block walked on the ground is a step that the level hears. */
    public void move(MoverType type, Vec3 delta) {
        // No collision: the whole delta is applied, the mover type is ignored, and onGround and
        // the collision flags stay unchanged, unlike the game.
        setPos(position.add(delta));
        float before = walked;
        walked += (float) delta.horizontalDistance();
        if (onGround && level != null && (int) walked > (int) before) level.gameEvent(this, net.minecraft.world.level.gameevent.GameEvent.STEP, position);
    }
    public float getYRot() { return yRot; }
    /**
     * A non-finite angle becomes 0 here and in setXRot; the game keeps the old angle instead.
     */
    public void setYRot(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : 0; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = Float.isFinite(xRot) ? Math.clamp(xRot % 360.0F, -90.0F, 90.0F) : 0; }
    /**
     * This returns the body yaw; the game's base Entity returns 0 and ignores setYHeadRot.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float yHeadRot) { }
    public void setYBodyRot(float yBodyRot) { }
    /**
     * The partial tick is ignored here and in getViewXRot, getViewVector and getEyePosition; the
     * game interpolates from the previous tick's values.
     */
    public float getViewYRot(float partial) { return getYRot(); }
    public float getViewXRot(float partial) { return getXRot(); }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partial) { return getLookAngle(); }
    public Vec3 getForward() { return getLookAngle(); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double f = Math.toRadians(xRot);
        double g = Math.toRadians(-yRot);
        double cosG = Math.cos(g), sinG = Math.sin(g), cosF = Math.cos(f), sinF = Math.sin(f);
        return new Vec3(sinG * cosF, -sinF, cosG * cosF);
    }
    /** Turns to face the point from the given anchor (eyes or feet). */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        // Not wrapped: atan2 gives -180 to 180, so the yaw lands between -270 and 90, where the
        // game wraps it into -180 to 180.
        setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partial) { return getEyePosition(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 add) { this.deltaMovement = deltaMovement.add(add); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }
    public void push(Vec3 v) { addDeltaMovement(v); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { this.fallDistance = 0; }
    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    // ----- size -----
    public EntityDimensions getDimensions(Pose pose) { return type != null ? type.getDimensions() : dimensions; }
    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox(Vec3 at) { return dimensions.makeBoundingBox(at); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    /** The size for the pose, as NeoForge's EntityEvent.Size leaves it, and the box around the entity. */
    public void refreshDimensions() {
        this.dimensions = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityEvent.Size(
                this, getPose(), dimensions, getDimensions(getPose()))).getNewSize();
        this.bb = makeBoundingBox(position);
    }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        if (this.pose == pose) return;
        this.pose = pose;
        refreshDimensions();
    }
    public boolean hasPose(Pose pose) { return this.pose == pose; }

    // ----- lifecycle -----
    public void tick() { baseTick(); }
    public void baseTick() {
        tickCount++;
        // Standing on a block that is not air counts as on the ground.
        if (level != null) onGround = !level.getBlockState(getOnPos()).isAir();
        updateFluidInteraction();
        xo = getX(); yo = getY(); zo = getZ();
        xRotO = getXRot(); yRotO = getYRot();
        // Fire only counts down here; the game's base tick also hurts a burning entity once a
        // second.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
    }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        for (Entity passenger : new ArrayList<>(passengers)) passenger.stopRiding();
        onRemovedFromLevel();
    }
    public void onRemovedFromLevel() { }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    public void unsetRemoved() { this.removalReason = null; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean isInvulnerableToBase(DamageSource source) {
        // Fire-immune types are not spared fire damage here, fall-immune types are not spared
        // falls, and creative players get no bypass, unlike the game's check.
        return isRemoved() || (invulnerable || permanentlyInvulnerable) && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    public boolean isPickable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        igniteForSeconds(8.0F);
        hurtServer(level, damageSources().lightningBolt(), lightning.getDamage());
    }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return interact(player, hand); }
    public void sendSystemMessage(Component message) { }
    public void playerTouch(Player player) { }
    public SlotAccess getSlot(int slot) { return SlotAccess.NULL; }
    public boolean mayInteract(ServerLevel level, BlockPos pos) { return true; }
    /** Drops the stack as an item entity at this entity's feet and adds it to the level. */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return null;
        var item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        // Only the water tag can be true here; the game tracks every fluid tag at the eyes.
        return fluid == net.minecraft.tags.FluidTags.WATER && isUnderWater();
    }
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) { return false; }
    /** True when an attack by the given entity is taken over by this entity (no damage dealt). */
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public boolean isPermanentlyInvulnerable() { return permanentlyInvulnerable; }
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.permanentlyInvulnerable = invulnerable; }

    // ----- names -----
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type != null ? type.getDescription() : Component.literal("entity"); }
    /**
     * This gives the bare name; the game also applies team formatting and a hover event.
     */
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    // ----- flags -----
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * There is no team rule here; the game also lets teammates see invisible allies when their
     * team allows it.
     */
    public boolean isInvisibleTo(Player player) { return invisible && !player.isSpectator(); }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setInvulnerableTime(int ticks) { this.invulnerableTime = ticks; }
    public boolean hasGlowingTag() { return glowingTag; }
    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isUnderWater() { return wasEyeInWater; }
    /**
     * Water only; the game also counts rain and bubble columns.
     */
    public boolean isInWaterOrRain() { return wasTouchingWater; }
    public boolean isInLava() { return wasInLava; }
    /** Whether water or lava is at the entity's block (and eye block for being under water). */
    protected boolean updateFluidInteraction() {
        if (level == null) return false;
        var feet = level.getFluidState(blockPosition());
        var eyes = level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ()));
        wasTouchingWater = isWater(feet);
        wasEyeInWater = isWater(eyes);
        wasInLava = feet.is(net.minecraft.world.level.material.Fluids.LAVA) || feet.is(net.minecraft.world.level.material.Fluids.FLOWING_LAVA);
        if (wasTouchingWater) { clearFire(); resetFallDistance(); }
        return wasTouchingWater;
    }
    private static boolean isWater(net.minecraft.world.level.material.FluidState state) {
        return state.is(net.minecraft.world.level.material.Fluids.WATER) || state.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER);
    }
    /** Flushes synced data before it would be sent; nothing is sent here. */
    public void updateDataBeforeSync() { }
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }
    public void igniteForSeconds(float seconds) { igniteForTicks((int) (seconds * 20)); }
    /**
     * The game's igniteForTicks also clears freezing; here ticksFrozen is untouched.
     */
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }
    public int getTicksRequiredToFreeze() { return 140; }
    public boolean isFullyFrozen() { return ticksFrozen >= getTicksRequiredToFreeze(); }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    // ----- riding -----
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public Stream<Entity> getSelfAndPassengers() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && vehicle.getRootVehicle() == other.getRootVehicle(); }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false, true); }
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        // There are no capacity or canRide checks, so any vehicle takes any number of passengers,
        // unlike the game.
        if (vehicle == this || vehicle == null || vehicle.getRootVehicle() == this || this.vehicle == vehicle) return false;
        if (!force && (vehicle.isRemoved() || vehicle.level() != level)) return false;
        if (sendEvent && !LivingHooks.onMount(this, vehicle, true)) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null && (vehicle.isRemoved() || LivingHooks.onMount(this, vehicle, false))) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }
    public void ejectPassengers() { for (Entity p : new ArrayList<>(passengers)) p.stopRiding(); }
    public void positionRider(Entity passenger) {
        if (!hasPassenger(passenger)) return;
        passenger.setPos(getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(this)));
    }
    public Vec3 getPassengerRidingPosition(Entity passenger) { return position().add(0, getBbHeight(), 0); }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    // ----- tags, persistent data, attachments -----
    public CompoundTag getPersistentData() { return persistentData; }
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> ((AttachmentType<T>) t).createDefault(this));
    }
    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, value); }
    public <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }
    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }
    public <T> boolean hasData(Supplier<AttachmentType<T>> type) { return hasData(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }
    public <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getExistingData(AttachmentType<T> type) { return Optional.ofNullable((T) attachments.get(type)); }
    public <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) { return getExistingData(type.get()); }
    /** Every attachment this entity holds, keyed by type. */
    public Map<AttachmentType<?>, Object> attachments() { return attachments; }

    // ----- saving -----
    public boolean save(ValueOutput out) {
        if (isPassenger() || type == null || !type.canSerialize()) return false;
        out.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(out);
        return true;
    }
    /**
     * The layout differs from the game's: position, motion and rotation are separate keys rather
     * than lists, the UUID is a string rather than an int array, and the custom name is plain
     * text, so its styling is lost.
     */
    public void saveWithoutId(ValueOutput out) {
        out.putDouble("PosX", getX());
        out.putDouble("PosY", getY());
        out.putDouble("PosZ", getZ());
        out.putDouble("MotionX", deltaMovement.x);
        out.putDouble("MotionY", deltaMovement.y);
        out.putDouble("MotionZ", deltaMovement.z);
        out.putFloat("Yaw", yRot);
        out.putFloat("Pitch", xRot);
        out.putDouble("fall_distance", fallDistance);
        out.putInt("Fire", remainingFireTicks);
        out.putInt("Air", airSupply);
        out.putBoolean("OnGround", onGround);
        out.putBoolean("Invulnerable", invulnerable);
        out.putString("UUID", uuid.toString());
        if (customName != null) out.putString("CustomName", customName.getString());
        if (customNameVisible) out.putBoolean("CustomNameVisible", true);
        if (silent) out.putBoolean("Silent", true);
        if (noGravity) out.putBoolean("NoGravity", true);
        if (glowingTag) out.putBoolean("Glowing", true);
        if (invisible) out.putBoolean("Invisible", true);
        if (ticksFrozen > 0) out.putInt("TicksFrozen", ticksFrozen);
        // Unlike the game's list of strings, the tags go into one newline-joined string; a tag
        // holding a newline comes back split in two on load.
        if (!tags.isEmpty()) out.putString("Tags", String.join("\n", tags));
        if (!persistentData.isEmpty()) out.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        saveAttachments(out);
        addAdditionalSaveData(out);
    }
    public void load(ValueInput in) {
        setPos(in.getDoubleOr("PosX", getX()), in.getDoubleOr("PosY", getY()), in.getDoubleOr("PosZ", getZ()));
        setDeltaMovement(in.getDoubleOr("MotionX", 0), in.getDoubleOr("MotionY", 0), in.getDoubleOr("MotionZ", 0));
        setYRot(in.getFloatOr("Yaw", 0));
        setXRot(in.getFloatOr("Pitch", 0));
        xo = getX(); yo = getY(); zo = getZ();
        fallDistance = in.getDoubleOr("fall_distance", 0);
        remainingFireTicks = in.getIntOr("Fire", 0);
        airSupply = in.getIntOr("Air", getMaxAirSupply());
        onGround = in.getBooleanOr("OnGround", false);
        invulnerable = in.getBooleanOr("Invulnerable", false);
        in.getString("UUID").ifPresent(s -> this.uuid = UUID.fromString(s));
        customName = in.getString("CustomName").map(s -> (Component) Component.literal(s)).orElse(null);
        customNameVisible = in.getBooleanOr("CustomNameVisible", false);
        silent = in.getBooleanOr("Silent", false);
        noGravity = in.getBooleanOr("NoGravity", false);
        glowingTag = in.getBooleanOr("Glowing", false);
        invisible = in.getBooleanOr("Invisible", false);
        ticksFrozen = in.getIntOr("TicksFrozen", 0);
        tags.clear();
        in.getString("Tags").ifPresent(s -> { for (String t : s.split("\n")) if (!t.isEmpty()) tags.add(t); });
        persistentData = in.read("NeoForgeData", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        loadAttachments(in);
        readAdditionalSaveData(in);
    }
    /** The attachments whose type has a serializer, under "neoforge:attachments" keyed by the type's registry name. */
    @SuppressWarnings("unchecked")
    protected void saveAttachments(ValueOutput out) {
        if (attachments.isEmpty()) return;
        ValueOutput child = out.child("neoforge:attachments");
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            Identifier key = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (type.isSerializable() && key != null) child.store(key.toString(), type.serializer().codec(), e.getValue());
        }
    }
    protected void loadAttachments(ValueInput in) {
        in.child("neoforge:attachments").ifPresent(child -> {
            for (var ref : NeoForgeRegistries.ATTACHMENT_TYPES.listElements().toList()) {
                AttachmentType<?> type = ref.value();
                if (!type.isSerializable()) continue;
                child.read(ref.key().identifier().toString(), type.serializer().codec()).ifPresent(v -> attachments.put(type, v));
            }
        });
    }
    protected void readAdditionalSaveData(ValueInput in) { }
    protected void addAdditionalSaveData(ValueOutput out) { }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }
}
