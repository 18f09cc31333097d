/*
 * Selects one page of bestiary entries, sorted by name, and writes it into the JSON object
 * together with the total count and the page numbers.
 */
package br.com.dalnoren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** Server-side paged projection of the bestiary JSON object. */
public final class BestiaryPresentation {
    /** Entries shown per page. */
    public static final int MAX_DISPLAYED = 64;

    private BestiaryPresentation() {}

    public static int pages(int entries) {
        // Counts above 512 are clamped, so there are at most 8 pages and never fewer than 1; for
        // example, 130 entries give (130 + 63) / 64 = 3.
        return Math.max(1, (Math.clamp(entries, 0, 512) + MAX_DISPLAYED - 1) / MAX_DISPLAYED);
    }

    public static int page(int requested, int entries) {
        // Out-of-range requests clamp to the nearest page: with 130 entries, 9 gives 2 and -1
        // gives 0.
        return Math.clamp(requested, 0, pages(entries) - 1);
    }

    public static void append(JsonObject root, JsonObject entries, int requestedPage) {
        int page = page(requestedPage, entries.size());
        JsonArray values = new JsonArray();
        entries.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .skip((long) page * MAX_DISPLAYED)
                .limit(MAX_DISPLAYED)
                .forEach(entry -> values.add(entry.getKey()
                        + " · habitat observado: " + entry.getValue().getAsString()));
        root.add("bestiaryEntries", values);
        root.addProperty("bestiaryTotal", entries.size());
        root.addProperty("bestiaryPage", page);
        root.addProperty("bestiaryPages", pages(entries.size()));
    }
}
