/*
 * Declares three Sun pathway abilities as Catalog.Ability entries in a fixed map, serves them by
 * id through get and ids, and grants all of them to any character whose current sequence is on the
 * "sun" pathway at level 4 or lower.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Active abilities of the Sun pathway at sequence 4 and below. */
public final class DemigodAbilities {
    public static final String ARMOR = "sun_4_holy_armor";
    public static final String SPEAR = "sun_4_holy_spear";
    public static final String MINI_SUN = "sun_4_mini_sun";

    /**
     * All entries share the kind "active", the sequence "sun_4" and the status "IMPLEMENTED". Only
     * id, cost, cooldown and range vary, and the translation keys derive from the id, for example
     * lotm.holy.sun_4_holy_spear.help.
     */
    private static Catalog.Ability entry(String id, double cost, int cooldown, double range) {
        return new Catalog.Ability(id, "lotm.holy." + id, "lotm.holy." + id + ".help",
                "active", "sun_4", id, cost, cooldown, range, "", "", "capability", "",
                List.of(), List.of(), "IMPLEMENTED");
    }

    /**
     * Map.of builds an immutable map with unspecified iteration order, so ids() has no stable
     * order.
     */
    private static final Map<String, Catalog.Ability> ALL = Map.of(
            ARMOR, entry(ARMOR, 40, 200, 0),
            SPEAR, entry(SPEAR, 25, 60, 64),
            MINI_SUN, entry(MINI_SUN, 120, 800, 24));

    public static Catalog.Ability get(String id) {
        // A null id and an unknown id both yield null.
        return id == null ? null : ALL.get(id);
    }

    public static Set<String> ids() {
        return ALL.keySet();
    }

    public static boolean acquired(CharacterState state) {
        Catalog.Sequence sequence = state.currentSequence();
        // Levels 4 and lower qualify while level 5 does not; a character with no current sequence
        // has none of these abilities.
        return sequence != null && sequence.pathwayId().equals("sun") && sequence.level() <= 4;
    }

    public static Set<String> available(CharacterState state) {
        return acquired(state) ? ids() : Set.of();
    }

    private DemigodAbilities() {
    }
}
