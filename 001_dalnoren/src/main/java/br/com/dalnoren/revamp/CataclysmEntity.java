/*
 * Defines a gravity-free, unpickable anchor entity registered as lotm:cataclysm. Its kind, age,
 * power and forming flag are synced to clients so they can draw the phenomenon. Server code places
 * it with configure and updates it through phase and forming. Each server tick it discards itself
 * once CataclysmArts stops tracking it or after 1200 ticks. The constants TORNADO through ROAR are
 * the values stored in KIND.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Weightless anchor for a visible phenomenon. */
public final class CataclysmEntity extends Interaction
{
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    /**
     * The type is tracked within 12 chunks and synced every 2 ticks. register must attach TYPES to
     * the mod bus before this holder resolves.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CataclysmEntity>> TYPE = TYPES.register("cataclysm", () ->
            EntityType.Builder.of(CataclysmEntity::new, MobCategory.MISC).sized(1f, 1f).clientTrackingRange(12).updateInterval(2).noLootTable()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lotm", "cataclysm"))));
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(CataclysmEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(CataclysmEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FORMING = SynchedEntityData.defineId(CataclysmEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> POWER = SynchedEntityData.defineId(CataclysmEntity.class, EntityDataSerializers.FLOAT);
    public static final int TORNADO = 0, WAVE = 1, QUAKE = 2, RAIN = 3, ROCK = 4, ROAR = 5;

    /**
     * Tags persistent data with lotm_cataclysm and turns off gravity on every instance, client or
     * server.
     */
    public CataclysmEntity(EntityType<?> type, Level level) { super(type, level); getPersistentData().putBoolean("lotm_cataclysm", true); setNoGravity(true); }
    public static void register(IEventBus bus) { TYPES.register(bus); }
    /**
     * Defaults hold until configure or phase overwrite them: kind TORNADO, age 0, power 1, not
     * forming.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(KIND, TORNADO); builder.define(AGE, 0); builder.define(POWER, 1f); builder.define(FORMING, false); }
    /**
     * Yaw faces along direction. For (1, 0, 0), atan2(1, 0) is 90 degrees, giving yaw -90.
     */
    public void configure(int kind, Vec3 at, Vec3 direction) { entityData.set(KIND, kind); setPos(at); setYRot((float) -Math.toDegrees(Math.atan2(direction.x, direction.z))); }
    public boolean forming() { return entityData.get(FORMING); }
    public void forming(boolean value) { entityData.set(FORMING, value); }
    public void phase(int age, float power) { entityData.set(AGE, age); entityData.set(POWER, power); }
    public int kind() { return entityData.get(KIND); }
    public int age() { return entityData.get(AGE); }
    public float power() { return entityData.get(POWER); }
    @Override public boolean isPickable() { return false; }
    @Override public boolean canBeHitByProjectile() { return false; }
    /**
     * The 1x1 anchor is much smaller than its visual, so the culling box is widened by kind: 32
     * blocks for RAIN, 27 for TORNADO, 14 otherwise.
     */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(kind() == RAIN ? 32 : kind() == TORNADO ? 27 : 14); }

    @Override public void tick()
    {
        super.tick();
        // Only the server discards. tickCount above 1200 caps the lifetime at 60 seconds at 20
        // ticks per second, even while still tracked.
        if (!level().isClientSide() && (!CataclysmArts.tracked(this) || tickCount > 1200)) discard();
    }
}
