// Stand-in for NeoForge's DeferredHolder: only what this mod calls. Resolves from its registry once the entry is registered.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return create(ResourceKey.create(registryKey, id));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    @SuppressWarnings("unchecked")
    private Holder<R> resolve() {
        if (holder == null) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(key.registry());
            // With no such registry the holder stays unbound, so value() throws the unbound
            // NullPointerException; NeoForge's value() throws an IllegalStateException naming the
            // missing registry.
            if (registry != null) holder = ((Registry<R>) registry).get(key).orElse(null);
        }
        return holder;
    }

    @Override public R value() {
        Holder<R> resolved = resolve();
        if (resolved == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return resolved.value();
    }

    @SuppressWarnings("unchecked")
    @Override public T get() { return (T) value(); }

    public Optional<T> asOptional() { return isBound() ? Optional.of(get()) : Optional.empty(); }

    public Holder<R> getDelegate() { return resolve() != null ? holder : this; }

    @Override public boolean isBound() { return resolve() != null && holder.isBound(); }

    public Identifier getId() { return key.identifier(); }

    public ResourceKey<R> getKey() { return key; }

    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override public String getRegisteredName() { return key.identifier().toString(); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override public int hashCode() { return key.hashCode(); }

    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
