/*
 * Filters books by discovery and by a substring match that ignores accents and case. The query is
 * tested against each book's name, pathway and sequence, and against L10n.string of that same
 * text. The input order is kept.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

public final class FormulaLibrary {
    private FormulaLibrary() {}

    public static List<ClientSnapshot.Book> search(List<ClientSnapshot.Book> books,
            String query, boolean discoveredOnly) {
        var needle = fold(query);
        return books.stream()
                .filter(book -> !discoveredOnly || book.known())
                .filter(book -> {
                    var raw = book.name() + " " + book.pathway() + " " + book.sequence();
                    return fold(raw + " " + L10n.string(raw)).contains(needle);
                })
                .toList();
    }

    /**
     * NFD splits accented letters, so removing marks turns "Poção" into "pocao". A null value
     * becomes empty, and an empty needle matches every book.
     */
    private static String fold(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).strip();
    }
}
