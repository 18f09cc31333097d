// Working replacement for brigadier's SuggestionsBuilder: only what this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
        this.remaining = input.substring(start);
    }

    public String getInput() { return input; }

    public int getStart() { return start; }

    public String getRemaining() { return remaining; }

    public String getRemainingLowerCase() { return remaining.toLowerCase(Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }

    public SuggestionsBuilder suggest(int value) {
        // Stores plain text, not brigadier's numeric IntegerSuggestion, so build sorts 10 before
        // 9.
        result.add(new Suggestion(StringRange.between(start, input.length()), Integer.toString(value)));
        return this;
    }

    /**
     * Unlike brigadier, keeps duplicates and gives an empty result a range at start rather than 0.
     */
    public Suggestions build() {
        if (result.isEmpty()) return new Suggestions(StringRange.at(start), List.of());
        List<Suggestion> sorted = new ArrayList<>(result);
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(StringRange.between(start, input.length()), List.copyOf(sorted));
    }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }

    public SuggestionsBuilder createOffset(int start) { return new SuggestionsBuilder(input, start); }
}
