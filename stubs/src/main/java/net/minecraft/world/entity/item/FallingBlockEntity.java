// Stand-in for Minecraft's FallingBlockEntity: only what this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A falling block: its state and settings are kept and saved; it does not fall (no physics). */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    private boolean cancelDrop;
    private boolean hurtEntities;
    private int fallDamageMax = 40;
    private float fallDamagePerDistance;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    public BlockState getBlockState() { return blockState; }
    public void setHurtsEntities(float damagePerDistance, int max) {
        this.hurtEntities = true;
        this.fallDamagePerDistance = damagePerDistance;
        this.fallDamageMax = max;
    }
    public void disableDrop() { this.cancelDrop = true; }

    @Override public void tick() {
        super.tick();
        time++;
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        // No block entity data is saved with the state here, unlike Minecraft's TileEntityData
        // entry.
        out.store("BlockState", BlockState.CODEC, blockState);
        out.putInt("Time", time);
        out.putBoolean("DropItem", dropItem);
        out.putBoolean("HurtEntities", hurtEntities);
        out.putFloat("FallHurtAmount", fallDamagePerDistance);
        out.putInt("FallHurtMax", fallDamageMax);
        out.putBoolean("CancelDrop", cancelDrop);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        blockState = in.read("BlockState", BlockState.CODEC).orElse(Blocks.SAND.defaultBlockState());
        time = in.getIntOr("Time", 0);
        dropItem = in.getBooleanOr("DropItem", true);
        // Defaults to false for any block here; Minecraft turns it on for an anvil saved without
        // this key.
        hurtEntities = in.getBooleanOr("HurtEntities", false);
        fallDamagePerDistance = in.getFloatOr("FallHurtAmount", 0.0F);
        fallDamageMax = in.getIntOr("FallHurtMax", 40);
        cancelDrop = in.getBooleanOr("CancelDrop", false);
    }
}
