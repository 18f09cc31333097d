// Working replacement for brigadier's IntegerArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
