/*
 * Declares three fixed ability ids and builds catalog entries for them. They are granted to
 * characters whose current sequence is on the death pathway at level 4 or lower.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Set;

public final class UndyingAbilities {
    public static final String CYCLE = "death_4_reincarnation", AUTHORITY = "death_4_underworld_authority", SERPENT = "death_4_feathered_serpent";

    public static Set<String> ids() {
        return Set.of(CYCLE, AUTHORITY, SERPENT);
    }

    /**
     * Returns null for a null or unknown id. The numbers depend on the id: SERPENT gets 80 and
     * 2400, AUTHORITY gets 50 and 1200, CYCLE gets 0 and 0, and the next field is 18 for AUTHORITY
     * and 12 for the others.
     */
    public static Catalog.Ability get(String id) {
        if (!ids().contains(id == null ? "" : id)) return null;
        return new Catalog.Ability(id, "lotm.undying." + id, "lotm.undying." + id + ".help", "active", "death_4", id,
                id.equals(SERPENT) ? 80 : id.equals(AUTHORITY) ? 50 : 0,
                id.equals(SERPENT) ? 2400 : id.equals(AUTHORITY) ? 1200 : 0,
                id.equals(AUTHORITY) ? 18 : 12, "", "", "capability", "", List.of(), List.of(), "IMPLEMENTED");
    }

    public static boolean acquired(CharacterState c) {
        Catalog.Sequence s = c.currentSequence();
        // Level 4 and any lower number qualify; level 5 does not.
        return s != null && s.pathwayId().equals("death") && s.level() <= 4;
    }

    public static Set<String> available(CharacterState c) {
        return acquired(c) ? ids() : Set.of();
    }

    private UndyingAbilities() {}
}
