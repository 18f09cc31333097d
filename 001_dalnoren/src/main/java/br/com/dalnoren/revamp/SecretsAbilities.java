/*
 * Defines the three door-sequence abilities as catalog entries and decides from a character's
 * sequence whether they are available. The exile entry's cost of 70, cooldown of 1200 and range of
 * 24 match the values SecretExile uses directly.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Door sequence 4 abilities: space concealment, dimensional exile and infinite doors.
 */
public final class SecretsAbilities {
    public static final String SPACE = "door_4_space_concealment",
            EXILE = "door_4_dimensional_exile", FORM = "door_4_infinite_doors";
    private static Catalog.Ability entry(String id, double sp, int cooldown, double range) {
        return new Catalog.Ability(id, "lotm.secrets." + id, "lotm.secrets." + id + ".help",
                "active", "door_4", id, sp, cooldown, range, "", "", "capability", "",
                List.of(), List.of(), "IMPLEMENTED");
    }
    private static final Map<String, Catalog.Ability> ALL = Map.of(
            SPACE, entry(SPACE,40,20,12), EXILE, entry(EXILE,70,1200,24),
            FORM, entry(FORM,25,200,0));
    public static Catalog.Ability get(String id) { return id == null ? null : ALL.get(id); }
    public static Set<String> ids() { return ALL.keySet(); }
    public static boolean acquired(CharacterState c) {
        // Only the door pathway at sequence level 4 or lower qualifies.
        Catalog.Sequence s = c.currentSequence(); return s != null && s.pathwayId().equals("door") && s.level() <= 4;
    }
    public static Set<String> available(CharacterState c) { return acquired(c) ? ids() : Set.of(); }
    /** One layer per ten damage, plus extra layers for attackers of rank 4 or stronger, kept within 1..16. */
    public static int layers(float damage, int attackerRank) {
        // For example, 25 damage from a rank 3 attacker gives ceil(2.5) = 3 plus 5 - 3 = 2, so 5
        // layers. Rank 5 adds nothing, and zero damage still yields 1.
        return Math.clamp((int) Math.ceil(damage / 10f) + (attackerRank <= 4 ? 5 - attackerRank : 0), 1, 16);
    }
    public static int recordCapacity(CharacterState c) { return acquired(c) ? 12 : 8; }
    private SecretsAbilities() {}
}
