/*
 * Gives a White Tower character at level 4 or lower all three Prophet art ids at once, and builds
 * a Catalog.Ability record for any of them on request; ids outside the set get null.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Set;

public final class ProphetAbilities {
    public static final String PROPHECY = "white_tower_4_prophecy";
    public static final String GRIMOIRE = "white_tower_4_astral_grimoire";
    public static final String BOOKS = "white_tower_4_prophecy_books";

    public static Set<String> ids() {
        return Set.of(PROPHECY, GRIMOIRE, BOOKS);
    }

    // White Tower characters at sequence 4 or beyond have every Prophet art.
    public static boolean acquired(CharacterState c) {
        Catalog.Sequence s = c.currentSequence();
        // A null current sequence counts as not acquired; levels 4, 3 and lower qualify, level 5
        // does not.
        return s != null && s.pathwayId().equals("white_tower") && s.level() <= 4;
    }

    public static Set<String> available(CharacterState c) {
        return acquired(c) ? ids() : Set.of();
    }

    public static Catalog.Ability get(String id) {
        // A new record is built on each call instead of being cached.
        return id == null || !ids().contains(id) ? null : new Catalog.Ability(
                id, "lotm.prophet." + id, "lotm.prophet." + id + ".help", "active", "white_tower_4", id,
                0, 0, 32, "", "", "capability", "", List.of(), List.of(), "IMPLEMENTED");
    }

    private ProphetAbilities() {}
}
