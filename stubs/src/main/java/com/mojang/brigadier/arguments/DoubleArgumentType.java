// Working replacement for brigadier's DoubleArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
