/*
 * Defines three fixed Tyrant-path abilities in an immutable map and grants all of them only to
 * characters whose current sequence is on the tyrant pathway at level 4 or lower.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Sequence 4 The Cataclysm abilities, layered on the Tyrant path. */
public final class CataclysmAbilities {
    public static final String EYE = "tyrant_4_hurricane_eye";
    public static final String COMMAND = "tyrant_4_cataclysm_command";
    public static final String FORM = "tyrant_4_abyssal_monster";

    /**
     * Translation keys come from the id, so "tyrant_4_hurricane_eye" gets
     * "lotm.cataclysm.tyrant_4_hurricane_eye" plus the same with ".help".
     */
    private static Catalog.Ability entry(String id, double mental, int cooldown, double range) {
        return new Catalog.Ability(
                id, "lotm.cataclysm." + id, "lotm.cataclysm." + id + ".help", "active",
                "tyrant_4", id, mental, cooldown, range, "", "", "capability", "",
                List.of(), List.of(), "IMPLEMENTED");
    }

    private static final Map<String, Catalog.Ability> ALL = Map.of(
            EYE, entry(EYE, 18.0, 900, 35.0),
            COMMAND, entry(COMMAND, 30.0, 1200, 45.0),
            FORM, entry(FORM, 80.0, 2400, 9.0));

    /**
     * A null id returns null before the lookup, because Map.of maps throw on null keys.
     */
    public static Catalog.Ability get(String id) { return id == null ? null : ALL.get(id); }

    public static Set<String> ids() { return ALL.keySet(); }

    public static boolean acquired(CharacterState c) {
        Catalog.Sequence s = c.currentSequence();
        // Level 3 or lower also qualifies, and a character with no current sequence gets false.
        return s != null && s.pathwayId().equals("tyrant") && s.level() <= 4;
    }

    public static Set<String> available(CharacterState c) { return acquired(c) ? ids() : Set.of(); }

    private CataclysmAbilities() {}
}
