// Working replacement for brigadier's Suggestion: one proposed completion.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange getRange, String getText) {
    public String apply(String input) {
        return input.substring(0, getRange.getStart()) + getText + input.substring(Math.min(input.length(), getRange.getEnd()));
    }
}
