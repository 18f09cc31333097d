// Stand-in for Minecraft's WorldClocks: only what this mod calls.
package net.minecraft.world.clock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD = ResourceKey.create(Registries.WORLD_CLOCK, Identifier.withDefaultNamespace("overworld"));
    public static final WorldClock OVERWORLD_CLOCK = Registry.register(BuiltInRegistries.registry(Registries.WORLD_CLOCK), OVERWORLD, new WorldClock(24000L));

    private WorldClocks() {}
}
