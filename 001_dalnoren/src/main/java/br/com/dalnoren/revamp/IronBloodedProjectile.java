/*
 * A projectile fired from the owner's eyes along their look at 2.8 blocks per tick, carrying a
 * one-count copy of the thrown item. On the first block or entity hit it becomes spent and stops
 * at the hit point. If the owner is still valid it calls IronBloodedKnight.impact, then gives the
 * item back as a dropped ItemEntity. Each server tick checks the owner and the flight first, and
 * any failure spends the projectile in place and recovers the item. Spent, epoch and age are
 * saved, so a reloaded spent projectile goes on trying to recover.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Impacts and recovers the actual thrown item exactly once. */
public final class IronBloodedProjectile extends ThrowableItemProjectile {
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    public static final DeferredHolder<EntityType<?>, EntityType<IronBloodedProjectile>> TYPE =
            TYPES.register("ironblood_armament", () ->
                    EntityType.Builder.<IronBloodedProjectile>of(IronBloodedProjectile::new, MobCategory.MISC)
                            .sized(.3F, .3F).clientTrackingRange(8)
                            .updateInterval(1).noLootTable()
                            .build(ResourceKey.create(Registries.ENTITY_TYPE,
                                    Identifier.fromNamespaceAndPath("lotm", "ironblood_armament"))));
    /**
     * spent latches after the first impact or the first failed check. epoch is the owner's epoch
     * at launch. age counts server ticks.
     */
    private boolean spent;
    private long epoch;
    private int age;

    public IronBloodedProjectile(EntityType<? extends IronBloodedProjectile> type, Level level) {
        super(type, level);
    }

    public IronBloodedProjectile(ServerPlayer p, ItemStack original) {
        this(TYPE.get(), p.level());
        setOwner(p);
        this.epoch = PlayerService.state(p).epoch();
        // Only one item travels, whatever the original stack's count.
        setItem(original.copyWithCount(1));
        setPos(p.getEyePosition().add(p.getLookAngle().scale(.6)));
        setDeltaMovement(p.getLookAngle().scale(2.8));
    }

    public static void register(IEventBus bus) { TYPES.register(bus); }

    /**
     * With AIR as the default, a projectile that never received an item reads as empty, and
     * recover simply discards it.
     */
    @Override protected Item getDefaultItem() { return Items.AIR; }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("IronSpent", spent); out.putLong("IronEpoch", epoch);
        out.putInt("IronAge", age);
    }

    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        spent = in.getBooleanOr("IronSpent", false); epoch = in.getLongOr("IronEpoch", -1);
        // When the fields are missing, the epoch defaults to -1 and age to 100, which leaves at
        // most one more valid tick.
        age = in.getIntOr("IronAge", 100);
    }

    @Override public void tick() {
        if (level().isClientSide()) { super.tick(); return; }
        // age is incremented before the check, so the projectile flies through age 100 and fails
        // at 101.
        age++;
        // A spent projectile retries recover every tick until the drop spawns.
        if (spent) { recover(); return; }
        boolean valid = getOwner() instanceof ServerPlayer p && p.isAlive() && p.level() == level()
                && IronBloodedAbilities.acquired(PlayerService.state(p))
                && PlayerService.state(p).epoch() == epoch && age <= 100
                && ArcaneGeometry.allowed(p, position(), position().add(getDeltaMovement()));
        // Failing any condition freezes the projectile where it is, before the super.tick movement
        // step.
        if (!valid) { spent = true; setDeltaMovement(Vec3.ZERO); recover(); return; }
        // The trail is drawn at the position before this tick's move.
        if (getOwner() instanceof ServerPlayer p) IronBloodedKnight.trail(p, position());
        super.tick();
    }

    @Override protected boolean canHitEntity(Entity e) {
        if (!super.canHitEntity(e) || !(getOwner() instanceof ServerPlayer p)) return false;
        // && binds tighter than ||, so the projectile hits a living enemy, or a fragment whose
        // resolved owner is an enemy.
        return e instanceof LivingEntity living && IronBloodedKnight.enemy(p, living)
                || e instanceof IronBloodedFragment fragment && fragment.owner() != null
                && IronBloodedKnight.enemy(p, fragment.owner());
    }

    @Override protected void onHitEntity(EntityHitResult hit) { impact(hit); }

    @Override protected void onHitBlock(BlockHitResult hit) { impact(hit); }

    private void impact(HitResult hit) {
        // The spent guard makes impact run once, even if an entity hit and a block hit arrive in
        // the same tick.
        if (level().isClientSide() || spent) return;
        spent = true; setPos(hit.getLocation()); setDeltaMovement(Vec3.ZERO);
        // The owner conditions are checked again here, because they may have changed since the
        // last tick's validation.
        if (getOwner() instanceof ServerPlayer p && p.isAlive() && p.level() == level()
                && PlayerService.state(p).epoch() == epoch
                && IronBloodedAbilities.acquired(PlayerService.state(p)))
            IronBloodedKnight.impact(p, hit);
        recover();
    }

    private void recover() {
        if (isRemoved()) return;
        // There is nothing to give back, so the projectile just disappears.
        if (getItem().isEmpty()) { discard(); return; }
        if (!(level() instanceof ServerLevel level)) return;
        setNoGravity(true); setDeltaMovement(Vec3.ZERO);
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(),
                getItem().copyWithCount(1));
        item.setDefaultPickUpDelay();
        if (getOwner() instanceof ServerPlayer p) item.setThrower(p);
        // The item is cleared and the projectile discarded only when the drop was actually added;
        // otherwise it stays spent and tries again next tick.
        if (level.addFreshEntity(item)) { setItem(ItemStack.EMPTY); discard(); }
    }

    boolean spent() { return spent; }
}
