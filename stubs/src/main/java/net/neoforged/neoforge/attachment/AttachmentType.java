// Stand-in for NeoForge's AttachmentType: only what this mod calls. Gives a holder its default value,
// optionally stores the value through a map codec, and says whether the value survives the player's death.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Function<Object, T> defaultValue;
    private final MapCodec<T> serializer;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(holder -> defaultValue.get()); }

    public static <T> Builder<T> builder(Function<Object, T> defaultValue) { return new Builder<>(defaultValue); }

    /** A fresh default value for the given holder (an entity, block entity or level). */
    public T createDefault(Object holder) { return defaultValue.apply(holder); }

    /** The codec that stores this attachment, or null when it is not saved. */
    public MapCodec<T> serializer() { return serializer; }

    public boolean isSerializable() { return serializer != null; }

    public boolean copyOnDeath() { return copyOnDeath; }

    public static final class Builder<T> {
        private final Function<Object, T> defaultValue;
        private MapCodec<T> serializer;
        private boolean copyOnDeath;

        private Builder(Function<Object, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            this.serializer = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            if (serializer == null) throw new IllegalStateException("copyOnDeath requires a serializer");
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
