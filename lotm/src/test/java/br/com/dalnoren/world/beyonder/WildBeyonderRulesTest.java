/*
 * Checks the pure rules for wild Beyonders in WildBeyonderRules against the shared Catalog. The
 * rules covered are how one pathway regards another, which sequence a roll gives, which armor a
 * sequence wears, and which catalog ingredients its kit uses.
 */
package br.com.dalnoren.world.beyonder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.beyonder.WildBeyonderRules.Relation;
import org.junit.jupiter.api.Test;

/** Wild Beyonders: how they regard a player's pathway, which sequence they roll, and what their kit is made of. */
class WildBeyonderRulesTest {
    @Test
    void relationsAreSymmetricWithRivalryBeforeAlliance() {
        // The same pathway is friendly, and an empty second argument, a player with no pathway, is
        // friendly too.
        assertEquals(Relation.FRIENDLY, WildBeyonderRules.relation("fool", "fool"));
        assertEquals(Relation.FRIENDLY, WildBeyonderRules.relation("fool", ""), "no pathway yet");
        assertEquals(Relation.RIVAL, WildBeyonderRules.relation("fool", "door"));
        assertEquals(Relation.FRIENDLY, WildBeyonderRules.relation("darkness", "fool"));
        assertEquals(Relation.FRIENDLY, WildBeyonderRules.relation("fool", "darkness"));
        assertEquals(Relation.NEUTRAL, WildBeyonderRules.relation("fool", "sun"));
        // An unknown second pathway is neutral, while an unknown first pathway throws, so the
        // first argument must be a catalog pathway.
        assertEquals(Relation.NEUTRAL, WildBeyonderRules.relation("fool", "nowhere"));
        assertThrows(IllegalArgumentException.class, () -> WildBeyonderRules.relation("nowhere", "fool"));
        // Every ordered pair of catalog pathways must give the same relation both ways.
        for (var a : Catalog.INSTANCE.pathways())
            for (var b : Catalog.INSTANCE.pathways())
                assertEquals(WildBeyonderRules.relation(a.id(), b.id()), WildBeyonderRules.relation(b.id(), a.id()), a.id() + "/" + b.id());
    }

    @Test
    void rollsGiveSequencesNineToFiveWithTheirKit() {
        // The roll bands give 9 at 0.0, 8 at 0.5, 7 at 0.9, 6 at 0.91 and 5 at 0.98. A roll of 1.0
        // and NaN are both refused.
        assertEquals(9, WildBeyonderRules.sequence(0.0));
        assertEquals(8, WildBeyonderRules.sequence(0.5));
        assertEquals(7, WildBeyonderRules.sequence(0.9));
        assertEquals(6, WildBeyonderRules.sequence(0.91));
        assertEquals(5, WildBeyonderRules.sequence(0.98));
        assertThrows(IllegalArgumentException.class, () -> WildBeyonderRules.sequence(1.0));
        assertThrows(IllegalArgumentException.class, () -> WildBeyonderRules.sequence(Double.NaN));
        // Sequence 5 wears netherite, and sequence 4 is outside the armor table.
        assertEquals("netherite", WildBeyonderRules.armor(5));
        assertThrows(IllegalArgumentException.class, () -> WildBeyonderRules.armor(4));
        var materials = WildBeyonderRules.materials("sun", 7);
        // Every material id must resolve to a catalog ingredient; sequence 3 is refused.
        assertTrue(!materials.isEmpty() && materials.stream().allMatch(id -> Catalog.INSTANCE.ingredient(id) != null), materials.toString());
        assertThrows(IllegalArgumentException.class, () -> WildBeyonderRules.materials("sun", 3));
    }
}
