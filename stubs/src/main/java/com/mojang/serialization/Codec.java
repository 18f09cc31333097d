// Working replacement for DataFixerUpper's Codec: only what this mod calls.
package com.mojang.serialization;

public class Codec<T> {
}
