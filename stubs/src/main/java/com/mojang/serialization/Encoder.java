// Working replacement for DataFixerUpper's Encoder: writes a value into a tree of some format.
package com.mojang.serialization;

@FunctionalInterface
public interface Encoder<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }
}
