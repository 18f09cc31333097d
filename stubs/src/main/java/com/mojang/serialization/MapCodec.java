// Working replacement for DataFixerUpper's MapCodec: only what this mod calls. Fields live in an ordered String-keyed map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds this codec's fields for {@code input} to {@code output}. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output);

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(value.get()); }
            @Override public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) { return DataResult.success(output); }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                return codec.encodeStart(ops, input).map(t -> { output.put(name, t); return output; });
            }

            @Override public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null || value.equals(ops.empty())) return DataResult.success(Optional.empty());
                return codec.parse(ops, value).map(Optional::of).mapError(m -> name + ": " + m);
            }

            @Override public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> output) {
                if (input.isEmpty()) return DataResult.success(output);
                return codec.encodeStart(ops, input.get()).map(t -> { output.put(name, t); return output; });
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) { return self.decode(ops, input).map(to); }
            @Override public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> output) { return self.encode(from.apply(input), ops, output); }
        };
    }

    /** This map codec as a codec of a whole map value. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> fields = new LinkedHashMap<>();
                if (prefix != null && !prefix.equals(ops.empty())) {
                    DataResult<Map<String, T>> existing = read(ops, prefix);
                    if (existing.isError()) return DataResult.error(() -> existing.error().get().message());
                    fields.putAll(existing.getOrThrow());
                }
                return self.encode(input, ops, fields).map(m -> ops.createMap(m.entrySet().stream()
                        .map(e -> Pair.of(ops.createString(e.getKey()), e.getValue()))));
            }

            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read(ops, input).flatMap(m -> self.decode(ops, m)).map(a -> Pair.of(a, input));
            }

            @Override public String toString() { return self.toString(); }
        };
    }

    private static <T> DataResult<Map<String, T>> read(DynamicOps<T> ops, T input) {
        return ops.getMapValues(input).flatMap(stream -> {
            Map<String, T> fields = new LinkedHashMap<>();
            for (Pair<T, T> p : (Iterable<Pair<T, T>>) stream::iterator) {
                // Keys must be strings here, so a map with any other key type fails to decode;
                // DataFixerUpper's MapLike view of a map accepts keys of any type.
                DataResult<String> key = ops.getStringValue(p.getFirst());
                if (key.isError()) return DataResult.error(() -> key.error().get().message());
                fields.put(key.getOrThrow(), p.getSecond());
            }
            return DataResult.success(fields);
        });
    }
}
