/*
 * Defines a physics-free entity registered as lotm:pyre_actor, which can be picked, attacked and
 * hit by projectiles. Its synced kind, 0 or 1, is saved under "Kind" and selects the item stack
 * Pyromancy.visual supplies for rendering. Damage is not applied here; any positive hit is passed
 * to Pyromancy.breakActor, whose result becomes the hurt result. register(bus) must be called so
 * TYPE is registered.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PyreActor extends Entity implements ItemSupplier {
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    public static final DeferredHolder<EntityType<?>, EntityType<PyreActor>> TYPE =
            TYPES.register("pyre_actor", () -> EntityType.Builder.of(PyreActor::new, MobCategory.MISC)
                    .sized(.65f, .6f).clientTrackingRange(8).updateInterval(1).noLootTable()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("lotm", "pyre_actor"))));
    /**
     * Synced so clients can pick the right visual item; it defaults to 0.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(
            PyreActor.class, EntityDataSerializers.INT);

    public PyreActor(EntityType<?> type, Level level) {
        // The unchecked cast relies on TYPE being the only type built with this constructor; the
        // persistent flag marks the entity for other code to recognise.
        super((EntityType<PyreActor>) type, level);
        noPhysics = true;
        getPersistentData().putBoolean("lotm_pyre_actor", true);
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        kind(input.getIntOr("Kind", 0));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Kind", kind());
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Zero or negative damage is ignored.
        return damage > 0 && Pyromancy.breakActor(this, source.getEntity());
    }

    /**
     * Clamps to 0 or 1, so 5 becomes 1 and -2 becomes 0, then refreshes the dimensions.
     */
    public void kind(int kind) {
        entityData.set(KIND, Math.clamp(kind, 0, 1));
        refreshDimensions();
    }

    public int kind() {
        return (int) entityData.get(KIND);
    }

    /**
     * Returns the same 0.65 by 0.8 box for every pose and kind; makeBoundingBox uses it as well.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.fixed(.65f, .8f);
    }

    @Override
    protected AABB makeBoundingBox(Vec3 at) {
        return getDimensions(Pose.STANDING).makeBoundingBox(at);
    }

    @Override
    public boolean canBeHitByProjectile() {
        return true;
    }

    @Override
    public ItemStack getItem() { return Pyromancy.visual(kind() == 1 ? "seed" : tickCount / 3 % 2 == 0 ? "crow_open" : "crow_fold"); }
}
