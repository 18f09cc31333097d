// Stand-in for Minecraft's Interaction: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An invisible box that remembers the last player to attack it and the last to use it. */
public class Interaction extends Entity {
    private float width = 1.0F;
    private float height = 1.0F;
    private boolean response;
    private Entity lastAttacker;
    private Entity lastInteraction;

    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public void setWidth(float width) { this.width = width; refreshDimensions(); }
    public void setHeight(float height) { this.height = height; refreshDimensions(); }
    public boolean getResponse() { return response; }
    public void setResponse(boolean response) { this.response = response; }
    public LivingEntity getLastAttacker() { return lastAttacker instanceof LivingEntity l ? l : null; }
    public LivingEntity getTarget() { return lastInteraction instanceof LivingEntity l ? l : null; }

    @Override public EntityDimensions getDimensions(Pose pose) { return EntityDimensions.scalable(width, height); }
    @Override public boolean isPickable() { return true; }
    @Override public boolean skipAttackInteraction(Entity attacker) {
        if (attacker instanceof Player) lastAttacker = attacker;
        return true;
    }
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        lastInteraction = player;
        return response ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /**
     * Unlike Minecraft, the last attack and interaction are not saved, so both are lost when the
     * entity reloads.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        out.putFloat("width", width);
        out.putFloat("height", height);
        out.putBoolean("response", response);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        width = in.getFloatOr("width", 1.0F);
        height = in.getFloatOr("height", 1.0F);
        response = in.getBooleanOr("response", false);
        refreshDimensions();
    }
}
