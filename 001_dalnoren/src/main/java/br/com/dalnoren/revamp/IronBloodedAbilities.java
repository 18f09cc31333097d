/*
 * Catalogs the three red_priest abilities in a fixed id map. All three are granted together once a
 * character's current sequence is red_priest at level 4 or lower. Levels 0 to 4 pass and level 5
 * fails; a null sequence yields the empty set.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Red Priest sequence 4 abilities. */
public final class IronBloodedAbilities {
    public static final String STEEL = "red_priest_4_galvanization";
    public static final String ARMAMENT = "red_priest_4_absolute_armament";
    public static final String FLAMES = "red_priest_4_fragmented_flames";
    /**
     * entry takes cost first and cooldown second; for example, flames costs 60 with a 400
     * cooldown.
     */
    private static final Map<String, Catalog.Ability> ALL = Map.of(
            STEEL, entry(STEEL, 20, 200),
            ARMAMENT, entry(ARMAMENT, 35, 100),
            FLAMES, entry(FLAMES, 60, 400));

    private static Catalog.Ability entry(String id, double cost, int cooldown) {
        return new Catalog.Ability(id, "lotm.ironblood." + id,
                "lotm.ironblood." + id + ".help", "active", "red_priest_4", id,
                cost, cooldown, 0, "", "", "capability", "", List.of(), List.of(),
                "IMPLEMENTED");
    }

    public static Catalog.Ability get(String id) {
        // A null id becomes "", which is not a key, so get returns null, just as it does for an
        // unknown id.
        return ALL.get(id == null ? "" : id);
    }

    public static Set<String> ids() { return ALL.keySet(); }

    public static boolean acquired(CharacterState c) {
        Catalog.Sequence s = c.currentSequence();
        return s != null && s.pathwayId().equals("red_priest") && s.level() <= 4;
    }

    public static Set<String> available(CharacterState c) {
        return acquired(c) ? ids() : Set.of();
    }

    public static String kind(String id) {
        // Every id other than STEEL or ARMAMENT maps to "flames", unknown ones included; a null id
        // throws NullPointerException from equals.
        return id.equals(STEEL) ? "steel" : id.equals(ARMAMENT) ? "armament" : "flames";
    }

    private IronBloodedAbilities() {}
}
