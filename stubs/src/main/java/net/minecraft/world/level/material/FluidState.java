// Stand-in for Minecraft's FluidState: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return !isEmpty() && type.isSource(this); }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
    public boolean is(Holder<Fluid> fluid) { return fluid.value() == type; }
    /** The block a fluid stands as: water's block for water, air otherwise. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        return type == Fluids.WATER || type == Fluids.FLOWING_WATER ? net.minecraft.world.level.block.Blocks.WATER.defaultBlockState()
                : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
    /** Which way the fluid flows here; still (fluids are not simulated). */
    public net.minecraft.world.phys.Vec3 getFlow(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return net.minecraft.world.phys.Vec3.ZERO; }
    public int getAmount() { return isEmpty() ? 0 : 8; }
    public float getOwnHeight() { return getAmount() / 9.0F; }
    @Override public String toString() { return "FluidState{" + type + "}"; }
}
