// Stand-in for Minecraft's RegistryAccess: only what this mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** Reads registries by their key from a registry of registries (the host's is BuiltInRegistries.REGISTRY). */
public class RegistryAccess {
    private final Registry<Registry<?>> registries;

    /**
     * A concrete class over one registry of registries, whereas Minecraft's RegistryAccess is an
     * interface; every lookup here reads that single registry.
     */
    protected RegistryAccess(Registry<Registry<?>> registries) { this.registries = registries; }

    public static RegistryAccess fromRegistryOfRegistries(Registry<Registry<?>> registries) { return new RegistryAccess(registries); }

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) registries.getValue(key.identifier()));
    }

    public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.identifier()));
    }

    public <E> Holder.Reference<E> holderOrThrow(ResourceKey<E> key) {
        Registry<E> registry = lookupOrThrow(ResourceKey.<E>createRegistryKey(key.registry()));
        return registry.getOrThrow(key);
    }

    public <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return RegistryOps.create(ops, this); }

    public Stream<Registry<?>> registries() { return registries.stream(); }
}
