/*
 * Checks two helpers of RitualCriteria. label turns an advancement id and a criterion name into a
 * translation key. completedGroups and complete judge a ritual whose criteria come as groups of
 * alternatives. With true, label gives the generic condition key, except for a purge step.
 */
package br.com.dalnoren.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Ritual checklist: the label each advancement criterion is shown with, and when alternatives complete a ritual. */
class RitualCriteriaTest {
    @Test
    void criteriaAreLabelledByTheirAdvancementAndKind() {
        // Purge advancements are matched before the boolean is consulted, so sun_4/purge with
        // step_3 gives the kill key numbered 3 even with true.
        assertEquals("lotm.sun4.ritual.kill.3", RitualCriteria.label("lotm:ritual_requirements/sun_4/purge", "step_3", true), "purge steps before everything");
        assertEquals("lotm.ritual.condition", RitualCriteria.label("minecraft:husbandry/plant_seed", "wheat", true), "a single criterion");
        // With false, plant_seed criteria map to vanilla item keys. The criterion name isn't
        // always the item id: wheat becomes wheat_seeds and potatoes becomes potato.
        assertEquals("item.minecraft.wheat_seeds", RitualCriteria.label("minecraft:husbandry/plant_seed", "wheat", false));
        assertEquals("item.minecraft.potato", RitualCriteria.label("minecraft:husbandry/plant_seed", "potatoes", false));
        assertEquals("item.minecraft.glow_berries", RitualCriteria.label("minecraft:husbandry/plant_seed", "glow_berries", false));
        // Wolf and frog variant criteria drop their namespace and become lotm label keys.
        assertEquals("lotm.ritual.label.wolf_black", RitualCriteria.label("minecraft:husbandry/whole_pack", "minecraft:black", false));
        assertEquals("lotm.ritual.label.frog_cold", RitualCriteria.label("minecraft:husbandry/leash_all_frog_variants", "minecraft:cold", false));
        // The armor-trim criterion is reduced to its bare pattern name under the item namespace.
        assertEquals("item.minecraft.dune", RitualCriteria.label("minecraft:adventure/trim_with_all_exclusive_armor_patterns", "armor_trimmed_minecraft:dune_smithing_trim", false));
        // Under an unlisted adventure advancement, a name resolves to a block key or a lotm label.
        // When nothing matches, it falls back to the generic alternative key.
        assertEquals("block.minecraft.comparator", RitualCriteria.label("minecraft:adventure/x", "comparator", false));
        assertEquals("lotm.ritual.label.desert_well", RitualCriteria.label("minecraft:adventure/x", "desert_well", false));
        assertEquals("lotm.ritual.alternative", RitualCriteria.label("minecraft:adventure/x", "something_else", false));
    }

    @Test
    void aRitualCompletesWhenEveryGroupHasOneFulfilledAlternative() {
        // There are two groups: a or b, then c alone. The set {b} fulfils only the first group, so
        // one group counts. {a,b} still leaves the second group open, and {b,c} completes both.
        List<List<String>> groups = List.of(List.of("a", "b"), List.of("c"));
        assertEquals(1, RitualCriteria.completedGroups(groups, Set.of("b")));
        assertFalse(RitualCriteria.complete(groups, Set.of("a", "b")));
        assertTrue(RitualCriteria.complete(groups, Set.of("b", "c")));
        assertFalse(RitualCriteria.complete(List.of(), Set.of("a")), "no groups is never complete");
        assertFalse(RitualCriteria.complete(List.of(List.of("a"), List.of()), Set.of("a")), "an empty group can't be fulfilled");
    }
}
