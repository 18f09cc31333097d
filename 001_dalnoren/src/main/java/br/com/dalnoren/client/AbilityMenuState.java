package br.com.dalnoren.client;

import java.util.HashSet;
import java.util.Set;

/** Ability tab state of the journal: folded pathway and sequence sections and the binding page shown. */
final class AbilityMenuState {
    /**
     * Sections start open; a toggle folds or unfolds one. Keys are "path:&lt;id&gt;" and
     * "sequence:&lt;id&gt;".
     */
    private final Set<String> folded = new HashSet<>();
    private int page;
    /**
     * Page of the last snapshot seen; -1 before the first.
     */
    private int synced = -1;

    /**
     * The page follows the server only when a snapshot brings a page not seen before, so a page
     * chosen here stays shown until the server answers.
     */
    void receive(ClientSnapshot snapshot) {
        if (snapshot.page != synced) {
            synced = snapshot.page;
            page = snapshot.page;
        }
    }

    void toggle(String key) { if (!folded.add(key)) folded.remove(key); }

    /**
     * While searching, every section is open so matches are never hidden.
     */
    boolean open(String key, String query) { return !query.isBlank() || !folded.contains(key); }

    int page() { return page; }

    /**
     * Binding index of a hotbar slot on the shown page: page 1, slot 4 is 13.
     */
    int index(int slot) { return page * 9 + slot; }

    /**
     * Accepts pages 0 to 2 other than the one shown; the caller then asks the server for it.
     */
    boolean choose(int page) {
        if (page < 0 || page > 2 || page == this.page) return false;
        this.page = page;
        return true;
    }
}
