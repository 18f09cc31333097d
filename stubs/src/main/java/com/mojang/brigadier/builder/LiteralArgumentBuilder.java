// Working replacement for brigadier's LiteralArgumentBuilder: only what this mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
