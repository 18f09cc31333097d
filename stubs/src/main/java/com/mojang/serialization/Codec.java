// Working replacement for DataFixerUpper's Codec: only what this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Boolean> BOOL = new PrimitiveCodec<>("BOOL") {
        @Override <T> T write(DynamicOps<T> ops, Boolean v) { return ops.createBoolean(v); }
        @Override <T> DataResult<Boolean> read(DynamicOps<T> ops, T t) { return ops.getBooleanValue(t); }
    };
    Codec<Byte> BYTE = new PrimitiveCodec<>("BYTE") {
        @Override <T> T write(DynamicOps<T> ops, Byte v) { return ops.createByte(v); }
        @Override <T> DataResult<Byte> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::byteValue); }
    };
    Codec<Short> SHORT = new PrimitiveCodec<>("SHORT") {
        @Override <T> T write(DynamicOps<T> ops, Short v) { return ops.createShort(v); }
        @Override <T> DataResult<Short> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::shortValue); }
    };
    Codec<Integer> INT = new PrimitiveCodec<>("INT") {
        @Override <T> T write(DynamicOps<T> ops, Integer v) { return ops.createInt(v); }
        @Override <T> DataResult<Integer> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::intValue); }
    };
    Codec<Long> LONG = new PrimitiveCodec<>("LONG") {
        @Override <T> T write(DynamicOps<T> ops, Long v) { return ops.createLong(v); }
        @Override <T> DataResult<Long> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::longValue); }
    };
    Codec<Float> FLOAT = new PrimitiveCodec<>("FLOAT") {
        @Override <T> T write(DynamicOps<T> ops, Float v) { return ops.createFloat(v); }
        @Override <T> DataResult<Float> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::floatValue); }
    };
    Codec<Double> DOUBLE = new PrimitiveCodec<>("DOUBLE") {
        @Override <T> T write(DynamicOps<T> ops, Double v) { return ops.createDouble(v); }
        @Override <T> DataResult<Double> read(DynamicOps<T> ops, T t) { return ops.getNumberValue(t).map(Number::doubleValue); }
    };
    Codec<String> STRING = new PrimitiveCodec<>("STRING") {
        @Override <T> T write(DynamicOps<T> ops, String v) { return ops.createString(v); }
        @Override <T> DataResult<String> read(DynamicOps<T> ops, T t) { return ops.getStringValue(t); }
    };

    /** A value stored as one primitive of the format (the constants above). */
    abstract class PrimitiveCodec<A> implements Codec<A> {
        private final String name;

        PrimitiveCodec(String name) { this.name = name; }

        abstract <T> T write(DynamicOps<T> ops, A value);

        abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

        /**
         * Ignores the prefix and returns the bare primitive; DataFixerUpper merges the primitive
         * into the prefix, which fails when the prefix is not empty.
         */
        @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(write(ops, input)); }

        @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(v -> Pair.of(v, ops.empty())); }

        @Override public String toString() { return name; }
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
        };
    }

    static <A> Codec<A> unit(A value) { return unit(() -> value); }

    static <A> Codec<A> unit(Supplier<A> value) { return MapCodec.unit(value).codec(); }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            // Calls the supplier on every encode and decode, while DataFixerUpper resolves it once
            // and reuses that codec.
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return delegate.get().encode(input, ops, prefix); }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return delegate.get().decode(ops, input); }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            // Builds a fresh list and ignores the prefix, where DataFixerUpper adds the encoded
            // elements to the prefix.
            @Override public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = element.parse(ops, t);
                        // Stops at the first element that fails and returns only its message with
                        // no partial list; DataFixerUpper keeps going and returns the elements
                        // that did parse as a partial result.
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(Pair.of(Collections.unmodifiableList(out), ops.empty()));
                });
            }

            @Override public String toString() { return "List[" + element + "]"; }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
            }

            @Override public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> left = first.decode(ops, input).map(p -> p.mapFirst(Either::left));
                if (left.isSuccess()) return left;
                DataResult<Pair<Either<F, S>, T>> right = second.decode(ops, input).map(p -> p.mapFirst(Either::right));
                if (right.isSuccess()) return right;
                return DataResult.error(() -> "Failed to parse either. First: " + left.error().get().message()
                        + "; Second: " + right.error().get().message());
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                List<Pair<T, T>> out = new ArrayList<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keys.encodeStart(ops, e.getKey());
                    if (k.isError()) return k;
                    DataResult<T> v = values.encodeStart(ops, e.getValue());
                    if (v.isError()) return v;
                    out.add(Pair.of(k.getOrThrow(), v.getOrThrow()));
                }
                return DataResult.success(ops.createMap(out.stream()));
            }

            @Override public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> p : (Iterable<Pair<T, T>>) stream::iterator) {
                        DataResult<K> k = keys.parse(ops, p.getFirst());
                        // As with lists, the first bad key or value ends decoding with no partial
                        // map, where DataFixerUpper collects the good entries as a partial result.
                        if (k.isError()) return DataResult.error(() -> k.error().get().message());
                        DataResult<V> v = values.parse(ops, p.getSecond());
                        if (v.isError()) return DataResult.error(() -> v.error().get().message());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Pair.of(Collections.unmodifiableMap(out), ops.empty()));
                });
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    default Codec<List<A>> listOf() { return list(this); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                DataResult<? extends A> a = from.apply(input);
                if (a.isError()) return DataResult.error(() -> a.error().get().message());
                return self.encode(a.getOrThrow(), ops, prefix);
            }

            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> {
                    DataResult<? extends S> s = to.apply(p.getFirst());
                    if (s.isError()) return DataResult.error(() -> s.error().get().message());
                    return DataResult.success(Pair.of((S) s.getOrThrow(), p.getSecond()));
                });
            }

            @Override public String toString() { return self + "[mapped]"; }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }
}
