// Working replacement for DataFixerUpper's Decoder: reads a value from a tree of some format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

@FunctionalInterface
public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }
}
