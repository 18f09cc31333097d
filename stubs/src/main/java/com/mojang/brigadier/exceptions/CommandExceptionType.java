// Working replacement for brigadier's CommandExceptionType: marks a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
