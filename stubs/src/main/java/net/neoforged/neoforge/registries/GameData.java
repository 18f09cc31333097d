// Stand-in for NeoForge's GameData: the host's hook that posts a RegisterEvent for every registry on the mod bus.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

public final class GameData {
    private GameData() {
    }

    /** Posts one RegisterEvent per registry: components, sounds, effects, blocks, entity types and items first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void postRegisterEvents(IEventBus modBus) {
        NeoForgeRegistries.ATTACHMENT_TYPES.size();
        Set<ResourceKey<? extends Registry<?>>> order = new LinkedHashSet<>(List.<ResourceKey<? extends Registry<?>>>of(Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT,
                Registries.FLUID, Registries.MOB_EFFECT, Registries.ATTRIBUTE, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM));
        for (Registry<?> registry : new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList())) order.add((ResourceKey) registry.key());
        for (ResourceKey<? extends Registry<?>> key : order) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(key.identifier());
            if (registry != null) modBus.post(new RegisterEvent(key, registry));
        }
    }
}
