// Stand-in for Minecraft's ArmorStand: only what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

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
