// Stand-in for Minecraft's ExperienceOrb: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Experience lying in the world; a player touching it receives the points. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() { return value; }
    /**
     * Unlike Minecraft, no pickup delay or mending repair applies: all points go to the player at
     * once.
     */
    @Override public void playerTouch(Player player) {
        if (level().isClientSide() || isRemoved()) return;
        player.giveExperiencePoints(value);
        discard();
    }
    @Override protected void addAdditionalSaveData(ValueOutput out) { out.putInt("Value", value); }
    @Override protected void readAdditionalSaveData(ValueInput in) { value = in.getIntOr("Value", 0); }
}
