/*
 * Pins down MindProgression.potionCost: a return of 100 below 80 percent acting or when the ritual
 * is unmet, and otherwise a cost that shrinks to 0 as acting reaches 100.
 */
package br.com.dalnoren.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The sanity price of a potion: a cost of 100 is the lethal branch of drinking (PlayerService.drink). */
class MindProgressionTest {
    @Test
    void aPotionIsLethalBelowEightyPercentActingOrWithoutTheRitualAndOtherwiseCostsTheMissingActing() {
        assertEquals(100, MindProgression.potionCost(79, true), "below 80% acting");
        assertEquals(100, MindProgression.potionCost(100, false), "ritual unmet");
        assertEquals(100, MindProgression.potionCost(-20, true));
        // At 80 percent, 20 points are missing and a quarter of them gives 5. At 90 percent, 10
        // are missing, giving 2.5.
        assertEquals(5.0, MindProgression.potionCost(80, true), 1e-9, "a quarter of the missing 20%");
        assertEquals(2.5, MindProgression.potionCost(90, true), 1e-9);
        assertEquals(0, MindProgression.potionCost(100, true), 1e-9);
        // The cost bottoms out at 0, so acting above 100 never turns into a negative cost.
        assertEquals(0, MindProgression.potionCost(150, true), 1e-9, "acting above 100 costs nothing, never a refund");
    }
}
