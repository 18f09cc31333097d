// Stand-in for Minecraft's Holder: only what this mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }

    default boolean is(Predicate<ResourceKey<T>> predicate) { return unwrapKey().map(predicate::test).orElse(false); }

    default boolean is(Holder<T> other) {
        Optional<ResourceKey<T>> mine = unwrapKey();
        return mine.isPresent() ? mine.equals(other.unwrapKey()) : value() == other.value();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    default boolean is(TagKey<T> tag) {
        Optional<ResourceKey<T>> key = unwrapKey();
        if (key.isEmpty()) return false;
        Registry registry = BuiltInRegistries.REGISTRY.getValue(tag.registry().identifier());
        return registry != null && registry.isInTag(tag, key.get().identifier());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    default Stream<TagKey<T>> tags() {
        Optional<ResourceKey<T>> key = unwrapKey();
        if (key.isEmpty()) return Stream.empty();
        Registry registry = BuiltInRegistries.REGISTRY.getValue(key.get().registry());
        return registry == null ? Stream.empty() : registry.tagsOf(key.get().identifier());
    }

    default String getRegisteredName() { return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private T value;

        public Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        public Registry<T> owner() { return owner; }
        public void bindValue(T value) { this.value = value; }

        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }
        @Override public boolean isBound() { return value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        /**
         * Asks the owning registry, which reads the tag's files from the class path the first time
         * the tag is queried. Minecraft's Reference instead answers from the tags bound to it
         * during data loading.
         */
        @Override public boolean is(TagKey<T> tag) { return owner.isInTag(tag, key.identifier()); }
        @Override public Stream<TagKey<T>> tags() { return owner.tagsOf(key.identifier()); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
