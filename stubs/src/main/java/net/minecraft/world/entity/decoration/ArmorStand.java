// Stand-in for Minecraft's ArmorStand: only what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ArmorStand extends LivingEntity {
    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityTypes.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public boolean isSmall() { return small; }
    public void setSmall(boolean small) { this.small = small; }
    public boolean showArms() { return showArms; }
    public void setShowArms(boolean showArms) { this.showArms = showArms; }
    public boolean showBasePlate() { return !noBasePlate; }
    public void setNoBasePlate(boolean noBasePlate) { this.noBasePlate = noBasePlate; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
    @Override public boolean isPickable() { return !marker; }
    @Override public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return super.interact(player, hand, location); }

    /** A hit breaks the stand rather than hurting it: a player's drops the stand and its equipment, any other its equipment. */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any hit that passes this check breaks the stand at once here; in Minecraft a player's
        // first survival hit only makes it wobble, a second quick hit breaks it, and fire burns it
        // down bit by bit.
        if (isRemoved() || isInvulnerableTo(level, source)) return false;
        if (source.getEntity() instanceof Player) brokenByPlayer(level, source);
        else brokenByAnything(level, source);
        remove(RemovalReason.KILLED);
        return true;
    }
    private void brokenByPlayer(ServerLevel level, DamageSource source) {
        // A creative-mode player's hit drops the stand item here too; in Minecraft a creative
        // break drops nothing.
        spawnAtLocation(level, new ItemStack(Items.ARMOR_STAND));
        brokenByAnything(level, source);
    }
    private void brokenByAnything(ServerLevel level, DamageSource source) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            spawnAtLocation(level, stack);
            setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    /**
     * Only these four flags are saved here; Minecraft also saves the pose, the disabled slots and
     * invisibility.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("Small", small);
        out.putBoolean("ShowArms", showArms);
        out.putBoolean("NoBasePlate", noBasePlate);
        out.putBoolean("Marker", marker);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        small = in.getBooleanOr("Small", false);
        showArms = in.getBooleanOr("ShowArms", false);
        noBasePlate = in.getBooleanOr("NoBasePlate", false);
        marker = in.getBooleanOr("Marker", false);
    }
}
