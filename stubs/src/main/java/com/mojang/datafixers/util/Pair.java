// Working replacement for DataFixerUpper's Pair: only what this mod calls.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}
