/*
 * Defines three error-pathway abilities as Catalog entries in a fixed map and grants all of them
 * together once acquired accepts the character's current sequence.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Arts of the error pathway that all become available at sequence 4 or beyond.
 */
public final class ParasiteAbilities {
    public static final String PARASITE = "error_4_parasitism";
    public static final String THEFT = "error_4_conceptual_theft";
    public static final String WORMS = "error_4_time_worms";

    /**
     * Translation keys come from the id, and all other fields are fixed; only cost, cooldown and
     * range vary between entries.
     */
    private static Catalog.Ability entry(String id, double cost, int cooldown, double range) {
        return new Catalog.Ability(id, "lotm.parasite." + id, "lotm.parasite." + id + ".help",
                "active", "error_4", id, cost, cooldown, range, "", "", "capability",
                "", List.of(), List.of(), "IMPLEMENTED");
    }

    private static final Map<String, Catalog.Ability> ALL = Map.of(
            PARASITE, entry(PARASITE, 30.0, 100, 24.0),
            THEFT, entry(THEFT, 25.0, 160, 32.0),
            WORMS, entry(WORMS, 80.0, 1_200, 4.0));

    public static Catalog.Ability get(String id) {
        // The null guard matters because a map from Map.of throws on a null lookup key.
        return id == null ? null : ALL.get(id);
    }

    public static Set<String> ids() {
        return ALL.keySet();
    }

    public static boolean acquired(CharacterState state) {
        Catalog.Sequence sequence = state.currentSequence();
        // A null sequence grants nothing; otherwise the pathway must be exactly "error" at level 4
        // or lower, so level 3 qualifies and 5 does not.
        return sequence != null && sequence.pathwayId().equals("error") && sequence.level() <= 4;
    }

    public static Set<String> available(CharacterState state) {
        return acquired(state) ? ids() : Set.of();
    }

    private ParasiteAbilities() {
    }
}
