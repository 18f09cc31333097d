/*
 * Defines three Visionary sequence-4 abilities as fixed catalogue entries. It offers them to a
 * character only when the current sequence is on the visionary pathway at level 4 or lower.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Visionary S4 manipulation capabilities. */
public final class ManipulatorAbilities {
    public static final String SUGGEST = "visionary_4_psychological_suggestion";
    public static final String PERSONAS = "visionary_4_virtual_personas";
    public static final String DRAGON = "visionary_4_mind_dragon";

    /**
     * Builds an active entry under sequence "visionary_4", using the id as its family id and
     * deriving name and help keys from the id.
     */
    private static Catalog.Ability entry(String id, double cost, int cd, double range) {
        return new Catalog.Ability(id, "lotm.manipulator." + id,
                "lotm.manipulator." + id + ".help", "active", "visionary_4", id, cost, cd,
                range, "", "", "capability", "", List.of(), List.of(),
                "IMPLEMENTED");
    }

    private static final Map<String, Catalog.Ability> ALL = Map.of(
            SUGGEST, entry(SUGGEST, 20D, 240, 24D),
            PERSONAS, entry(PERSONAS, 25D, 100, 24D),
            DRAGON, entry(DRAGON, 80D, 2400, 20D));

    public static Catalog.Ability get(String id) { return id == null ? null : ALL.get(id); }
    public static Set<String> ids() { return ALL.keySet(); }
    public static boolean acquired(CharacterState c) {
        Catalog.Sequence s = c.currentSequence();
        // A null current sequence yields false. Level 4 qualifies, level 5 does not.
        return s != null && s.pathwayId().equals("visionary") && s.level() <= 4;
    }
    public static Set<String> available(CharacterState c) { return acquired(c) ? ids() : Set.of(); }
    private ManipulatorAbilities() {}
}
