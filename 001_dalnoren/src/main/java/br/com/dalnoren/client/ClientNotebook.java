package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.ExplorationNotes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/** Client copy of the exploration notebook, sent by the server while the notes page is read. */
final class ClientNotebook {
    private static ExplorationNotes notes = ExplorationNotes.empty();

    private ClientNotebook() {}

    /**
     * A payload that fails to parse is dropped and the previous notes stay. An open journal is
     * rebuilt so the notes page shows the new entries.
     */
    static void receive(String json) {
        try {
            notes = ExplorationNotes.read(json);
        } catch (RuntimeException ignored) {
            return;
        }
        if (Minecraft.getInstance().gui.screen() instanceof LotmScreen screen) screen.notesUpdated();
    }

    static void clear() { notes = ExplorationNotes.empty(); }

    /**
     * Filter "all" keeps every kind, any other filter one kind. The query is matched, accents and
     * case aside, against the shown name and the id, in the notebook's order.
     */
    static List<ExplorationNotes.Note> search(String query, String filter) {
        String needle = FieldGuideLibrary.normalize(query).strip();
        return notes.entries().stream()
                .filter(n -> filter.equals("all") || n.kind().equals(filter))
                .filter(n -> FieldGuideLibrary.normalize(name(n) + " " + n.id()).contains(needle))
                .toList();
    }

    /**
     * Mobs and ingredients are noted under a translation key, landmarks under catalogue text or a
     * lotm key, and plain structures under their registry id, which is made readable.
     */
    static String name(ExplorationNotes.Note note) {
        if (Language.getInstance().has(note.name())) return Component.translatable(note.name()).getString();
        if (note.kind().equals("structure") && note.name().equals(note.id())) return JournalNames.readable(note.id());
        return L10n.string(note.name());
    }
}
