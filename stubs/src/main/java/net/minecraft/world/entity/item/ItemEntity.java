// Stand-in for Minecraft's ItemEntity: only what this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

/** A dropped stack (it stays where it is: no physics); a player touching it takes what fits once the pickup delay is over. */
public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private EntityReference<Entity> thrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setYRot(random.nextFloat() * 360.0F);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, 0.0, 0.2, 0.0);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public Entity getOwner() { return thrower == null ? null : thrower.getEntity(level(), Entity.class); }
    public void setThrower(Entity entity) { this.thrower = EntityReference.of(entity); }
    public void setTarget(UUID target) { this.target = target; }
    public UUID getTarget() { return target; }
    public int getAge() { return age; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNeverPickUp() { pickupDelay = INFINITE_PICKUP_DELAY; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setExtendedLifetime() { age = -6000; }
    public void makeFakeItem() { setNeverPickUp(); age = 5999; }

    /**
     * Unlike Minecraft's tick, this one moves nothing (no gravity and no merging with nearby
     * stacks), and it despawns at a fixed age of 6000 rather than at the stack's NeoForge
     * lifespan.
     */
    @Override public void tick() {
        if (item.isEmpty()) { discard(); return; }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != -32768) age++;
        if (!level().isClientSide() && age >= 6000) discard();
    }

    @Override public void playerTouch(Player player) {
        if (level().isClientSide() || hasPickUpDelay() || target != null && !target.equals(player.getUUID())) return;
        var pre = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this));
        if (pre.canPickup().isFalse()) return;
        ItemStack original = item.copy();
        int before = item.getCount();
        // Minecraft also calls player.take and awards the pickup statistic here; this stub does
        // neither.
        if (player.getInventory().add(item) || item.getCount() < before) {
            NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
            if (item.isEmpty()) discard();
        }
    }

    @Override public boolean isAttackable() { return false; }

    /**
     * No Health value is saved or read, unlike Minecraft's ItemEntity.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        out.putInt("Age", age);
        out.putInt("PickupDelay", pickupDelay);
        if (thrower != null) out.putString("Thrower", thrower.getUUID().toString());
        if (target != null) out.putString("Owner", target.toString());
        if (!item.isEmpty()) out.store("Item", ItemStack.CODEC, item);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        age = in.getIntOr("Age", 0);
        pickupDelay = in.getIntOr("PickupDelay", 0);
        thrower = in.getString("Thrower").map(s -> new EntityReference<Entity>(UUID.fromString(s))).orElse(null);
        target = in.getString("Owner").map(UUID::fromString).orElse(null);
        setItem(in.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        if (item.isEmpty()) discard();
    }
}
