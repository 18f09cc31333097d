// Working replacement for brigadier's LiteralMessage: a plain-text Message.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
