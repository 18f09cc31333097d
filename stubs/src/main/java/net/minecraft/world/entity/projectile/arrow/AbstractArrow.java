// Stand-in for Minecraft's AbstractArrow: only what this mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) { return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal]; }
    }

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private int pierceLevel;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon = ItemStack.EMPTY;
    /**
     * Only a loaded save sets this here, because no tick lands the arrow, whereas Minecraft's
     * arrows stop and stick when they hit a block.
     */
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = weapon == null ? ItemStack.EMPTY : weapon.copy();
        setPos(x, y, z);
    }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItem, weapon);
        // pickup stays DISALLOWED here even when the owner is a player, whereas Minecraft's
        // constructor sets ALLOWED for a player owner.
        setOwner(owner);
    }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public boolean isCritArrow() { return critArrow; }
    public void setCritArrow(boolean crit) { this.critArrow = crit; }
    public int getPierceLevel() { return pierceLevel; }
    public void setPierceLevel(int level) { this.pierceLevel = level; }
    public boolean isNoPhysics() { return noPhysics; }
    public void setNoPhysics(boolean noPhysics) { this.noPhysics = noPhysics; }
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
    public ItemStack getWeaponItem() { return firedFromWeapon; }
    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }
    protected abstract ItemStack getDefaultPickupItem();
    public boolean isInGround() { return inGround; }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putInt("pickup", pickup.ordinal());
        out.putBoolean("crit", critArrow);
        out.putDouble("damage", baseDamage);
        out.putInt("PierceLevel", pierceLevel);
        out.putBoolean("inGround", inGround);
        if (!pickupItemStack.isEmpty()) out.store("item", ItemStack.CODEC, pickupItemStack);
        if (!firedFromWeapon.isEmpty()) out.store("weapon", ItemStack.CODEC, firedFromWeapon);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        pickup = Pickup.byOrdinal(in.getIntOr("pickup", 0));
        critArrow = in.getBooleanOr("crit", false);
        baseDamage = in.getDoubleOr("damage", 2.0);
        pierceLevel = in.getIntOr("PierceLevel", 0);
        inGround = in.getBooleanOr("inGround", false);
        pickupItemStack = in.read("item", ItemStack.CODEC).orElse(getDefaultPickupItem());
        firedFromWeapon = in.read("weapon", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
