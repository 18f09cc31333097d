// Working replacement for brigadier's CommandSyntaxException: only what this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
