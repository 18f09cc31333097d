// Stand-in for Minecraft's Fluid: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/** A fluid kind; its single state is kept as its default state (levels are not simulated). */
public class Fluid {
    private final FluidState defaultState;
    private final boolean source;

    public Fluid() { this(false); }
    Fluid(boolean source) { this.source = source; this.defaultState = new FluidState(this); }

    public FluidState defaultFluidState() { return defaultState; }
    public boolean isSource(FluidState state) { return source; }
    public boolean isSame(Fluid other) { return other == this; }
    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }
    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }

    @Override public String toString() {
        return BuiltInRegistries.FLUID.getResourceKey(this).map(k -> k.identifier().toString()).orElse("unregistered_fluid");
    }
}
