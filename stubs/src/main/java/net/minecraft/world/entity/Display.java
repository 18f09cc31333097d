// Stand-in for Minecraft's Display: only what this mod calls.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A display entity: its settings are kept and saved; nothing is drawn. */
public abstract class Display extends Entity {
    private int teleportDuration;
    private int transformationInterpolationDuration;
    private int startInterpolation;
    private float viewRange = 1.0F;
    private float shadowRadius;
    private float shadowStrength = 1.0F;
    private int glowColorOverride = -1;
    private Transformation transformation = Transformation.identity();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public int getTransformationInterpolationDuration() { return transformationInterpolationDuration; }
    public void setTransformationInterpolationDuration(int ticks) { this.transformationInterpolationDuration = ticks; }
    public void setTransformationInterpolationDelay(int ticks) { this.startInterpolation = ticks; }
    public int getTeleportDuration() { return teleportDuration; }
    public void setPosRotInterpolationDuration(int ticks) { this.teleportDuration = ticks; }
    public float getViewRange() { return viewRange; }
    public void setViewRange(float range) { this.viewRange = range; }
    public float getShadowRadius() { return shadowRadius; }
    public void setShadowRadius(float radius) { this.shadowRadius = radius; }
    public float getShadowStrength() { return shadowStrength; }
    public void setShadowStrength(float strength) { this.shadowStrength = strength; }
    public int getGlowColorOverride() { return glowColorOverride; }
    public void setGlowColorOverride(int color) { this.glowColorOverride = color; }
    private void setTransformation(Transformation transformation) { this.transformation = transformation; }

    /**
     * Unlike the game, the transformation, billboard, brightness and size are neither saved nor
     * read, so a reloaded display starts from the identity transformation.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        out.putInt("teleport_duration", teleportDuration);
        out.putInt("interpolation_duration", transformationInterpolationDuration);
        out.putInt("start_interpolation", startInterpolation);
        out.putFloat("view_range", viewRange);
        out.putFloat("shadow_radius", shadowRadius);
        out.putFloat("shadow_strength", shadowStrength);
        out.putInt("glow_color_override", glowColorOverride);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        teleportDuration = in.getIntOr("teleport_duration", 0);
        transformationInterpolationDuration = in.getIntOr("interpolation_duration", 0);
        startInterpolation = in.getIntOr("start_interpolation", 0);
        viewRange = in.getFloatOr("view_range", 1.0F);
        shadowRadius = in.getFloatOr("shadow_radius", 0.0F);
        shadowStrength = in.getFloatOr("shadow_strength", 1.0F);
        glowColorOverride = in.getIntOr("glow_color_override", -1);
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private String itemTransform = "none";

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }

        public ItemStack getItemStack() { return itemStack; }
        public void setItemStack(ItemStack stack) { this.itemStack = stack; }
        public ItemStack getItem() { return itemStack; }
        @Override public SlotAccess getSlot(int slot) { return slot == 0 ? SlotAccess.of(this::getItemStack, this::setItemStack) : super.getSlot(slot); }

        @Override protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            if (!itemStack.isEmpty()) out.store("item", ItemStack.CODEC, itemStack);
            out.putString("item_display", itemTransform);
        }
        @Override protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            itemStack = in.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
            itemTransform = in.getStringOr("item_display", "none");
        }
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState state) { this.blockState = state; }

        @Override protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            out.store("block_state", BlockState.CODEC, blockState);
        }
        @Override protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            blockState = in.read("block_state", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
        }
    }
}
