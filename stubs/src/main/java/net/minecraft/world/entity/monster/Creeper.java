// Stand-in for Minecraft's Creeper: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    private boolean powered;
    private boolean ignited;
    private int maxSwell = 30;
    private int explosionRadius = 3;

    public static AttributeSupplier.Builder createAttributes() { return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25); }
    public boolean isPowered() { return powered; }
    public boolean isIgnited() { return ignited; }
    /**
     * Only sets the flag: unlike in Minecraft, no fuse counts down and the creeper never explodes.
     */
    public void ignite() { ignited = true; }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("powered", powered);
        out.putInt("Fuse", maxSwell);
        out.putInt("ExplosionRadius", explosionRadius);
        out.putBoolean("ignited", ignited);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        powered = in.getBooleanOr("powered", false);
        maxSwell = in.getIntOr("Fuse", 30);
        explosionRadius = in.getIntOr("ExplosionRadius", 3);
        ignited = in.getBooleanOr("ignited", false);
    }
}
