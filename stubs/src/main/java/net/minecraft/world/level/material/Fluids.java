// Stand-in for Minecraft's Fluids: only what this mod calls.
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(false));
    public static final Fluid WATER = register("water", new Fluid(true));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(false));
    public static final Fluid LAVA = register("lava", new Fluid(true));

    static {
        // This stub fixes the water and lava tags when the class loads; in Minecraft, tag contents
        // come from loaded data packs.
        BuiltInRegistries.FLUID.bindTag(TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("water")),
                List.of(Identifier.withDefaultNamespace("water"), Identifier.withDefaultNamespace("flowing_water")));
        BuiltInRegistries.FLUID.bindTag(TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("lava")),
                List.of(Identifier.withDefaultNamespace("lava"), Identifier.withDefaultNamespace("flowing_lava")));
    }

    private Fluids() {}

    private static Fluid register(String name, Fluid fluid) { return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid); }
}
