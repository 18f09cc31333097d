/*
 * Turns the client's latest divination snapshot into an immutable list of journal rows. Without a
 * reading it returns two fixed rows. With one it returns the title, the summary, a sentence about
 * the reading's age, optional range and position rows, and a closing key row. Private helpers turn
 * tick counts and dimension ids into short Portuguese phrases.
 */
package br.com.dalnoren.client;

import java.util.ArrayList;
import java.util.List;

/** Builds the text rows shown in the divination journal for the latest reading. */
final class DivinationJournal {
    private DivinationJournal() {}

    static List<String> rows(ClientSnapshot.Divination reading) {
        if (!reading.available()) {
            return List.of("lotm.divination.no_history",
                "Use uma habilidade de adivinhação no mundo. A preparação e o resultado são etapas diferentes; o registro aparece depois da conclusão."
            );
        }
        ArrayList<String> rows = new ArrayList<>();
        rows.add(reading.title());
        rows.add(reading.summary());
        rows.add("Observação feita " + age(reading.ageTicks())
            + ". O mundo pode ter mudado desde então; repita a habilidade para obter uma nova leitura.");
        if (reading.range() > 0) rows.add("Alcance da leitura: " + reading.range() + " blocos.");
        if (reading.hasLocation()) {
            rows.add("Posição observada: X " + reading.x() + " · Y " + reading.y() + " · Z " + reading.z()
                + " · " + dimension(reading.dimension()));
        }
        rows.add("lotm.divination.archive_help");
        // List.copyOf rejects null elements, so a null title or summary makes this throw instead
        // of returning.
        return List.copyOf(rows);
    }

    private static String age(long ticks) {
        // Age assumes 20 ticks per second and truncates at each step. For example, 1300 ticks is
        // 65 s, shown as "há 1 min", and 72000 ticks is 60 min, shown as "há 1 h".
        long seconds = ticks / 20L;
        if (seconds < 5L) return "agora";
        if (seconds < 60L) return "há " + seconds + " s";
        long minutes = seconds / 60L;
        return minutes < 60L ? "há " + minutes + " min" : "há " + minutes / 60L + " h";
    }

    private static String dimension(String id) {
        // Ids of any other dimension fall to the generic label.
        return switch (id) {
            case "minecraft:overworld" -> "Superfície";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> "outra dimensão";
        };
    }
}
