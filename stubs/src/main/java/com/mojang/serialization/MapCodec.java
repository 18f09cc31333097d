// Working replacement for DataFixerUpper's MapCodec: only what this mod calls.
package com.mojang.serialization;

public class MapCodec<T> {
}
